/*
 * Runs every shared test in RepositorioTeste against a RepositorioConveniados instance.
 */
package br.com.obletor.sicdu.core.ldap.main;

public class RepositorioConveniadosTest extends RepositorioTeste {

	protected Object novoRepositorio() throws Exception {
		return new RepositorioConveniados();
	}
}

/*
 * Runs every shared test in RepositorioTeste against a RepositorioAutoCadastro instance.
 */
package br.com.obletor.sicdu.core.ldap.main;

public class RepositorioAutoCadastroTest extends RepositorioTeste {

	protected Object novoRepositorio() throws Exception {
		return new RepositorioAutoCadastro();
	}
}

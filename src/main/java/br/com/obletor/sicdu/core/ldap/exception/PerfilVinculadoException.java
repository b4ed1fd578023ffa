package br.com.obletor.sicdu.core.ldap.exception;

/**
 * O perfil ainda tem usuarios vinculados.
 */
public class PerfilVinculadoException extends Exception {

	public PerfilVinculadoException(String mensagem) {
		super(mensagem);
	}
}

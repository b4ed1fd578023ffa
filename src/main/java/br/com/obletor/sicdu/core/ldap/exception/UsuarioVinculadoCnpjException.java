package br.com.obletor.sicdu.core.ldap.exception;

/**
 * Ja existe usuario com o mesmo CNPJ e CPF.
 */
public class UsuarioVinculadoCnpjException extends Exception {

	public UsuarioVinculadoCnpjException(String mensagem) {
		super(mensagem);
	}
}

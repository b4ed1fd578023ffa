package br.com.obletor.sicdu.core.ldap.exception;

/**
 * Erro ao acessar ou alterar o LDAP; pode trazer o codigo da mensagem (ex.: MN055).
 */
public class LdapManagerException extends Exception {

	private String codigo;

	public LdapManagerException(String mensagem) {
		super(mensagem);
	}

	public LdapManagerException(Throwable causa) {
		super(causa);
	}

	public LdapManagerException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public LdapManagerException(String codigo, String mensagem, Throwable causa) {
		super(mensagem, causa);
		this.codigo = codigo;
	}

	public String getCodigo() {
		return codigo;
	}
}

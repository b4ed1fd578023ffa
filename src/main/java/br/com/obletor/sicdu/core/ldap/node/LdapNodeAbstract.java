/*
 * Base for directory nodes: a name whose setter keeps only the text after the first '='
 * ("cn=SICDU" becomes "SICDU"), plus a cn stored as given.
 */
package br.com.obletor.sicdu.core.ldap.node;

import br.com.obletor.sicdu.core.ldap.util.ObjectUtil;

public abstract class LdapNodeAbstract {
	
	protected String nome;
	private String cn;
	
	// GETTERS AND SETTERS
	
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = ObjectUtil.mount(nome);
	}
	public String getCn() {
		return cn;
	}
	public void setCn(String cn) {
		this.cn = cn;
	}
	
	
}

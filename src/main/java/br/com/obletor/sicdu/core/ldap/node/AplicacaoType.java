/*
 * Holds one application node: its description and the list of profiles that belong to it, with the
 * name handling it inherits from LdapNodeAbstract.
 */
package br.com.obletor.sicdu.core.ldap.node;

import java.util.List;

public class AplicacaoType extends LdapNodeAbstract{
	
	private List<PerfilType> perfis;
	private String descricao;
	
	
	// GETTERS AND SETTERS
	
	public List<PerfilType> getPerfis() {
		return perfis;
	}
	public void setPerfis(List<PerfilType> perfis) {
		this.perfis = perfis;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	
	
}

/*
 * A user node: the inherited name and cn, an Atributos map and a list of applications; LdapSearch
 * fills the map first and sets the list only when memberships are found.
 */
package br.com.obletor.sicdu.core.ldap.node;

import br.com.obletor.sicdu.core.ldap.Atributos;

import java.util.List;

public class UsuarioType extends LdapNodeAbstract{
	
	private List<AplicacaoType> aplicacaoes;
	private Atributos atributos;

	
	// GETTERS AND SETTERS
	
	public List<AplicacaoType> getAplicacaoes() {
		return aplicacaoes;
	}
	public void setAplicacaoes(List<AplicacaoType> aplicacaoes) {
		this.aplicacaoes = aplicacaoes;
	}
	public Atributos getAtributos() {
		return atributos;
	}
	public void setAtributos(Atributos atributos) {
		this.atributos = atributos;
	}
	
	

}

/*
 * A profile node with the inherited name and cn, one linked application and a list of users, each
 * held by the reference passed to its setter.
 */
package br.com.obletor.sicdu.core.ldap.node;

import java.util.List;

public class PerfilType extends LdapNodeAbstract{
	
	private AplicacaoType aplicacao;
	private List<UsuarioType> usuarios;
	
	
	// GETTERS AND SETTERS
	
	public AplicacaoType getAplicacao() {
		return aplicacao;
	}
	public void setAplicacao(AplicacaoType aplicacao) {
		this.aplicacao = aplicacao;
	}
	public List<UsuarioType> getUsuarios() {
		return usuarios;
	}
	public void setUsuarios(List<UsuarioType> usuarios) {
		this.usuarios = usuarios;
	}
	
	
}

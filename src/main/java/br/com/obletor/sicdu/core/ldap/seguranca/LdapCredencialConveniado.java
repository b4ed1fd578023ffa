/*
 * Seguranca plus public CDU_USUARIO and CDU_PASSWORD fields, both empty at start.
 */
package br.com.obletor.sicdu.core.ldap.seguranca;

import br.gov.caixa.framework.seguranca.Seguranca;

public class LdapCredencialConveniado extends Seguranca {
	 public String CDU_USUARIO = "";
	 public String CDU_PASSWORD = "";
}

/*
 * Collects a user node's attributes as string key and value pairs, plus a separate list of object
 * classes. Most key constants are read from the conveniados properties at class load, e.g. NIS is
 * the value stored under "ldap.usuario.ou.atributo.nis", while the timestamp, lock and reset keys
 * are fixed names. Overriding put copies the login value into "cn", so callers set the login once
 * and both entries follow.
 */
package br.com.obletor.sicdu.core.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Atributos extends HashMap<String, String>{
	
	public static final String NIS = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.nis");
	public static final String LOGIN = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.login");
	public static final String NOME_COMPLETO = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.nomeCompleto");
	public static final String CPF = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.cpf");
	public static final String DATA_NASCIMENTO = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.dataNacimento");
	public static final String CNPJ = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.cnpj");
	public static final String TIPO_USUARIO = "Tipo Usuario";
	public static final String PASSWORD = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.password");
	public static final String NOME_MAE =  LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.nomeMae");
	public static final String DATA_ULTIMA_ALTERACAO = "modifyTimeStamp";
	public static final String BLOQUEIO_USUARIO = "pwdAccountLockedTime";
	public static final String CREATE_TIMESTAMP = "CreateTimeStamp";
    public static final String PWDRESET = "pwdReset";
	//O cn sera sempre o nosso login
	private final String COMMON_NAME ="cn";
	
	/**
	 * Kept outside the map entries; the setter replaces the list reference rather than merging
	 * into it.
	 */
	List<String> objectsClass = new ArrayList<String>();

	public List<String> getObjectsClass() {
		return objectsClass;
	}

	public void setObjectsClass(List<String> objectsClass) {
		this.objectsClass = objectsClass;
	}
	
	@Override
	public String put(String key, String value) {
		// String.valueOf turns a null key into "null" rather than failing, and the match ignores
		// case; if the login key is missing from the file, LOGIN is null and
		// equalsIgnoreCase(null) is false, so no cn is written. Example: put(LOGIN, "c001") stores
		// cn=c001 and the login entry c001.
		if(String.valueOf(key).equalsIgnoreCase(LOGIN)){
			super.put(COMMON_NAME, value);
		}
		// Returns the previous value of the given key only, never the previous cn.
		return super.put(key, value);
	}
	
}

package br.com.obletor.sicdu.core.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Essa classe apenas e uma classe auxiliar na passagem de parametros que iram 
 * ser usados como atributos do no de usuario.
 * Atribui o valor para o atributo de usuario cn baseada no valor que foi passado para o atributo de login
*/
public class AtributoType extends HashMap<String, String>{
	
	/**
	 * Read once at class load from ldap-conveniados.properties; a missing key leaves the constant
	 * null.
	 */
	public static final String NIS = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.nis");
	public static final String LOGIN = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.login");
	public static final String NOME_COMPLETO = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.nomeCompleto");
	public static final String CPF = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.cpf");
	public static final String DATA_NASCIMENTO = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.dataNacimento");
	public static final String CNPJ = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.cnpj");
	public static final String TIPO_USUARIO = "Tipo Usuario";
	public static final String PASSWORD = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_OU + ".atributo.password");
	//O cn sera sempre o nosso login
	private final String COMMON_NAME ="cn";
	
	List<String> objectsClass = new ArrayList<String>();

	public List<String> getObjectsClass() {
		return objectsClass;
	}

	public void setObjectsClass(List<String> objectsClass) {
		this.objectsClass = objectsClass;
	}
	
	/**
	 * A login value is also stored under "cn", so cn always follows the last login put through
	 * this method.
	 */
	@Override
	public String put(String key, String value) {
		// A null key becomes "null" instead of throwing; a null LOGIN never matches, so cn stays
		// unset.
		if(String.valueOf(key).equalsIgnoreCase(LOGIN)){
			super.put(COMMON_NAME, value);
		}
		return super.put(key, value);
	}
	
}

/*
 * Reads values from the three property sources, expecting null for an unknown key, and checks how
 * the attribute maps and PerfilType treat login and profile names.
 */
package br.com.obletor.sicdu.core.ldap;

import static org.junit.Assert.*;

import br.com.obletor.sicdu.core.ldap.node.PerfilType;

import org.junit.Test;

public class ConfiguracaoTest {

	// P1
	@Test
	public void leAsConfiguracoes() {
		assertEquals("1389", LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_SERVICO_PORTA));
		assertEquals("ou=people,o=caixa", LdapAutoCadastroProperties.getValor(LdapAutoCadastroProperties.LDAP_USUARIO_OU));
		assertNull(LdapAutoCadastroProperties.getValor("nao.existe"));
		SicpfProperties.getInstance();
		assertEquals("SICPF01", SicpfProperties.USUARIO);
		assertEquals("CICS", SicpfProperties.TIPOPROGRAMA);
	}

	// Classes de dados
	@Test
	public void loginTambemVaiParaCnENomeFicaDepoisDoIgual() {
		Atributos atributos = new Atributos();
		atributos.put("UID", "c000001");
		assertEquals("c000001", atributos.get("cn"));
		AtributoType atributo = new AtributoType();
		// With only CPF set there is no cn; putting LOGIN afterwards also fills cn, as the UID key
		// does for Atributos above.
		atributo.put(AtributoType.CPF, "1");
		assertNull(atributo.get("cn"));
		atributo.put(AtributoType.LOGIN, "c000002");
		assertEquals("c000002", atributo.get("cn"));
		PerfilType perfil = new PerfilType();
		// setNome keeps the text after the first '=', so the nested application part stays in the
		// stored name.
		perfil.setNome("cn=GDP008,cn=SIGDP");
		assertEquals("GDP008,cn=SIGDP", perfil.getNome());
	}
}

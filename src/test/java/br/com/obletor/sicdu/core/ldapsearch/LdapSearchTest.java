/*
 * Runs LdapSearch against a directory on localhost port 1389 with fixture entries under o=caixa: a
 * test user that can be found by login, CNPJ, CPF and NIS and has SICDU and SIGDP profiles,
 * c000000 with a known password and no profiles, and c000001 in the SICDU Atendimento group. Each
 * test builds its own LdapSearch with the service-account bind, and the main check reads console
 * output through saida, inherited from DiretorioTeste.
 */
package br.com.obletor.sicdu.core.ldapsearch;

import static org.junit.Assert.*;

import br.com.obletor.sicdu.core.ldap.AtributoType;
import br.com.obletor.sicdu.core.ldap.DiretorioTeste;
import br.com.obletor.sicdu.core.ldap.exception.LdapManagerException;
import br.com.obletor.sicdu.core.ldap.node.UsuarioType;

import java.util.List;

import org.junit.Test;

public class LdapSearchTest extends DiretorioTeste {

	static final String TESTE = "usuario.teste@exemplo.example";

	/**
	 * The arguments are the host, the port, the people and groups subtrees, then the service DN
	 * and password. A new instance is built on every call, even inside the loop.
	 */
	private static LdapSearch ldapSearch() throws Exception {
		return new LdapSearch("localhost", 1389, "ou=people,o=caixa", "ou=groups,o=caixa",
				"uid=SRVLDAP01,ou=Users,o=caixa", "SENHA_SERVICO");
	}

	// L1
	@Test
	public void recuperaUsuarioComAplicacoesPorLoginCnpjCpfENis() throws Exception {
		String[][] criterios = { { AtributoType.LOGIN, TESTE }, { AtributoType.CNPJ, "33333333000133" },
				{ AtributoType.CPF, "78787878787" }, { AtributoType.NIS, "30000000003" } };
		for (String[] criterio : criterios) {
			AtributoType atributo = new AtributoType();
			atributo.put(criterio[0], criterio[1]);
			List<UsuarioType> usuarios = ldapSearch().recuperarUsuario(atributo);
			// Each criterion on its own must match exactly one entry, and the criterion name is
			// the failure message.
			assertEquals(criterio[0], 1, usuarios.size());
			assertEquals(TESTE, usuarios.get(0).getAtributos().get(AtributoType.LOGIN));
			assertEquals("REPRESENTANTE", usuarios.get(0).getAtributos().get(AtributoType.TIPO_USUARIO));
			// perfis turns the applications into a map from application to profiles, and its
			// string form puts SICDU before SIGDP.
			assertEquals("{SICDU=[REPRESENTANTE], SIGDP=[GDP008]}", perfis(usuarios.get(0).getAplicacaoes()).toString());
		}
		AtributoType semPerfil = new AtributoType();
		semPerfil.put(AtributoType.LOGIN, "c000000");
		UsuarioType usuario = ldapSearch().recuperarUsuario(semPerfil).get(0);
		assertEquals("Usuario Sem Perfil", usuario.getAtributos().get(AtributoType.NOME_COMPLETO));
		// A user with no profile gets null applications, not an empty list.
		assertNull(usuario.getAplicacaoes());
		// um erro do diretorio nao e uma busca sem resultado
		try {
			// A missing people subtree must raise LdapManagerException instead of returning an
			// empty list, and reaching the empty catch means the test passes.
			new LdapSearch("localhost", 1389, "ou=naoexiste,o=caixa", "ou=groups,o=caixa",
					"uid=SRVLDAP01,ou=Users,o=caixa", "SENHA_SERVICO").recuperarUsuario(semPerfil);
			fail("arvore de usuarios inexistente");
		} catch (LdapManagerException e) {
		}
	}

	// L2
	@Test
	public void validaCredenciaisNasDuasArvores() throws Exception {
		LdapSearch ldapSearch = ldapSearch();
		assertTrue(ldapSearch.isUsuarioValido("c000000", "SENHA_TESTE"));
		assertFalse(ldapSearch.isUsuarioValido("c000000", "ERRADA"));
		// An empty password must fail, because an LDAP bind with a DN and no password can succeed
		// as an unauthenticated bind.
		assertFalse(ldapSearch.isUsuarioValido("c000000", ""));
		assertTrue(ldapSearch.isUsuarioValidoInterno("c000000", "SENHA_TESTE"));
		assertFalse(ldapSearch.isUsuarioValidoInterno("c000000", "ERRADA"));
		assertFalse(ldapSearch.isUsuarioValidoInterno("c000000", ""));
	}

	// L3
	@Test
	public void verificaUsuarioNoGrupo() throws Exception {
		LdapSearch ldapSearch = ldapSearch();
		assertTrue(ldapSearch.usuarioInGrupo("c000001", "SICDU", "Atendimento"));
		// c000000 exists in the directory but is not a member of the group.
		assertFalse(ldapSearch.usuarioInGrupo("c000000", "SICDU", "Atendimento"));
	}

	// L4
	@Test
	public void mainImprimeOUsuarioDeTesteESuasAplicacoes() throws Exception {
		String saida = saida(() -> LdapSearch.main(new String[0]));
		// Attributes are printed one per line with a ">>" prefix, in this fixed order.
		assertTrue(saida, saida.contains(">>CPF: 78787878787\n>>CNPJ: 33333333000133\n>>DATA NASCIMENTO: 15/03/1980\n>>LOGIN: "
				+ TESTE + "\n>>NOME COMPLETO: Usuario de Teste Exemplo\n"));
		assertTrue(saida, saida.contains(">>Aplicação: SICDU\n>>Perfil: REPRESENTANTE\n"));
		assertTrue(saida, saida.contains(">>Aplicação: SIGDP\n>>Perfil: GDP008\n"));
	}
}

/*
 * Runs one suite against a repository class, using the in-memory directory that is reloaded before
 * each test. Each subclass supplies the instance, and a dynamic proxy routes calls on the
 * Repositorio interface to the class's own declared methods by name and parameter types, including
 * non-public ones. Before each test the proxy is built and a log4j appender on the root logger
 * starts capturing every search filter the repository logs. After each test the appender is
 * removed and the repository currently in the field is closed. Helpers build Atributos,
 * UsuarioType and AplicacaoType values and reduce results to sorted maps or ordered name lists, so
 * assertions compare plain strings.
 */
package br.com.obletor.sicdu.core.ldap.main;

import static org.junit.Assert.*;

import br.com.obletor.sicdu.core.ldap.Atributos;
import br.com.obletor.sicdu.core.ldap.DiretorioTeste;
import br.com.obletor.sicdu.core.ldap.exception.LdapManagerException;
import br.com.obletor.sicdu.core.ldap.exception.PerfilVinculadoException;
import br.com.obletor.sicdu.core.ldap.exception.UsuarioVinculadoCnpjException;
import br.com.obletor.sicdu.core.ldap.node.AplicacaoType;
import br.com.obletor.sicdu.core.ldap.node.PerfilType;
import br.com.obletor.sicdu.core.ldap.node.UsuarioType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * Os trabalhos comuns a RepositorioConveniados e RepositorioAutoCadastro; cada subclasse cria o
 * seu repositorio, e as chamadas chegam aos metodos dele pelo nome.
 */
public abstract class RepositorioTeste extends DiretorioTeste {

	/**
	 * TESTE is the fixture user that belongs to REPRESENTANTE in SICDU and to GDP008 in SIGDP.
	 * Several tests change or delete it, and later tests don't see those changes because the LDIF
	 * is reloaded before each test.
	 */
	static final String TESTE = "usuario.teste@exemplo.example";
	/**
	 * These DNs are checked through DiretorioTeste.membro. In the fixture, c000001 is a member of
	 * Atendimento and TESTE is a member of the other two.
	 */
	static final String ATENDIMENTO = "cn=Atendimento,cn=SICDU,ou=groups,o=caixa";
	static final String REPRESENTANTE = "cn=REPRESENTANTE,cn=SICDU,ou=groups,o=caixa";
	static final String GDP008 = "cn=GDP008,cn=SIGDP,ou=groups,o=caixa";

	/** Os metodos dos dois repositorios, chamados pelo mesmo nome nas duas classes. */
	public interface Repositorio {
		void adicionarUsuario(Atributos atributos) throws Exception;
		void flag(String flag, String nomeUsuario) throws Exception;
		void lockUsuario(String nomeUsuario) throws Exception;
		void unlockUsuario(String nomeUsuario) throws Exception;
		void alterarAtributos(UsuarioType usuarioType) throws Exception;
		void alterarUsuario(UsuarioType usuarioType) throws Exception;
		void modificarUsuario(UsuarioType usuarioType) throws Exception;
		void alterarSenha(UsuarioType usuarioType) throws Exception;
		void excluirUsuario(UsuarioType usuarioType) throws Exception;
		List<UsuarioType> recuperarUsuarioAutenticado(Atributos atributo) throws Exception;
		List<UsuarioType> recuperarUsuarioAplicacao(Atributos atributo) throws Exception;
		UsuarioType recuperarAplicacoUsuario(UsuarioType usuarioType) throws Exception;
		List<UsuarioType> recuperarUsuarioArvore(Atributos atributo) throws Exception;
		List<UsuarioType> recuperarUsuario(Atributos atributo) throws Exception;
		boolean isUsuarioValido(String cnUsuario, String password) throws Exception;
		boolean isUsuarioCadastrado(String cnUsuario) throws Exception;
		void adicionarUsuarioAoPerfil(String cnAplicacao, String cnPerfil, String cnUsuario) throws Exception;
		void removerUsuarioDoPerfil(String cnAplicacao, String cnPerfil, String cnUsuario) throws Exception;
		void adicionarAplicacao(String name, String description) throws Exception;
		void excluirAplicacao(AplicacaoType aplicacaoType) throws Exception;
		void adicionarPerfil(PerfilType perfilType) throws Exception;
		void alterarPerfil(AplicacaoType aplicacaoType, PerfilType perfilAtual, PerfilType perfilNovo) throws Exception;
		void excluirPerfil(PerfilType perfilType) throws Exception;
		boolean usuarioInGrupo(String username, String cnAplicacao, String groupName) throws Exception;
		List<UsuarioType> recuperaMembroPerfil(AplicacaoType aplicacaoType, PerfilType perfilType) throws Exception;
		List<AplicacaoType> listarAplicacoesUsuarioAutenticado() throws Exception;
		List<AplicacaoType> listarAplicacoes() throws Exception;
		List<AplicacaoType> listarAplicacoes(AplicacaoType aplicacaoType) throws Exception;
		List<UsuarioType> listarUsuarioss() throws Exception;
		List<PerfilType> listarPerfil(AplicacaoType aplicacao) throws Exception;
		boolean isPerfilAplicacao(String cnAplicacao, String cnPerfil) throws Exception;
		List<PerfilType> listarPerfilAutenticado(AplicacaoType aplicacao) throws Exception;
		List<UsuarioType> listarAplicacoesRepresentante(String login) throws Exception;
		List<UsuarioType> listarAplicacoesGeral(String login) throws Exception;
		List<UsuarioType> listarUsuarios() throws Exception;
		List<UsuarioType> listarUsusarioPorCnpj(String cnpj) throws Exception;
		void fecharRecurso() throws Exception;
		boolean exiteUsuarioNoPerfil(String aplicacao, String perfil) throws Exception;
	}

	/** Cria o repositorio como o chamador da biblioteca: new RepositorioXxx(). */
	protected abstract Object novoRepositorio() throws Exception;

	/**
	 * This proxy over the current repository is rebuilt before each test, and
	 * arvoreAutenticadaSeparadaDaPrincipal also replaces it.
	 */
	protected Repositorio repositorio;
	/**
	 * Holds the logged search filters in log order. Tests clear it right before the call whose
	 * filter they read at index 0.
	 */
	private final List<String> filtros = new ArrayList<String>();
	/**
	 * Keeps the text after the prefix from each log message that starts with it and ignores every
	 * other message. String.valueOf turns a null message into "null", which never matches, and no
	 * layout is needed because only the raw message is read.
	 */
	private final AppenderSkeleton leitorFiltros = new AppenderSkeleton() {
		protected void append(LoggingEvent evento) {
			String mensagem = String.valueOf(evento.getMessage());
			if (mensagem.startsWith("#### Consultando com o filtro : ")) {
				filtros.add(mensagem.substring("#### Consultando com o filtro : ".length()));
			}
		}
		public void close() {
		}
		public boolean requiresLayout() {
			return false;
		}
	};

	/**
	 * Each test gets a new repository. bindRecusadoDaContaDeServico shows that building one
	 * already contacts the directory with the service account, so a refused bind fails here before
	 * the appender is added.
	 */
	@Before
	public void abrirRepositorio() throws Exception {
		repositorio = repositorio(novoRepositorio());
		Logger.getRootLogger().addAppender(leitorFiltros);
	}

	/**
	 * The root logger is global, and each test instance adds its own appender, so removing it
	 * stops appenders from piling up across tests. The repository closed here is whatever the
	 * field holds now, which may be one a test swapped in.
	 */
	@After
	public void fecharRepositorio() throws Exception {
		Logger.getRootLogger().removeAppender(leitorFiltros);
		repositorio.fecharRecurso();
	}

	/**
	 * Forwards each interface call to the target's declared method with the same signature, and
	 * setAccessible makes private and package methods callable. An InvocationTargetException is
	 * unwrapped so tests see the repository's own exception, such as LdapManagerException or
	 * PerfilVinculadoException, which the expected= and catch clauses depend on.
	 */
	static Repositorio repositorio(final Object alvo) {
		return (Repositorio) Proxy.newProxyInstance(Repositorio.class.getClassLoader(),
				new Class<?>[] { Repositorio.class }, (proxy, metodo, argumentos) -> {
					Method real = alvo.getClass().getDeclaredMethod(metodo.getName(), metodo.getParameterTypes());
					real.setAccessible(true);
					try {
						return real.invoke(alvo, argumentos);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/**
	 * Pairs consecutive arguments as key and value, so atributos(Atributos.LOGIN, "c000001") gives
	 * one entry. An odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	static Atributos atributos(String... chavesValores) {
		Atributos atributos = new Atributos();
		for (int i = 0; i < chavesValores.length; i += 2) {
			atributos.put(chavesValores[i], chavesValores[i + 1]);
		}
		return atributos;
	}

	/**
	 * Builds the request most repository methods take: nome is the login, and atributos may be
	 * null, as in adicionaAlteraEExcluiPerfil.
	 */
	static UsuarioType usuario(String login, Atributos atributos) {
		UsuarioType usuario = new UsuarioType();
		usuario.setNome(login);
		usuario.setAtributos(atributos);
		return usuario;
	}

	/**
	 * Each profile points back to its application, so a PerfilType passed alone, as to
	 * adicionarPerfil or excluirPerfil, still carries it. With no profile names the list is empty,
	 * not null.
	 */
	static AplicacaoType aplicacao(String nome, String... perfis) {
		AplicacaoType aplicacao = new AplicacaoType();
		aplicacao.setNome(nome);
		aplicacao.setPerfis(new ArrayList<PerfilType>());
		for (String nomePerfil : perfis) {
			PerfilType perfil = new PerfilType();
			perfil.setNome(nomePerfil);
			perfil.setAplicacao(aplicacao);
			aplicacao.getPerfis().add(perfil);
		}
		return aplicacao;
	}

	/**
	 * Maps each LOGIN to its TIPO_USUARIO in a TreeMap, so toString prints logins sorted and a
	 * null type prints as null. A repeated login keeps only the last type.
	 */
	static Map<String, String> tipos(List<UsuarioType> usuarios) {
		Map<String, String> tipos = new TreeMap<String, String>();
		for (UsuarioType usuario : usuarios) {
			tipos.put(usuario.getAtributos().get(Atributos.LOGIN), usuario.getAtributos().get(Atributos.TIPO_USUARIO));
		}
		return tipos;
	}

	/**
	 * Names stay in result order rather than sorted, so assertions on this list also check the
	 * order the repository returns.
	 */
	static List<String> nomes(List<UsuarioType> usuarios) {
		List<String> nomes = new ArrayList<String>();
		for (UsuarioType usuario : usuarios) {
			nomes.add(usuario.getNome());
		}
		return nomes;
	}

	/**
	 * Builds the minimal attributes for a new person. sn is passed by its raw attribute name
	 * alongside the Atributos keys.
	 */
	static Atributos novoUsuario(String login, String cnpj, String cpf) {
		return atributos(Atributos.LOGIN, login, Atributos.CNPJ, cnpj, Atributos.CPF, cpf,
				Atributos.NOME_COMPLETO, "Usuario Novo", Atributos.PASSWORD, "SENHA_NOVA", "sn", "Novo");
	}

	// R1
	@Test
	public void abreComAContaDeServicoEFecha() throws Exception {
		// The service-account context answers before it is closed. After fecharRecurso, the same
		// call must fail with LdapManagerException rather than return an empty list.
		assertFalse(repositorio.listarAplicacoes().isEmpty());
		repositorio.fecharRecurso();
		try {
			repositorio.listarAplicacoes();
			fail("o contexto deveria estar fechado");
		} catch (LdapManagerException e) {
		}
	}

	@Test(expected = LdapManagerException.class)
	public void bindRecusadoDaContaDeServico() throws Exception {
		// Replacing the service account's password in the directory makes its next bind fail, so
		// constructing the repository alone must throw LdapManagerException.
		servidor.modify("uid=SRVLDAP01,ou=Users,o=caixa",
				new Modification(ModificationType.REPLACE, "userPassword", "OUTRA"));
		novoRepositorio();
	}

	// R2
	@Test
	public void cadastraUsuarioBloqueadoComPwdReset() throws Exception {
		// A new user must get the full objectClass chain ending in usuarioGeral, a cn copied from
		// the login, the fixed lock value, and pwdReset TRUE.
		repositorio.adicionarUsuario(novoUsuario("novo01", "44444444000144", "44444444444"));
		Entry entrada = entrada(usuarioDN("novo01"));
		assertEquals(Arrays.asList("top", "person", "organizationalPerson", "inetOrgPerson", "usuarioGeral"),
				Arrays.asList(entrada.getObjectClassValues()));
		assertEquals("novo01", entrada.getAttributeValue("cn"));
		assertEquals("44444444000144", entrada.getAttributeValue(Atributos.CNPJ));
		assertEquals("000001010000Z", entrada.getAttributeValue("pwdAccountLockedTime"));
		assertEquals("TRUE", entrada.getAttributeValue("pwdReset"));
	}

	@Test
	public void cadastroRecusaCnpjCpfRepetidoEFaltaDeUid() throws Exception {
		try {
			// This CNPJ and CPF pair already belongs to TESTE in the fixture, so the call must
			// raise UsuarioVinculadoCnpjException and create no entry.
			repositorio.adicionarUsuario(novoUsuario("novo02", "33333333000133", "78787878787"));
			fail("CNPJ e CPF ja cadastrados");
		} catch (UsuarioVinculadoCnpjException e) {
		}
		assertNull(entrada(usuarioDN("novo02")));
		Atributos semUid = novoUsuario("novo03", "55555555000155", "55555555555");
		// Without LOGIN, adicionarUsuario must fail with LdapManagerException instead of writing
		// an entry.
		semUid.remove(Atributos.LOGIN);
		try {
			repositorio.adicionarUsuario(semUid);
			fail("sem uid");
		} catch (LdapManagerException e) {
		}
		// o mesmo CNPJ com outro CPF e aceito
		repositorio.adicionarUsuario(novoUsuario("novo04", "33333333000133", "66666666666"));
		assertNotNull(entrada(usuarioDN("novo04")));
	}

	// R3
	@Test
	public void bloqueiaDesbloqueiaEMarca() throws Exception {
		// lockUsuario writes the same lock value a new user gets, and unlockUsuario removes the
		// attribute entirely. flag stores its first argument in pwdReset exactly as given.
		repositorio.lockUsuario("c000000");
		assertEquals("000001010000Z", entrada(usuarioDN("c000000")).getAttributeValue("pwdAccountLockedTime"));
		repositorio.unlockUsuario("c000000");
		assertFalse(entrada(usuarioDN("c000000")).hasAttribute("pwdAccountLockedTime"));
		repositorio.flag("FALSE", "c000000");
		assertEquals("FALSE", entrada(usuarioDN("c000000")).getAttributeValue("pwdReset"));
	}

	// R4
	@Test
	public void alteraAtributos() throws Exception {
		// The user is named by UsuarioType.nome, and the value under Atributos.NOME_MAE must show
		// up on the entry under that same attribute name.
		repositorio.alterarAtributos(usuario("c000000", atributos(Atributos.NOME_MAE, "Maria Nova")));
		assertEquals("Maria Nova", entrada(usuarioDN("c000000")).getAttributeValue(Atributos.NOME_MAE));
	}

	// R5
	@Test
	public void alteraEModificaUsuarioReescrevendoPerfis() throws Exception {
		// alterarUsuario writes the attributes and also replaces the user's memberships with the
		// listed profiles. TESTE ends up only in Atendimento, having left REPRESENTANTE and
		// GDP008.
		UsuarioType usuario = usuario(TESTE, atributos(Atributos.NOME_MAE, "Mae Alterada"));
		usuario.setAplicacaoes(Arrays.asList(aplicacao("SICDU", "Atendimento")));
		repositorio.alterarUsuario(usuario);
		assertEquals("Mae Alterada", entrada(usuarioDN(TESTE)).getAttributeValue(Atributos.NOME_MAE));
		assertTrue(membro(ATENDIMENTO, TESTE));
		assertFalse(membro(REPRESENTANTE, TESTE));
		assertFalse(membro(GDP008, TESTE));

		// modificarUsuario does the same replacement, so switching to SIGDP/GDP008 drops the
		// Atendimento membership added just before.
		usuario = usuario(TESTE, atributos(Atributos.NOME_MAE, "Mae Modificada"));
		usuario.setAplicacaoes(Arrays.asList(aplicacao("SIGDP", "GDP008")));
		repositorio.modificarUsuario(usuario);
		assertEquals("Mae Modificada", entrada(usuarioDN(TESTE)).getAttributeValue(Atributos.NOME_MAE));
		assertFalse(membro(ATENDIMENTO, TESTE));
		assertTrue(membro(GDP008, TESTE));

		// um usuario sem perfil, e um pedido sem lista de aplicacoes
		repositorio.modificarUsuario(usuario("c000000", atributos(Atributos.NOME_MAE, "Mae Sem Perfil")));
		assertEquals("Mae Sem Perfil", entrada(usuarioDN("c000000")).getAttributeValue(Atributos.NOME_MAE));
	}

	// R6
	@Test
	public void alteraSenhaDesbloqueiaETiraPwdReset() throws Exception {
		// A freshly added user starts locked with pwdReset TRUE. Changing the password must remove
		// the lock and set pwdReset FALSE, and afterwards only the new password may bind.
		repositorio.adicionarUsuario(novoUsuario("novo05", "77777777000177", "77777777777"));
		repositorio.alterarSenha(usuario("novo05", atributos(Atributos.PASSWORD, "SENHA_TROCADA")));
		Entry entrada = entrada(usuarioDN("novo05"));
		assertFalse(entrada.hasAttribute("pwdAccountLockedTime"));
		assertEquals("FALSE", entrada.getAttributeValue("pwdReset"));
		assertTrue(repositorio.isUsuarioValido("novo05", "SENHA_TROCADA"));
		assertFalse(repositorio.isUsuarioValido("novo05", "SENHA_NOVA"));
	}

	// R7
	@Test
	public void excluiUsuarioESeusVinculos() throws Exception {
		// Deleting the user removes both the entry and its uniqueMember value in every profile
		// that named it, checked here in both profiles TESTE held.
		repositorio.excluirUsuario(usuario(TESTE, atributos(Atributos.LOGIN, TESTE)));
		assertNull(entrada(usuarioDN(TESTE)));
		assertFalse(membro(REPRESENTANTE, TESTE));
		assertFalse(membro(GDP008, TESTE));
	}

	// R8
	@Test
	public void recuperaUsuarioPorCadaCriterioComTipoUsuario() throws Exception {
		// Each criterion alone must produce a one-term AND filter that uses the key as the
		// attribute name and the value unchanged. Each must find only TESTE, with type
		// REPRESENTANTE.
		String[][] criterios = {
				{ Atributos.LOGIN, TESTE }, { Atributos.CPF, "78787878787" }, { Atributos.CNPJ, "33333333000133" },
				{ Atributos.NIS, "30000000003" }, { Atributos.NOME_COMPLETO, "Usuario de Teste Exemplo" },
				{ Atributos.NOME_MAE, "Mae Representante" }, { Atributos.DATA_NASCIMENTO, "15/03/1980" } };
		for (String[] criterio : criterios) {
			// Cleared before each search, so index 0 is this search's filter even if other
			// messages were logged earlier.
			filtros.clear();
			List<UsuarioType> usuarios = repositorio.recuperarUsuario(atributos(criterio));
			assertEquals("(&(" + criterio[0] + "=" + criterio[1] + "))", filtros.get(0));
			assertEquals(criterio[0], "{" + TESTE + "=REPRESENTANTE}", tipos(usuarios).toString());
		}
		// The expected type is Atendimento for c000001, and null for c000000, which has no
		// profile.
		assertEquals("{c000001=Atendimento}",
				tipos(repositorio.recuperarUsuario(atributos(Atributos.LOGIN, "c000001"))).toString());
		assertEquals("{c000000=null}", tipos(repositorio.recuperarUsuario(atributos(Atributos.LOGIN, "c000000"))).toString());
	}

	@Test
	public void recuperaUsuarioPorDatasBloqueioEPwdReset() throws Exception {
		// modifyTimeStamp2 acts as a lower bound (>=) and modifyTimeStamp1 as an upper bound (<=),
		// as the filter below shows. All three fixture users fall after the lower bound and none
		// before it.
		assertEquals(3, repositorio.recuperarUsuario(atributos("modifyTimeStamp2", "20000101000000Z")).size());
		assertTrue(repositorio.recuperarUsuario(atributos("modifyTimeStamp1", "20000101000000Z")).isEmpty());
		filtros.clear();
		// pwdChangedTime with no operator becomes <=, while keys that end in >= or <= keep their
		// operator. The expected filter lists the terms in the order they were put.
		repositorio.recuperarUsuario(atributos("modifyTimeStamp1", "20991231000000Z", "modifyTimeStamp2", "20000101000000Z",
				"pwdChangedTime", "20990101000000Z", "pwdChangedTime>=", "20000101000000Z", "pwdChangedTime<=", "20980101000000Z"));
		assertEquals("(&(modifyTimeStamp<=20991231000000Z)(modifyTimeStamp>=20000101000000Z)"
				+ "(pwdChangedTime<=20990101000000Z)(pwdChangedTime>=20000101000000Z)(pwdChangedTime<=20980101000000Z))", filtros.get(0));

		// After locking, the exact lock value works as an equality criterion.
		repositorio.lockUsuario("c000000");
		assertEquals("{c000000=null}",
				tipos(repositorio.recuperarUsuario(atributos("pwdAccountLockedTime", "000001010000Z"))).toString());

		// After it is added, novo06 is the only user with pwdReset TRUE.
		repositorio.adicionarUsuario(novoUsuario("novo06", "88888888000188", "88888888888"));
		assertEquals("{novo06=null}", tipos(repositorio.recuperarUsuario(atributos("pwdReset", "TRUE"))).toString());
		// A dataControlM of D becomes createTimestamp<= (D minus three days) followed by 235959Z.
		// With D today the cutoff is three days ago, so the user created just now is excluded.
		// With D three days ahead the cutoff is today, so the user is found.
		SimpleDateFormat dia = new SimpleDateFormat("yyyyMMdd");
		Calendar data = Calendar.getInstance();
		filtros.clear();
		assertTrue(repositorio.recuperarUsuario(atributos("pwdReset", "TRUE", "dataControlM", dia.format(data.getTime()))).isEmpty());
		data.add(Calendar.DAY_OF_YEAR, -3);
		assertEquals("(&(pwdReset=TRUE)(createTimestamp<=" + dia.format(data.getTime()) + "235959Z))", filtros.get(0));
		data.add(Calendar.DAY_OF_YEAR, 6);
		assertEquals(1, repositorio.recuperarUsuario(atributos("pwdReset", "TRUE", "dataControlM", dia.format(data.getTime()))).size());
	}

	@Test
	public void recuperaUsuarioSemCriterioSemResultadoEComEscape() throws Exception {
		// An empty Atributos finds all three fixture users.
		assertEquals(3, repositorio.recuperarUsuario(new Atributos()).size());
		assertTrue(repositorio.recuperarUsuario(atributos(Atributos.LOGIN, "naoexiste")).isEmpty());
		filtros.clear();
		// Filter-special characters in the value become a backslash plus two hex digits: * ) ( \
		// turn into \2a \29 \28 \5c, so the value cannot widen the search.
		assertTrue(repositorio.recuperarUsuario(atributos(Atributos.LOGIN, "c*)(\\")).isEmpty());
		assertEquals("(&(uid=c\\2a\\29\\28\\5c))", filtros.get(0));
		// um erro do diretorio nao e uma busca sem resultado
		repositorio.fecharRecurso();
		try {
			repositorio.recuperarUsuario(atributos(Atributos.LOGIN, TESTE));
			fail("contexto fechado");
		} catch (LdapManagerException e) {
		}
	}

	// R9
	@Test
	public void recuperaUsuarioComAplicacoesEPerfis() throws Exception {
		// Both methods attach only the profiles the user belongs to. perfis() merges entries by
		// application name, so the check doesn't depend on how many AplicacaoType objects come
		// back for one application.
		List<UsuarioType> usuarios = repositorio.recuperarUsuarioAplicacao(atributos(Atributos.LOGIN, TESTE));
		assertEquals("{" + TESTE + "=REPRESENTANTE}", tipos(usuarios).toString());
		assertEquals("{SICDU=[REPRESENTANTE], SIGDP=[GDP008]}", perfis(usuarios.get(0).getAplicacaoes()).toString());

		UsuarioType usuario = repositorio.recuperarAplicacoUsuario(usuario(TESTE, atributos(Atributos.LOGIN, TESTE)));
		assertEquals("{SICDU=[REPRESENTANTE], SIGDP=[GDP008]}", perfis(usuario.getAplicacaoes()).toString());
	}

	// R10
	@Test
	public void recuperaUsuarioAutenticado() throws Exception {
		// A known user gives the same result as recuperarUsuarioAplicacao. An unknown login must
		// raise LdapManagerException with code MN055 instead of returning an empty list.
		List<UsuarioType> usuarios = repositorio.recuperarUsuarioAutenticado(atributos(Atributos.LOGIN, TESTE));
		assertEquals("{" + TESTE + "=REPRESENTANTE}", tipos(usuarios).toString());
		assertEquals("{SICDU=[REPRESENTANTE], SIGDP=[GDP008]}", perfis(usuarios.get(0).getAplicacaoes()).toString());
		try {
			repositorio.recuperarUsuarioAutenticado(atributos(Atributos.LOGIN, "naoexiste"));
			fail("usuario desconhecido");
		} catch (LdapManagerException e) {
			assertEquals("MN055", e.getCodigo());
		}
	}

	// R11
	@Test
	public void recuperaUsuariosDaArvoreSemAContaDeServico() throws Exception {
		// An entry named like the service account is added under people. recuperarUsuarioArvore
		// must leave it out and return only the three fixture users, and getCn holds the full DN,
		// not the login.
		servidor.add("dn: uid=SRVLDAP01,ou=people,o=caixa", "objectClass: inetOrgPerson", "uid: SRVLDAP01", "cn: SRVLDAP01", "sn: S");
		List<UsuarioType> usuarios = repositorio.recuperarUsuarioArvore(new Atributos());
		assertEquals("[c000000, c000001, " + TESTE + "]", tipos(usuarios).keySet().toString());
		assertEquals(usuarioDN("c000001"), repositorio.recuperarUsuarioArvore(atributos(Atributos.LOGIN, "c000001")).get(0).getCn());
	}

	// R12
	@Test
	public void validaSenhaECadastro() throws Exception {
		// A wrong password and an empty one must both give false. The empty case matters because
		// the test directory treats an empty-password bind as anonymous, which succeeds.
		assertTrue(repositorio.isUsuarioValido("c000000", "SENHA_TESTE"));
		assertFalse(repositorio.isUsuarioValido("c000000", "ERRADA"));
		assertFalse(repositorio.isUsuarioValido("c000000", ""));
		assertTrue(repositorio.isUsuarioCadastrado("c000000"));
		assertFalse(repositorio.isUsuarioCadastrado("naoexiste"));
	}

	// R13
	@Test
	public void adicionaERemoveUsuarioDoPerfil() throws Exception {
		// Membership is stored as the user DN in the profile's uniqueMember. Removing c000000 must
		// leave the other member, c000001, in place.
		repositorio.adicionarUsuarioAoPerfil("SICDU", "Atendimento", "c000000");
		assertTrue(membro(ATENDIMENTO, "c000000"));
		repositorio.removerUsuarioDoPerfil("SICDU", "Atendimento", "c000000");
		assertFalse(membro(ATENDIMENTO, "c000000"));
		assertTrue(membro(ATENDIMENTO, "c000001"));
	}

	// R14
	@Test
	public void adicionaEExcluiAplicacaoComSeusPerfis() throws Exception {
		// The application becomes an entry under ou=groups holding the description, and its
		// profiles sit below it. excluirAplicacao must delete the child profile along with the
		// application.
		repositorio.adicionarAplicacao("SIGCP", "Sistema de cadastramento");
		assertEquals("Sistema de cadastramento", entrada("cn=SIGCP,ou=groups,o=caixa").getAttributeValue("description"));
		AplicacaoType sigcp = aplicacao("SIGCP", "GCP001");
		repositorio.adicionarPerfil(sigcp.getPerfis().get(0));
		assertNotNull(entrada("cn=GCP001,cn=SIGCP,ou=groups,o=caixa"));
		repositorio.excluirAplicacao(sigcp);
		assertNull(entrada("cn=GCP001,cn=SIGCP,ou=groups,o=caixa"));
		assertNull(entrada("cn=SIGCP,ou=groups,o=caixa"));
	}

	// R15
	@Test
	public void adicionaAlteraEExcluiPerfil() throws Exception {
		// Members are given as UsuarioType names. The blank name must be skipped without failing,
		// and c000000 must become a member.
		PerfilType perfil = aplicacao("SICDU", "GESTOR").getPerfis().get(0);
		perfil.setUsuarios(Arrays.asList(usuario("c000000", null), usuario("", null)));
		repositorio.adicionarPerfil(perfil);
		assertTrue(membro("cn=GESTOR,cn=SICDU,ou=groups,o=caixa", "c000000"));

		// Renaming GDP008 to GDP009 in SIGDP removes the old DN and keeps its member TESTE under
		// the new one. The application is passed separately and carries no profiles.
		PerfilType novo = new PerfilType();
		novo.setNome("GDP009");
		repositorio.alterarPerfil(aplicacao("SIGDP"), aplicacao("SIGDP", "GDP008").getPerfis().get(0), novo);
		assertNull(entrada(GDP008));
		assertTrue(membro("cn=GDP009,cn=SIGDP,ou=groups,o=caixa", TESTE));
	}

	@Test
	public void excluiPerfilVazioERecusaPerfilComMembro() throws Exception {
		// A profile without members can be deleted. A profile with a member raises
		// PerfilVinculadoException and stays in the directory.
		PerfilType vazio = aplicacao("SICDU", "VAZIO").getPerfis().get(0);
		repositorio.adicionarPerfil(vazio);
		assertFalse(repositorio.exiteUsuarioNoPerfil("SICDU", "VAZIO"));
		repositorio.excluirPerfil(vazio);
		assertNull(entrada("cn=VAZIO,cn=SICDU,ou=groups,o=caixa"));
		try {
			repositorio.excluirPerfil(aplicacao("SICDU", "Atendimento").getPerfis().get(0));
			fail("perfil com membro");
		} catch (PerfilVinculadoException e) {
		}
		assertNotNull(entrada(ATENDIMENTO));
	}

	// R16
	@Test
	public void verificaVinculos() throws Exception {
		// The login is accepted in a different case, C000001 for c000001.
		assertTrue(repositorio.usuarioInGrupo("C000001", "SICDU", "Atendimento"));
		assertFalse(repositorio.usuarioInGrupo("c000000", "SICDU", "Atendimento"));
		assertTrue(repositorio.exiteUsuarioNoPerfil("SICDU", "Atendimento"));
		assertTrue(repositorio.isPerfilAplicacao("SICDU", "Atendimento"));
		assertFalse(repositorio.isPerfilAplicacao("SICDU", "NAOEXISTE"));
	}

	// R17
	@Test
	public void recuperaMembrosDoPerfil() throws Exception {
		// Members come back as UsuarioType, with the login in nome.
		AplicacaoType sicdu = aplicacao("SICDU", "Atendimento");
		assertEquals(Arrays.asList("c000001"), nomes(repositorio.recuperaMembroPerfil(sicdu, sicdu.getPerfis().get(0))));
	}

	// R18
	@Test
	public void listaAplicacoesComPerfisEDescricao() throws Exception {
		// Lists every application with all its profiles, which perfis() sorts by application name.
		// The description is trimmed before comparing, so surrounding spaces in the stored value
		// don't matter.
		List<AplicacaoType> aplicacoes = repositorio.listarAplicacoes();
		assertEquals("{SICDU=[Atendimento, REPRESENTANTE], SIGDP=[GDP008]}", perfis(aplicacoes).toString());
		assertEquals("Sistema de Cadastro de Usuarios", aplicacoes.get(0).getDescricao().trim());

		// Filtering by description or by name returns the matching application without its
		// profiles. A null or empty list both print as [].
		AplicacaoType filtro = new AplicacaoType();
		filtro.setDescricao("Sistema de Gestao de Documentos");
		assertEquals("{SIGDP=[]}", perfis(repositorio.listarAplicacoes(filtro)).toString());
		filtro = new AplicacaoType();
		filtro.setNome("SICDU");
		aplicacoes = repositorio.listarAplicacoes(filtro);
		assertEquals("{SICDU=[]}", perfis(aplicacoes).toString());
		assertEquals("Sistema de Cadastro de Usuarios", aplicacoes.get(0).getDescricao().trim());
	}

	// R19
	@Test
	public void listaArvoreAutenticada() throws Exception {
		// The authenticated listing must give the same tree as listarApplicacoes.
		// listarPerfilAutenticado fills each profile with its application and its member users.
		List<AplicacaoType> aplicacoes = repositorio.listarAplicacoesUsuarioAutenticado();
		assertEquals("{SICDU=[Atendimento, REPRESENTANTE], SIGDP=[GDP008]}", perfis(aplicacoes).toString());
		for (PerfilType perfil : repositorio.listarPerfilAutenticado(aplicacao("SICDU"))) {
			assertEquals("SICDU", perfil.getAplicacao().getNome());
			assertEquals(perfil.getNome().equals("Atendimento") ? "[c000001]" : "[" + TESTE + "]",
					nomes(perfil.getUsuarios()).toString());
		}
	}

	// R20
	@Test
	public void listaPerfisComMembros() throws Exception {
		// Profiles come back with their members filled in; SIGDP has only GDP008, which holds
		// TESTE.
		List<PerfilType> perfis = repositorio.listarPerfil(aplicacao("SIGDP"));
		assertEquals(1, perfis.size());
		assertEquals("GDP008", perfis.get(0).getNome());
		assertEquals(Arrays.asList(TESTE), nomes(perfis.get(0).getUsuarios()));
	}

	// R21
	@Test
	public void listaUsuarios() throws Exception {
		// listarUsuarios returns only users with a profile, typed by that profile. listarUsuarioss
		// also returns users without one, typed as an empty string, and c000001's type must not
		// carry over to d000002.
		assertEquals("{c000001=Atendimento, " + TESTE + "=REPRESENTANTE}", tipos(repositorio.listarUsuarios()).toString());
		// um usuario sem perfil listado depois de um com perfil
		servidor.add("dn: uid=d000002,ou=people,o=caixa", "objectClass: inetOrgPerson", "uid: d000002", "cn: d000002", "sn: D");
		assertEquals("{c000000=, c000001=Atendimento, d000002=, " + TESTE + "=REPRESENTANTE}",
				tipos(repositorio.listarUsuarioss()).toString());
		// Only TESTE has this CNPJ in the fixture.
		assertEquals("{" + TESTE + "=REPRESENTANTE}", tipos(repositorio.listarUsusarioPorCnpj("33333333000133")).toString());
	}

	// R21, R22: a arvore autenticada em outra ou, com um usuario que so existe nela
	@Test
	public void arvoreAutenticadaSeparadaDaPrincipal() throws Exception {
		// Builds a second user tree: a000001 exists only under ou=autenticados and is added to
		// REPRESENTANTE and GDP008.
		String autenticado = "uid=a000001,ou=autenticados,o=caixa";
		servidor.add("dn: ou=autenticados,o=caixa", "objectClass: organizationalUnit", "ou: autenticados");
		servidor.add("dn: " + autenticado, "objectClass: inetOrgPerson", "uid: a000001", "cn: a000001", "sn: A");
		servidor.modify(REPRESENTANTE, new Modification(ModificationType.ADD, "uniqueMember", autenticado));
		servidor.modify(GDP008, new Modification(ModificationType.ADD, "uniqueMember", autenticado));
		// A new repository has its private usuarioAutenticadoOu field set by reflection before it
		// is proxied, so the field name must match the class exactly. The previous repository is
		// closed first.
		Object alvo = novoRepositorio();
		Field ou = alvo.getClass().getDeclaredField("usuarioAutenticadoOu");
		ou.setAccessible(true);
		ou.set(alvo, "ou=autenticados,o=caixa");
		repositorio.fecharRecurso();
		repositorio = repositorio(alvo);

		// The representative and general listings search the authenticated tree and find a000001.
		// The CNPJ search still reads the main tree and finds TESTE.
		List<UsuarioType> usuarios = repositorio.listarAplicacoesRepresentante("a000001");
		assertEquals("{a000001=REPRESENTANTE}", tipos(usuarios).toString());
		assertEquals("{SIGDP=[GDP008]}", perfis(usuarios.get(0).getAplicacaoes()).toString());
		assertEquals("{a000001=REPRESENTANTE}", tipos(repositorio.listarAplicacoesGeral("a000001")).toString());
		assertEquals("{" + TESTE + "=REPRESENTANTE}", tipos(repositorio.listarUsusarioPorCnpj("33333333000133")).toString());
	}

	// R22
	@Test
	public void listaAplicacoesDoUsuario() throws Exception {
		// The representative comes back with only SIGDP/GDP008, not the SICDU REPRESENTANTE
		// profile itself. For c000001, which is not a representative, the result is null, not an
		// empty list.
		List<UsuarioType> usuarios = repositorio.listarAplicacoesRepresentante(TESTE);
		assertEquals("{" + TESTE + "=REPRESENTANTE}", tipos(usuarios).toString());
		assertEquals("{SIGDP=[GDP008]}", perfis(usuarios.get(0).getAplicacaoes()).toString());
		assertNull(repositorio.listarAplicacoesRepresentante("c000001"));

		// The general listing finds c000001 typed Atendimento, but with an empty application list.
		usuarios = repositorio.listarAplicacoesGeral("c000001");
		assertEquals("{c000001=Atendimento}", tipos(usuarios).toString());
		assertTrue(usuarios.get(0).getAplicacaoes().isEmpty());
	}
}

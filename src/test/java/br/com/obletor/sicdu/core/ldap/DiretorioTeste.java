package br.com.obletor.sicdu.core.ldap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import br.com.obletor.sicdu.core.ldap.node.AplicacaoType;
import br.com.obletor.sicdu.core.ldap.node.PerfilType;

import org.junit.Before;
import org.junit.BeforeClass;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * Base dos testes: o diretorio em memoria com os dados de stubs/directory.ldif, sem schema,
 * ouvindo nas portas 1389 (configuracoes) e 1489 (ClassTest). Os dados sao recarregados antes de
 * cada teste. Como o servidor real, aceita o bind simples com senha vazia como anonimo.
 */
public abstract class DiretorioTeste {

	protected static final String LDIF = "stubs/directory.ldif";
	protected static InMemoryDirectoryServer servidor;

	@BeforeClass
	public static void iniciarDiretorio() throws Exception {
		if (servidor == null) {
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=caixa");
			config.setSchema(null);
			config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("principal", 1389),
					InMemoryListenerConfig.createLDAPConfig("classTest", 1489));
			config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
				public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest pedido) {
					if (pedido.getRequest().getPassword().getValueLength() == 0) {
						pedido.setRequest(new SimpleBindRequest());
					}
				}
			});
			servidor = new InMemoryDirectoryServer(config);
			servidor.startListening();
		}
	}

	@Before
	public void recarregarDados() throws Exception {
		servidor.importFromLDIF(true, LDIF);
	}

	protected static Entry entrada(String dn) throws Exception {
		return servidor.getEntry(dn);
	}

	protected static String usuarioDN(String login) {
		return "uid=" + login + ",ou=people,o=caixa";
	}

	protected static boolean membro(String perfilDN, String login) throws Exception {
		return entrada(perfilDN).hasAttributeValue("uniqueMember", usuarioDN(login));
	}

	/** Nome de cada aplicacao com os nomes dos seus perfis, em ordem. */
	protected static Map<String, List<String>> perfis(List<AplicacaoType> aplicacoes) {
		Map<String, List<String>> perfis = new TreeMap<String, List<String>>();
		for (AplicacaoType aplicacao : aplicacoes) {
			List<String> nomes = perfis.containsKey(aplicacao.getNome()) ? perfis.get(aplicacao.getNome()) : new ArrayList<String>();
			if (aplicacao.getPerfis() != null) {
				for (PerfilType perfil : aplicacao.getPerfis()) {
					nomes.add(perfil.getNome());
				}
			}
			perfis.put(aplicacao.getNome(), nomes);
		}
		return perfis;
	}

	/** Executa a acao e devolve o que ela imprimiu em System.out. */
	public static String saida(Runnable acao) {
		PrintStream original = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			acao.run();
		} finally {
			System.setOut(original);
		}
		return buffer.toString();
	}
}

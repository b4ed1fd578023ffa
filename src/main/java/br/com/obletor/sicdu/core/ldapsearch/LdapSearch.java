/*
 * Queries a directory over LDAP for users and their application profiles, and checks passwords by
 * attempting a bind. The constructor stores base DNs, hosts and ports in static fields and opens
 * one service-account connection, also static, so building a second instance replaces the values
 * every instance sees. recuperarUsuario builds an escaped filter and turns each hit into a
 * UsuarioType. For each user it then searches the SICDU group and the whole application tree for
 * entries whose uniqueMember names that user. The credential checks open a short-lived connection
 * per call and report only whether the bind succeeded; usuarioInGrupo copies the shared
 * connection's environment.
 */
package br.com.obletor.sicdu.core.ldapsearch;

import br.com.obletor.sicdu.core.ldap.AtributoType;
import br.com.obletor.sicdu.core.ldap.Atributos;
import br.com.obletor.sicdu.core.ldap.LdapConveniadosProperties;
import br.com.obletor.sicdu.core.ldap.exception.LdapManagerException;
import br.com.obletor.sicdu.core.ldap.node.AplicacaoType;
import br.com.obletor.sicdu.core.ldap.node.PerfilType;
import br.com.obletor.sicdu.core.ldap.node.UsuarioType;
import br.com.obletor.sicdu.core.ldap.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

public class LdapSearch {
	private static Logger log = Logger.getLogger(LdapSearch.class);
	
	/**
	 * Base DN of user entries; user DNs are built as uid=<login>,<this value> for binds, member
	 * lookups and membership comparisons.
	 */
	private static String usuarioOu;
	/**
	 * Base DN used only by isUsuarioValidoInterno, read from properties in the constructor.
	 */
	private static String usuarioAutenticadoOu;
	/**
	 * Base DN of the application tree; profiles sit two levels below it, as
	 * cn=<profile>,cn=<application>,<this value>.
	 */
	private static String aplicacaoOu;
	private static String aplicacaoOuUsuarioAutenticado;
	/**
	 * Static connection bound with the service account by the constructor and used by every search
	 * in recuperarUsuario and preencheAplicacoes.
	 */
	private static DirContext context;
	private static String hostname;
	/**
	 * Host and port for isUsuarioValidoInterno, taken from properties rather than from the
	 * constructor arguments.
	 */
	private static String hostnameAutenticado;
	private static int port; 
    private static int portAutenticado;
    
	
	private static LdapSearch instance;
	
	/**
	 * Sets the shared configuration and then binds at once with usuarioServico and senha, so an
	 * unreachable host or a rejected password fails construction with NamingException. The three
	 * property values are read before the bind.
	 */
	public LdapSearch(String enderecoLdap, 
			int portaLdap,  
			String usuario_OU, 
			String aplicacao_OU, 
			String usuarioServico, 
			String senha) throws NamingException {
		usuarioOu = usuario_OU;
		aplicacaoOu = aplicacao_OU; //argument
		hostname = enderecoLdap; // argument
		port = portaLdap; // argument			
		hostnameAutenticado = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_SERVICO_HOST_AUTENTICADO);
		// Integer.parseInt throws NumberFormatException, not NamingException, when the configured
		// value is null or not a decimal integer.
		portAutenticado = Integer.parseInt(LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_SERVICO_PORTA_AUTENTICADO));
		usuarioAutenticadoOu = LdapConveniadosProperties.getValor(LdapConveniadosProperties.LDAP_USUARIO_AUTENTICADO_OU);
		context = getInitialContext(hostname, port, usuarioServico, senha); 
	}
	
	/**
	 * Returns every matching user whose entry has a login, with its attributes and, when linked to
	 * SICDU, its profile there and its application memberships. An empty list means no match; a
	 * failure in either phase discards the partial list.
	 */
	public List<UsuarioType> recuperarUsuario(AtributoType atributo) throws LdapManagerException {
		List<UsuarioType> usuarios = new ArrayList<UsuarioType>();
		
		try {
	
			SearchControls search = new SearchControls();
	
			// Only one criterion ends up in the filter; montaFiltroUsuario tries login, CNPJ, CPF
			// and NIS in that order.
			String filter = montaFiltroUsuario(atributo);
			
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);
			
			log.info("#### Consultando com o filtro : " + filter);
	
			// Limits what the server sends back; montaAtributosRetorno copies six of these, and
			// "Tipo Usuario" is filled later from the SICDU group entry, not from the user entry.
			String[] atributosRetorno ={ 
					Atributos.NIS, 
					Atributos.LOGIN,
					Atributos.NOME_COMPLETO,
					Atributos.CPF,
					Atributos.DATA_NASCIMENTO,
					Atributos.CNPJ,
					
					"Tipo Usuario",
					
					Atributos.NOME_MAE,
					"modifyTimeStamp",
					"pwdAccountLockedTime",
					"CreateTimeStamp",
					"pwdAccountLockedTime"
					}; 
	
			search.setReturningAttributes(atributosRetorno);
	
			// Subtree scope, so users in OUs nested below the user base are found too.
			NamingEnumeration resultado = context.search(getUsuarioDN(), filter, search);
			
			Attributes attributes = null;
			UsuarioType usuarioType = null;
			
			// PERCORRE CADA USUARIO RETORNADO E GRAVA EM UMA LISTA DE USUARIOS (USUARIOS TYPE)
			while (resultado.hasMore()) {
				log.info("#### Usuarios Encontrados");
				usuarioType = new UsuarioType();
				SearchResult searchResult = (SearchResult) resultado.next();
				attributes = searchResult.getAttributes();
				log.info("#### Montando Atributos de Retorno");
				Atributos atributoRetorno = montaAtributosRetorno(attributes);
				usuarioType.setAtributos(atributoRetorno);
				// SE O ATRIBUTO LOGIN NAO ESTA PRESENTE NAO INSERE OS DADOS DO USUARIO
				if(usuarioType.getAtributos().get(Atributos.LOGIN).equals("")){
					continue;
				} else {
					log.info("#### Login: " + usuarioType.getAtributos().get(Atributos.LOGIN));
				}
				usuarios.add(usuarioType);
			}
			// FIM -- PERCORRE CADA USUARIO RETORNADO E GRAVA EM UMA LISTA DE USUARIOS (USUARIOS TYPE)
			
			// BUSCA O USUARIO EM UMA APLICACAO
			for(UsuarioType _usuarioType : usuarios){
				
				// BUSCA O PERFIL ("cn") DO USUARIO NA APLICACAO SICDU
				log.info("#### Verificando o vinculo com SICDU: " + _usuarioType.getAtributos().get(Atributos.LOGIN));
				// Searches only below cn=SICDU; for login jsilva the filter asks for
				// uniqueMember=uid=jsilva,<user base>, an exact DN value.
				String entryDN = "cn=SICDU,"+getAplicacaoDN();	
				String uniqueMember = "uid=" + _usuarioType.getAtributos().get(Atributos.LOGIN) + "," +  getUsuarioDN();
				resultado=null;
				search = new SearchControls();
				search.setSearchScope(SearchControls.SUBTREE_SCOPE);
				log.info("#### Consulta:(&(objectClass=*)(uniqueMember=" + uniqueMember+ "))");
				resultado = context.search(entryDN, "(&(objectClass=*)(uniqueMember=" + uniqueMember+ "))", search);
				
				String perfilSicdu = null;
				// Only the first match is used: its cn goes into "Tipo Usuario", the member DN
				// into cn, and then all memberships are loaded. Users with no SICDU entry stay in
				// the list with no type and a null application list.
				if (resultado.hasMore()) {
					SearchResult searchResult = (SearchResult) resultado.next();
					attributes = searchResult.getAttributes();
					Attribute attr = attributes.get("cn");
					perfilSicdu = (String) attr.get();
					_usuarioType.getAtributos().put("Tipo Usuario", perfilSicdu);
					_usuarioType.setCn(uniqueMember);
					preencheAplicacoes(atributo, _usuarioType);
				} else {
					System.out.println("#### O usuario " + _usuarioType.getAtributos().get(Atributos.LOGIN) + " nao tem perfil no SICDU");
					System.out.println("#### O usuario " + _usuarioType.getAtributos().get(Atributos.LOGIN) + " nao tem perfil no SICDU");
				}
					
			}
			// FIM -- BUSCA O USUARIO EM UMA APLICACAO
			
			
		} catch (Exception e) {
			// Catches every exception, runtime ones from casts and lookups included, so callers
			// see only LdapManagerException.
			System.out.println("###  ERROR --> " + e.getMessage());
			throw new LdapManagerException("Erro ao consultar os usuarios.", e);
		}
		return usuarios;
	}
	
	/**
	 * Searches the whole application tree for entries whose uniqueMember is this user; each hit
	 * becomes one PerfilType, grouped by application name in the returned map. The user's
	 * application list is set only when at least one hit was found.
	 */
	private Map<String, AplicacaoType> preencheAplicacoes(AtributoType atributo, UsuarioType _usuarioType)
			throws NamingException {
		
		String entryDN = null;
		String uniqueMember = null; 
		
		entryDN = getAplicacaoDN();
		// The login is escaped for filter syntax here because the member DN is placed inside the
		// search filter below.
		uniqueMember = "uid=" + escapaFiltro(_usuarioType.getAtributos().get(Atributos.LOGIN)) + "," + getUsuarioDN();
		
		NamingEnumeration resultado = null;
		SearchControls search = new SearchControls();
		
		search.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		resultado = context.search(entryDN, "(&(objectClass=*)(uniqueMember=" + uniqueMember + "))", search);
		
		String perfilNome = null;
		String aplicacaoNome = null;
		AplicacaoType aplicacaoType = null;
		PerfilType perfilType = null;
		
		Map<String, AplicacaoType> mAplicao = new HashMap<String, AplicacaoType>();
		
		// PERCORRE TODAS AS APLICACOES 
		while (resultado.hasMore()) {
			
			SearchResult searchResult = (SearchResult) resultado.next();
			
			Attributes attrAplicacao = searchResult.getAttributes();
			
			Attribute attr = attrAplicacao.get("cn");
			
			// The result name is relative to the application base. For "cn=Coordenador,cn=SICDU",
			// the first comma's index plus 4 skips ",cn=" and leaves "SICDU". With no comma, as in
			// "cn=SICDU", indexOf gives -1, so substring(3) drops "cn=" and also yields "SICDU".
			// Both cases assume the application RDN starts with cn=.
			aplicacaoNome = searchResult.getName().substring(searchResult.getName().indexOf(",")+4, searchResult.getName().length());
			
			perfilNome = (String) attr.get();
			
			// SE A APLICACAO JA EXISTE SO INSERE O NOVO PERFIL.
			if (mAplicao.containsKey(aplicacaoNome)) {
				
				perfilType = new PerfilType();
				// PerfilType.setNome keeps the text after the first '=', so a plain cn value such
				// as "Coordenador" passes through unchanged.
				perfilType.setNome(perfilNome);
				
				mAplicao.get(aplicacaoNome).getPerfis().add(perfilType);
				
			} else {	
				// SE A APLICACAO NAO EXISTE ENTAO CRIA UMA NOVA APLICACAO E OS PERFIS
				aplicacaoType = new AplicacaoType();
				perfilType = new PerfilType();
				
				perfilType.setNome(perfilNome);
				aplicacaoType.setNome(aplicacaoNome);
				aplicacaoType.setPerfis(new ArrayList<PerfilType>());
				aplicacaoType.getPerfis().add(perfilType);
				
				mAplicao.put(aplicacaoNome, aplicacaoType);
			}
		}

		// HashMap values come out in no fixed order, so the order of the user's applications is
		// unspecified.
		if (!mAplicao.isEmpty()) {
			_usuarioType.setAplicacaoes(new ArrayList<AplicacaoType>());
			_usuarioType.getAplicacaoes().addAll(mAplicao.values());
		}

		return mAplicao;
	}
	
	/**
	 * Copies six attributes into a new Atributos and stores "" for any that are absent, so the
	 * later equals checks never see null for them. Attribute.get() yields a single value, so only
	 * one value of a multi-valued attribute is kept. If a value is not a String, the cast fails,
	 * the trace is printed, and the map is returned holding only the keys copied before that
	 * point.
	 */
	private Atributos montaAtributosRetorno(Attributes attributes) {
		
		Atributos atributo = new Atributos();
		
		try {
			
			Attribute attribute = attributes.get(Atributos.CNPJ);
			atributo.put(Atributos.CNPJ, (attribute != null) ? (String) attribute.get() :"");
			
			attribute = attributes.get(Atributos.CPF);
			atributo.put(Atributos.CPF, (attribute != null) ? (String) attribute.get() :"" );
			
			attribute = attributes.get(Atributos.DATA_NASCIMENTO);
			atributo.put(Atributos.DATA_NASCIMENTO, (attribute != null) ? (String) attribute.get() :"");
			
			attribute = attributes.get(Atributos.LOGIN);
			atributo.put(Atributos.LOGIN, (attribute != null) ? (String) attribute.get() :"");
			
			attribute = attributes.get(Atributos.NIS);
			atributo.put(Atributos.NIS, (attribute != null) ? (String) attribute.get() :"");
			
			attribute = attributes.get(Atributos.NOME_COMPLETO);
			atributo.put(Atributos.NOME_COMPLETO, (attribute != null) ? (String) attribute.get() :"");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return atributo;
	}
	
	/**
	 * Builds a one-term AND filter from the first non-empty key in the order login, CNPJ, CPF,
	 * NIS. Example: login "ana(1)" gives "(&(" + the login attribute name + "=ana\281\29))". With
	 * none of these set, the result is "(&())".
	 */
	private String montaFiltroUsuario(AtributoType atributos) {
		StringBuffer filtro = new StringBuffer();
		
		filtro.append("(&(");
		
			if (atributos.containsKey(Atributos.LOGIN) && !atributos.get(Atributos.LOGIN).equals("")) {
				filtro.append(Atributos.LOGIN);
				filtro.append("=");
				filtro.append(escapaFiltro(atributos.get(Atributos.LOGIN)));
			} else if (atributos.containsKey(Atributos.CNPJ) && !atributos.get(Atributos.CNPJ).equals("")) {
				filtro.append(Atributos.CNPJ);
				filtro.append("=");
				filtro.append(escapaFiltro(atributos.get(Atributos.CNPJ)));
			} else if (atributos.containsKey(Atributos.CPF) && !atributos.get(Atributos.CPF).equals("")) {
				filtro.append(Atributos.CPF);
				filtro.append("=");
				filtro.append(escapaFiltro(atributos.get(Atributos.CPF)));
			} else if (atributos.containsKey(Atributos.NIS) && !atributos.get(Atributos.NIS).equals("")) {
				filtro.append(Atributos.NIS);
				filtro.append("=");
				filtro.append(escapaFiltro(atributos.get(Atributos.NIS)));
			} 
		
		filtro.append("))");
		
		return filtro.toString();
	}
	
	// ESCAPA OS CARACTERES ESPECIAIS DE UM VALOR USADO EM FILTRO LDAP
	private static String escapaFiltro(Object valor) {
		// Each backslash, '*', '(', ')' and NUL becomes a backslash plus its two-digit hex code,
		// so "a*b" turns into "a\2ab" and is matched literally. Escaping is per character, so text
		// that already holds escapes gets escaped again. Null in gives null out.
		if (valor == null) {
			return null;
		}
		String texto = valor.toString();
		StringBuilder sb = new StringBuilder();
		for (char c : texto.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/*VALIDA CREDENCIAIS USUARIO*/
	public boolean isUsuarioValido(String cnUsuario, String password) throws LdapManagerException {
		// SENHA VAZIA GERARIA UM BIND ANONIMO ACEITO PELO SERVIDOR
		if (ObjectUtil.stringIsEmpty(password)) {
			return false;
		}
		// Validity rests only on whether a simple bind as uid=<login>,<user base> succeeds, with
		// the login DN-escaped first; the connection is closed at once.
		try {
			DirContext _context = getInitialContext(hostname, port, getUsuarioDN(cnUsuario), password);
			_context.close();
			return true;
		} catch (NameNotFoundException e) {
			return  false;
		} catch (NamingException e) {		
			return false;
		}
	}
	
	public boolean isUsuarioValidoInterno(String cnUsuario, String password) throws LdapManagerException {
		// SENHA VAZIA GERARIA UM BIND ANONIMO ACEITO PELO SERVIDOR
		if (ObjectUtil.stringIsEmpty(password)) {
			return false;
		}
		
		try {
			// Same bind test, but against the host, port and user base read from properties; an
			// unknown user and a wrong password both give false.
			DirContext _context = getInitialContext(hostnameAutenticado, portAutenticado, "uid=" + escapaValorDN(cnUsuario) + "," + getUsuarioAutenticadoDN(), password);
			_context.close();

			return true;
		} catch (NameNotFoundException e) {
			return false;
		} catch (NamingException e) {
			return false;
		}
	}	
	
	/*VALIDA SE O USUARIO POSSUI UM PERFIL ASSOCIADO BUSCANDO DOS ATRIBUTOS ASSOCIADOS AO PERFIL O USUARIO E COMPARANDO COM O USUARIO DA BUSCA*/
	public boolean usuarioInGrupo(String username, String cnAplicacao, String groupName) throws Exception {
		// Reads only the uniqueMember values of cn=<groupName>,cn=<cnAplicacao>,<application base>
		// and compares each with uid=<username>,<user base> using exact, case-sensitive
		// String.equals. It returns true at the first match and false when the attribute is
		// absent.
		boolean retorno = false;
		// UMA CONEXAO SO PARA ESTA CONSULTA; A CONEXAO COMPARTILHADA CONTINUA ABERTA
		DirContext _context = new InitialDirContext(context.getEnvironment());
		try {
			String[] searchAttributes = new String[1];
			searchAttributes[0] = "uniqueMember";				
			// A missing profile entry makes getAttributes throw a NamingException, which is
			// rethrown to the caller.
			Attributes attributes = _context.getAttributes(getAplicacaoPerfilDN(cnAplicacao, groupName), searchAttributes);
			String valor;
			String uniqueMember = "uid=" + username + "," + getUsuarioDN();
			retorno = false;
			if (attributes != null) {				
				Attribute memberAtts = attributes.get("uniqueMember");

				if (memberAtts != null) {
					
					NamingEnumeration vals = memberAtts.getAll();
					
					while (vals.hasMoreElements()) {
						
						valor = (String) vals.nextElement();
						if (!ObjectUtil.stringIsEmpty(valor)) {							
							if (valor.equals(uniqueMember)) {
								retorno = true;
								break;
							}
						}

					}
				}
			} 
		} catch (Exception e) {
			throw e;
		} finally {
			// Close runs on every path; if close itself fails, the LdapManagerException thrown
			// here replaces any exception already propagating.
			try {
				_context.close();
			} catch (NamingException e) {
				throw new LdapManagerException(e);
			}
		}

		return retorno;
	}
	
	// GERA A URL COMPLETA DO USUARIO A PARTIR DO LOGIN
    private static String getUsuarioDN(String cnUsuario) {
        // Example: login "a,b" becomes "uid=a\,b,<user base>", because Rdn.escapeValue escapes the
        // comma.
        return new StringBuffer().append("uid=").append(escapaValorDN(cnUsuario)).append(",").append(usuarioOu).toString();
    }
    
    // ESCAPA OS CARACTERES ESPECIAIS DE UM VALOR USADO EM UM DN
    private static String escapaValorDN(String valor) {
        return (valor == null) ? null : Rdn.escapeValue(valor);
    }
    
    // GERA A URL COMPLETA DO USUARIO 
    private static String getUsuarioDN() {
        // StringBuffer.append turns a null base into the text "null".
        return new StringBuffer().append(usuarioOu).toString();
    }
    
    private static String getUsuarioAutenticadoDN() {
        return new StringBuffer().append(usuarioAutenticadoOu).toString();
    }
    
    // GERA O NOME A PARTIR DO LOGIN COMPLETO
    private String getUserUID(String userDN) {
        // Takes the text between the first '=' and the first comma, so "uid=ana,ou=x" gives "ana";
        // with no comma it runs to the end of the string. The first '=' must come before the first
        // comma.
        int start = userDN.indexOf("=");
        int end = userDN.indexOf(",");
        String uid;

        if (end == -1) {
            end = userDN.length();
        }
        uid = userDN.substring(start + 1, end);
        return uid;
    }
	
	// template --> cn=Coordenador,cn=SICDU,ou=qualquer coisa,o=qualquer coisa
	// o path completo para acessar o perfil
	private static String getPerfilDN(String cnAplicacao, String cnPerfil) {
		return new StringBuffer().append("cn=").append(cnPerfil).append(",cn=").append(cnAplicacao).append(",")
				.append(aplicacaoOu).toString();
	}
	
	// o path completo para acessar a aplicacao
    private static String getAplicacaoDN() {
        return new StringBuffer().append(aplicacaoOu).toString();
    }
    
    // o path completo para acessar a aplicacao pelo usuario autenticado
    private static String getAplicacaoDNUsuarioAutenticado() {
        return new StringBuffer().append(aplicacaoOuUsuarioAutenticado).toString();
    }
    
    /**
     * Builds an application entry DN: "SICDU" gives "cn=SICDU,<application base>".
     */
    private static String getPerfilDN(String cnAplicacao) {
        return new StringBuffer().append("cn=").append(cnAplicacao).append(",").append(aplicacaoOu).toString();
    }
    
    private static String getPerfilDNAutenticado(String cnAplicacao) {
        return new StringBuffer().append("cn=").append(cnAplicacao).append(",").append(aplicacaoOuUsuarioAutenticado).toString();
    }
    
    /**
     * Same DN as getPerfilDN(cnAplicacao, cnPerfil); usuarioInGrupo reads membership from this
     * entry.
     */
    private static String getAplicacaoPerfilDN(String cnAplicacao, String cnPerfil) {
        return new StringBuffer().append("cn=").append(cnPerfil).append(",cn=").append(cnAplicacao).append(",")
                .append(aplicacaoOu).toString();
    }
    
    private static String getAplicacaoPerfilDNAutenticado(String cnAplicacao, String cnPerfil) {
        return new StringBuffer().append("cn=").append(cnPerfil).append(",cn=").append(cnAplicacao).append(",")
                .append(aplicacaoOuUsuarioAutenticado).toString();
    }
	
    //CRIA A CONEXAO COM O DIR LDAP POR MEIO DE UM USUARIO ELIMINANDO O ANONIMATO
    private static DirContext getInitialContext(String hostname, int port, String username, String password) throws NamingException {
		DirContext context = null;
		String providerURL = new StringBuffer("ldap://").append(hostname).append(":").append(port).toString();			
		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		props.put(Context.PROVIDER_URL, providerURL);
		if (username != null && !username.equals("")) {
			props.put(Context.SECURITY_AUTHENTICATION, "simple");
			props.put(Context.SECURITY_PRINCIPAL, username);
			// A null password is sent as an empty one; both credential checks reject empty
			// passwords before they reach this point.
			props.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);			
		} 
		// InitialDirContext connects and binds in its constructor, so bad credentials surface here
		// as a NamingException.
		context = new InitialDirContext(props);
		return context;
	}
    
    //CRIA A CONEXAO COM O DIR LDAP POR MEIO DE AUTENTICACAO ANONIMA
    private static DirContext getInitialContextAnonimo(String hostname, String port) throws NamingException {
		// Same URL setup as getInitialContext but never sets credentials, so the bind is always
		// anonymous; the port arrives as a string.
		DirContext context = null;
		String providerURL = new StringBuffer("ldap://").append(hostname).append(":").append(port).toString();			
		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		props.put(Context.PROVIDER_URL, providerURL);			
		context = new InitialDirContext(props);
		return context;
	}
    
    /**
     * Manual run: builds an instance using the ldap.servico.host system property (with a default),
     * runs one internal credential check whose result is not used, then searches by login and
     * prints each user's attributes, applications and profiles.
     */
    public static void main(String[] args){
    	
    	try {
    		
    		System.out.println("Inicio.");
    		
    		LdapSearch ldapSearch = new LdapSearch
    				(System.getProperty("ldap.servico.host", "203.0.113.10"),
    				 1389,    				
    				 "ou=people,o=caixa",
    				 "ou=groups,o=caixa",
    				 "uid=SRVLDAP01,ou=Users,o=caixa",
					 "SENHA_SERVICO");
    		
    		ldapSearch.isUsuarioValidoInterno("c000000", "SENHA_TESTE");
    		
			AtributoType atributoType = new AtributoType();
			atributoType.put(AtributoType.LOGIN, "usuario.teste@exemplo.example");

			List<UsuarioType> usuarios = ldapSearch.recuperarUsuario(atributoType);
			
			for (UsuarioType usuarioType : usuarios) {
				System.out.println(">>CPF: " + usuarioType.getAtributos().get(AtributoType.CPF));
				System.out.println(">>CNPJ: " + usuarioType.getAtributos().get(AtributoType.CNPJ));
				System.out.println(">>DATA NASCIMENTO: " + usuarioType.getAtributos().get(AtributoType.DATA_NASCIMENTO));
				System.out.println(">>LOGIN: " + usuarioType.getAtributos().get(AtributoType.LOGIN));
				System.out.println(">>NOME COMPLETO: " + usuarioType.getAtributos().get(AtributoType.NOME_COMPLETO));
				
				System.out.println("##############################################################################");
				
				for (AplicacaoType aplicacaoType : usuarioType.getAplicacaoes()) {
					System.out.println(">>Aplicação: " + aplicacaoType.getNome());					
					for (PerfilType perfilType : aplicacaoType.getPerfis()) {
						System.out.println(">>Perfil: " + perfilType.getNome());
					}
				}
				
			}
			
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }  
	
}

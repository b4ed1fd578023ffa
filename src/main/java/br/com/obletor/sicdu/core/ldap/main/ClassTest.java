/*
 * Manual driver for directory operations: main binds with JNDI simple authentication, lists the
 * children of an application's group entry, and prints whether a user is a member of one of its
 * profiles. The remaining private helpers exercise RepositorioConveniados through the static
 * manager, which main assigns first, so they depend on that order. Each direct directory helper
 * opens its own context through connectLdap and closes it when done.
 */
package br.com.obletor.sicdu.core.ldap.main;

import br.com.obletor.sicdu.core.ldap.Atributos;
import br.com.obletor.sicdu.core.ldap.exception.LdapManagerException;
import br.com.obletor.sicdu.core.ldap.exception.PerfilVinculadoException;
import br.com.obletor.sicdu.core.ldap.exception.UsuarioVinculadoCnpjException;
import br.com.obletor.sicdu.core.ldap.node.AplicacaoType;
import br.com.obletor.sicdu.core.ldap.node.PerfilType;
import br.com.obletor.sicdu.core.ldap.node.UsuarioType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class ClassTest {
	
	/**
	 * Set in main; the repository helpers below read it and need it assigned first.
	 */
	private static RepositorioConveniados manager = null;
	
	/**
	 * Binds as the user with DN "uid=<matricula>,ou=people" under the fixed organization, using
	 * the standard Sun LDAP context factory. Any exception is printed and null is returned in
	 * place of a context.
	 */
	private static DirContext connectLdap(String matricula, String senha ){
		
		DirContext ldapContext = null;
		
		try {	
			String path = "uid="+matricula+",ou=" + "people" + ",o=caixa";
			//Escolhe o Driver.
			
			Hashtable<String, String> ldapEnv = new Hashtable<String, String>(11);
	        ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	        ldapEnv.put(Context.PROVIDER_URL, "ldap://ldap.example:1489");
	        ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
	        ldapEnv.put(Context.SECURITY_PRINCIPAL, path);
	        ldapEnv.put(Context.SECURITY_CREDENTIALS,  senha);
	       
	        
	        ldapContext  = new InitialDirContext(ldapEnv);
	        
			System.out.println("Usuario Conectado no Ldap");
			return ldapContext;
			
		} catch (Exception e) {
			System.out.println("Erro ao se conectar no Ldap.");
			e.printStackTrace();
		}
		
		
		return null;
	}

	/**
	 * Lists the immediate children of "cn=<aplicacao>,ou=groups" under the organization and
	 * returns their relative names. A NamingException is wrapped in LdapManagerException.
	 */
	private static List<String> listarPerfil(String aplicacao) throws LdapManagerException{
		List<String> perfis = new ArrayList<String>();
		DirContext context = connectLdap("C000001","<senha>");
		try {	
			
			NameClassPair ncp = null;
			
			StringBuffer path = new StringBuffer()
								.append("cn=")
								.append(aplicacao)
								.append(",")
								.append("ou=")
								.append("groups")
								.append(",")
								.append("o=caixa");
			NamingEnumeration<NameClassPair> listaPerfil = context.list(path.toString());
			
			while(listaPerfil.hasMoreElements()){
				
				ncp = listaPerfil.nextElement();
				perfis.add(ncp.getName());
			}
			context.close();
			return perfis;
		} catch (NamingException e) {
			throw new LdapManagerException("Erro ao listar a arvore apartir do Perfil. ", e);
		}
	}
	
	/**
	 * Takes the text between the first '=' and the first ','. Example: "uid=c000001,ou=people,o=x"
	 * gives "c000001"; with no comma it runs to the end, and with no '=' start is -1 so the
	 * substring begins at 0.
	 */
	private static String getUserUID(String userDN) {
	    int start = userDN.indexOf("=");
	    int end = userDN.indexOf(",");
	    end = end == -1 ? userDN.length() : end;
	    String uid = userDN.substring(start + 1, end);
	    return uid;
	}
	
	/**
	 * Reads only the uniqueMember attribute of "cn=<perfil>,cn=<aplicacao>,ou=groups" and returns
	 * true at the first member whose UID equals the user name, ignoring case, so "c000001" matches
	 * "uid=C000001,...". A missing entry attribute or an empty member list leaves the result
	 * false.
	 */
	private static boolean usuarioInGrupo(String username, String senha, String aplicacao, String perfil) throws NamingException {
        DirContext context = connectLdap(username, senha);
        boolean retorno = false;
        StringBuffer path = new StringBuffer().append("cn=").append(perfil).append(",cn=")
                .append(aplicacao).append(",ou=groups,o=caixa");

        String[] searchAttributes = new String[1];
        searchAttributes[0] = "uniqueMember";

        Attributes attributes = context.getAttributes(path.toString(), searchAttributes);

        if (attributes != null) {

            Attribute memberAtts = attributes.get("uniqueMember");

            if (memberAtts != null) { 
                for (NamingEnumeration vals = memberAtts.getAll(); vals.hasMoreElements();) {
                    String valor = (String) vals.nextElement();
                    
                    if (username.equalsIgnoreCase(getUserUID(valor))) {
                        retorno = true;
                        break;
                    } 
                }
            }
        }
        
        context.close();

        return retorno;
    }
	
	public static void main(String[] args) {
		try {
			manager = new RepositorioConveniados();
			// The returned list is discarded; the call only proves the listing works.
			listarPerfil("SICDU");
			
			System.out.println(usuarioInGrupo("c000001", "<senha>", "SICDU", "Atendimento"));
					
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Deletion targets the user by name alone; no other attributes are set.
	 */
	private static void excluirUsuario() throws LdapManagerException {
		UsuarioType usu = new UsuarioType();
		usu.setNome("usuario.teste");
		manager.excluirUsuario(usu);
	}

	/**
	 * Links profile and application both ways before deleting, so the repository can reach the
	 * profile from the application and back.
	 */
	private static void excluirAplicacao() throws LdapManagerException, PerfilVinculadoException {
		AplicacaoType type = new AplicacaoType();
		PerfilType pType = new PerfilType();
		pType.setNome("GCP001");
		type.setPerfis(new ArrayList<PerfilType>());
		type.getPerfis().add(pType);
		type.setNome("SIGCP");
		pType.setAplicacao(type);
		manager.excluirAplicacao(type);
	}

	private static void adicionarPerfil() throws LdapManagerException {
		PerfilType perfil = new PerfilType();
		AplicacaoType aplicacaoType = new AplicacaoType();
		aplicacaoType.setNome("SIGCP");
		perfil.setNome("GCP001");
		perfil.setAplicacao(aplicacaoType);
		manager.adicionarPerfil(perfil);
		
	}

	private static void listarUsuarios() throws LdapManagerException {
		manager.listarUsuarios();		
	}

	private static void adicionarAplicacao() throws LdapManagerException {
		manager.adicionarAplicacao("SIGCP", "Sistema de cadastramento");		
	}
	
	private static void listarAplicacoes() throws LdapManagerException {
		manager.listarAplicacoes();		
	}

	/**
	 * Putting LOGIN also sets cn to "c001" through Atributos.put, so the new entry gets its common
	 * name without a separate put.
	 */
	private static void adicionarUsuario() throws LdapManagerException, UsuarioVinculadoCnpjException {
		Atributos atributos = new Atributos();
		atributos.put(Atributos.NOME_COMPLETO, "Usuario de Teste Exemplo");
		atributos.put(Atributos.LOGIN, "c001");
		atributos.put(Atributos.CPF, "787878787");
		atributos.put(Atributos.NIS, "123");
		atributos.put(Atributos.DATA_NASCIMENTO, "15/03/1980");
		atributos.put(Atributos.CNPJ, "2222222222");
		atributos.put(Atributos.PASSWORD, "<senha>");
		manager.adicionarUsuario(atributos);
	}
	
	private static void adicionarUsuarioAoPerfil() throws LdapManagerException {
		manager.adicionarUsuarioAoPerfil("SIGDP", "GDP008", "000001");
	}

}

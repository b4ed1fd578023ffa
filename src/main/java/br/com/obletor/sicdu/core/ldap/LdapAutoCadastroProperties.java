/*
 * Reads "/ldap-autocadastro.properties" from the classpath into one shared Properties object and
 * answers lookups by key through getValor. The first getValor call triggers getInstance, whose
 * private constructor does the load; later calls reuse the same props. The public constants are
 * the keys callers pass in, covering hosts, ports, base names and organizational units.
 */
package br.com.obletor.sicdu.core.ldap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Classe para obter as configuracoes para conectar no servidor LDAP
 */
public class LdapAutoCadastroProperties {

    /**
     * Static so that getValor can read it directly; it is filled only by the constructor.
     */
    private static Properties props;

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root, not from this
     * class's package.
     */
    private final String PROPERTIES_FILE = "/ldap-autocadastro.properties";

    private static LdapAutoCadastroProperties ldapProperties = null;
    
    public static final String LDAP_SERVICO_HOST = "ldap.servico.host";
    public static final String LDAP_SERVICO_PORTA = "ldap.servico.porta";
    public static final String LDAP_SERVICO_BN = "ldap.servico.bn";
    
    public static final String LDAP_USUARIO_OU = "ldap.usuario.ou";
    public static final String LDAP_USUARIO_AUTENTICADO_OU = "ldap.usuario.autenticado.ou";
    
    public static final String LDAP_APLICACAO_OU = "ldap.aplicacao.ou";
    public static final String LDAP_APLICACAO_AUTENTICADO_OU = "ldap.aplicacao.autenticado.ou";
    
    public static final String LDAP_SERVICO_HOST_AUTENTICADO = "ldap.servico.host.autenticado";
    public static final String LDAP_SERVICO_PORTA_AUTENTICADO = "ldap.servico.porta.autenticado";
    public static final String LDAP_SERVICO_USUARIO_AUTENTICADO = "ldap.servico.usuario.autenticado";
    public static final String LDAP_SERVICO_PASSWORD_AUTENTICADO = "ldap.servico.password.autenticado";
    

    private static LdapAutoCadastroProperties getInstance() {

        // The file is loaded only on the first call; the instance is then kept for the life of the
        // class.
        if (ldapProperties == null) {
            ldapProperties = new LdapAutoCadastroProperties();
        }

        return ldapProperties;
    }

    private LdapAutoCadastroProperties() {

        props = new Properties();
                
        InputStream in = this.getClass().getResourceAsStream(PROPERTIES_FILE);
        
        try {
            // An IOException during load is printed and swallowed, so props stays empty or partly
            // filled and getValor then returns null for the affected keys.
            props.load(in);
            in.close();
        } catch (IOException e) {
            System.out.println("No LDAPProperties 06 --> "+e.toString());
            e.printStackTrace();
        }

    }

    public static String getValor(final String chave) {
        // Called only for its side effect of making sure props has been loaded before it is read.
        getInstance();
        // getProperty yields null for any key not in the file.
        final String retorno = props.getProperty(chave);
        return retorno;
    }

}

/*
 * Loads "/sicpf.properties" once and copies eight "sicpf.*" entries into public static fields. The
 * fields stay null until getInstance has run the constructor, so callers must call getInstance
 * before reading them. An IOException while reading is printed and leaves the remaining fields
 * unset.
 */
package br.com.obletor.sicdu.core.ldap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SicpfProperties {
	
private final String PROPERTIES_FILE = "/sicpf.properties";
        
	public static String USUARIO;
	public static String SENHA;
	public static String PREFIXO;
	public static String CICS;
	public static String PORTA;
	public static String PROGRAMA;
	public static String TRANSID;
	public static String TIPOPROGRAMA;

	private static SicpfProperties instance;
        
	public static SicpfProperties getInstance() {
		if (instance == null) {
			instance = new SicpfProperties();
		}
		return instance;
	}
	private SicpfProperties() {
		Properties sicpfProperties = new Properties();
		InputStream in = this.getClass().getResourceAsStream(PROPERTIES_FILE);

		try {
			sicpfProperties.load(in);
			in.close();
			// Each field takes getProperty's result, which is null when that key is missing from
			// the file.
			USUARIO = sicpfProperties.getProperty("sicpf.usuario");
			SENHA = sicpfProperties.getProperty("sicpf.senha");
			PREFIXO = sicpfProperties.getProperty("sicpf.prefixo");
			CICS = sicpfProperties.getProperty("sicpf.cics");
			PORTA = sicpfProperties.getProperty("sicpf.porta");
			PROGRAMA = sicpfProperties.getProperty("sicpf.programa");
			TRANSID = sicpfProperties.getProperty("sicpf.transid");
			TIPOPROGRAMA = sicpfProperties.getProperty("sicpf.tipoprograma");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

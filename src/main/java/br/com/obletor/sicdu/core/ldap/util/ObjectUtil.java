package br.com.obletor.sicdu.core.ldap.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class ObjectUtil {

	private static Random rand = new SecureRandom();
	private static char[] letras = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	/**
	 * Verifica se a coleção é nula ou vazia
	 * 
	 * @param lista
	 *            - uma coleção
	 */
	public static boolean collectionIsEmpty(List lista) {
		if (lista == null) {
			return true;
		}
		if (lista.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Verifica se a string é nula ou vazia
	 * 
	 * @param valor
	 *            - uma string
	 */
	public static boolean stringIsEmpty(String valor) {
		if (valor == null) {
			return true;
		}
		if (valor.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Verifica se o objeto é nulo
	 * 
	 * @param objeto
	 *            - um objeto qualquer
	 */
	public static boolean objectIsNull(Object objeto) {
		if (objeto == null) {
			return true;
		}
		return false;
	}

	/**
	 * Divide a string usando o delimitador informado
	 * 
	 * @param valor
	 *            - um objeto string que será transformado em array.
	 * @param delimitador
	 *            - uma string qualquer é utilizada como delimitador de array
	 */
	public static String[] split(String valor, String delimitador) {
		return valor.split(Pattern.quote(delimitador));
	}

	public static String mount(String valor) {
		if (valor == null)
			return null;
		int indexIni = valor.indexOf("=");
		return (indexIni == -1) ? valor : valor.substring(indexIni + 1, valor.length());
	}
	
	public static String mountMD5(String valor){
		
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(valor.getBytes());
	        byte[] enc = md.digest();

	        String md5Sum = Base64.getMimeEncoder().encodeToString(enc);
	        return md5Sum;
	    } catch (NoSuchAlgorithmException nsae) {
	        System.out.println(nsae.getMessage());
	    }
	    return null;
	}
	
	public static String hashRandom(){
		String valor = String.format("%013d", (rand.nextLong() & Long.MAX_VALUE) % 10000000000000L);
		String encode = Base64.getMimeEncoder().encodeToString(valor.getBytes());
		if(encode.length() > 8){
			encode = encode.substring(encode.length()-10, encode.length()-2);
		}
		return encode ;
	}
	
	public static String hashRandom(String parametro){
		String phase = parametro + String.format("%06d", rand.nextInt(1000000));
		String encode = Base64.getMimeEncoder().encodeToString(phase.getBytes());
		if(encode.length() > 8){
			encode = encode.substring(encode.length()-10, encode.length()-2);
		}
		return encode ;
		
	}
	
	// Codifica o conteudo em Base64
	public static String criptografar(String conteudo){
		String encode = Base64.getMimeEncoder().encodeToString(conteudo.getBytes());		
		return encode;		
	}
	// Decodifica o conteudo em Base64; retorna null se for invalido
	public static String descriptografar(String conteudo){	
		try{
			byte[] decode = Base64.getMimeDecoder().decode(conteudo);
			return new String(decode);
		}catch(Exception e){		
			return null;
		}
	
	}
	
	public static void main(String args[]) {
		System.out.println(ObjectUtil.hashRandomLetters());
	}
	
	public static String hashRandomLetters(){
		int nCaracteres = 8;
		StringBuffer sb = new StringBuffer();
	
		for (int i = 0; i < nCaracteres; i++) {
			int ch = rand.nextInt(letras.length);
			sb.append(letras[ch]);
		}
		return sb.toString();
	}
}

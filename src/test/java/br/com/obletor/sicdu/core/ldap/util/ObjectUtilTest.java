/*
 * Checks the ObjectUtil helpers against fixed inputs: the digest and reversible encoding, random
 * eight-character tokens, splitting on a separator, trimming a DN prefix and the null and empty
 * checks.
 */
package br.com.obletor.sicdu.core.ldap.util;

import static org.junit.Assert.*;

import br.com.obletor.sicdu.core.ldap.DiretorioTeste;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ObjectUtilTest {

	@Test
	public void base64EMd5() {
		assertEquals("kAFQmDzST7DWlj99KOF/cg==", ObjectUtil.mountMD5("abc"));
		assertEquals("U0lDRFU=", ObjectUtil.criptografar("SICDU"));
		assertEquals("SICDU", ObjectUtil.descriptografar("U0lDRFU="));
		// Malformed input to descriptografar gives null rather than an exception, as null input
		// does.
		assertNull(ObjectUtil.descriptografar("U0lDR"));
		assertNull(ObjectUtil.descriptografar(null));
	}

	@Test
	public void hashes() {
		assertEquals(8, ObjectUtil.hashRandom().length());
		assertEquals(8, ObjectUtil.hashRandom("c000001").length());
		// sorteados, e nao tirados do relogio: duas chamadas seguidas dao valores diferentes
		assertNotEquals(ObjectUtil.hashRandom(), ObjectUtil.hashRandom());
		// Two calls with the same argument must also differ, so the argument alone does not fix
		// the result.
		assertNotEquals(ObjectUtil.hashRandom("c000001"), ObjectUtil.hashRandom("c000001"));
		assertTrue(ObjectUtil.hashRandomLetters().matches("[A-Z]{8}"));
		// The text that DiretorioTeste.saida returns for main must be exactly one eight-letter
		// capital token followed by a newline.
		assertTrue(DiretorioTeste.saida(() -> ObjectUtil.main(new String[0])).matches("[A-Z]{8}\n"));
	}

	@Test
	public void textosEColecoes() {
		assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(ObjectUtil.split("a;b;c", ";")));
		// Only the given separator splits, so other punctuation stays inside a token.
		assertEquals(Arrays.asList("a@b", "c"), Arrays.asList(ObjectUtil.split("a@b;c", ";")));
		// Text up to and including the first "=" is removed, and input without one comes back
		// unchanged.
		assertEquals("c000001,ou=people", ObjectUtil.mount("uid=c000001,ou=people"));
		assertEquals("SICDU", ObjectUtil.mount("SICDU"));
		assertNull(ObjectUtil.mount(null));
		assertTrue(ObjectUtil.stringIsEmpty(null) && ObjectUtil.stringIsEmpty(""));
		// A string of spaces does not count as empty, so no trimming is done.
		assertFalse(ObjectUtil.stringIsEmpty(" "));
		assertTrue(ObjectUtil.collectionIsEmpty(null) && ObjectUtil.collectionIsEmpty(new ArrayList<String>()));
		assertFalse(ObjectUtil.collectionIsEmpty(Arrays.asList("a")));
		assertTrue(ObjectUtil.objectIsNull(null));
		assertFalse(ObjectUtil.objectIsNull(""));
	}
}

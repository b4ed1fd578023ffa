package br.com.obletor.sicdu.core.ldap.main;

import static org.junit.Assert.*;

import br.com.obletor.sicdu.core.ldap.DiretorioTeste;

import org.junit.Test;

public class ClassTestTest extends DiretorioTeste {

	// C1: lista os perfis do SICDU e confere c000001 em Atendimento, em ldap.example:1489
	@Test
	public void mainConfereOUsuarioNoPerfil() throws Exception {
		String saida = saida(() -> ClassTest.main(new String[0]));
		assertTrue(saida, saida.endsWith("Usuario Conectado no Ldap\nUsuario Conectado no Ldap\ntrue\n"));
	}
}

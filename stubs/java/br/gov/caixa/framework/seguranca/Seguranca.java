/*
 * STAND-IN: substitui a classe externa br.gov.caixa.framework.seguranca.Seguranca do framework de
 * seguranca, que nao esta disponivel aqui. Preenche os campos String publicos da subclasse a partir
 * do arquivo <NomeDaSubclasse>.properties na raiz do classpath (mantido em stubs/).
 */
package br.gov.caixa.framework.seguranca;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

public class Seguranca {

	public void inicializarValores() throws IOException, IllegalAccessException {
		String arquivo = "/" + getClass().getSimpleName() + ".properties";
		InputStream in = getClass().getResourceAsStream(arquivo);
		if (in == null) {
			throw new IOException("Arquivo de credencial nao encontrado: " + arquivo);
		}
		Properties valores = new Properties();
		try {
			valores.load(in);
		} finally {
			in.close();
		}
		for (Field campo : getClass().getFields()) {
			if (campo.getType() == String.class && valores.containsKey(campo.getName())) {
				campo.set(this, valores.getProperty(campo.getName()));
			}
		}
	}
}

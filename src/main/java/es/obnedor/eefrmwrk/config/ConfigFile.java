package es.obnedor.eefrmwrk.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/*
	LECTOR DE FICHEROS DE CONFIGURACION: un fichero .properties buscado en el class path
*/

public class ConfigFile {
	
	private Properties properties = new Properties();
	
	public ConfigFile(String filePath) throws IOException {
		try (InputStream in = ConfigFile.class.getClassLoader().getResourceAsStream(filePath)) {
			if (in == null) {
				throw new FileNotFoundException(filePath+" not found in the class path");
			}
			properties.load(in);
		}
	}
	
	// Devuelve el valor de la clave, o null si no esta en el fichero
	public String getStringParam(String key) {
		return properties.getProperty(key);
	}
	
}

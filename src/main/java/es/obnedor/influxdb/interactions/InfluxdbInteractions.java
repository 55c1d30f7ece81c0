/*
 * Wraps an InfluxDB client to write, delete and read measurements that have one value each and are
 * tagged by device, topic and index. The constructor reads connection settings from a properties
 * file and puts a default in place of each missing or empty setting. It then opens the connection
 * once. Every later call reuses that connection and the database name stored on the instance.
 * Delete and read build InfluxQL text from a device ID and an optional time range in milliseconds,
 * written as UTC timestamps; names go through the two escaping helpers first.
 */
package es.obnedor.influxdb.interactions;

import es.obnedor.eefrmwrk.config.ConfigFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;

public class InfluxdbInteractions {
	
	private static final Log log = LogFactory.getLog(InfluxdbInteractions.class);
	
	ConfigFile configFile;
	

	/**
	 * Relative name handed to ConfigFile; how it is located depends on that class.
	 */
	String filePath = "influxDB.properties";
		
	private InfluxDB influxDB;
	private String influxdbUrl;
	private String influxdbUser;
	private String influxdbPassword;
	private String influxdbDatabase;
	
	/**
	 * Formats range bounds for the queries; the constructor sets it to UTC so epoch milliseconds
	 * come out as UTC wall-clock times.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	public InfluxdbInteractions() throws IOException {
		// Must run before any formatting, otherwise bounds would be written in the host's default
		// zone.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		//METER EN UNA FUNCION SET_CONFIG???
				try{
				    
					log.info("Setting influxdbInteractions config...");				 				 

					// An IOException from loading or reading settings reaches the catch, which
					// logs it and rethrows, so construction fails rather than yielding an
					// unconnected instance.
					configFile = new ConfigFile(filePath);
					
					influxdbUrl = configFile.getStringParam("influxdb.url");
					if (influxdbUrl == null || influxdbUrl.isEmpty()) {
						influxdbUrl = "http://localhost:8086";
						log.warn("No entry found for 'influxdb.url' in configure file. InfluxdbUrl "+influxdbUrl+" set by default");
					}					
					
					influxdbDatabase = configFile.getStringParam("influxdb.database");
					if (influxdbDatabase == null || influxdbDatabase.isEmpty()) {
						influxdbDatabase = "_internal";
						log.warn("No entry found for 'influxdb.database' in configure file. InfluxdbDatabase "+influxdbDatabase+" set by default");
					}
									
					influxdbUser = configFile.getStringParam("influxdb.user");
					if (influxdbUser == null || influxdbUser.isEmpty()) {
						influxdbUser = "default";
						log.warn("No entry found for 'influxdb.user' in configure file. InfluxdbUser "+influxdbUser+" set by default");
					}
					
					influxdbPassword = configFile.getStringParam("influxdb.password");
					if (influxdbPassword == null || influxdbPassword.isEmpty()) {
						influxdbPassword = "password";
						log.warn("No entry found for 'influxdb.password' in configure file. Password "+influxdbPassword+" set by default");
					}
					
					log.info("Config set: "+influxdbUrl+" "+influxdbDatabase+" "+influxdbUser);			

					log.info("Setting connection with InfluxDB database");		
					// Connecting comes last, once all four settings hold a non-empty value.
					influxDB = dataBaseConnection (influxdbUrl,influxdbDatabase,influxdbUser,influxdbPassword);		
					log.info("DatabaseConnection set");
				}
			    catch(IOException e){
					log.error("Unable to set configuration from "+filePath, e);
					throw e;
			    }
	}
	
	
/* 
   FUNCION PARA CONECTAR UN OBJETO A LA BASE DE DATOS DE InfluxDB
*/
	
	public InfluxDB dataBaseConnection (String influxdbUrl, String influxdbDatabase, String influxdbUser, String influxdbPassword) {	 
		
		InfluxDB influxDB;			
		//Establece la conexion con la base de datos
		
		log.info("Connecting with InfluxDB database");
		
		influxDB = InfluxDBFactory.connect(influxdbUrl, influxdbUser, influxdbPassword);		
		influxDB.setDatabase(influxdbDatabase);

		// Writes without an explicit policy go to the autogen retention policy.
		influxDB.setRetentionPolicy("autogen");
		log.info("OK");
		
		return influxDB;		
	}

/*
	FUNCION PARA INSERTAR DATOS EN InfluxDB
*/

	public void influxDBInsert(String deviceId, String measurementId, long timestamp, String topic, int measurementIndex, double value ) {
		log.debug("Inserting data in InfluxDB database");
		// The timestamp is read as epoch milliseconds, and value is the only field.
		// measurementIndex is stored as a string tag, for example 3 becomes "3", so it can filter
		// points but not take part in arithmetic.
		influxDB.write(Point.measurement(measurementId)
		    .time(timestamp, TimeUnit.MILLISECONDS)
		    .tag("topic", topic)
		    .tag("deviceID", deviceId)
		    .tag("measurementIndex", Integer.toString(measurementIndex))
		    .addField("value", value)
		    .build());
		log.debug("OK");
	}
	
	
	
	/*
		FUNCION PARA ELIMINAR DATOS EN InfluxDB en funcion de deviceID, measurementID y dos fechas opcionales que definen un rango
	*/
	
	public void influxDBDelete(String deviceId, String measurementId, Long initDate, Long finalDate) {	

		String iDate = null;
		String fDate = null;
		
		if (initDate!=null){
			iDate = sdf.format(new Date(initDate));
		}
		
		if (finalDate!=null){
			fDate = sdf.format(new Date(finalDate));
		}
		
		// The measurement goes in as a double-quoted identifier and the device ID as a
		// single-quoted literal, both escaped by the helpers below.
		String querymessage = "DELETE FROM "+quoteIdentifier(measurementId)+" WHERE deviceID='"+escapeLiteral(deviceId)+"'";
		
		if (iDate!=null){
			// The comparison is strict, so a point stamped exactly at initDate is kept. For
			// example, initDate 0 adds time > '1970-01-01 00:00:00.000'.
			querymessage = querymessage + " AND time > '"+iDate+"'";
		}
		
		if (fDate!=null){
			querymessage = querymessage + " AND time < '"+fDate+"'";
		}
		
		log.debug(querymessage);
		
		// Runs against the configured database; the result is only logged.
		Query query = new Query(querymessage, influxdbDatabase);		
		QueryResult qr = influxDB.query(query);
		
		log.debug(qr);		
	}
	
	
	
	/*
		FUNCION PARA OBTENER DATOS EN InfluxDB en funcion de deviceID, measurementID y dos fechas opcionales que definen un rango
	*/
	
	public void influxDBGet(String deviceId, String measurementId, Long initDate, Long finalDate) {	
		
		String iDate = null;
		String fDate = null;
		
		if (initDate!=null){
			iDate = sdf.format(new Date(initDate));
		}
		
		if (finalDate!=null){
			fDate = sdf.format(new Date(finalDate));
		}

		// Builds the filter the same way as the delete method, but selects just the value field.
		String querymessage = "SELECT value FROM "+quoteIdentifier(measurementId)+" WHERE deviceID='"+escapeLiteral(deviceId)+"'";
		
		if (iDate!=null){
			querymessage = querymessage + " AND time > '"+iDate+"'";
		}
		
		if (fDate!=null){
			querymessage = querymessage + " AND time < '"+fDate+"'";
		}
		
		log.debug(querymessage);
		
		Query query = new Query(querymessage, influxdbDatabase);		
		QueryResult qr = influxDB.query(query);
		
		// The result is logged at debug level and not returned to the caller.
		log.debug(qr);
	}
	
	// Escapa barras y comillas simples para usar el valor dentro de un literal de InfluxQL
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslash added before each quote is not doubled
		// again; O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	// Entrecomilla un identificador de InfluxQL escapando barras y comillas dobles
	private static String quoteIdentifier(String value) {
		if (value == null) {
			return null;
		}
		// Same ordering as escapeLiteral, then wrapped in double quotes; cpu"x becomes "cpu\"x". A
		// null argument returns null.
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
	
}

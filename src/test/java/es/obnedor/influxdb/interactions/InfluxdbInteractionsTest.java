/*
 * Integration tests for InfluxdbInteractions that write points to a live server and check them by
 * querying back or by reading the log influxDBGet writes. Each test suffixes its measurement name
 * with RUN, and insert places values one second apart from T. get swaps System.err for a buffer
 * around one influxDBGet call, so assertions match the QueryResult's text form. The last test
 * renames the properties file on the class path to check that construction fails without it.
 */
package es.obnedor.influxdb.interactions;

import static org.junit.Assert.*;

import es.obnedor.eefrmwrk.config.ConfigFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.junit.Test;

// Runs against the InfluxDB server and the iot database that .ci/run starts and creates
public class InfluxdbInteractionsTest {
	
	static {
		// SimpleLog writes the debug lines, QueryResult included, to System.err, where get() reads them
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "debug");
	}
	
	// 2023-11-14T22:13:20Z; points go in at T, T+1s, T+2s...
	static final long T = 1700000000000L;
	/**
	 * Each run gets fresh measurement names, so points left by earlier runs don't change the
	 * expected values.
	 */
	static final String RUN = Long.toString(System.currentTimeMillis());
	
	InfluxdbInteractions influxdb;
	
	public InfluxdbInteractionsTest() throws IOException {
		influxdb = new InfluxdbInteractions();
	}
	
	private void insert(String deviceId, String measurementId, double... values) {
		for (int i = 0; i < values.length; i++) {
			// Point i gets time T + i seconds and measurementIndex i, so values 1, 2, 3 land at
			// 22:13:20, :21 and :22.
			influxdb.influxDBInsert(deviceId, measurementId, T + i * 1000L, "topic/a", i, values[i]);
		}
	}
	
	// What influxDBGet logs, its QueryResult included
	private String get(String deviceId, String measurementId, Long initDate, Long finalDate) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush sends each line straight into the buffer, and the finally restores the old
		// stream even if the call throws.
		System.setErr(new PrintStream(out, true));
		try {
			influxdb.influxDBGet(deviceId, measurementId, initDate, finalDate);
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}
	
	@Test
	public void insertStoresValueAndTags() {
		String m = "insert" + RUN;
		influxdb.influxDBInsert("dev1", m, T, "topic/a", 3, 1.5);
		// Queries the measurement directly rather than through influxDBGet, so every column and
		// tag can be checked exactly.
		QueryResult.Series series = influxdb.dataBaseConnection("http://localhost:8086", "iot", "default", "password")
				.query(new Query("SELECT * FROM " + m, "iot")).getResults().get(0).getSeries().get(0);
		assertEquals("[time, deviceID, measurementIndex, topic, value]", series.getColumns().toString());
		assertEquals("[[2023-11-14T22:13:20Z, dev1, 3, topic/a, 1.5]]", series.getValues().toString());
	}
	
	@Test
	public void getReturnsOnlyTheDeviceWithinStrictBounds() {
		String m = "get" + RUN;
		insert("dev1", m, 1, 2, 3);
		insert("dev2", m, 9);
		assertTrue(get("dev1", m, null, null).contains("values=[[2023-11-14T22:13:20Z, 1.0], [2023-11-14T22:13:21Z, 2.0], [2023-11-14T22:13:22Z, 3.0]]]"));
		// Bounds T and T+2000 exclude the points at exactly those times, which leaves only the 2.0
		// point at T+1s.
		assertTrue(get("dev1", m, T, T + 2000).contains("values=[[2023-11-14T22:13:21Z, 2.0]]]"));
	}
	
	@Test
	public void deleteRemovesStrictRangeOrAllOfTheDevice() {
		String m = "delete" + RUN;
		insert("dev1", m, 1, 2, 3);
		insert("dev2", m, 9);
		// The strict bounds mean that only the point at T+1s is removed.
		influxdb.influxDBDelete("dev1", m, T, T + 2000);
		assertTrue(get("dev1", m, null, null).contains("values=[[2023-11-14T22:13:20Z, 1.0], [2023-11-14T22:13:22Z, 3.0]]]"));
		influxdb.influxDBDelete("dev1", m, null, null);
		// series=null means no dev1 point is left, while dev2 below still has its point.
		assertTrue(get("dev1", m, null, null).contains("series=null, error=null"));
		assertTrue(get("dev2", m, null, null).contains("values=[[2023-11-14T22:13:20Z, 9.0]]]"));
	}
	
	@Test
	public void quotesAndBackslashesAreEscaped() {
		// A single quote, a backslash and a double quote must all survive in both the device tag
		// and the measurement name.
		String device = "a'b\\c";
		String m = "my\"m" + RUN;
		insert(device, m, 1);
		assertTrue(get(device, m, null, null).contains("values=[[2023-11-14T22:13:20Z, 1.0]]]"));
		influxdb.influxDBDelete(device, m, null, null);
		assertTrue(get(device, m, null, null).contains("series=null, error=null"));
	}
	
	@Test
	public void configFileGivesNullForMissingKeyAndThrowsForMissingFile() throws Exception {
		assertNull(new ConfigFile("influxDB.properties").getStringParam("influxdb.missing"));
		try {
			new ConfigFile("missing.properties");
			fail();
		} catch (IOException e) {
		}
		// Without its properties file the constructor throws instead of leaving no connection
		File file = new File(ConfigFile.class.getClassLoader().getResource("influxDB.properties").toURI());
		File moved = new File(file.getPath() + ".moved");
		assertTrue(file.renameTo(moved));
		try {
			new InfluxdbInteractions();
			fail();
		} catch (IOException e) {
		} finally {
			moved.renameTo(file);
		}
	}
	
}

package es.obnedor.influxdb.interactions;

/*
	EJEMPLO: inserta los valores dados un segundo aparte, los lee, borra entre el primero y el ultimo y los vuelve a leer
	Argumentos: deviceId measurementId valor [valor ...]
*/

public class Example {
	
	public static void main(String[] args) throws Exception {
		InfluxdbInteractions influxdb = new InfluxdbInteractions();
		long first = System.currentTimeMillis();
		long last = first;
		for (int i = 2; i < args.length; i++) {
			last = first + (i - 2) * 1000L;
			influxdb.influxDBInsert(args[0], args[1], last, "example", i - 2, Double.parseDouble(args[i]));
		}
		influxdb.influxDBGet(args[0], args[1], null, null);
		influxdb.influxDBDelete(args[0], args[1], first, last);
		influxdb.influxDBGet(args[0], args[1], null, null);
	}
	
}

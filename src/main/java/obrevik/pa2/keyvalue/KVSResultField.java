package obrevik.pa2.keyvalue;

/*
 * One named result of a test run, for the results summary.
 */
public class KVSResultField {

	public String key;
	public String value;

	public KVSResultField(String key, double value) {
		this.key = key;
		// Kept as String.valueOf text: a value of 2 becomes "2.0".
		this.value = String.valueOf(value);
	}
}

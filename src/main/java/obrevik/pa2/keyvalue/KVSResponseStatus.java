package obrevik.pa2.keyvalue;

/*
 * How a key-value request ended.
 */
public enum KVSResponseStatus {
	/** the server answered with error code 0 */
	SUCCESS,
	/** no reply after all retries */
	TIMEOUT,
	/** the server answered with an error code */
	ERROR_KVS
}

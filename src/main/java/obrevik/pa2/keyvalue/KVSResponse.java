package obrevik.pa2.keyvalue;

/*
 * The outcome of one key-value request.
 */
public class KVSResponse {

	public KVSResponseStatus status;
	/** the value of a successful GET */
	public byte[] value;
	/** the server's error code; null on a timeout */
	public KVSErrorCode errorCode;
	/** from sending the request to its reply (or giving up), in milliseconds */
	public double responseTimeMS;

	/**
	 * errorCode is also null when the reply did not parse or held an unknown code.
	 */
	public KVSResponse(KVSResponseStatus status, byte[] value, KVSErrorCode errorCode, double responseTimeMS) {
		this.status = status;
		this.value = value;
		this.errorCode = errorCode;
		this.responseTimeMS = responseTimeMS;
	}
}

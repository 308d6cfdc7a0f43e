package obrevik.pa2.keyvalue;

/*
 * The error codes of a key-value reply, in code order (ordinal == errCode).
 */
public enum KVSErrorCode {
	SUCCESS,
	ERROR_NON_EXISTENT_KEY,
	ERROR_OUT_OF_SPACE,
	ERROR_OVERLOAD,
	ERROR_INTERNAL_FAILURE,
	/**
	 * Append new codes only; inserting one shifts every later code.
	 */
	ERROR_UNRECOGNIZED_COMMAND
}

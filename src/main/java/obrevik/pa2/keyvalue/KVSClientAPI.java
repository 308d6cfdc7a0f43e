/*
 * Builds a KVRequest for PUT, GET, REMOVE or WIPEOUT from int or byte-array keys and values and
 * sends it through a new RRClientAPI to one node picked from the list. It then turns the reply
 * into a KVSResponse. The int overloads convert with intToByte, so key 1 travels as the four bytes
 * 00 00 00 01. send times the round trip, closes the client, and maps a timeout, an unparsable
 * reply, error code 0 or any other code to a status and a KVSErrorCode.
 */
package obrevik.pa2.keyvalue;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import obrevik.pa2.protocolbuffers.KeyValueRequest;
import obrevik.pa2.protocolbuffers.KeyValueResponse;
import obrevik.pa2.requestreply.RRClientAPI;
import obrevik.pa2.utils.ServerNode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

/*
 * Key-value client: each call sends one KVRequest to a node picked at random from the list and
 * reports how it ended. Safe to call from several threads at once.
 */
public class KVSClientAPI {

	/**
	 * Command codes the server switches on: PUT 1, GET 2, REMOVE 3, WIPEOUT 5.
	 */
	private static final int PUT = 1;
	private static final int GET = 2;
	public static final int REMOVE = 3;
	private static final int WIPEOUT = 5;

	/**
	 * One Random shared by every call picks the node for each request; with a one-node list every
	 * request goes to that node.
	 */
	private static final Random RAND = new Random();

	public static KVSResponse put(ArrayList<ServerNode> nodes, int key, int value) {
		// Key and value each become exactly 4 bytes, e.g. value 300 is sent as 00 00 01 2C.
		return put(nodes, intToByte(key), intToByte(value));
	}

	public static KVSResponse put(ArrayList<ServerNode> nodes, byte[] key, byte[] value) {
		return send(nodes, PUT, key, value);
	}

	public static KVSResponse get(ArrayList<ServerNode> nodes, int key) {
		return get(nodes, intToByte(key));
	}

	public static KVSResponse get(ArrayList<ServerNode> nodes, byte[] key) {
		// A GET carries only a key; the value field stays unset.
		return send(nodes, GET, key, null);
	}

	public static KVSResponse remove(ArrayList<ServerNode> nodes, int key) {
		return send(nodes, REMOVE, intToByte(key), null);
	}

	public static KVSResponse wipeout(ArrayList<ServerNode> nodes) {
		// WIPEOUT sets neither key nor value.
		return send(nodes, WIPEOUT, null, null);
	}

	// 4 bytes, big-endian
	public static byte[] intToByte(int i) {
		return ByteBuffer.allocate(4).putInt(i).array();
	}

	public static int byteToInt(byte[] b) {
		// Reads the first 4 bytes big-endian, the inverse of intToByte; an array shorter than 4
		// bytes makes ByteBuffer throw BufferUnderflowException.
		return ByteBuffer.wrap(b).getInt();
	}

	private static KVSResponse send(ArrayList<ServerNode> nodes, int command, byte[] key, byte[] value) {
		KeyValueRequest.KVRequest.Builder request = KeyValueRequest.KVRequest.newBuilder().setCommand(command);
		// A null argument leaves the field unset rather than setting it to empty bytes.
		if (key != null) request.setKey(ByteString.copyFrom(key));
		if (value != null) request.setValue(ByteString.copyFrom(value));

		// nodes must not be empty, since nextInt(0) throws IllegalArgumentException.
		ServerNode node = nodes.get(RAND.nextInt(nodes.size()));
		// Each call gets its own client and socket, so concurrent calls share no socket or
		// message-ID state.
		RRClientAPI client = new RRClientAPI(node.getHostName(), node.getPortNumber());
		long start = System.nanoTime();
		byte[] reply = client.sendAndReceive(request.build().toByteArray());
		// The time spans every resend, so a timed-out call reports about 100+200+400+800 = 1500 ms
		// of waiting.
		double responseTimeMS = (System.nanoTime() - start) / 1e6;
		// isTimeout reads a plain field, so it can still be asked after the socket is closed.
		client.close();

		// On a timeout reply is null, so this check must come before parseFrom.
		if (client.isTimeout()) {
			return new KVSResponse(KVSResponseStatus.TIMEOUT, null, null, responseTimeMS);
		}
		KeyValueResponse.KVResponse response;
		try {
			response = KeyValueResponse.KVResponse.parseFrom(reply);
		} catch (InvalidProtocolBufferException e) {
			// a reply that is no KVResponse has no error code
			return new KVSResponse(KVSResponseStatus.ERROR_KVS, null, null, responseTimeMS);
		}
		int errCode = response.getErrCode();
		if (errCode == 0) {
			// For PUT, REMOVE and WIPEOUT the reply has no value, so this yields an empty array,
			// not null.
			return new KVSResponse(KVSResponseStatus.SUCCESS, response.getValue().toByteArray(), KVSErrorCode.SUCCESS, responseTimeMS);
		}
		// a code outside the protocol's list has no constant
		KVSErrorCode code = errCode < KVSErrorCode.values().length ? KVSErrorCode.values()[errCode] : null;
		// Here the status is ERROR_KVS while code may be null.
		return new KVSResponse(KVSResponseStatus.ERROR_KVS, null, code, responseTimeMS);
	}
}

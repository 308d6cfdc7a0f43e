// Stand-in for the key-value server under test: a small in-memory server that speaks
// shared/protocol.md, so the driver and the tests have something to run against.
// Start: java -cp target/<jar> stubs/KVServer.java PORT [CAPACITY_BYTES]

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import obrevik.pa2.protocolbuffers.KeyValueRequest;
import obrevik.pa2.protocolbuffers.KeyValueResponse;
import obrevik.pa2.protocolbuffers.Message;
import obrevik.pa2.requestreply.RRClientAPI;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class KVServer {

	/** how long a reply is kept for a repeated message ID; longer than a client retries */
	private static final long REPLY_KEEP_MS = 5000;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		long capacity = args.length > 1 ? Long.parseLong(args[1]) : 64L * 1024 * 1024;

		HashMap<ByteString, ByteString> store = new HashMap<ByteString, ByteString>();
		long storedBytes = 0;
		// stored replies by message ID, oldest first, with the time they were made
		LinkedHashMap<ByteString, byte[]> replies = new LinkedHashMap<ByteString, byte[]>();
		HashMap<ByteString, Long> replyTimes = new HashMap<ByteString, Long>();

		DatagramSocket socket = new DatagramSocket(port);
		byte[] buffer = new byte[65507];
		System.out.println("KVServer listening on UDP port " + port + ", capacity " + capacity + " bytes");
		while (true) {
			DatagramPacket in = new DatagramPacket(buffer, buffer.length);
			socket.receive(in);
			Message.Msg request = RRClientAPI.parse(in);
			if (request == null) continue;

			// forget replies older than REPLY_KEEP_MS
			long now = System.currentTimeMillis();
			for (Iterator<ByteString> it = replies.keySet().iterator(); it.hasNext();) {
				ByteString old = it.next();
				if (now - replyTimes.get(old) < REPLY_KEEP_MS) break;
				it.remove();
				replyTimes.remove(old);
			}

			byte[] reply = replies.get(request.getMessageID());
			if (reply == null) {
				KeyValueResponse.KVResponse.Builder response = KeyValueResponse.KVResponse.newBuilder();
				try {
					KeyValueRequest.KVRequest kv = KeyValueRequest.KVRequest.parseFrom(request.getPayload());
					ByteString key = kv.getKey();
					ByteString old = store.get(key);
					switch (kv.getCommand()) {
					case 1: { // PUT
						long size = storedBytes + key.size() + kv.getValue().size() - (old == null ? 0 : key.size() + old.size());
						if (size > capacity) {
							response.setErrCode(2);
						} else {
							store.put(key, kv.getValue());
							storedBytes = size;
						}
						break;
					}
					case 2: { // GET
						if (old == null) response.setErrCode(1);
						else response.setValue(old);
						break;
					}
					case 3: { // REMOVE
						if (old == null) {
							response.setErrCode(1);
						} else {
							store.remove(key);
							storedBytes -= key.size() + old.size();
						}
						break;
					}
					case 5: { // WIPEOUT
						store.clear();
						storedBytes = 0;
						break;
					}
					default:
						response.setErrCode(5);
					}
				} catch (InvalidProtocolBufferException e) {
					response.setErrCode(5);
				}
				reply = RRClientAPI.wrap(request.getMessageID().toByteArray(), response.build().toByteArray());
				replies.put(request.getMessageID(), reply);
				replyTimes.put(request.getMessageID(), now);
			}
			socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
		}
	}
}

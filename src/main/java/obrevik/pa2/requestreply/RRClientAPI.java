package obrevik.pa2.requestreply;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import obrevik.pa2.protocolbuffers.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

/*
 * Request/reply client over UDP (shared/protocol.md): each request is wrapped in a Msg with a
 * message ID and a checksum, and resent until a matching reply comes or the retries run out.
 */
public class RRClientAPI {

	/** wait for the first reply; doubled on each resend */
	private static final int INITIAL_TIMEOUT_MS = 100;
	/**
	 * Four sends in all, waiting 100, 200, 400 and 800 ms: about 1.5 s before giving up.
	 */
	private static final int MAX_RESENDS = 3;
	/** the largest UDP datagram */
	private static final int MAX_DATAGRAM = 65507;

	private final String hostName;
	private final int portNumber;
	private final DatagramSocket socket;
	private byte[] requestMessageID;
	private boolean timeout;

	public RRClientAPI(String hostName, int portNumber) {
		this.hostName = hostName;
		this.portNumber = portNumber;
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			throw new RuntimeException(e);
		}
	}

	// sends the payload under a new message ID; returns the reply payload, or null on a timeout
	public byte[] sendAndReceive(byte[] payload) {
		UUID id = UUID.randomUUID();
		// The 16 bytes are the UUID's most significant 8 bytes, then its least significant 8.
		return sendAndReceive(payload, ByteBuffer.allocate(16)
				.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array());
	}

	// sends the payload under the given message ID, so the server can tell a repeat
	public byte[] sendAndReceive(byte[] payload, byte[] messageID) {
		// Set before sending, so getRequestMessageID still reports it after a timeout.
		requestMessageID = messageID;
		timeout = false;
		byte[] request = wrap(messageID, payload);
		// Reused by every receive; parse copies the bytes out before the next receive overwrites
		// them.
		byte[] buffer = new byte[MAX_DATAGRAM];
		try {
			DatagramPacket out = new DatagramPacket(request, request.length,
					InetAddress.getByName(hostName), portNumber);
			int wait = INITIAL_TIMEOUT_MS;
			for (int attempt = 0; attempt <= MAX_RESENDS; attempt++, wait *= 2) {
				// The identical datagram is resent, so a repeat carries the same ID and checksum.
				socket.send(out);
				long deadline = System.currentTimeMillis() + wait;
				// read until the wait is over; a reply to another request or a damaged one is dropped
				for (long left = wait; left > 0; left = deadline - System.currentTimeMillis()) {
					DatagramPacket in = new DatagramPacket(buffer, buffer.length);
					// left is at least 1 here; a timeout of 0 would block forever.
					socket.setSoTimeout((int) left);
					try {
						socket.receive(in);
					} catch (SocketTimeoutException e) {
						break;
					}
					Message.Msg reply = parse(in);
					// A late reply to an earlier send of this request still matches, since all
					// sends share the ID.
					if (reply != null && Arrays.equals(reply.getMessageID().toByteArray(), messageID)) {
						return reply.getPayload().toByteArray();
					}
				}
			}
		} catch (IOException e) {
			// an unknown host or a failed send counts as no reply
		}
		timeout = true;
		return null;
	}

	// the datagram of a Msg carrying the payload under the message ID, with its checksum
	public static byte[] wrap(byte[] messageID, byte[] payload) {
		return Message.Msg.newBuilder().setMessageID(ByteString.copyFrom(messageID))
				.setPayload(ByteString.copyFrom(payload)).setCheckSum(checkSum(messageID, payload))
				.build().toByteArray();
	}

	// the Msg in a datagram, or null when it does not parse or fails its checksum
	public static Message.Msg parse(DatagramPacket packet) {
		try {
			Message.Msg msg = Message.Msg.parseFrom(ByteString.copyFrom(packet.getData(), 0, packet.getLength()));
			return msg.getCheckSum() == checkSum(msg.getMessageID().toByteArray(), msg.getPayload().toByteArray()) ? msg : null;
		} catch (InvalidProtocolBufferException e) {
			return null;
		}
	}

	// CRC32 over the message ID bytes followed by the payload bytes
	public static long checkSum(byte[] messageID, byte[] payload) {
		// Both ends must feed the ID, then the payload, in this order, or every checksum differs.
		CRC32 crc = new CRC32();
		crc.update(messageID);
		crc.update(payload);
		return crc.getValue();
	}

	/** the message ID of the last request */
	public byte[] getRequestMessageID() {
		return requestMessageID;
	}

	/** whether the last call gave up after its retries */
	public boolean isTimeout() {
		return timeout;
	}

	public void close() {
		socket.close();
	}
}

package obrevik.pa2.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/*
 * One server of the key-value store, as named in the server list file.
 */
public class ServerNode {

	private final String hostName;
	private final int portNumber;

	public ServerNode(String hostName, int portNumber) {
		this.hostName = hostName;
		this.portNumber = portNumber;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPortNumber() {
		return portNumber;
	}

	// reads one hostname:port a line; blank lines are skipped
	public static ArrayList<ServerNode> buildServerNodeList(String fileName) throws IOException {
		ArrayList<ServerNode> nodes = new ArrayList<ServerNode>();
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) continue;
				// lastIndexOf keeps colons inside the host; a line with no colon throws
				// StringIndexOutOfBoundsException, a non-numeric port NumberFormatException.
				int colon = line.lastIndexOf(':');
				nodes.add(new ServerNode(line.substring(0, colon), Integer.parseInt(line.substring(colon + 1))));
			}
		} finally {
			// Closed even when a line fails to parse.
			reader.close();
		}
		return nodes;
	}
}

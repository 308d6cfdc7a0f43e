// In the default package, beside stubs/KVServer, which the tests start in-process.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obrevik.pa2.keyvalue.KVSClientAPI;
import obrevik.pa2.keyvalue.KVSErrorCode;
import obrevik.pa2.keyvalue.KVSResponse;
import obrevik.pa2.keyvalue.KVSResponseStatus;
import obrevik.pa2.keyvalue.KVSResultField;
import obrevik.pa2.statistics.KVSTestStats;
import obrevik.pa2.tests.PA2Tests;
import obrevik.pa2.tests.TestDriver;
import obrevik.pa2.tests.TestStatus;
import obrevik.pa2.utils.ServerNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the driver and single PA2 tests against one KVServer on a free local UDP port; every test
 * uses that same server, so data stored by one test is still there in the next.
 */
public class PA2JobsTest {

	/** small, so the capacity runs end quickly */
	private static final long STUB_CAPACITY = 1024 * 1024;
	/**
	 * Set once in startStub and read by every test.
	 */
	private static int port;
	private static ArrayList<ServerNode> nodes = new ArrayList<ServerNode>();

	@BeforeClass
	public static void startStub() throws IOException {
		// freePort releases the port again so KVServer can bind it.
		port = freePort();
		// KVServer.main loops on receive without end, so it must run on its own thread.
		Thread server = new Thread() {
			public void run() {
				try {
					KVServer.main(new String[] { "" + port, "" + STUB_CAPACITY });
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
		// A daemon thread lets the JVM exit once the tests finish despite the endless server loop.
		server.setDaemon(true);
		server.start();
		nodes.add(new ServerNode("localhost", port));
	}

	private static int freePort() throws IOException {
		DatagramSocket socket = new DatagramSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}

	@Test
	public void wholeDriverRunPassesEveryTestAndIsLogged() throws IOException {
		// The driver takes its servers from a file, so the test writes one hostname:port line.
		File serverList = File.createTempFile("servers", ".txt");
		FileWriter writer = new FileWriter(serverList);
		writer.write("localhost:" + port + "\n");
		writer.close();
		// The test expects the driver to name the log after host, port and the given log name.
		File log = new File("localhost_" + port + "_test-run.log");
		// The driver run may replace System.out and System.err; restoring them in finally keeps
		// later tests printing to the console.
		PrintStream out = System.out, err = System.err;
		try {
			TestDriver.executePA2Tests(serverList.getPath(), "test-run.log");
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String logged = new String(Files.readAllBytes(log.toPath()));
		log.delete();
		// 4 PUT/GET sizes, at-most-once, multi-client, crash and 2 capacity runs
		int passed = 0;
		for (String line : logged.split("\n")) {
			// Only whole lines equal to TEST_PASSED count, not lines that merely contain it.
			if (line.equals("TEST_PASSED")) passed++;
		}
		assertEquals(9, passed);
		// A capacity run must have logged the server's out-of-space refusal.
		assertTrue(logged.contains("ERROR_OUT_OF_SPACE"));
		assertTrue(logged.contains("Throughput: "));
		// The completion marker has to be the last thing written to the log.
		assertTrue(logged.endsWith("[Completed PA2 Tests]\n"));
	}

	@Test
	public void timedMultiClientRunPassesAndRecordsResponses() {
		KVSTestStats stats = new KVSTestStats();
		// Run with two clients; the stats object must end up holding at least one response.
		assertEquals(TestStatus.TEST_PASSED, PA2Tests.testMultiClientPerformanceTimed(nodes, 2, stats, 300));
		assertTrue(stats.getResponseCount() > 0);
	}

	@Test
	public void capacityRunStopsAtOutOfSpaceAndFeedsTheVerificationCode() {
		ArrayList<KVSResultField> results = new ArrayList<KVSResultField>();
		assertEquals(TestStatus.TEST_PASSED, PA2Tests.testSingleClientCapacity(nodes, 10000, 1000, 60000, results));
		// 104 values of 10000 bytes (plus 4-byte keys) fit in 1 MiB; the 105th PUT is refused:
		// ceil(105 * 10000 / 1 MiB) = 2
		assertEquals(1, results.size());
		assertEquals("Single Client Capacity (MiB)", results.get(0).key);
		assertEquals("2.0", results.get(0).value);
		// The expected verification code is computed from the single capacity result 2 by the
		// formula shown, with delta 0 so it must match exactly.
		assertEquals(Math.abs(2 - 185761) % 32256, PA2Tests.printResultMapSummary(results), 0);
	}

	@Test
	public void missingServerListIsReported() throws IOException {
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Auto-flush makes sure the message is in the buffer when it is checked.
		System.setErr(new PrintStream(captured, true));
		try {
			TestDriver.executePA2Tests("no-such-server-list.txt", "test-run.log");
		} finally {
			System.setErr(err);
		}
		// The test expects a missing list to be reported on stderr rather than thrown.
		assertTrue(captured.toString().contains("Specified server list file not found!"));
	}

	@Test
	public void serverThatDoesNotAnswerIsUndecided() throws IOException {
		ArrayList<ServerNode> silent = new ArrayList<ServerNode>();
		// freePort leaves no socket bound on the port, so nothing answers and the check must end
		// undecided rather than failed.
		silent.add(new ServerNode("localhost", freePort()));
		assertEquals(TestStatus.TEST_UNDECIDED, PA2Tests.testIfServerAlive(silent));
	}

	@Test
	public void getAndRemoveOfMissingKeyAreNoSuchKeyErrors() {
		// Wiping first makes key 77 absent whatever earlier tests stored in the shared server.
		assertEquals(KVSResponseStatus.SUCCESS, KVSClientAPI.wipeout(nodes).status);
		KVSResponse get = KVSClientAPI.get(nodes, 77);
		KVSResponse remove = KVSClientAPI.remove(nodes, 77);
		assertEquals(KVSResponseStatus.ERROR_KVS, get.status);
		// The server's errCode 1 maps by ordinal to ERROR_NON_EXISTENT_KEY.
		assertEquals(KVSErrorCode.ERROR_NON_EXISTENT_KEY, get.errorCode);
		assertEquals(KVSResponseStatus.ERROR_KVS, remove.status);
		assertEquals(KVSErrorCode.ERROR_NON_EXISTENT_KEY, remove.errorCode);
	}
}

/*
 * Feeds KVSTestStats the responses of two clients, one of each status, with a 2000 ms duration. It
 * then captures stdout and checks the printed figures. Times 1, 6 and 2 give average 3, minimum 1
 * and maximum 6; 3 responses in 2000 ms give 1.50 per second.
 */
package obrevik.pa2.statistics;

import static org.junit.Assert.assertTrue;

import obrevik.pa2.keyvalue.KVSErrorCode;
import obrevik.pa2.keyvalue.KVSResponse;
import obrevik.pa2.keyvalue.KVSResponseStatus;
import obrevik.pa2.tests.TestStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;

public class KVSTestStatsTest {

	@Test
	public void summaryCountsByStatusAndComputesThroughputAndResponseTimes() {
		ArrayList<KVSResponse> client0 = new ArrayList<KVSResponse>();
		client0.add(new KVSResponse(KVSResponseStatus.SUCCESS, null, KVSErrorCode.SUCCESS, 1));
		client0.add(new KVSResponse(KVSResponseStatus.TIMEOUT, null, null, 6));
		ArrayList<KVSResponse> client1 = new ArrayList<KVSResponse>();
		client1.add(new KVSResponse(KVSResponseStatus.ERROR_KVS, null, KVSErrorCode.ERROR_OVERLOAD, 2));

		KVSTestStats stats = new KVSTestStats();
		stats.setTestStatus(TestStatus.TEST_PASSED);
		stats.setTestDuration(2000);
		stats.addResponses(0, client0);
		stats.addResponses(1, client1);

		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// stdout is swapped only around the print and restored in finally, so a failure inside it
		// does not leave output redirected.
		System.setOut(new PrintStream(captured, true));
		try {
			stats.printAggregateSummaryStats();
		} finally {
			System.setOut(out);
		}
		String summary = captured.toString();
		// Passing the summary as the message shows the whole output when an assertion fails.
		assertTrue(summary, summary.contains("Test status: TEST_PASSED"));
		assertTrue(summary, summary.contains("Clients: 2"));
		assertTrue(summary, summary.contains("Responses: 3 (success 1, timeout 1, error 1)"));
		assertTrue(summary, summary.contains("Throughput: 1.50 responses/s"));
		assertTrue(summary, summary.contains("average 3.000, minimum 1.000, maximum 6.000"));
	}
}

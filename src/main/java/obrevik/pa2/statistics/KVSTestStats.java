/*
 * Gathers the responses of a load test and prints one summary of them. Client IDs go into a set,
 * so adding the same ID twice counts one client, while responses are always appended.
 * printAggregateSummaryStats makes one pass to count statuses and sum response times and track
 * their extremes. From that pass it derives throughput as responses per second of the set
 * duration.
 */
package obrevik.pa2.statistics;

import obrevik.pa2.keyvalue.KVSResponse;
import obrevik.pa2.keyvalue.KVSResponseStatus;
import obrevik.pa2.tests.TestStatus;

import java.util.ArrayList;
import java.util.HashSet;

/*
 * Collects the responses of a load test and prints their aggregate statistics.
 */
public class KVSTestStats {

	private TestStatus testStatus;
	private long testDurationMS;
	/**
	 * A set, so repeated client IDs count once in the "Clients" line.
	 */
	private final HashSet<Integer> clients = new HashSet<Integer>();
	private final ArrayList<KVSResponse> responses = new ArrayList<KVSResponse>();

	public void setTestStatus(TestStatus testStatus) {
		this.testStatus = testStatus;
	}

	public void setTestDuration(long testDurationMS) {
		this.testDurationMS = testDurationMS;
	}

	public void addResponses(int clientID, ArrayList<KVSResponse> clientResponses) {
		clients.add(clientID);
		responses.addAll(clientResponses);
	}

	/** every response added */
	public int getResponseCount() {
		return responses.size();
	}

	public void printAggregateSummaryStats() {
		int success = 0, timeout = 0, error = 0;
		// min starts at Double.MAX_VALUE so the first time replaces it; max starts at 0, which is
		// what prints when there are no responses.
		double total = 0, min = Double.MAX_VALUE, max = 0;
		for (KVSResponse r : responses) {
			// Any status other than SUCCESS or TIMEOUT, null included, is counted as an error.
			if (r.status == KVSResponseStatus.SUCCESS) success++;
			else if (r.status == KVSResponseStatus.TIMEOUT) timeout++;
			else error++;
			total += r.responseTimeMS;
			min = Math.min(min, r.responseTimeMS);
			max = Math.max(max, r.responseTimeMS);
		}
		int count = responses.size();

		System.out.println("[ Aggregate Summary Statistics ]");
		System.out.println("Test status: " + testStatus);
		System.out.println("Test duration: " + testDurationMS + " ms");
		System.out.println("Clients: " + clients.size());
		System.out.println("Responses: " + count + " (success " + success + ", timeout " + timeout + ", error " + error + ")");
		// Duration is in ms, so 3 responses in 2000 ms give 3 * 1000.0 / 2000 = 1.50 per second.
		System.out.println(String.format("Throughput: %.2f responses/s", count * 1000.0 / testDurationMS));
		// With no responses, average and minimum print as 0 instead of NaN and Double.MAX_VALUE.
		System.out.println(String.format("Response time (ms): average %.3f, minimum %.3f, maximum %.3f",
				count == 0 ? 0 : total / count, count == 0 ? 0 : min, max));
	}
}

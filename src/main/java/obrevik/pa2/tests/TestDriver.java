package obrevik.pa2.tests;

import obrevik.pa2.statistics.KVSTestStats;
import obrevik.pa2.utils.ServerNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

public class TestDriver {

	
	/**
	 * Joins every node as host_port_, so the result ends in an underscore and is empty for an
	 * empty list.
	 */
	private static String getFileName(ArrayList<ServerNode> serverNodes){
		 String fileName = "";
		for(ServerNode s: serverNodes){
			fileName += s.getHostName() + "_" + s.getPortNumber()+"_";
		}
		return fileName; 
	}

	// a stream that prints to the console and writes the same bytes to the log
	private static PrintStream tee(final PrintStream console, final OutputStream log) {
		return new PrintStream(new OutputStream() {
			public void write(int b) throws IOException {
				console.write(b);
				log.write(b);
			}
			public void write(byte[] b, int off, int len) throws IOException {
				console.write(b, off, len);
				log.write(b, off, len);
			}
		}, true);
	}

	public static void executePA2Tests(String serverListFileName,
			String logName) throws IOException {
		
		/* 
		 *  DEFAULT VALUES
		 *  --------------
		 *  You may wish to tune these default values depending upon your host characteristics
		 */
		/** Maximum number of concurrent clients to spawn */
		final int MAX_CLIENTS = 2;
		/** Maximum number of requests each client is allowed to send */
		final int MAX_CLIENT_LOOPS = 2000;
		/** Maximum wait time (in milliseconds) before declaring performance test as failed */
		final long MAX_TEST_TIME_MS = 5*60*1000;
		/** Value length (in bytes) for the single client capacity test */
		final int MAX_CAPACITY_VALUE_BYTES = 7500;
		/** Value length (in bytes) for the network protocol capacity test */
		final int MAX_PROTOCOL_CAPACITY_VALUE_BYTES = 10000;
		/** Memory budget (in bytes) that the capacity tests divide by the value length */
		final long MAX_CAPACITY_MEM_BYTES = 70*1024*1024;
		// Stays null if the list cannot be built; the catch block returns before any test could
		// use it.
		ArrayList<ServerNode> serverList = null;
		
		System.out.println("[Starting PA2 Tests]");
		
		try {
			// build server list from input configuration file
			serverList = ServerNode.buildServerNodeList(serverListFileName);
			System.out.println("Done building node list.");
		} catch (Exception e) {
			System.err.println("Specified server list file not found!");
			return;
		}

		// from here on everything printed also goes, unbuffered, into the log file
		OutputStream log = new FileOutputStream(getFileName(serverList) + logName);
		System.setOut(tee(System.out, log));
		System.setErr(tee(System.err, log));

		// check for server availability
		switch(PA2Tests.testIfServerAlive(serverList)){
			case TEST_PASSED: {
				System.out.println("Server is up.");
				break;
			}
			case TEST_FAILED: {
				System.err.println("Server not responding correctly. Aborting!");
				return;
			}
			// An undecided status is reported as the server being down, unlike a failure, which
			// means it answered wrongly.
			case TEST_UNDECIDED: {
				System.err.println("Server is down. Aborting!");
				return;
			}
		}

		// testing basic get/put test for various sizes of string
		int[] testputGetArr = new int[] {8, 32, 2048, 10000};
		boolean basicProtocolOk = true;
		for(int i : testputGetArr){
			TestStatus testPutGet = PA2Tests.testPutGet(serverList,i);
			System.out.println(testPutGet);
			// A single non-passing size makes the flag false for good, yet every size still runs
			// and prints its status.
			basicProtocolOk = basicProtocolOk && (testPutGet == TestStatus.TEST_PASSED);
		}
		
		// if put-get fails even once, tests should terminate
		if (!basicProtocolOk) {
			System.err.println("Potentially buggy implementation. Aborting!");
			return;
		}

		// test if the at most once policy is in place
		TestStatus testAtMostOnce = PA2Tests.testAtMostOncePolicy(serverList);
		System.out.println(testAtMostOnce);

		// test multi client performance for various client count
		for(int c = 2; c<=MAX_CLIENTS; c++){
			// create stats object to collect throughput and response times
			KVSTestStats testStats= new KVSTestStats();
			TestStatus testMultiClient = PA2Tests.testMultiClientPerformance(serverList,c,MAX_CLIENT_LOOPS,testStats,MAX_TEST_TIME_MS);
			System.out.println(testMultiClient);
			// The summary is printed only when at least one response was recorded.
			if(testStats.getResponseCount() != 0) {
				testStats.printAggregateSummaryStats();
			} else {
				System.err.println("No response statistics collected!");
			}
			// Only a pass moves on to the next client count; any other status stops the sweep,
			// though the later tests still run.
			if (testMultiClient == TestStatus.TEST_PASSED) continue;
			else {
				System.err.println("Test did not pass. Aborting. Maximum Clients = "+c);
				break;
			}
		}

		// test if server crashes with multiple clients trying to connect
		TestStatus testMultiClientCrash = PA2Tests.testMultiClientCrash(serverList);
		System.out.println(testMultiClientCrash);
		
		// test for in-memory capacity
		TestStatus KVSCapacityTestGlobal = PA2Tests.testSingleClientCapacity(serverList,
				MAX_CAPACITY_VALUE_BYTES,MAX_CAPACITY_MEM_BYTES/MAX_CAPACITY_VALUE_BYTES,MAX_TEST_TIME_MS);
		System.out.println(KVSCapacityTestGlobal);
		
		TestStatus KVSProtocolTestGlobal = PA2Tests.testSingleClientCapacity(serverList,
				MAX_PROTOCOL_CAPACITY_VALUE_BYTES,MAX_CAPACITY_MEM_BYTES/MAX_PROTOCOL_CAPACITY_VALUE_BYTES,MAX_TEST_TIME_MS);
		System.out.println(KVSProtocolTestGlobal);
		
		System.out.println("[Completed PA2 Tests]");
		
	}

	/**
	 * Test driver for key-value store. Generates workload to benchmark
	 * performance characteristics as well as test protocol correctness,
	 * and outputs a list of experimental results and test validation.
	 */
	public static void main(String[] args) throws IOException {

		// Exactly two arguments are required; anything else prints usage and exits with status -1.
		if (args.length != 2) {
			System.out.println("Incorrect number of arguments: two arguments needed\n"
							+"---- arg1: filename with a list of servers\n"
							+"           (hostname:port formatted; one server per line)\n"
							+"---- arg2: filename for a log file");
			System.exit(-1);
		}

		String serverListFileName = args[0];
		String logFileName = args[1];

		executePA2Tests(serverListFileName,logFileName);
	}
}

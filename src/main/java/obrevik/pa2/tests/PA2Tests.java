package obrevik.pa2.tests;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import obrevik.pa2.keyvalue.KVSClientAPI;
import obrevik.pa2.keyvalue.KVSErrorCode;
import obrevik.pa2.keyvalue.KVSResponse;
import obrevik.pa2.keyvalue.KVSResponseStatus;
import obrevik.pa2.keyvalue.KVSResultField;
import obrevik.pa2.protocolbuffers.KeyValueRequest;
import obrevik.pa2.protocolbuffers.KeyValueResponse;
import obrevik.pa2.requestreply.RRClientAPI;
import obrevik.pa2.statistics.KVSTestStats;
import obrevik.pa2.utils.ServerNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/*
 * Test cases for the key-value store.
 */

public class PA2Tests extends Tests {

	/**
	 * Pause in milliseconds after a load or capacity run and before the cleanup wipeout and the
	 * liveness check, so in-flight work can drain first.
	 */
	private static final long SLEEP_DURATION = 5000;
	private static Random RAND = new Random();
	/**
	 * This caps both the retry loops in the single-shot tests and the number of WIPEOUTs a load
	 * client may send before it is counted as failed.
	 */
	private static int MAX_REPEAT = 10;
	
	// ------------------ TESTS --------------------- //

	// Basic test to check if server is running and responding! 
	// Complicated tests rate would need to depend on this test passing.
	public static TestStatus testIfServerAlive(ArrayList<ServerNode> serverNodes) {
		
		System.out.println("Checking if server is up ...");
		
		for (int i = 0; i < MAX_REPEAT; i++) {
			// Generating random values and higher chance of collision.
			int key = RAND.nextInt();
			int value = RAND.nextInt();
			KVSResponse putResponse = KVSClientAPI.put(serverNodes, key, value);
			
			if (putResponse.status == KVSResponseStatus.SUCCESS) {
				
				KVSResponse response = KVSClientAPI.get(serverNodes, key);
	
				if (response.status == KVSResponseStatus.SUCCESS) {
					
					// Ints go over the wire as bytes, so both sides must convert with the same
					// byteToInt and intToByte pair for this comparison to hold.
					if (KVSClientAPI.byteToInt(response.value) == value) {
						//passed, server is up
						return TestStatus.TEST_PASSED;
					}
					
					System.err.println("Logic error GET Value != PUT Value.");
					System.err.println("Put:" + value+ ", Get:" + KVSClientAPI.byteToInt(response.value));
					
					//terminate 
					return TestStatus.TEST_FAILED;
				}
			}
			else if (putResponse.status == KVSResponseStatus.TIMEOUT){
				System.err.println("Unable to PUT value. Request Timeout.");
			}
			else {
				
				System.err.println("Unable to PUT value. Error.");
				System.err.println("Status: "+putResponse.status);
				System.err.println("Error Code: "+putResponse.errorCode);
				
				return TestStatus.TEST_FAILED;
			}
		}
		
		//all attempts timeout, server is down
		return TestStatus.TEST_UNDECIDED;
	}
	
	// sent sequence: SUCCESSFUL PUT -> GET(same key).
	public static TestStatus testPutGet(ArrayList<ServerNode> serverNodes, int valueLength) {
		
		System.out.println("[ TEST Basic PUT/GET (PUT -> GET). Value Length = " + valueLength +" Bytes ]");
		
		//wipeout kvs to start fresh before any test
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}
		
		for (int i = 0; i < MAX_REPEAT;i++) {
			
			// generating random data to test
			byte[] key = new byte[32];
			byte[] value = new byte[valueLength];
	
			RAND.nextBytes(key);
			RAND.nextBytes(value);
			
			
			if (KVSClientAPI.put(serverNodes, key, value).status == KVSResponseStatus.SUCCESS) {
			
				KVSResponse response = KVSClientAPI.get(serverNodes, key);
	
				if (response.status == KVSResponseStatus.SUCCESS) {
					
					if (Arrays.equals(response.value, value)) {
						return TestStatus.TEST_PASSED;
					} else {
						
						System.err.println("Logic error GET Value != PUT Value.");
						System.err.println("Put:" + value + ", Get:" + response.value);
						
						// most likely this is a serious error!
						return TestStatus.TEST_FAILED;
					}
				}
			}
		}
		
		//all attempts timeout, server is down!
		return TestStatus.TEST_UNDECIDED;
	}
	
	
	// sent sequence: SUCCESSFUL PUT -> REM -> REM (same message ID).
	// if server follows at-most-once semantics the second remove must return the cached success reply.
	public static TestStatus testAtMostOncePolicy(ArrayList<ServerNode> serverNodes) {
		
		System.out.println("[ TEST At-Most-Once Client Policy (PUT -> REM -> REM) ]");
		// wipeout kvs to start fresh before any test
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}

		for (int i = 0; i < MAX_REPEAT; i++) {
			// generate random data to test
			byte[] key = new byte[32];
			byte[] value = new byte[32];

			RAND.nextBytes(key);
			RAND.nextBytes(value);
			
			// The PUT and both REMs go to one randomly chosen node. The second REM then reaches
			// the same server that holds any stored reply for that message ID. The bounds passed
			// are 0 and size-1, so the list must not be empty.
			ServerNode randomServer = serverNodes.get(getRandomInteger(0, serverNodes.size()-1, RAND));
			ArrayList<ServerNode> randomServerList = new ArrayList<ServerNode>();
			randomServerList.add(randomServer);

			KVSResponseStatus putStatus = KVSClientAPI.put(randomServerList, key, value).status;
			
			if (putStatus == KVSResponseStatus.TIMEOUT) {
				System.err.println("PUT timeout!");
			} else if (putStatus != KVSResponseStatus.SUCCESS) {
				System.err.println("PUT was not successful!");
			} else { // if PUT was successful then send REM 2 times
				
				// REMOVE is sent as a raw request through the request/reply layer rather than
				// through KVSClientAPI, so the test controls the message ID directly.
				byte[] kvRequestPayloadRem = KeyValueRequest.KVRequest.newBuilder().setCommand(KVSClientAPI.REMOVE).setKey(ByteString.copyFrom(key))
						.build().toByteArray();
				
				RRClientAPI rrClient = new RRClientAPI(randomServer.getHostName(), randomServer.getPortNumber());
				byte[] recvRem1 = rrClient.sendAndReceive(kvRequestPayloadRem);
				// The message ID must be read right after the first send, because the resend below
				// reuses it so the server sees the same request again rather than a new one.
				byte[] msgIDRem = rrClient.getRequestMessageID();
				
				if (rrClient.isTimeout()) {
					System.err.println("First REM timeout!");
				} else { // response received for the first REM
					int errCode = 0;
					try {
						KeyValueResponse.KVResponse kvResponse = KeyValueResponse.KVResponse.parseFrom(recvRem1);
						errCode = kvResponse.getErrCode();
					} catch (InvalidProtocolBufferException e) {
						System.err.println("Unable to parse response for first REM!");
						// A response that cannot be parsed is not counted as a failure. The loop
						// simply moves on to a fresh key and value.
						rrClient.close();
						continue;
					}
					
					if (errCode != 0) {
						System.err.println("First REM was not successful!");
					} else { // first REM was successful, so resend it with the same message ID
						// Resending the same payload with the same message ID is the point of the
						// test. A server that runs the remove again finds the key already gone and
						// answers with error code 1. A server that returns its stored reply
						// answers 0.
						byte[] recvRem2 = rrClient.sendAndReceive(kvRequestPayloadRem, msgIDRem);
						
						if (rrClient.isTimeout()) {
							System.err.println("Second REM timeout!");
						} else { // response received for the second REM
							rrClient.close();
							try {
								KeyValueResponse.KVResponse kvResponse = KeyValueResponse.KVResponse.parseFrom(recvRem2);
								errCode = kvResponse.getErrCode();
							} catch (InvalidProtocolBufferException e) {
								System.err.println("Unable to parse response for the second REM!");
								continue;
							}
							// Only codes 0 and 1 decide the result. Any other code falls through
							// and the outer loop tries again with new data.
							switch (errCode) {
							case 0: {
								// cached reply of the first REM was returned
								return TestStatus.TEST_PASSED;
							}
							case 1: {
								// server reports key not found!
								System.err.println("Server responded with no key error for the second REM request!");
								return TestStatus.TEST_FAILED;
							}
							default: {
								System.err.println("Unexpected error code for the second REM request!");
							}
							}
						} 
					}
				}
				rrClient.close();
			}
		}

		// all attempts timeout, server is down
		return TestStatus.TEST_UNDECIDED;
	}
	
	
	// Use Case:  1xPUT -> 1xGET. 
	// WITH MULTIPLE CLIENT (LOAD)
	// Returns when the time limit is reached or a client fails.
	public static TestStatus testMultiClientPerformanceTimed(ArrayList<ServerNode> serverNodes, final int clients, final KVSTestStats testStats, final long maxTimeMS) {
		
		System.out.println("[ TEST Multi Client Performance (" + clients + " clients, " + maxTimeMS/1000.0 + " seconds): PUT -> GET (closed loop) ]");
		
		// wipeout kvs to start fresh before any test
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}
		
		// check test results for failures
		final Boolean[] clientCorrectLogic = new Boolean[clients];
		
		// running responses (track time when needed)
		final ArrayList<KVSResponse>[] clientResponses = (ArrayList<KVSResponse>[]) new ArrayList[clients];
		
		// initialize per-client state
		for (int i = 0; i < clients; i++) {
			clientResponses[i] = new ArrayList<KVSResponse>();
			clientCorrectLogic[i] = true;
		}
		
		// create multiple threads to simulate multiple nodes
		Thread thread[] = new Thread[clients];
		
		for (int i = 0; i < clients; i++) {

			final int clientID = i;

			// set thread run instructions
			thread[i] = new Thread() {
				public void run() {
					
					// Each thread keeps its own clock, so a thread started late still runs the
					// full maxTimeMS.
					long startTime = System.currentTimeMillis();
					
					int wipeoutAttempts = 0;
					
					// each client sends random values for its own key
					int i = 1;
					while(true) {
						
						final int key = clientID;
						// Math.abs keeps values non-negative except for Integer.MIN_VALUE, which
						// stays negative. The comparison below still holds in that case.
						final int value = Math.abs(RAND.nextInt());
						
						KVSResponse[] serverResponse = new KVSResponse[2];

						serverResponse[0] = KVSClientAPI.put(serverNodes, key, value);
						serverResponse[1] = KVSClientAPI.get(serverNodes, key);
						
						clientResponses[clientID].add(serverResponse[0]);
						clientResponses[clientID].add(serverResponse[1]);
						
						// check for error
						if (serverResponse[0].status == KVSResponseStatus.SUCCESS &&  
							serverResponse[1].status == KVSResponseStatus.SUCCESS &&
							KVSClientAPI.byteToInt(serverResponse[1].value) != value) {
							System.err.println("Logic error after " + i + " closed loops. GET Value != PUT Value.");
							System.err.println("Put:" + value+ ", Get:" + KVSClientAPI.byteToInt(serverResponse[1].value));
							clientCorrectLogic[clientID] = false;
							return;
						}

						// These errors mean the store cannot take more data. The client clears the
						// whole store and keeps going, which also wipes the keys of the other
						// clients.
						if (serverResponse[0].errorCode == KVSErrorCode.ERROR_OUT_OF_SPACE || 
							serverResponse[0].errorCode == KVSErrorCode.ERROR_INTERNAL_FAILURE || 
							serverResponse[0].errorCode == KVSErrorCode.ERROR_OVERLOAD) {
							System.out.println("Server reported error code " + serverResponse[0].errorCode +" after " + i + " closed loops! Sending WIPEOUT");
							System.out.println("WIPEOUT: " + KVSClientAPI.wipeout(serverNodes).status);
							wipeoutAttempts++;

							// More than MAX_REPEAT wipeouts, counted over the whole run of this
							// thread, marks the client as failed.
							if (wipeoutAttempts > MAX_REPEAT) {
								System.err.println("Logic error after " + i + " closed loops. WIPEOUT attempts exceeded.");
								clientCorrectLogic[clientID] = false;
								return;
							}
						}
						
						// TEST TIME LIMIT REACHED
						if (maxTimeMS > 0 && System.currentTimeMillis() - startTime > maxTimeMS) {
							System.out.println("Test time limit reached: " + maxTimeMS/1000.0 + "s.");
							System.out.println("Test completed after " + i + " closed loops.");
							return;
						}
						
						i++;
					}
				}
			};
		}
		
		// start clients
		long startTime = System.currentTimeMillis();
		
		for (int i = 0; i < clients; i++) {
			thread[i].start();
		}

		// join threads when they finish
		for (Thread t : thread) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		long elapsedTime = System.currentTimeMillis() - startTime;
		
		// check if any test logic failure occurred
		for (int c = 0; c < clients; c++) {
			// The first failed client aborts the whole test. Stats for all clients are still
			// recorded before returning.
			if (clientCorrectLogic[c] == false) {
				TestStatus testStatus = TestStatus.TEST_FAILED;

				System.err.println("Test Failed. Logic Error.");
				System.err.println("Test Aborted!");
				testStats.setTestStatus(testStatus);
				testStats.setTestDuration(elapsedTime);

				for (int i = 0; i < clients; i++) {
					testStats.addResponses(i, clientResponses[i]);
				}

				return TestStatus.TEST_FAILED;
			}
		}
		
		try {
			Thread.sleep(SLEEP_DURATION);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// wipeout KVS to clean up
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Unable to wipeout KVS after test.");
		}
		
		TestStatus testStatus;
		
		// test if server functions correctly after the performance test
		switch (testIfServerAlive(serverNodes)) {
		
		case TEST_PASSED:
			System.out.println("Test Passed. Server is ok.");
			testStatus = TestStatus.TEST_PASSED;
			break;
			
		case TEST_FAILED:
			System.err.println("Test Failed. Server not responding correctly after test!");
			testStatus = TestStatus.TEST_FAILED;
			break;
			
		case TEST_UNDECIDED:
			System.err.println("Test Failed. Server is down.");
			testStatus = TestStatus.TEST_FAILED;
			break;
			
		default:
			testStatus = TestStatus.TEST_UNDECIDED;
			break;
		}
		
		testStats.setTestStatus(testStatus);
		testStats.setTestDuration(elapsedTime);

		for (int i = 0; i < clients; i++) {
			testStats.addResponses(i, clientResponses[i]);
		}

		return testStatus;
	}

		
	// Use Case: clients x (1xPUT -> 1xGET)
	// WITH MULTIPLE CLIENT (LOAD)
	// Returns when clientLoops/User have completed.
	public static TestStatus testMultiClientPerformance(ArrayList<ServerNode> serverNodes, final int clients, final int clientLoops, final KVSTestStats testStats, final long maxTimeMS) {
		
		System.out.println("[ TEST Multi Client Performance (" + clients + " clients, " + clientLoops + " closed loops per client): PUT -> GET (closed loop) ]");
		
		// wipeout kvs to start fresh before any test
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}
		
		// check test results after running for failures
		final Boolean[] clientCorrectLogic = new Boolean[clients];
		final Boolean[] clientExceedTestTime = new Boolean[clients];
		
		// running responses (track time when needed)
		final ArrayList<KVSResponse>[] clientResponses = (ArrayList<KVSResponse>[]) new ArrayList[clients];
		
		// initialize per-client state
		for (int i = 0; i < clients; i++) {
			clientResponses[i] = new ArrayList<KVSResponse>();
			clientCorrectLogic[i] = true;
			clientExceedTestTime[i] = false;
		}
		
		// create multiple threads to simulate multiple nodes
		Thread thread[] = new Thread[clients];
		
		for (int i = 0; i < clients; i++) {

			final int clientID = i;

			// set thread run instructions
			thread[i] = new Thread() {
				public void run() {
					
					long startTime = System.currentTimeMillis();
					
					// each client sends random values for its own key
					int wipeoutAttempts = 0;

					for (int i = 1; i <= clientLoops; i++) {
						
						final int key = clientID;
						final int value = Math.abs(RAND.nextInt());
						
						KVSResponse[] serverResponse = new KVSResponse[2];

						serverResponse[0] = KVSClientAPI.put(serverNodes, key, value);
						serverResponse[1] = KVSClientAPI.get(serverNodes, key);
						
						clientResponses[clientID].add(serverResponse[0]);
						clientResponses[clientID].add(serverResponse[1]);
						
						// check for error
						if (serverResponse[0].status == KVSResponseStatus.SUCCESS &&  
							serverResponse[1].status == KVSResponseStatus.SUCCESS &&
							KVSClientAPI.byteToInt(serverResponse[1].value) != value) {
							System.err.println("Logic error after " + i + " closed loops. GET Value != PUT Value.");
							System.err.println("Put:" + value + ", Get:" + KVSClientAPI.byteToInt(serverResponse[1].value));
							clientCorrectLogic[clientID] = false;
							return;
						}
						
						// on out of space, internal failure or overload, send a wipeout
						if (serverResponse[0].errorCode == KVSErrorCode.ERROR_OUT_OF_SPACE || 
							serverResponse[0].errorCode == KVSErrorCode.ERROR_INTERNAL_FAILURE || 
							serverResponse[0].errorCode == KVSErrorCode.ERROR_OVERLOAD) {
							System.out.println("Server reported error code " + serverResponse[0].errorCode + " after " + i + " closed loops! Sending WIPEOUT");
							System.out.println("WIPEOUT: " + KVSClientAPI.wipeout(serverNodes).status);
							wipeoutAttempts++;
							
							if (wipeoutAttempts > MAX_REPEAT) {
								System.err.println("Logic error after " + i + " closed loops. WIPEOUT attempts exceeded.");
								clientCorrectLogic[clientID] = false;
								return;
							}
						}
						
						// TEST TIME LIMIT REACHED
						if (maxTimeMS > 0 && System.currentTimeMillis() - startTime > maxTimeMS) {
							System.err.println("Test is taking too long! Exceeded specified limit: " + maxTimeMS/1000.0 + "s");
							System.err.println("Aborting after " + i + " closed loops.");
							clientExceedTestTime[clientID] = true;
							return;
						}
					}
				}
			};
		}
		
		// start clients
		long startTime = System.currentTimeMillis();
	
		for (int i = 0; i < clients; i++) {
			thread[i].start();
		}

		// join threads when they finish
		for (Thread t : thread) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		long elapsedTime = System.currentTimeMillis() - startTime;
		
		// check if any test logic failure occurred
		for (int c = 0; c < clients; c++) {
			
			if (clientCorrectLogic[c] == false) {
				TestStatus testStatus = TestStatus.TEST_FAILED;

				System.err.println("Test Failed. Logic Error.");
				System.err.println("Test Aborted!");
				testStats.setTestStatus(testStatus);
				testStats.setTestDuration(elapsedTime);

				for (int i = 0; i < clients; i++) {
					testStats.addResponses(i, clientResponses[i]);
				}

				return TestStatus.TEST_FAILED;
			}
			
			// A logic failure in any client is checked first and returns failed. Running out of
			// time only makes the test undecided, even though the recorded status is failed.
			if (clientExceedTestTime[c] == true) {
				TestStatus testStatus = TestStatus.TEST_FAILED;

				System.err.println("Test is taking too long! Exceeded specified limit: " + maxTimeMS/1000.0 + "s");
				System.err.println("Test Aborted!");
				testStats.setTestStatus(testStatus);
				testStats.setTestDuration(elapsedTime);

				for (int i = 0; i < clients; i++) {
					testStats.addResponses(i, clientResponses[i]);
				}

				// test was not able to complete
				return TestStatus.TEST_UNDECIDED;
			}
		}
		
		try {
			Thread.sleep(SLEEP_DURATION);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// wipeout KVS to clean up
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Unable to wipeout KVS after test.");
		}
		
		TestStatus testStatus;
		
		// test if server functions correctly after the performance test
		switch (testIfServerAlive(serverNodes)) {
		
		case TEST_PASSED:
			System.out.println("Test Passed. Server is ok.");
			testStatus = TestStatus.TEST_PASSED;
			break;
			
		case TEST_FAILED:
			System.err.println("Test Failed. Server not responding correctly after test!");
			testStatus = TestStatus.TEST_FAILED;
			break;
			
		case TEST_UNDECIDED:
			System.err.println("Test Failed. Server is down.");
			testStatus = TestStatus.TEST_FAILED;
			break;
			
		default:
			testStatus = TestStatus.TEST_UNDECIDED;
			break;
		}

		testStats.setTestStatus(testStatus);
		testStats.setTestDuration(elapsedTime);

		for (int i = 0; i < clients; i++) {
			testStats.addResponses(i, clientResponses[i]);
		}

		return testStatus;
	}

	
	// Single client fills the KVS with PUTs (each followed by a GET)
	// until an out of space, internal failure or overload error is reported
	// or maxPuts is reached.
	public static TestStatus testSingleClientCapacity(ArrayList<ServerNode> serverNodes, int valueSize, long maxPuts, long maxTimeMS) {
		
		int key = -1;
		int timeOuts = 0;
		
		byte[] value = new byte[valueSize];
		long startTime = System.currentTimeMillis();
		
		// Rough size in MiB. For example, 1000 bytes times 1048576 PUTs gives about 1000 MiB.
		System.out.println("[ TEST Single Client Capacity (Value Size = " + valueSize + " bytes, Limit = " + maxPuts + " PUTs, ~" + valueSize*maxPuts/(1024.0*1024.0) + " MiB) : PUT -> GET (closed loop) ]");
		
		// wipeout kvs to start fresh before any test
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}
		
		// a new key with a random value on each loop
		for (long i = 1; i <= maxPuts; i++) {
		
			key++;
			RAND.nextBytes(value);
			
			KVSResponse[] serverResponse = new KVSResponse[2];

			serverResponse[0] = KVSClientAPI.put(serverNodes, KVSClientAPI.intToByte(key), value);
			serverResponse[1] = KVSClientAPI.get(serverNodes, key);
			
			// check for error
			if ( serverResponse[0].status == KVSResponseStatus.SUCCESS &&  
				 serverResponse[1].status == KVSResponseStatus.SUCCESS &&
				 !Arrays.equals(serverResponse[1].value,value) ) {
				System.err.println("Logic error after " + i + " closed loops (~" + (i * valueSize)/(1024.0*1024.0) + " MiB). GET Value != PUT Value.");
				System.err.println("Put:" + value.toString()+ ", Get:" + serverResponse[1].value.toString());
				return TestStatus.TEST_FAILED;
			}
			
			// check for error
			if ( serverResponse[0].status == KVSResponseStatus.ERROR_KVS &&
				 serverResponse[1].status == KVSResponseStatus.SUCCESS ) {
				System.err.println(serverResponse[0].errorCode);
				System.err.println("Logic error after " + i + " closed loops (~" + (i * valueSize)/(1024.0*1024.0) + " MiB). Successful GET after failed PUT.");
				return TestStatus.TEST_FAILED;
			}
		
			// error list received
			if (serverResponse[0].status == KVSResponseStatus.ERROR_KVS) {
				System.err.println(serverResponse[0].errorCode);
				System.err.println("Received error code after " + i + " closed loops (~" + (i * valueSize)/(1024.0*1024.0) + " MiB).");
				
				// capacity reached, stop filling
				if (serverResponse[0].errorCode == KVSErrorCode.ERROR_OUT_OF_SPACE || 
					serverResponse[0].errorCode == KVSErrorCode.ERROR_INTERNAL_FAILURE || 
					serverResponse[0].errorCode == KVSErrorCode.ERROR_OVERLOAD) {
					break;
				}
				
			} else {
				// Only rounds where both PUT and GET time out count toward the limit. The count is
				// never reset, so 5 such rounds anywhere in the run end the test.
				if (serverResponse[0].status == KVSResponseStatus.TIMEOUT &&
					serverResponse[1].status == KVSResponseStatus.TIMEOUT) {
					timeOuts++;
				}
				
				// 5 timeouts on both PUT/GET means server crashed
				if (timeOuts >= 5) {
					System.err.println("Server timeouts exceeded. Server probably crashed!");
					return TestStatus.TEST_FAILED;
				}
				
				// TEST TIME LIMIT REACHED
				if (maxTimeMS > 0 && System.currentTimeMillis() - startTime > maxTimeMS) {
					System.err.println("Test is taking too long! Exceeded specified limit: " + maxTimeMS/1000.0 + "s");
					System.err.println("Aborting after " + i + " closed loops (~" + (i * valueSize)/(1024.0*1024.0) + " MiB).");
					return TestStatus.TEST_UNDECIDED;
				}
			}
		}
		
		// key + 1 is the number of PUTs sent, including the one that hit the capacity error.
		System.out.println("PUTs sent = " + (key + 1) + "(~" + ((key + 1L) * valueSize)/(1024.0*1024.0) + " MiB) , Limit = " + maxPuts);
		
		try {
			Thread.sleep(SLEEP_DURATION);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// wipeout KVS to clean up
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Unable to wipeout KVS after test.");
		}
		
		// test if server functions correctly after the performance test
		switch (testIfServerAlive(serverNodes)) {
		
		case TEST_PASSED:
			System.out.println("Test Passed. Server is ok.");
			return TestStatus.TEST_PASSED;
			
		case TEST_FAILED:
			System.err.println("Test Failed. Server not responding correctly after test!");
			return TestStatus.TEST_FAILED;
			
		case TEST_UNDECIDED:
			System.err.println("Test Failed. Server is down.");
			return TestStatus.TEST_FAILED;
			
		default:
			return TestStatus.TEST_UNDECIDED;
		}
	}

	
	// Overload used to log results into a table (ResultMap)
	public static TestStatus testSingleClientCapacity(ArrayList<ServerNode> serverNodes, int valueSize, long maxPuts, long maxTimeMS, ArrayList<KVSResultField> resultMap) {
		
		int key = -1;
		int timeOuts = 0;
		
		byte[] value = new byte[valueSize];
		long startTime = System.currentTimeMillis();
		
		System.out.println("[ TEST Single Client Capacity (Value Size = " + valueSize + " bytes, Limit = " + maxPuts + " PUTs, ~" + valueSize*maxPuts/(1024.0*1024.0) + " MiB) : PUT -> GET (closed loop) ]");
		
		// wipeout kvs to start fresh before any test
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}
		
		// a new key with a random value on each loop
		for (long i = 1; i <= maxPuts; i++) {
		
			key++;
			RAND.nextBytes(value);
			
			KVSResponse[] serverResponse = new KVSResponse[2];

			serverResponse[0] = KVSClientAPI.put(serverNodes, KVSClientAPI.intToByte(key), value);
			serverResponse[1] = KVSClientAPI.get(serverNodes, key);
			
			// check for error
			if ( serverResponse[0].status == KVSResponseStatus.SUCCESS &&  
				 serverResponse[1].status == KVSResponseStatus.SUCCESS &&
				 !Arrays.equals(serverResponse[1].value,value) ) {
				System.err.println("Logic error after " + i + " closed loops (~" + (i * valueSize)/(1024.0*1024.0) + " MiB). GET Value != PUT Value.");
				System.err.println("Put:" + value.toString()+ ", Get:" + serverResponse[1].value.toString());
				return TestStatus.TEST_FAILED;
			}
			
			// check for error
			if ( serverResponse[0].status == KVSResponseStatus.ERROR_KVS &&
				 serverResponse[1].status == KVSResponseStatus.SUCCESS ) {
				System.err.println(serverResponse[0].errorCode);
				System.err.println("Logic error after " + i + " closed loops (~" + (i * valueSize)/(1024.0*1024.0) + " MiB). Successful GET after failed PUT.");
				return TestStatus.TEST_FAILED;
			}
		
			// error list received
			if (serverResponse[0].status == KVSResponseStatus.ERROR_KVS) {
				System.err.println(serverResponse[0].errorCode);
				System.err.println("Received error code after " + i + " closed loops (~" + (i * valueSize)/(1024.0*1024.0) + " MiB).");
				
				// capacity reached, stop filling
				if (serverResponse[0].errorCode == KVSErrorCode.ERROR_OUT_OF_SPACE || 
					serverResponse[0].errorCode == KVSErrorCode.ERROR_INTERNAL_FAILURE || 
					serverResponse[0].errorCode == KVSErrorCode.ERROR_OVERLOAD) {
					break;
				}
				
			} else {
				if (serverResponse[0].status == KVSResponseStatus.TIMEOUT &&
					serverResponse[1].status == KVSResponseStatus.TIMEOUT) {
					timeOuts++;
				}
				
				// 5 timeouts on both PUT/GET means server crashed
				if (timeOuts >= 5) {
					System.err.println("Server timeouts exceeded. Server probably crashed!");
					return TestStatus.TEST_FAILED;
				}
				
				// TEST TIME LIMIT REACHED
				if (maxTimeMS > 0 && System.currentTimeMillis() - startTime > maxTimeMS) {
					System.err.println("Test is taking too long! Exceeded specified limit: " + maxTimeMS/1000.0 + "s");
					System.err.println("Aborting after " + i + " closed loops (~" + (i * valueSize)/(1024.0*1024.0) + " MiB).");
					return TestStatus.TEST_UNDECIDED;
				}
			}
		}
		
		System.out.println("PUTs sent = " + (key + 1) + "(~" + ((key + 1L) * valueSize)/(1024.0*1024.0) + " MiB) , Limit = " + maxPuts);
		
		try {
			Thread.sleep(SLEEP_DURATION);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// wipeout KVS to clean up
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Unable to wipeout KVS after test.");
		}
		
		// test if server functions correctly after the performance test
		switch (testIfServerAlive(serverNodes)) {
		
		case TEST_PASSED:
			System.out.println("Test Passed. Server is ok.");
			// Math.ceil rounds up. For example, 1500 PUTs of 1000 bytes is about 1.43 MiB, which
			// is recorded as 2.
			resultMap.add(new KVSResultField("Single Client Capacity (MiB)", Math.ceil((key + 1L) * valueSize/(1024.0*1024.0)) ));
			return TestStatus.TEST_PASSED;
			
		case TEST_FAILED:
			System.err.println("Test Failed. Server not responding correctly after test!");
			return TestStatus.TEST_FAILED;
			
		case TEST_UNDECIDED:
			System.err.println("Test Failed. Server is down.");
			return TestStatus.TEST_FAILED;
			
		default:
			return TestStatus.TEST_UNDECIDED;
		}
	}

	
	// Two concurrent clients on the same key: PUT/GET loop against REM/WIPEOUT loop.
	public static TestStatus testMultiClientCrash(ArrayList<ServerNode> serverNodes) {
			
		final int REPEAT = 50;
		final int KEY = 431;
		
		System.out.println("[ TEST Multi Client Crash: PUT -> GET (closed loop) + REM -> WIPEOUT (closed loop) ]");
		
		// wipeout kvs to start fresh before any test
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Test Undecided. Unable to wipeout KVS. Server has failed.");
			return TestStatus.TEST_UNDECIDED;
		}
		
		// create multiple threads to simulate multiple nodes
		Thread thread[] = new Thread[2];
		
		// client 1
		thread[0] = new Thread() {
			
			// set thread run instructions
			public void run() {
				
				// PUT the same random value and GET it back
				final int value = RAND.nextInt();
				
					for (int i = 0; i < REPEAT; i++) {
						KVSClientAPI.put(serverNodes, KEY, value);
						KVSClientAPI.get(serverNodes, KEY);
					}
			}
		}; // end of thread...
		
		
		// client 2
		thread[1] = new Thread() {
			
			// set thread run instructions
			public void run() {
				
				// remove the key and wipe out the store
				for (int i = 0; i < REPEAT; i++) {
					KVSClientAPI.remove(serverNodes, KEY);
					KVSClientAPI.wipeout(serverNodes);
				}
			}
		};// end of thread...
		
		
		// start clients
		for (int i = 0; i < 2; i++) {
			thread[i].start();
		}

		// join threads when they finish
		for (Thread t : thread) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		try {
			Thread.sleep(SLEEP_DURATION);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// wipeout KVS to clean up
		if (KVSClientAPI.wipeout(serverNodes).status != KVSResponseStatus.SUCCESS) {
			System.err.println("Unable to wipeout KVS after test.");
		}
		
		// test if server functions correctly after the performance test
		switch (testIfServerAlive(serverNodes)) {
		
		case TEST_PASSED:
			System.out.println("Test Passed. Server is ok.");
			return TestStatus.TEST_PASSED;
			
		case TEST_FAILED:
			System.err.println("Test Failed. Server not responding correctly after test!");
			return TestStatus.TEST_FAILED;
			
		case TEST_UNDECIDED:
			System.err.println("Test Failed. Server is down.");
			return TestStatus.TEST_FAILED;
			
		default:
			return TestStatus.TEST_UNDECIDED;
		}
		
	}

	
	// Prints all results followed by a verification code derived from the numeric values.
	public static double printResultMapSummary(ArrayList<KVSResultField> resultMap) {
		
		// sum of all numerical result values
		double code = 0;
		
		// print resultMap to screen
		System.out.println("Results Summary:");
		for (KVSResultField entry : resultMap) {
			System.out.println(entry.key + " : " + entry.value);
			
			try {
				// Only fields whose value parses as a double add to the code. Any other text is
				// printed but left out of the sum.
				code += Double.parseDouble(entry.value);
			}catch(Exception e) {
				// non-numerical result field, lets ignore it to avoid test failure
			}
		}
		
		// The code is the absolute distance of the numeric sum from 185761, reduced modulo 32256.
		// For example, a sum of 200000 gives 14239, and 14239 % 32256 = 14239. Changing either
		// constant or the set of fields counted changes every printed code.
		code = code - 185761;
		code = Math.abs(code) % 32256;
		System.out.println("Result Verification Code : " + code);
		
		return code;
	}
} // end of class...

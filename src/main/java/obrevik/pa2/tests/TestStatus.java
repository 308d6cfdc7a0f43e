package obrevik.pa2.tests;

/**
 * Enumeration of potential states of status of test run
 *
 */
public enum TestStatus {
	/** Test completed successfully */
	TEST_PASSED,
	/** Test result was undecided. */
	TEST_UNDECIDED,
	/** Test failed. */
	TEST_FAILED

}

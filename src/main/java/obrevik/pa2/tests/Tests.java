package obrevik.pa2.tests;

import java.util.Random;

/*
 * Base class of the test suites: helpers they share.
 */
public class Tests {

	// random integer between min and max, both inclusive
	protected static int getRandomInteger(int min, int max, Random rand) {
		// e.g. (3, 5) gives 3, 4 or 5; min above max throws.
		return rand.nextInt(max - min + 1) + min;
	}
}

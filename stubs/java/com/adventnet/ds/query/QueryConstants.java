/* Stand-in for the host framework's query constants (com.adventnet.ds.query). */
package com.adventnet.ds.query;

public interface QueryConstants {
	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int IN = 8;
	int NOT_IN = 9;
}

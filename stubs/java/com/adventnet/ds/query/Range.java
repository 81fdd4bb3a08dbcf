/* Stand-in for the host framework's query range (com.adventnet.ds.query): rows from startIndex (1 is the first) on. */
package com.adventnet.ds.query;

public class Range {
	private final int startIndex;
	private final int numOfObjects;

	public Range(int startIndex, int numOfObjects) {
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}

	String toSQL() {
		return " LIMIT " + numOfObjects + " OFFSET " + Math.max(0, startIndex - 1);
	}
}

/*
 * Measures elapsed wall-clock milliseconds: duration counts from the last restart, and lap from
 * the previous lap or restart, so two laps taken 300 ms apart return 300.
 */
package com.rentarel.searchengine.util;

import java.util.Date;

public class JnTimer {
	private long start;
	private long prevLap;

	public JnTimer() {
		super();
		this.restart();
	}

	public void restart() {
		prevLap = start = currentTime();
	}

	public long lap() {
		long time = currentTime();
		long temp = time - prevLap;
		prevLap = time;
		return temp;
	}

	public long duration() {
		return currentTime() - start;
	}

	private long currentTime() {
		return (new Date()).getTime();
	}
}

package com.car.control.remotetest;

/** One satellite in view: GPS PRN 1-32, BeiDou 201 up. */
public class SatelliteSignal implements Comparable<SatelliteSignal> {
	public int prn;
	public float snr;   // dB-Hz
	public int color;   // the colour of its bar: its system's when used in the fix, else gray

	@Override
	public int compareTo(SatelliteSignal another) {
		// PRNs are small, so the difference cannot overflow; GPS sorts before BeiDou.
		return prn - another.prn;
	}
}

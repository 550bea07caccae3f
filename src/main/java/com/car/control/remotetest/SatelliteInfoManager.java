package com.car.control.remotetest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The satellites in view and those used in the fix, as the NMEA sentences last told them. */
public class SatelliteInfoManager {
	private final List<SatelliteSignal> satellites = new ArrayList<SatelliteSignal>();
	private final Set<Integer> usedPrns = new HashSet<Integer>();

	public synchronized List<SatelliteSignal> getSatelliteList() {
		return new ArrayList<SatelliteSignal>(satellites);
	}

	/** whether the satellite is used in the fix; for -1, whether there is a fix */
	public synchronized boolean isUsedInFix(int prn) {
		// -1 asks whether any satellite is used, that is whether there is a fix.
		return prn == -1 ? !usedPrns.isEmpty() : usedPrns.contains(prn);
	}

	public synchronized void clear() {
		satellites.clear();
		usedPrns.clear();
	}

	/**
	 * The other's data is copied under its lock, then stored under this one; never holding both
	 * locks keeps two managers updating each other from deadlocking.
	 */
	public void update(SatelliteInfoManager other) {
		List<SatelliteSignal> list = other.getSatelliteList();
		Set<Integer> used;
		synchronized (other) {
			used = new HashSet<Integer>(other.usedPrns);
		}
		synchronized (this) {
			satellites.clear();
			satellites.addAll(list);
			usedPrns.clear();
			usedPrns.addAll(used);
		}
	}

	synchronized void set(List<SatelliteSignal> list, Set<Integer> used) {
		satellites.clear();
		satellites.addAll(list);
		usedPrns.clear();
		usedPrns.addAll(used);
	}
}

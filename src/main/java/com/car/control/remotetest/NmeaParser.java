/*
 * Keeps, per talker, the last complete set of satellites in view and the PRNs used in the fix, fed
 * by parse with blocks of NMEA text. A cycle's GSV sentences build up in receiving until the last
 * message number arrives, then replace that talker's inView list. Each GSA replaces that talker's
 * used set. getSatelliteInfo merges all of it into a new SatelliteInfoManager, and the instance
 * lock guards this state.
 */
package com.car.control.remotetest;

import cn.carassist.carcloud.R;

import com.car.control.CarControlApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the satellites in view ($xxGSV) and those used in the fix ($xxGSA) from NMEA sentences of GPS (GP)
 * and BeiDou (BD, GB; its PRNs are counted from 201); tells its callbacks when a full set of GSV sentences came.
 */
public class NmeaParser {
	public interface Callback {
		void onViewUpdateNotify();
	}

	private static NmeaParser instance;

	private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
	/**
	 * Per talker, the last complete GSV cycle; receiving holds the cycle in progress, and used
	 * holds the PRNs from that talker's last GSA.
	 */
	private final Map<String, List<SatelliteSignal>> inView = new HashMap<String, List<SatelliteSignal>>();
	private final Map<String, List<SatelliteSignal>> receiving = new HashMap<String, List<SatelliteSignal>>();
	private final Map<String, Set<Integer>> used = new HashMap<String, Set<Integer>>();

	public static synchronized NmeaParser getInstance() {
		if (instance == null) {
			instance = new NmeaParser();
		}
		return instance;
	}

	public void addCallback(Callback cb) {
		if (!callbacks.contains(cb)) {
			callbacks.add(cb);
		}
	}

	public void removeCallback(Callback cb) {
		callbacks.remove(cb);
	}

	public synchronized void release() {
		inView.clear();
		receiving.clear();
		used.clear();
	}

	/** a snapshot of what the sentences told */
	public synchronized SatelliteInfoManager getSatelliteInfo() {
		// Fix PRNs from all talkers are merged, so a GSA under any talker colours a matching
		// satellite. Colours are written onto the stored SatelliteSignal objects before they are
		// listed.
		List<SatelliteSignal> list = new ArrayList<SatelliteSignal>();
		Set<Integer> fix = new HashSet<Integer>();
		for (Set<Integer> s : used.values()) {
			fix.addAll(s);
		}
		int gray = color(R.color.gray);
		for (Map.Entry<String, List<SatelliteSignal>> e : inView.entrySet()) {
			int own = color(e.getKey().equals("GP") ? R.color.bar_green : R.color.bar_red);
			for (SatelliteSignal s : e.getValue()) {
				s.color = fix.contains(s.prn) ? own : gray;
				list.add(s);
			}
		}
		SatelliteInfoManager info = new SatelliteInfoManager();
		info.set(list, fix);
		return info;
	}

	public void parse(String nmea) {
		boolean updated = false;
		synchronized (this) {
			// The checksum after '*' is cut off, and split with -1 keeps trailing empty fields so
			// indexes stay fixed. Example: "$GPGSA,A,3,04,05,,,,,,,,,,,1.8,1.0,1.5" gives talker
			// GP, type GSA, fix mode 3 and PRNs 4 and 5.
			for (String sentence : nmea.split("[\r\n]+")) {
				int star = sentence.indexOf('*');
				String[] f = (star > 0 ? sentence.substring(0, star) : sentence).split(",", -1);
				if (f[0].length() != 6 || f[0].charAt(0) != '$') {
					continue;
				}
				// GB is folded into BD, so both BeiDou talker ids share one entry.
				String talker = f[0].substring(1, 3).equals("GB") ? "BD" : f[0].substring(1, 3);
				String type = f[0].substring(3);
				if (type.equals("GSV") && f.length >= 4 && (talker.equals("GP") || talker.equals("BD"))) {
					updated |= parseGsv(talker, f);
				} else if (type.equals("GSA") && f.length >= 15) {
					Set<Integer> prns = new HashSet<Integer>();
					// A fix mode under 2 leaves an empty set, which clears this talker's used
					// PRNs. Fields 3 to 14 are the 12 PRN slots.
					if (toInt(f[2]) >= 2) { // 2D or 3D fix
						for (int i = 3; i < 15; i++) {
							if (f[i].length() > 0) prns.add(prn(talker, toInt(f[i])));
						}
					}
					used.put(talker, prns);
				}
			}
		}
		// Callbacks run once per parse call, on the caller's thread and after the lock is
		// released, and only if some talker completed a GSV cycle.
		if (updated) {
			for (Callback cb : callbacks) {
				cb.onViewUpdateNotify();
			}
		}
	}

	private boolean parseGsv(String talker, String[] f) {
		// A GSV sentence holds the total message count, this message's number and the satellites
		// in view. Groups of four fields (PRN, elevation, azimuth, SNR) follow from index 4.
		int total = toInt(f[1]);
		int number = toInt(f[2]);
		List<SatelliteSignal> list = receiving.get(talker);
		// Message 1, or a later one with no cycle open, starts a new list. Example: with total 3,
		// messages 1 and 2 return false, and message 3 publishes every satellite gathered and
		// returns true.
		if (number == 1 || list == null) {
			list = new ArrayList<SatelliteSignal>();
			receiving.put(talker, list);
		}
		for (int i = 4; i + 3 < f.length; i += 4) {
			// An empty PRN slot is skipped; an empty SNR becomes 0 through toInt.
			if (f[i].length() == 0) continue;
			SatelliteSignal s = new SatelliteSignal();
			s.prn = prn(talker, toInt(f[i]));
			s.snr = toInt(f[i + 3]);
			list.add(s);
		}
		if (number < total) {
			return false;
		}
		inView.put(talker, list);
		receiving.remove(talker);
		return true;
	}

	private static int prn(String talker, int prn) {
		// BeiDou PRNs below 201 move up by 200, so 5 becomes 205 and stays apart from GPS numbers;
		// 201 and up are kept as they are.
		return talker.equals("BD") && prn < 201 ? prn + 200 : prn;
	}

	private static int toInt(String s) {
		try {
			// Empty or non-numeric fields give 0.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int color(int id) {
		return CarControlApplication.getInstance().getColor(id);
	}
}

/*
 * Reads process facts from the Linux /proc filesystem and from ActivityManager. getUidForPid
 * parses the Uid line of /proc/<pid>/status and caches the result in a static map keyed by pid,
 * with -1 for failures. getLogcatPidsForUid walks listPids and combines that cached lookup with
 * getProcessName. isLogcatProcess checks uid, parent pid and name in one pass, and the two service
 * methods look for a running service in the calling process.
 */
package com.lanviza.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProcessUtils {

	/**
	 * Filled only by getUidForPid and never cleared here; a stored -1 is returned on later calls
	 * without reading /proc again.
	 */
	private static Map<Integer, Integer> uidCache = new HashMap<Integer, Integer>(64);

	public static int getUidForPid(int pid) {
        BufferedReader reader = null;
        String filename = null;
		try {
			if (uidCache.containsKey(pid)) {
				return uidCache.get(pid);
			}

			filename = "/proc/" + pid + "/status";
			reader = new BufferedReader(new FileReader(filename));
			while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
				if (line.startsWith("Uid:")) {
					// A status line such as "Uid:\t10123\t10123\t10123\t10123" splits into "Uid:",
					// "10123", and so on, so parts[1] is the first of the four uid values.
					String[] parts = line.split("\\s");
					int uid = Integer.valueOf(parts[1]);
					uidCache.put(pid, uid);
					return uid;
				}
			}

			reader.close();
            reader = null;
		} catch (Exception e) {
		} finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {
                }
            }
        }

		// Reached when no Uid line was found or any exception occurred; the failure is cached like
		// a real uid.
		uidCache.put(pid, -1);
		return -1;
	}

	public static int getUidForPid(String pidString) {
		try {
			// A non-numeric string gives -1 without touching the cache.
			int pid = Integer.valueOf(pidString);
			return getUidForPid(pid);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static boolean isLogcatProcess(int pid, int expectedUid) {
		boolean uidOK = false;
		boolean parentOK = false;
		boolean nameOK = false;

		String filename = "/proc/" + pid + "/status";
		// Status lists Name before PPid and Uid, so the loop stops at the first field that does
		// not match. The result is true only when the name is logcat, the parent is pid 1 and the
		// uid is expectedUid.
		try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
			String line = "";
			while (null != (line = reader.readLine())) {
				if (line.startsWith("Uid:")) {
					String[] parts = line.split("\\s");
					int uid = Integer.valueOf(parts[1]);
					if (uid == expectedUid) {
						uidOK = true;
					} else {
						break;
					}
				}

				if (line.startsWith("PPid:")) {
					String[] parts = line.split("\\s");
					int ppid = Integer.valueOf(parts[1]);
					if (ppid == 1) {
						parentOK = true;
					} else {
						break;
					}
				}

				if (line.startsWith("Name:")) {
					String[] parts = line.split("\\s");
					if (parts[1].equals("logcat")) {
						nameOK = true;
					} else {
						break;
					}
				}

				if (nameOK && uidOK && parentOK) {
					break;
				}
			}

			return nameOK && uidOK && parentOK;
		} catch (Throwable e) {
			// Error reading proc id file, ignoring
		}
		return false;
	}

	public static String getLogcatPidsForUid(int uid) {
		String result = "";
		for (String pid : listPids()) {
			// Each match adds a leading comma, so pids 812 and 940 give ",812,940", and no match
			// gives an empty string.
			if (getUidForPid(pid) == uid && getProcessName(pid).equals("logcat")) {
				result += "," + pid;
			}
		}
		return result;
	}

	public static String getProcessName(String pid) {
		String filename = "/proc/" + pid + "/status";
		try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
			String line = "";
			while (null != (line = reader.readLine())) {
				if (line.startsWith("Name:")) {
					String[] parts = line.split("\\s");
					return parts[1];
				}
			}
		} catch (Exception e) {
			// Error reading proc id file, ignoring
		}
		return "";
	}

	public static List<String> listPids() {
		File procDir = new File("/proc/");
		String[] names = procDir.list();
		List<String> pids = new LinkedList<String>();
		for (int i = 0; i < names.length; i++) {
			// Only numeric entries in /proc are process directories; the others are skipped.
			if (ProcessUtils.isNumeric(names[i])) {
				pids.add(names[i]);
			}
		}
		return pids;
	}

	private static boolean isNumeric(String s) {
		try {
			Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}

	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no limit on the list; a service counts when its pid equals this
		// process's pid.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.pid == android.os.Process.myPid()) {
				return true;
			}
		}

		return false;
	}

	public static String getServiceClassName(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.pid == android.os.Process.myPid()) {
				// The short class name of the first service found in this process, or null below
				// if none.
				return service.service.getShortClassName();
			}
		}

		return null;
	}
}

/*
 * Gathers hardware, OS and locale facts about the running device and packs them into a JSONObject
 * whose values are mostly strings. Memory size comes from /proc/meminfo, the CPU count from
 * per-core entries under /sys, and the root flag from build tags and a file check. Memory, CPU
 * count and the assembled JSON are each computed once per instance and cached in a field, so later
 * calls return the first result without re-reading. No locking guards these caches.
 */
package com.lanviza.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanviza.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeviceInfo {

    private final static String MEMINFO_PATH = "/proc/meminfo";
    private final static String CPU_DIR_PATH = "/sys/devices/system/cpu/";

    private final static String SUPERUSER_APK_PATH = "/system/app/Superuser.apk";
    private final static String TEST_KEYS_TAG = "test-keys";
    private static final String OS_VERSION_PROPERTY = "os.version";

    /**
     * -1 marks a value not yet computed; any value of zero or more is returned as-is by later
     * calls.
     */
    private int cpuCountCache = -1;
    private int memoryCache = -1;
    private JSONObject deviceInfoCache;

    /**
     * @return total memory size in kB as reported by /proc/meminfo
     */
    public int getTotalMemoryKb() {
        try {
            if (memoryCache >= 0) {
                return memoryCache;
            }

            // Set before reading, so that a file with no MemTotal line, or any failure after this
            // point, leaves 0 cached and is not retried. For the line "MemTotal:  3894532 kB" the
            // whole-line match captures 3894532.
            memoryCache = 0;

            Pattern p = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");
            BufferedReader reader = new BufferedReader(new FileReader(MEMINFO_PATH));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (m.matches()) {
                    memoryCache = Integer.valueOf(m.group(1));
                    break;
                }
            }

            reader.close();
            return memoryCache;
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "failed to get memory size");
            return 0;
        }
    }

    public int getCpuCount() {
        try {
            if (cpuCountCache >= 0) {
                return cpuCountCache;
            }

            // Pattern.matches needs the whole name to match, so only cpu0 to cpu9 count;
            // cpu0..cpu7 plus cpufreq and cpuidle gives 8. An unreadable directory makes listFiles
            // return null, and the resulting exception falls through to cache 1.
            cpuCountCache = new File(CPU_DIR_PATH).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return Pattern.matches("cpu[0-9]", name);
                }
            }).length;

            return cpuCountCache;
        } catch (Exception e) {
        }
        cpuCountCache = 1;
        return 1;
    }

    public String getOsVersion() {
        return System.getProperty(OS_VERSION_PROPERTY);
    }

    /**
     * True when the build tags contain test-keys or when the file at SUPERUSER_APK_PATH exists.
     */
    public boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains(TEST_KEYS_TAG)) {
            return true;
        }

        //if .apk exists then root
        try {
            File file = new File(SUPERUSER_APK_PATH);
            return file.exists();
        } catch (Throwable t) {
            return false;
        }
    }

    public JSONObject collectDeviceInfo(Context context) {
        if (deviceInfoCache != null) {
            return deviceInfoCache;
        }

        // The cache field is assigned before it is filled. If a put or the context lookup throws,
        // the partly filled object is cached and returned from then on; a null context, for
        // example, yields an empty object. Numeric values are stored as strings.
        try {
            // Collect
            deviceInfoCache = new JSONObject();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            deviceInfoCache.put("product", Build.PRODUCT);
            deviceInfoCache.put("deviceModel", Build.MODEL);
            deviceInfoCache.put("brand", Build.BRAND);
            deviceInfoCache.put("bootloader", Build.BOOTLOADER);
            deviceInfoCache.put("board", Build.BOARD);
            deviceInfoCache.put("deviceId", Build.ID);
            deviceInfoCache.put("device", Build.DEVICE);
            deviceInfoCache.put("display", Build.DISPLAY);
            deviceInfoCache.put("manufacturer", Build.MANUFACTURER);
            deviceInfoCache.put("osRelease", Build.VERSION.RELEASE);
            deviceInfoCache.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
            deviceInfoCache.put("screenWidth", String.valueOf(displayMetrics.widthPixels));
            deviceInfoCache.put("screenHeight", String.valueOf(displayMetrics.heightPixels));
            deviceInfoCache.put("screenDensity", String.valueOf(displayMetrics.densityDpi));
            deviceInfoCache.put("cpuCores", String.valueOf(getCpuCount()));
            deviceInfoCache.put("abi", Build.CPU_ABI);
            deviceInfoCache.put("abi2", Build.CPU_ABI2);
            deviceInfoCache.put("memorySize", String.valueOf(getTotalMemoryKb()));
            deviceInfoCache.put("osVersion", getOsVersion());
            deviceInfoCache.put("isRoot", String.valueOf(isRooted()));
            deviceInfoCache.put("localeCountry", Locale.getDefault().getCountry());
            deviceInfoCache.put("localeLanguage", Locale.getDefault().getLanguage());

        } catch (Exception e) {
        }

        // return
        return deviceInfoCache;
    }
}

/*
 * Reads facts about the running app from PackageManager: installer, version, requested
 * permissions, signing-certificate SHA-1, label, target SDK, icon and declared activities. Most
 * lookups resolve the package name through getPackageName and query with only the flags they need.
 * They turn failures into null, 0 or an empty list rather than throwing. hasPermission is built on
 * getRequestedPermissions, and getAppLabel and getTargetSdkVersion accept any PackageManager and
 * package name.
 */
package com.lanviza.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class for getting information about the currently running package
 */
public class PackageInfoUtils {

	/**
	 * the installer package name
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public static String getInstallerPackage(Context context) {
		PackageManager packageManager = null;
		try {
			packageManager = context.getPackageManager();

			// Any failure, including a package that cannot be found, yields null.
			return packageManager.getInstallerPackageName(getPackageName(context));
		} catch (Throwable e) {
			// no prob
			return null;
		}
	}

	/**
	 * the app version code
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(context), 0);
			// Flags 0 are enough here because versionCode is filled without extra flags; 0 is
			// returned on any failure.
			return packageInfo.versionCode;
		} catch (Throwable e) {
			// no prob
			return 0;
		}
	}

	/**
	 * the app version name
	 */
	public static String getVersionName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(context), 0);
			return packageInfo.versionName;
		} catch (Throwable e) {
			// no prob
			return null;
		}
	}

	/**
	 * get the list of permissions the package requested
	 */
	public static List<String> getRequestedPermissions(Context context) {
		// Starting from an empty array means the result is never null. Arrays.asList gives a
		// fixed-size list, so add or remove on the result throws UnsupportedOperationException.
		String[] permissions = new String[0];
		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = getPackageName(context);
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			if (packageInfo.requestedPermissions != null)
				permissions = packageInfo.requestedPermissions;
		} catch (Throwable e) {
			// this should never happen
		}
		return Arrays.asList(permissions);
	}

	/**
	 * the current package name
	 */
	public static String getPackageName(Context context) {
		return context.getApplicationContext().getPackageName();
	}

	/**
	 * get the SHA1 Signature of the APP
	 */
	public static String getSignatureHash(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = getPackageName(context);
			// GET_SIGNATURES is needed for the signatures field to be filled. Only the two
			// exceptions caught below are handled; any other one reaches the caller.
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			if (signatures.length <= 0)
				return null;

			// Only the first certificate is hashed; an empty array already returned null above.
			Signature signature = signatures[0];

			// The name "SHA" selects SHA-1, so the digest is 20 bytes before HexUtils.toHex
			// formats it.
			MessageDigest sha1 = MessageDigest.getInstance("SHA");
			sha1.update(signature.toByteArray());
			final byte[] sha1Bytes = sha1.digest();

			return HexUtils.toHex(sha1Bytes);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			// this should never happen..
			return null;
		}

	}

	/**
	 * Get the app label
	 */
	public static String getAppLabel(final PackageManager packageManager, final String packageName) {
		try {
			// Any failure, including an unknown package name, falls through to the null below.
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			if (null != applicationInfo) {
				return packageManager.getApplicationLabel(applicationInfo).toString();
			}
		} catch (Throwable t) {
			// won't happen
		}
		;

		return null;
	}

	public static int getTargetSdkVersion(final PackageManager packageManager, final String packageName) {
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			if (null != applicationInfo) {
				// The target SDK level from the manifest; 0 means the lookup failed.
				return applicationInfo.targetSdkVersion;
			}
		} catch (Throwable t) {
			// won't happen
		}
		;

		return 0;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static Drawable getAppIcon(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(context), 0);
			Resources res = packageManager.getResourcesForApplication(applicationInfo);
			// Loads the icon with density set to 320 dpi (xhdpi) so a higher-density variant is
			// chosen, then applies the copied configuration and metrics again. Only
			// NameNotFoundException is caught.
			Configuration configuration = res.getConfiguration();
			Configuration savedConfiguration = new Configuration(configuration);
			DisplayMetrics displayMetrics = res.getDisplayMetrics();
			DisplayMetrics savedDisplayMetrics = new DisplayMetrics();
			savedDisplayMetrics.setTo(displayMetrics);
			displayMetrics.densityDpi = DisplayMetrics.DENSITY_XHIGH;
			res.updateConfiguration(configuration, displayMetrics);
			Drawable drawable = res.getDrawable(applicationInfo.icon);
			res.updateConfiguration(savedConfiguration, savedDisplayMetrics);
			return drawable;
		} catch (PackageManager.NameNotFoundException e) {
			// no prob
			return null;
		}
	}

	public static List<String> getActivityNames(Context context) {
		List<String> activityNames = new ArrayList<String>();

		try {
			String packageName = getPackageName(context);
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

			// GET_ACTIVITIES fills activities. When it is null, the exception from the loop is
			// caught and the list returned is empty.
			for (ActivityInfo activityInfo : packageInfo.activities) {
				activityNames.add(activityInfo.name);
			}
		} catch (Exception e) {
			// If something bad happens here, just return an empty set of activity names.
		}

		return activityNames;
	}

	public static boolean hasActivity(Context context, Class<?> activityClass) {
		// An explicit intent naming the class resolves only when that activity is declared in the
		// manifest; true means at least one match. Exceptions are not caught here.
		Intent activityIntent = new Intent(context, activityClass);
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return activities.size() > 0;
	}

	public static boolean hasPermission(Context context, String permission) {
		// Checks the permissions the manifest requests, not whether they have been granted at
		// runtime.
		return getRequestedPermissions(context).contains(permission);
	}

}

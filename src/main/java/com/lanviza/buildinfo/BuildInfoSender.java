/*
 * Uploads build details for the current session when incoming session data asks for them.
 * onSessionDataReady reads the request keys and chooses what to send. uploadSessionData then
 * builds HttpParams holding the session id, the activity names and requested permissions as JSON
 * array strings, and the app icon as PNG bytes from captureAppIcon, and passes them to the
 * session's API client. When the icon cannot be rendered, the rest is still sent.
 */
package com.lanviza.buildinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.lanviza.session2.SessionInfo;
import com.lanviza.session2.SessionListener;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.utils.PackageInfoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuildInfoSender extends SessionListener {

	private final SessionInfo session;

	public BuildInfoSender(SessionInfo session) {
		this.session = session;
	}

	private void uploadSessionData(Context context, boolean includeAppData,
			boolean includeIcon) {
		HttpParams request = new HttpParams();
		request.put("sessionToken", session.getCurrentSession().getSessionId());
		
		if (includeAppData) {
			List activitiesList = PackageInfoUtils.getActivityNames(context);
			List permissionsList = PackageInfoUtils.getRequestedPermissions(context);
			request.put("activities", new JSONArray(activitiesList).toString());
			request.put("permissions", new JSONArray(permissionsList).toString());
		}
		
		if (includeIcon) {
			// A null result means there is no icon or it could not be rendered, and the request
			// then goes out without an icon part.
			byte [] iconBytes = captureAppIcon(context);
			if (iconBytes != null) {
				request.putStream("icon", new ByteArrayInputStream(iconBytes), "icon.jpeg", "image/png");
			}
		}
		
		session.getApiClient().sendAppInfo(request, new HttpCallback());
	}
	
	
	private byte [] captureAppIcon(android.content.Context context) {
		
		try {
			
			Drawable icon = PackageInfoUtils.getAppIcon(context);
			
			// No icon? nothing to do...
			if (icon == null) return null;
			
			// The icon is drawn at the drawable's intrinsic size. A drawable with no intrinsic
			// size reports -1, createBitmap throws, and the catch below returns null.
			Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
					icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			icon.draw(canvas);
			
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, outStream);
			return outStream.toByteArray();
		} catch (Throwable t) {
			// Icon could not be rendered, send none
			return null;
		}
	}

	@Override
	public void onSessionDataReady(Context context, JSONObject data) {
		// Upload only the application data that was requested
		if (data.has("requestBuildInfo") || data.has("requestAppIcon")) {
			// Only the presence of a key counts, so {"requestAppIcon": false} still uploads the
			// icon, and {"requestBuildInfo": 1} alone sends activities and permissions without an
			// icon.
			this.uploadSessionData(context, data.has("requestBuildInfo"), data.has("requestAppIcon"));
		}
	}
}

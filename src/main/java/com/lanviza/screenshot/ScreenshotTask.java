/*
 * Periodically captures the screen, encodes changed frames as scaled JPEGs and uploads them,
 * retrying a failed upload before capturing again. As a TimerTask, run() passes a series of gates
 * and then either resends pendingUpload or asks the strategy selector to capture. The selector's
 * sink stores the frame in shared fields and posts screenshotJob to a dedicated handler thread.
 * That job converts GL pixels to a bitmap, drops unchanged or black frames, emits view-tree and
 * text events when no encryptor is set, and uploads. The sending flag keeps one cycle in flight;
 * the job's skip paths and the upload callbacks clear it.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.events.Event;
import com.lanviza.events.EventSink;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.network.api.ApiClient;
import com.lanviza.utils.NetworkUtils;
import com.lanviza.options.OptionsReader;
import com.lanviza.crash.CrashHandler;
import com.lanviza.session2.ActivityTracker;
import com.lanviza.session2.SessionInfo;
import com.lanviza.utils.BitmapRowHashes;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.Sanitizer;
import com.lanviza.utils.ScreenshotUtils;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotTask extends TimerTask {
	public static final int TYPE_SCREENSHOT = 0;
	private final HandlerThread handlerThread;
	private final Handler handler;
	private ScreenshotProcessor screenshotJob;
	private volatile boolean stopped = false;
	private final EventSink eventRecorder;
	private final SessionInfo session;
	private final OptionsReader settings;
	private ApiClient restClient;
	private boolean paused = false;
	/**
	 * Set when run() starts a capture or resend and cleared when the job skips or the upload
	 * finishes; while it is set, run() does nothing.
	 */
	private boolean sending = false;
	/**
	 * Frame waiting for screenshotJob, set by the sink callbacks or onFrame and cleared after an
	 * upload, skip or reset.
	 */
	private Bitmap lastBitmap = null;
	/**
	 * Raw GL frame stored bottom-up; when set, the job turns it into lastBitmap first.
	 */
	private EventListener pendingFrame = null;
	private ViewNode pendingViewTree = null;
	private PendingUpload pendingUpload;
	private Set<String> pendingTexts = null;
	private List<ViewRegion> pendingAds = null;
	/**
	 * Row hashes of the last frame that passed the change check, used to skip identical frames;
	 * reset() leaves it in place.
	 */
	private BitmapRowHashes lastHash = null;
	private long lastTimestamp = 0;
	/**
	 * Incremented once per new upload, not per resend, and sent as the seq header and in the
	 * view-tree and text events.
	 */
	private int sequence = 0;
	/**
	 * Any value other than SENT, together with a non-null pendingUpload, makes the next run()
	 * resend instead of capture.
	 */
	private UploadStatus status = UploadStatus.SENT;
	private Encryptor encryptor = null;
	/**
	 * Delay between captures, adjusted from each GL or bitmap capture duration but not from
	 * view-hierarchy frames.
	 */
	private Backoff interval;
	/**
	 * Duration of the last GL read or bitmap capture, sent as lastScreenshotTime.
	 */
	private long captureDuration;
	private final UploadListener uploadListener;
	private final ScreenshotStrategySelector capturer;

	public interface UploadListener {
		void onUploaded(int size);
		void onDuration(long ms);
		void onReset();
	}

	public interface ScreenshotProcessor extends Runnable {
		void process(String appPackage, Bitmap bitmap, ViewNode viewTree, Set<String> textOnScreen);
	}

	enum UploadStatus {
		SENT, FAILED_ENCRYPTED, FAILED_UNENCRYPTED;
		public static UploadStatus parse(String name) {
			return Enum.valueOf(UploadStatus.class, name);
		}
	}

	public ScreenshotTask(EventSink eventRecorder, OptionsReader settings, final SessionInfo session, ActivityTracker activityTracker, UploadListener uploadListener) {
		this.eventRecorder = eventRecorder;
		this.settings = settings;
		this.session = session;
		this.uploadListener = uploadListener;
		this.interval = new Backoff(settings.getScreenshotInterval());
		setRestClient(session.getCurrentSession().getClient());

		// The sink reads handler and screenshotJob only when a frame arrives, and both are
		// assigned later in this constructor, before run() can trigger a capture.
		capturer = new ScreenshotStrategySelector(ScreenshotStrategySelector.CaptureMode.MULTIPLE_USE, settings, activityTracker, session.getHiddenViews(),
				new ScreenshotSink() {
					@Override
					public void onFrame(Bitmap frame, ViewNode tree, Set<String> text, List<ViewRegion> ads) {
						// View-hierarchy frames do not adjust the interval; the bitmap is also
						// stored on the session.
						ScreenshotTask.this.lastBitmap = frame;
						ScreenshotTask.this.pendingAds = ads;
						ScreenshotTask.this.pendingViewTree = tree;
						ScreenshotTask.this.pendingTexts = text;
						handler.post(screenshotJob);
						session.getCurrentSession().setScreenshot(frame);
					}

					@Override
					public SurfaceHolder wrapSurfaceHolder(SurfaceHolder original) {
						return new BufferedSurfaceHolder(original);
					}

					@Override
					public void onPixelFrame(EventListener frame, long elapsedMillis) {
						captureDuration = elapsedMillis;
						interval.adjust(captureDuration);
						session.getCurrentSession().setListener(frame);
						// Clearing lastBitmap makes the job take the pixel-frame path.
						ScreenshotTask.this.lastBitmap = null;
						ScreenshotTask.this.pendingFrame = frame;
						ScreenshotTask.this.pendingAds = null;
						ScreenshotTask.this.pendingViewTree = null;
						ScreenshotTask.this.pendingTexts = null;
						handler.post(screenshotJob);
					}

					@Override
					public void onBitmap(Bitmap frame, long elapsedMillis) {
						captureDuration = elapsedMillis;
						interval.adjust(captureDuration);
						session.getCurrentSession().setScreenshot(frame);
						ScreenshotTask.this.lastBitmap = frame;
						ScreenshotTask.this.pendingAds = null;
						ScreenshotTask.this.pendingViewTree = null;
						ScreenshotTask.this.pendingTexts = null;
						handler.post(screenshotJob);
					}
				});

		// Encoding and uploading run on this looper, so the main thread only draws.
		handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());

		screenshotJob = new ScreenshotProcessor() {
			// Reused across frames and reset before each encode; only the handler thread touches
			// it.
			private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Weak keys let a collected WebView drop out of the map.
			private final WeakHashMap<WebView, String> destinationUrls = new WeakHashMap<WebView, String>(2);


			// Only the first ad region is reported. Before encoding, the extra header looks like
			// {"ads":[{"network":label,"rect":[left,top,right,bottom]}]}, with destinationUrl
			// added when the map holds one for the first WebView under the ad's view.
			private void addAds(List<ViewRegion> ads, Map<String,String> headers) throws JSONException {
				// Extract destination URL of first ad, if it comes from a WebView:
				String destinationUrl = null;
				List<View> views = ViewUtils.findInstances((ads.get(0).getView()), WebView.class);
				if (views!=null && views.size()>0) {
					WebView wv = (WebView)views.get(0);
					if (destinationUrls.containsKey(wv)) {
						destinationUrl = destinationUrls.get(wv);
					}
				}

				JSONObject extra = new JSONObject();
				JSONArray adsarray = new JSONArray();
				JSONObject adinfo = new JSONObject();
				adinfo.put("network", ads.get(0).getLabel());
				JSONArray adrect = new JSONArray();
				adrect.put(ads.get(0).getBounds().left);
				adrect.put(ads.get(0).getBounds().top);
				adrect.put(ads.get(0).getBounds().right);
				adrect.put(ads.get(0).getBounds().bottom);
				adinfo.put("rect", adrect);
				if (destinationUrl!=null) {
					adinfo.put("destinationUrl", destinationUrl);
				}
				adsarray.put(adinfo);
				extra.put("ads", adsarray);
				headers.put("extra", Uri.encode(extra.toString()));
			}

			@Override
			public void run() {
				// pendingFrame takes priority over lastBitmap; the sink writes both from another
				// thread.
				if (pendingFrame != null) {
					// GL pixels come bottom-up, so flip them before building the bitmap.
					final int[] flipped = ScreenshotUtils.flipVertically(pendingFrame.getPixels(), pendingFrame.getWidth(), pendingFrame.getHeight());
					// A null flip result drops the frame without stamping lastTimestamp, so the
					// next tick may capture straight away.
					if (flipped == null) {
						pendingFrame = null;
						sending = false;
						return;
					}
					// The flipped array replaces the frame's pixels, so the bitmap below is built
					// upright.
					pendingFrame.pixels = flipped;
					lastBitmap = Bitmap.createBitmap(pendingFrame.pixels, pendingFrame.getWidth(), pendingFrame.getHeight(), Bitmap.Config.ARGB_8888);
					pendingFrame = null;
				}
				
				if (lastBitmap == null) {
					sending = false;
					return;
				}
				
				// The hash is replaced only when the frame differs, so each comparison is against
				// the last frame that passed this check.
				if (lastHash != null && !lastHash.differsFrom(lastBitmap)) {
					// Unchanged since the last screenshot, so nothing is uploaded.
					lastBitmap = null;
					pendingViewTree = null;
					pendingTexts = null;
					sending = false;
					lastTimestamp = System.currentTimeMillis(); // so we wait for single frame period
					return;
				}
				// Recorded before the black-frame check in process, so a black frame still becomes
				// the comparison base.
				lastHash = new BitmapRowHashes(lastBitmap);

				String appPackage = "NONE";
				if (session.getAppPackage() != null) {
					appPackage = session.getAppPackage();
				}
				// Reads pendingViewTree and pendingTexts as they are now; pendingAds is read
				// inside process.
				process(appPackage, lastBitmap, pendingViewTree, pendingTexts);
			}

			@Override
			public void process(String appPackage, Bitmap bitmap, ViewNode viewTree, Set<String> textOnScreen) {
				// Black frames are discarded, and the next capture waits a full interval.
				if (ScreenshotUtils.isBlack(bitmap)) {
					Log.d(Constants.LOG_TAG, Sanitizer.BLACK_SCREENSHOT_MESSAGE);
					lastBitmap = null;
					pendingViewTree = null;
					pendingTexts = null;
					sending = false;
					lastTimestamp = System.currentTimeMillis(); // so we wait for single frame period
					return;
				}

				try {
					final long timestamp = System.currentTimeMillis();
					outputStream.reset();
					int quality = settings.getJpegQuality();
					// Both sides are scaled by the same factor and truncated: a 1080×1920 bitmap
					// becomes 540×960 at scale 0.5 and 356×633 at scale 0.33.
					Bitmap target = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * settings.getScale()), (int) (bitmap.getHeight() * settings.getScale()), true);
					target.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
					// Incremented before the events and headers are built, so both carry the same
					// number.
					sequence++;

					// View tree event
					if (encryptor == null && viewTree!=null) {
						HashMap<String, Object> data = new HashMap<String, Object>(2);
						data.put("seq", sequence);
						data.put("viewNode", viewTree);
						eventRecorder.add(new Event(23, data));
					}

					// Text on screen event
					if (encryptor == null && textOnScreen != null && textOnScreen.size() > 0 ) {
						HashMap<String, Object> data = new HashMap<String, Object>(2);
						data.put("seq", sequence);
						data.put("textOnScreen", new ArrayList<String>(textOnScreen));
						eventRecorder.add(new Event(28, data));
					}

					HashMap<String, String> headers = new HashMap<String, String>(8);
					headers.put("sessionToken", session.getCurrentSession().getSessionId());
					headers.put("seq", String.valueOf(sequence));
					headers.put("timestamp", String.valueOf(timestamp));
					headers.put(Sanitizer.APP_PACKAGE_HEADER, appPackage);
					headers.put("type", String.valueOf(TYPE_SCREENSHOT));
					headers.put("lastScreenshotTime", String.valueOf(captureDuration));
					headers.put("interval", String.valueOf(interval.getCurrentDelay()));

					if (pendingAds!=null && pendingAds.size()>0) {
						addAds(pendingAds, headers);
					}

					// size is the JPEG byte count before any encryption, and it is what onUploaded
					// reports.
					final UploadCallback callback = new UploadCallback(outputStream.size());
					byte[] raw = outputStream.toByteArray();
					// Kept so that a failed upload can be resent with the same headers, sequence
					// and bytes.
					pendingUpload = new PendingUpload(headers, raw, callback);

					if (encryptor != null) {
						Log.v(Constants.LOG_TAG, "Sending out encrypted screenshot of " + raw.length
								+ " bytes");
						final byte[] encrypted = encryptor.encrypt(raw);
						Log.v(Constants.LOG_TAG, "Encrypted array is " + encrypted.length + " bytes");
						callback.setEncrypted(true);
						// On failure, the status records which form was sent, so resend picks the
						// matching upload call.
						pendingUpload.setEncrypted(encrypted);
						restClient.uploadEncrypted(headers, encrypted, callback);
					} else {
						callback.setEncrypted(false);
						restClient.upload(headers, raw, callback);
					}
				} catch (GeneralSecurityException e) {
					Log.e(Constants.LOG_TAG, Sanitizer.SCREENSHOT_SEND_ERROR, e);
					reset();
				} catch (Throwable e) {
					Log.e(Constants.LOG_TAG, Sanitizer.SCREENSHOT_SEND_ERROR, e);
					reset();
				}
			}
		};
	}

	/**
	 * Uses a fresh SINGLE_USE selector, independent of any running task. The timeout is scheduled
	 * before capturing, so the callback gets null after 2 seconds even when capture() finds no
	 * root views and draws nothing.
	 */
	public static void captureOnce(SessionInfo session, ActivityTracker activityTracker, final CaptureResultCallback listener) {
		final OneShotFrameListener frameListener = new OneShotFrameListener(listener);
		ScreenshotStrategySelector capturer = new ScreenshotStrategySelector(ScreenshotStrategySelector.CaptureMode.SINGLE_USE, session.getOptions(), activityTracker, session.getHiddenViews(), frameListener);
		frameListener.scheduleTimeout();
		// Capture on the main thread
		capturer.capture(true);
	}

	private class UploadCallback extends HttpCallback {
		private boolean sendEncrypted = false;
		private int size;

		private UploadCallback(int size) {
			this.size = size;
		}

		@Override
		public void onFailure(Throwable ex, String msg) {
			super.onFailure(ex, msg);
			Log.d(Constants.LOG_TAG, "Failed to send screenshot # " + sequence
					+ ", Message: " + ex.getMessage());
			// markFailed keeps pendingUpload, so the next run() past the interval resends it.
			uploadListener.onReset();
			markFailed(sendEncrypted);
		}

		@Override
		public void onSuccess(String msg) {
			super.onSuccess(msg);
			uploadListener.onUploaded(size);
			reset();
		}

		void setEncrypted(boolean encrypted) {
			sendEncrypted = encrypted;
		}
	}

	/**
	 * status is never SENT here, because run() calls this only when it is not; if anything throws,
	 * the pending upload is dropped.
	 */
	private void resend(PendingUpload pending) {
		try {
			Log.d(Constants.LOG_TAG, "Resending previous screenshot");
			switch (status) {
			case FAILED_ENCRYPTED:
				restClient.uploadEncrypted(pending.headers,
						pending.getEncrypted(), pending.callback);
				break;
			case FAILED_UNENCRYPTED:
				restClient.upload(pending.headers, pending.body,
						pending.callback);
				break;
			}
		} catch (Throwable e) {
			Log.e(Constants.LOG_TAG, Sanitizer.SCREENSHOT_SEND_ERROR, e);
			reset();
		}
	}

	private void markFailed(boolean encrypted) {
		status = encrypted ? UploadStatus.FAILED_ENCRYPTED : UploadStatus.FAILED_UNENCRYPTED;
		sending = false;
		// Retries wait a full interval, just like new captures.
		lastTimestamp = System.currentTimeMillis();
	}

	private void reset() {
		status = UploadStatus.SENT;
		pendingUpload = null;
		lastBitmap = null;
		sending = false;
		// reset() keeps lastHash, so the next identical frame is still skipped.
		lastTimestamp = System.currentTimeMillis();
	}

	@Override
	public void run() {
		if (stopped) {
			return;
		}

		// When any gate from here on returns, sending and lastTimestamp stay untouched.
		if (restClient == null) {
			Log.d(Constants.LOG_TAG, "restClient is not set!!");
			return;
		}

		if (paused) {
			return;
		}

		if (settings.isVideoOnlyWifi()) {
			if (!NetworkUtils.isWifiConnected()) {
				// onReset fires on every tick while the device is off Wi-Fi.
				uploadListener.onReset();
				return;
			}
		}

		if (CrashHandler.isCrashing()) {
			return;
		}

		if (!session.isSessionActive()) {
			return;
		}

		if (sending) {
			return;
		}

		// For example, with a 1000 ms delay and lastTimestamp 600 ms ago, this tick is skipped.
		if (System.currentTimeMillis() - lastTimestamp < interval.getCurrentDelay()) {
			return;
		}

		// A failed upload is retried before any new capture.
		if (status != UploadStatus.SENT && pendingUpload != null) {
			sending = true;
			resend(pendingUpload);
		} else {
			sending = true;
			// With no root views no frame comes back to clear the flag.
			if (!capturer.capture(true))
				sending = false;
		}
	}

	public void stop() {
		// Quits the looper, so jobs posted after this call are not run.
		handlerThread.quit();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Outside bitmaps go to the external capturer when one is set and otherwise straight to the
	 * job; they leave pendingViewTree, pendingTexts and pendingAds as they were.
	 */
	public void onFrame(Bitmap bitmap) {
		if (capturer.offerBitmap(bitmap)) {
			return;
		}
		lastBitmap = bitmap;
		handler.post(screenshotJob);
	}

	/**
	 * Once set, later frames are encrypted, and view-tree and text events are no longer sent.
	 */
	public void setEncryptor(Encryptor encryptor) {
		this.encryptor = encryptor;
	}

	public void setRestClient(ApiClient restClient) {
		this.restClient = restClient;
	}

	/**
	 * Switches the selector to external capture for the rest of this task's life.
	 */
	public void setCompletionListener(Runnable listener) {
		capturer.setOnComplete(listener);
	}

	public ScreenshotProcessor getScreenshotJob() {
		return screenshotJob;
	}
}

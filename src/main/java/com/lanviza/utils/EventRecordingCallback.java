/*
 * Records key and touch input for one window by replacing that window's Window.Callback with a
 * wrapper that forwards every call to the callback it replaced. install() finds the window for a
 * view, refuses a window it already wrapped, and returns a RecordingControl whose pause and resume
 * flip a flag that the two recording dispatchers check first. Key presses and touches become small
 * integer maps passed to the EventSink. A touch is first hit-tested against the root views,
 * dropped if it lands in a hidden area, and scaled by the configured factor; when user interaction
 * recording is on, it may also yield a labelled tap event.
 */
package com.lanviza.utils;

import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.options.OptionsReader;
import com.lanviza.events.Event;
import com.lanviza.events.EventSink;
import com.lanviza.screenshot.HiddenViews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class EventRecordingCallback implements Window.Callback {

    /**
     * Lets the caller stop and restart recording without unwrapping the window's callback.
     */
    public interface RecordingControl {
        void pause();

        void resume();
    }

    /**
     * Returned by install when nothing was wrapped, so callers can call pause and resume without
     * checking.
     */
    public static final RecordingControl noOpControl = new RecordingControl() {
        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }
    };

    private static final int PHASE_START = 0;
    private static final int PHASE_END = 1;
    private static final int EVENT_TOUCH = 0;
    private static final int EVENT_KEY = 1;
    private static final int EVENT_SHORTCUT = 2;
    private static final int EVENT_TRACKBALL = 3;
    private static final int EVENT_MOTION = 4;
    private static final int EVENT_ACCESSIBILITY = 5;
    private static final int EVENT_PANEL = 6;
    private static final int EVENT_WINDOW = 7;

    /**
     * Windows that already carry a wrapper. Weak keys let an entry go once its window is otherwise
     * unreachable, and a repeat install on the same window returns noOpControl instead of stacking
     * a second wrapper.
     */
    private static final WeakHashMap<Window, Boolean> installedWindows = new WeakHashMap<>();

    private EventSink recorder;
    private OptionsReader config;
    /**
     * The callback the window had before install; every override ends by calling it, so the window
     * keeps its earlier behaviour.
     */
    private Window.Callback delegate;
    /**
     * Read at the start of dispatchKeyEvent and dispatchTouchEvent; while true they only forward.
     */
    private boolean paused = false;
    private HiddenViews viewFilter;
    /**
     * Text or description of the view under the latest recorded ACTION_DOWN, compared in recordTap
     * with the view under the following ACTION_UP.
     */
    private String lastTouchLabel;

    private void pause() {
        paused = true;
    }

    private void resume() {
        paused = false;
    }

    /**
     * Wraps the integer map in an Event and hands it to the sink.
     */
    private void send(Map<String, Integer> data) {
        Event event = new Event(3, data);
        recorder.add(event);
    }

    public static RecordingControl install(View anyViewInWindow,
                                           EventSink recorder, OptionsReader config, HiddenViews viewFilter) {
        // Returns noOpControl when no window is found or when the window is already in
        // installedWindows.
        final Window window = WindowHelper.getWindow(anyViewInWindow);

        if (window == null || installedWindows.containsKey(window)) {
            return noOpControl;
        }

        // The wrapper must capture window.getCallback() before setCallback replaces it, otherwise
        // it would delegate to itself.
        final EventRecordingCallback wrapper =
                new EventRecordingCallback(recorder, config, window.getCallback(), viewFilter);

        installedWindows.put(window, true);
        window.setCallback(wrapper);

        // Control bound to this wrapper only; pausing it leaves the wrappers of other windows
        // recording.
        return new RecordingControl() {
            @Override
            public void pause() {
                wrapper.pause();
            }

            @Override
            public void resume() {
                wrapper.resume();
            }
        };
    }

    public EventRecordingCallback(EventSink recorder, OptionsReader config,
                                  Window.Callback delegate, HiddenViews viewFilter) {
        this.recorder = recorder;
        this.config = config;
        this.delegate = delegate;
        this.viewFilter = viewFilter;
    }

    /**
     * A tap counts only when the label of the view under ACTION_UP equals the label stored at the
     * preceding ACTION_DOWN. For example, pressing a button labelled "Save" and lifting on it
     * sends a tap, while lifting on a view with another label sends nothing. Other actions such as
     * ACTION_MOVE leave the stored label unchanged.
     */
    private void recordTap(MotionEvent event, View touchedView) {
        if (event.getAction() == MotionEvent.ACTION_UP && lastTouchLabel != null) {
            String label = ViewUtils.getTextOrDescription(touchedView);

            if (lastTouchLabel.equals(label)) {
                sendTapLabel(label);
                return;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchLabel = ViewUtils.getTextOrDescription(touchedView);
        }
    }

    /**
     * Emits a separate Event carrying a fixed kind of 1 and the tapped label.
     */
    private void sendTapLabel(String label) {
        Map<String, Object> properties = new HashMap<>(2);
        properties.put("kind", 1);
        properties.put("label", label);

        Event evt = new Event(26, properties);
        recorder.add(evt);
    }

    /**
     * Hit-tests raw screen coordinates against the root views, from the last one returned to the
     * first, and takes the first root that holds a view at the point; returns null when none does.
     */
    private View findViewAt(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        View[] rootViews = WindowHelper.getRootViews();

        for (int i = 0; i < rootViews.length; ++i) {
            View rootView = rootViews[rootViews.length - 1 - i];
            View touchedView = ViewUtils.findViewAt(rootView, x, y);
            if (touchedView != null) {
                return touchedView;
            }
        }

        return null;
    }

    // /////////////// Callback /////////////////

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (paused) {
            return delegate.dispatchKeyEvent(event);
        }

        // Any failure while recording is swallowed, so the key still reaches the delegate below.
        try {
            Map<String, Integer> data = new HashMap<String, Integer>(4);

            // Three entries: event kind, action and key code; the event is recorded before the
            // delegate sees it.
            data.put("t", EVENT_KEY);
            data.put("act", event.getAction());
            data.put("kc", event.getKeyCode());

            send(data);
        } catch (Exception e) {
        }

        return delegate.dispatchKeyEvent(event);
    }

    /**
     * Shortcut, trackball, generic motion and accessibility events, and the remaining callbacks
     * below, are forwarded without being recorded.
     */
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (paused) {
            return delegate.dispatchTouchEvent(event);
        }

        try {
            // Touches that hit no view, or that hit a view inside a hidden area per viewFilter,
            // are forwarded but not recorded.
            View touchedView = findViewAt(event);

            if (touchedView != null && !viewFilter.isInsideHidden(touchedView)) {
                float x = event.getRawX();
                float y = event.getRawY();
                // Raw screen coordinates are multiplied by the configured scale and truncated;
                // with scale 0.5, raw (1080.6, 400.2) becomes (540, 200).
                int scaledX = (int) (x * config.getScale());
                int scaledY = (int) (y * config.getScale());

                Map<String, Integer> data = new HashMap<String, Integer>(4);

                data.put("t", EVENT_TOUCH);
                data.put("act", event.getAction());
                data.put("x", scaledX);
                data.put("y", scaledY);

                send(data);

                // Tap labels are gathered only when the options enable user interaction recording,
                // and only for touches already recorded above.
                if (config.isUserInteractionEnabled()) {
                    recordTap(event, touchedView);
                }
            }
        } catch (Throwable t) {
            // Unlike the key path, failures here are logged; the event is still passed on.
            Log.e("TouchHelper", "Exception during dispatch", t);
        }

        return delegate.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return delegate.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        return delegate.onPreparePanel(featureId, v, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        delegate.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        // Below Marshmallow the SearchEvent overload is not forwarded, and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return delegate.onSearchRequested(searchEvent);
        }

        return false;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Below Marshmallow this returns null without asking the delegate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return delegate.onWindowStartingActionMode(callback, type);
        }

        return null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return delegate.onWindowStartingActionMode(callback);
        }

        return null;
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> list, Menu menu, int deviceId) {
        // On releases before Nougat the shortcut request is dropped, and before Oreo so is the
        // pointer capture change below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            delegate.onProvideKeyboardShortcuts(list, menu, deviceId);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            delegate.onPointerCaptureChanged(hasCapture);
        }
    }

    /**
     * Action mode callbacks reach the delegate only from Honeycomb on.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            delegate.onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            delegate.onActionModeFinished(mode);
        }
    }
}

/*
 * Renders the app's visible window roots into one reusable bitmap and passes it to a sink, with
 * optional extras. drawViews keeps the shown roots, in ascending Z order where the platform has Z,
 * and sizes the frame to the widest and tallest root. captureViews draws each root at its screen
 * position. Around each draw, prepareViews temporarily inserts copier views next to surface,
 * texture and web views, blanks password or all edit text, makes hidden views transparent and
 * applies optional invalidations; restoreViews undoes all of it. Any failure or unusable input
 * ends in a frame of four nulls.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.Constants;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScreenshotCapturer implements ScreenshotProvider {
    /**
     * Both bits must be present in a view's input type and other bits are ignored, so a password
     * field with extra flags such as TYPE_TEXT_FLAG_NO_SUGGESTIONS still matches.
     */
    private final static int PASSWORD_TYPE = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
    private final static int TRANSPARENT = Color.argb(0, 0, 0, 0);
    private final HiddenViews hiddenViews;
    private final ScreenshotSink callback;
    /**
     * The frame bitmap is kept across captures. The same instance goes to the sink each time and
     * is erased at the start of the next capture of the same size.
     */
    private Bitmap bitmap = null;
    /**
     * These flags start off false and are read on every capture, so a setter takes effect on the
     * next drawViews call.
     */
    private boolean hideUserInput = false;
    private boolean invalidateBackgrounds = false;
    private boolean invalidateNativeViews = false;
    private boolean invalidateAppBars = false;
    private boolean includeTextOnScreen = false;
    private boolean includeViewTree = false;

    public ScreenshotCapturer(HiddenViews hiddenViews, ScreenshotSink callback) {
        this.hiddenViews = hiddenViews;
        this.callback = callback;
    }

    private void captureViews(int width, int height, HiddenViews hiddenViews, List<View> views, ScreenshotSink callback) {
        try {
            // An empty list, the pre-Honeycomb case with hidden views and a non-positive size each
            // report a frame with all four values null instead of drawing.
            if (views.size() < 1) {
                callback.onFrame(null, null, null, null);
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !hiddenViews.hasNoHiddenViews()) {
                Log.v(Constants.LOG_TAG, "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
                callback.onFrame(null, null, null, null);
                return;
            }
            if (width <= 0 || height <= 0) {
                callback.onFrame(null, null, null, null);
                return;
            }

            // The bitmap is reused between captures and reallocated only when the size changes; it
            // is cleared before each capture, so nothing of the last one shows through.
            if (bitmap != null) {
                // For example, a 1080x1920 bitmap followed by a 1920x1080 frame after rotation is
                // dropped and allocated again.
                if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    bitmap = null;
                }
            }
            if (bitmap == null) {
                try {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    Log.e(Constants.LOG_TAG, Strings.OUT_OF_MEMORY_MESSAGE);
                    // The field stays null after a failed allocation, so the next capture tries
                    // again.
                    bitmap = null;
                    callback.onFrame(null, null, null, null);
                    return;
                }
            }
            bitmap.eraseColor(TRANSPARENT);
            Canvas canvas = new Canvas(bitmap);
            List<ViewRegion> adRegions = new ArrayList<ViewRegion>();
            // Roots are drawn in list order onto one canvas, so later roots, the ones with higher
            // Z, paint over earlier ones.
            for (final View root : views) {
                drawView(canvas, hiddenViews, root);
                adRegions.addAll(collectRegions(root));
            }

            Set<String> visibleTexts = new HashSet<String>();
            // The tree is built on every capture with visibleTexts passed in; the two flags only
            // decide whether the report and the texts reach the sink.
            ViewNode report = ViewUtils.buildViewTree(views, hiddenViews, width, height, visibleTexts);
            callback.onFrame(bitmap, includeViewTree ? report : null, includeTextOnScreen ? visibleTexts : null, adRegions);
        } catch (Throwable t) {
            // A failure while drawing or building the tree stays inside this method, and the sink
            // still gets a frame with all values null.
            Log.e(Constants.LOG_TAG, Strings.CAPTURE_FAILED_MESSAGE, t);
            callback.onFrame(null, null, null, null);
        }
    }

    /**
     * Finds views whose class name starts with the region label and returns their bounds in screen
     * coordinates. Views not yet measured to a positive size are skipped.
     */
    private List<ViewRegion> collectRegions(View root) {
        List<ViewRegion> adRegions = new ArrayList<ViewRegion>();
        List<View> adViews = ViewUtils.findByClassPrefix(root, Strings.REGION_LABEL);
        if (adViews.size() == 0) {
            return adRegions;
        }
        for (View adView : adViews) {
            int width = adView.getMeasuredWidth();
            int height = adView.getMeasuredHeight();
            if (width <= 0 || height <= 0) {
                continue;
            }
            int[] location = new int[2];
            adView.getLocationOnScreen(location);
            // For example, a 320x50 view at screen position (40, 200) gives Rect(40, 200, 360,
            // 250).
            Rect bounds = new Rect(
                    location[0],
                    location[1],
                    location[0] + width,
                    location[1] + height
            );
            adRegions.add(new ViewRegion(Strings.REGION_LABEL, adView, bounds));
        }
        return adRegions;
    }

    private void drawView(Canvas canvas, HiddenViews hiddenViews, View view) {
        // A hidden root is skipped entirely, while hidden descendants are made transparent by
        // prepareViews.
        if (hiddenViews.isHidden(view)) {
            return;
        }
        Matrix matrix = new Matrix();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // setMatrix replaces the canvas transform rather than adding to it, so each root lands at
        // its own screen offset; a root at (0, 72) draws 72 pixels down no matter which roots came
        // before it.
        matrix.setTranslate(location[0], location[1]);
        canvas.setMatrix(matrix);
        RestoreActions restore = prepareViews(view, hiddenViews, callback);
        // The finally block undoes the temporary changes even when drawing throws, so the live UI
        // keeps no copier views or blanked text.
        try {
            view.draw(canvas);
        } finally {
            restoreViews(restore);
        }
    }

    /**
     * Replaces the view's holder field with a BufferedSurfaceHolder obtained from the sink, once
     * per view; a holder that is already wrapped is reused. getDeclaredField looks only at the
     * view's exact runtime class, and any failure, such as a missing field or a sink returning
     * another type, yields null so the caller skips the copier.
     */
    private BufferedSurfaceHolder wrapSurfaceHolder(SurfaceView subject, ScreenshotSink callback) {
        try {
            Class<?> viewClass = subject.getClass();
            Field fieldHolder = viewClass.getDeclaredField(Strings.SURFACE_HOLDER_FIELD);
            fieldHolder.setAccessible(true);
            Object oldHolder = fieldHolder.get(subject);
            BufferedSurfaceHolder newHolder;
            if (!(oldHolder instanceof BufferedSurfaceHolder)) {
                Log.d(Constants.LOG_TAG, Strings.WRAPPING_HOLDER_MESSAGE);
                // The sink hands out the buffering holder that replaces the view's own.
                newHolder = (BufferedSurfaceHolder) callback.wrapSurfaceHolder((SurfaceHolder) oldHolder);
                fieldHolder.set(subject, newHolder);
                Log.d(Constants.LOG_TAG, Strings.WRAPPED_HOLDER_MESSAGE + oldHolder);
            } else {
                newHolder = (BufferedSurfaceHolder) oldHolder;
            }
            fieldHolder.setAccessible(false);
            return newHolder;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Runs the undo actions in the order they were recorded.
     */
    private void restoreViews(RestoreActions restore) {
        for (ViewRestorer action : restore.actions) {
            action.restore();
        }
    }

    /**
     * Prepares the views under root for drawing.
     *
     * @param root        view whose hierarchy is prepared
     * @param hiddenViews views that must not be drawn
     * @param callback    nullable
     * @return the actions that undo the changes
     */
    private RestoreActions prepareViews(View root, HiddenViews hiddenViews, ScreenshotSink callback) {
        RestoreActions result = new RestoreActions();
        // Each copier view goes right after its source in the same parent, so it draws just above
        // it, and a ViewRemover is queued to take it out after the draw.
        for (SurfaceView sv : ViewUtils.findInstances(root, SurfaceView.class)) {
            if (hiddenViews.isHidden(sv)) {
                continue;
            }
            // Drawing is switched on for this capture only, and a suppressor action is queued to
            // undo the change.
            if (sv.willNotDraw()) {
                sv.setWillNotDraw(false);
                result.actions.add(new SurfaceViewSuppressor(sv));
            }
            ViewGroup parent = (ViewGroup) sv.getParent();
            // A GLSurfaceView gets a GLSurfaceCapture laid out over its bounds, which copies the
            // GL pixels when it is drawn.
            if (sv instanceof GLSurfaceView) {
                int index = ViewUtils.indexInParent(sv);
                GLSurfaceCapture cp = new GLSurfaceCapture(sv.getContext(), (GLSurfaceView) sv);
                cp.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());
                cp.invalidate();
                cp.setWillNotDraw(false);
                parent.addView(cp, index + 1);
                result.actions.add(new ViewRemover(cp));
            }
            // A view of the placeholder class gets a capture view that has no source.
            if (sv.getClass().getName().equals(Strings.GL_PLACEHOLDER_CLASS)) {
                ViewGroup vgroup = (ViewGroup) sv.getParent();
                int index = ViewUtils.indexInParent(sv);
                GLSurfaceCapture capture = new GLSurfaceCapture(sv.getContext());
                capture.setSource(null);
                capture.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());
                vgroup.addView(capture, index + 1);
                capture.invalidate();
                result.actions.add(new ViewRemover(capture));
            }
            // For the buffered surface class, the copier is given the wrapped holder; if wrapping
            // failed, nothing is inserted for that view.
            if (sv.getClass().getName().equals(Strings.BUFFERED_SURFACE_CLASS)) {
                BufferedSurfaceHolder bufferedHolder = wrapSurfaceHolder(sv, callback);
                if (bufferedHolder != null) {
                    int index = ViewUtils.indexInParent(sv);
                    SurfaceCopier sc = new SurfaceCopier(sv.getContext());
                    sc.setDrawer(bufferedHolder);
                    sc.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());
                    ViewGroup parent2 = (ViewGroup) sv.getParent();
                    parent2.addView(sc, index + 1);
                    sc.invalidate();
                    result.actions.add(new ViewRemover(sc));
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            for (TextureView tv : ViewUtils.findInstances(root, TextureView.class)) {
                if (hiddenViews.isHidden(tv)) {
                    continue;
                }
                ViewGroup parent = (ViewGroup) tv.getParent();
                int index = ViewUtils.indexInParent(tv);
                TextureViewCopier cp = new TextureViewCopier(tv.getContext());
                cp.setTextureView(tv);
                cp.layout(tv.getLeft(), tv.getTop(), tv.getRight(), tv.getBottom());
                parent.addView(cp, index + 1);
                cp.invalidate();
                result.actions.add(new ViewRemover(cp));
            }
        }
        for (WebView wv : ViewUtils.findInstances(root, WebView.class)) {
            if (hiddenViews.isHidden(wv)) {
                continue;
            }
            ViewGroup parent = (ViewGroup) wv.getParent();
            int index = ViewUtils.indexInParent(wv);
            WebViewCopier cp = new WebViewCopier(wv.getContext());
            cp.setWebView(wv);
            // Copying the scroll offset keeps the copy aligned with the scrolled content. These
            // setters exist from API 14, so on older versions the new copier keeps offset zero.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                cp.setScrollX(wv.getScrollX());
                cp.setScrollY(wv.getScrollY());
            }
            cp.layout(wv.getLeft(), wv.getTop(), wv.getRight(), wv.getBottom());
            parent.addView(cp, index + 1);
            cp.invalidate();
            result.actions.add(new ViewRemover(cp));
        }
        // Switching each app bar layout to a hardware layer and back leaves its layer type as it
        // was, while the calls invalidate it before the draw.
        if (invalidateAppBars) {
            for (LinearLayout view : ViewUtils.findInstances(root, LinearLayout.class)) {
                if (view.getClass().getName().compareTo("android.support.design.widget.AppBarLayout") == 0) {
                    int oldLayerType = view.getLayerType();
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    view.setLayerType(oldLayerType, null);
                }
            }
        }
        // Without hideUserInput, only password fields are blanked; with it, every visible EditText
        // is blanked. Both paths make the text colour transparent, and the colour is restored
        // later.
        if (!hideUserInput) {
            for (TextView view : ViewUtils.findInstances(root, TextView.class)) {
                if ((view.getInputType() & PASSWORD_TYPE) == PASSWORD_TYPE) {
                    if (view.getVisibility() == View.VISIBLE) {
                        TextColorSuppressor suppressor = new TextColorSuppressor(view);
                        view.setTextColor(TRANSPARENT);
                        result.actions.add(suppressor);
                    }
                }
            }
        }
        if (hideUserInput) {
            for (EditText view : ViewUtils.findInstances(root, EditText.class)) {
                if (view.getVisibility() == View.VISIBLE) {
                    TextColorSuppressor suppressor = new TextColorSuppressor(view);
                    view.setTextColor(TRANSPARENT);
                    result.actions.add(suppressor);
                }
            }
        }
        // Asking each group's background drawable to invalidate itself makes it request a redraw
        // before the capture.
        if (invalidateBackgrounds) {
            for (ViewGroup view : ViewUtils.findInstances(root, ViewGroup.class)) {
                Drawable background = view.getBackground();
                if (background != null) {
                    background.invalidateSelf();
                }
            }
        }
        // Only views from the named widget package are invalidated, and all others are left alone.
        if (invalidateNativeViews) {
            for (View view : ViewUtils.findInstances(root, View.class)) {
                if (view.getClass().getName().startsWith("org.nativescript.widgets.")) {
                    view.invalidate();
                }
            }
        }
        // Every view with a hidden id under this root is made fully transparent; when several
        // views share one id, all of them are hidden.
        for (Integer id : hiddenViews.getHiddenIds()) {
            for (View view : ViewUtils.findViewsById(root, id)) {
                AlphaSuppressor suppressor = new AlphaSuppressor(view);
                view.setAlpha(0);
                result.actions.add(suppressor);
            }
        }
        return result;
    }

    /**
     * Heights of 1920 and 1280 give 1920, and an empty list gives 0.
     */
    private static int maxHeight(List<View> views) {
        int maxH = 0;
        for (View v : views) {
            if (maxH < v.getHeight()) {
                maxH = v.getHeight();
            }
        }
        return maxH;
    }

    private static int maxWidth(List<View> views) {
        int maxW = 0;
        for (View v : views) {
            if (maxW < v.getWidth()) {
                maxW = v.getWidth();
            }
        }
        return maxW;
    }

    /**
     * Sorts a copy, so the caller's array keeps its order. Float.compare puts the lowest Z first,
     * and before Lollipop the original order stays. isShown drops roots that are hidden themselves
     * or sit under a hidden ancestor.
     */
    private static List<View> filterVisibleViews(View[] original) {
        View[] views = Arrays.copyOf(original, original.length);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Arrays.sort(views, new Comparator<View>() {
                @Override
                public int compare(View o1, View o2) {
                    return Float.compare(o1.getZ(), o2.getZ());
                }
            });
        }

        List<View> result = new ArrayList<View>();
        for (View v : views) {
            if (v.isShown()) {
                result.add(v);
            }
        }
        return result;
    }

    /**
     * Delegating to screenshot sink.
     */
    @Override
    public void drawViews(View[] original) {
        // Width and height are taken separately, so roots of 1080x200 and 720x1920 give a
        // 1080x1920 frame.
        List<View> views = filterVisibleViews(original);
        captureViews(maxWidth(views), maxHeight(views), hiddenViews, views, callback);
    }

    public void setHideUserInput(boolean hideUserInput) {
        this.hideUserInput = hideUserInput;
    }

    public void setInvalidateBackgrounds(boolean invalidateBackgrounds) {
        this.invalidateBackgrounds = invalidateBackgrounds;
    }

    public void setInvalidateNativeViews(boolean invalidateNativeViews) {
        this.invalidateNativeViews = invalidateNativeViews;
    }

    public void setInvalidateAppBars(boolean invalidateAppBars) {
        this.invalidateAppBars = invalidateAppBars;
    }

    public void setIncludeTextOnScreen(boolean includeTextOnScreen) {
        this.includeTextOnScreen = includeTextOnScreen;
    }

    public void setIncludeViewTree(boolean includeViewTree) {
        this.includeViewTree = includeViewTree;
    }

    /**
     * Holds the undo actions of one prepareViews call, in the order they were added.
     */
    private static class RestoreActions {
        public List<ViewRestorer> actions = new ArrayList<ViewRestorer>();
    }
}

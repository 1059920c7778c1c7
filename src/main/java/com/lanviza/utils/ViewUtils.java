/*
 * Static helpers over Android view hierarchies: text dumps for debugging, depth-first searches by
 * class, class-name prefix or id, hit-testing of raw screen points, and the builder that turns
 * root views into a ViewNode tree. buildViewTree calls buildNode on each root, and buildNode
 * recurses into children. It skips views that the HiddenViews filter marks, masks hidden and
 * password text, and collects the text of visible TextViews into the caller's set; nodes off the
 * screen rectangle are dropped. findViewAt and getTextOrDescription are what the touch recorder
 * uses to name a tapped view.
 */
package com.lanviza.utils;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanviza.screenshot.HiddenViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {
    /**
     * Counter for generateViewId on older releases; starting at 1 and wrapping back to 1 keeps the
     * ids it hands out within 1..0x00FFFFFF.
     */
    private static final AtomicInteger idSource = new AtomicInteger(1);
    /**
     * Both bits must be present for buildNode to mask a field. A visible-password text field
     * (class 0x1, variation 0x90) also contains the 0x80 bit, so 0x91 & 0x81 equals 0x81 and it is
     * masked as well.
     */
    public static final int PASSWORD_INPUT_TYPE =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    /** A numeric password field, such as a PIN entry; buildNode masks its text too. */
    public static final int NUMBER_PASSWORD_INPUT_TYPE =
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    /**
     * Builds one line per view: indent spaces, class, id, surface markers, screen position,
     * measured size, then flags. Children follow at the indent plus four, so the output reads as
     * an indented tree.
     */
    private static String describeRecursive(final View view, int indent) {
        final StringBuilder sb = new StringBuilder(32);

        while (sb.length() < indent) {
            sb.append(' ');
        }

        sb.append(view.getClass().toString());
        sb.append(" #");
        sb.append(view.getId());
        sb.append(' ');

        final int[] screenLocation = new int[2];
        view.getLocationOnScreen(screenLocation);

        String flags = "";

        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            flags += " TextView.text='" + tv.getText() + "'";
        }

        if (view.willNotCacheDrawing()) {
            flags += " willNotCacheDrawing";
        }

        if (view.willNotDraw()) {
            flags += " willNotDraw";
        }

        if (view.getVisibility() != View.VISIBLE) {
            flags += " visibility=" + view.getVisibility();
        }

        if (!view.isShown()) {
            flags += " !isShown";
        }

        // Surface markers are appended straight after the id, while the flags collected above go
        // after the bounds.
        if (view instanceof GLSurfaceView) {
            sb.append(" GLSurfaceView");
        }

        if (view instanceof SurfaceView) {
            sb.append(" SurfaceView");

            if (view.getClass().getName().startsWith("maps.")) {
                sb.append(" GoogleMaps");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (view instanceof TextureView) {
                sb.append(" TextureView");
            }
        }

        sb.append(" (" + screenLocation[0] + "," + screenLocation[1] + " " + view.getMeasuredWidth()
                + "x" + view.getMeasuredHeight() + ")" + flags);

        if (view instanceof WebView) {
            WebView wv = (WebView) view;
            sb.append(" url: ");
            sb.append(wv.getUrl());
        }
        sb.append("\n");

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                sb.append(describeRecursive(vg.getChildAt(i), indent + 4));
            }
        }

        return sb.toString();
    }

    public static String describe(View view) {
        return describeRecursive(view, 0);
    }

    /**
     * Returns an empty list for a view that is not shown. Otherwise it holds the view's class name
     * followed, for a ViewGroup, by one list whose entries are the class names of shown leaf
     * children and full describe() dumps of shown child groups.
     */
    public static List collectVisibleClasses(final View view) {
        List out = new ArrayList();

        if (!view.isShown()) {
            return out;
        }

        out.add(view.getClass().getName());

        if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;
            ArrayList childEntries = new ArrayList();

            for (int i = 0; i < vg.getChildCount(); ++i) {
                View child = vg.getChildAt(i);

                if (child.isShown()) {
                    if (child instanceof ViewGroup) {
                        childEntries.add(describe(child));
                    } else {
                        childEntries.add(child.getClass().getName());
                    }
                }
            }

            out.add(childEntries);
        }

        return out;
    }

    /**
     * Pre-order walk that appends matches into out and returns that same list.
     */
    private static List collectInstances(final View view, final Class clazz, List out) {
        if (clazz.isInstance(view)) {
            out.add(view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup subGroup = (ViewGroup) view;
            int n = subGroup.getChildCount();

            for (int i = 0; i < n; ++i) {
                collectInstances(subGroup.getChildAt(i), clazz, out);
            }
        }

        return out;
    }

    /**
     * Results come in pre-order, with the root first if it matches.
     */
    public static <T> List<T> findInstances(final View view, final Class<? extends T> clazz) {
        List<T> out = new ArrayList<T>();
        collectInstances(view, clazz, out);

        return out;
    }

    private static List collectByClassPrefix(final View view, final String clazzPrefix, List out) {
        String className = view.getClass().getName();
        if (className.startsWith(clazzPrefix)) {
            out.add(view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup subGroup = (ViewGroup) view;
            int n = subGroup.getChildCount();

            for (int i = 0; i < n; ++i) {
                collectByClassPrefix(subGroup.getChildAt(i), clazzPrefix, out);
            }
        }

        return out;
    }

    /**
     * Matches on the fully qualified class name; for example, the prefix "android.widget." matches
     * every class from that package in the subtree.
     */
    public static List findByClassPrefix(final View view, final String clazzPrefix) {
        List out = new ArrayList();
        collectByClassPrefix(view, clazzPrefix, out);

        return out;
    }

    /**
     * Assumes the parent is a ViewGroup. Returns 0 both for the first child and when the view is
     * not among the children.
     */
    public static int indexInParent(View view) {
        final ViewGroup parent = (ViewGroup) view.getParent();
        final int size = parent.getChildCount();

        for (int i = 0; i < size; ++i) {
            if (parent.getChildAt(i) == view) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Depth-first search by identity; true when root itself is the view.
     */
    public static boolean containsView(View root, View view) {
        if (root == view) {
            return true;
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            int n = group.getChildCount();

            for (int i = 0; i < n; ++i) {
                if (containsView(group.getChildAt(i), view)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Follows getRootView until it returns null or the same view, giving the top of the chain.
     */
    public static View topmostView(View anyView) {
        View root = anyView;

        while (true) {
            View nextRoot = root.getRootView();
            if (nextRoot != null && root != nextRoot) {
                root = nextRoot;
            } else {
                return root;
            }
        }
    }

    /**
     * Pre-order; every view with the id is returned, not just the first.
     */
    private static List<View> collectViewsById(View subtree, int viewId, List<View> out) {
        if (subtree.getId() == viewId) {
            out.add(subtree);
        }

        if (subtree instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) subtree;

            for (int i = 0; i < group.getChildCount(); ++i) {
                collectViewsById(group.getChildAt(i), viewId, out);
            }
        }

        return out;
    }

    public static List<View> findViewsById(View root, int viewId) {
        List<View> out = new ArrayList<>();
        collectViewsById(root, viewId, out);

        return out;
    }

    /**
     * Builds the tree under a synthetic "app" node sized to the screen, filling visibleTexts as a
     * side effect. A root that throws while being built is skipped, and the remaining roots still
     * go in.
     */
    public static ViewNode buildViewTree(List<View> rootViews, HiddenViews hiddenViews, int width,
                                         int height, Set<String> visibleTexts) {
        Rect screen = new Rect(0, 0, width, height);

        ViewNode root = new ViewNode();
        root.setName("app");
        root.setWidth(width);
        root.setHeight(height);

        for (View rootView : rootViews) {
            try {
                ViewNode node = buildNode(rootView, hiddenViews, screen, visibleTexts);
                if (isVisibleIn(node, screen)) {
                    root.addChild(node);
                }
            } catch (Exception e) {
            }
        }

        return root;
    }

    private static ViewNode buildNode(final View view, final HiddenViews hiddenViews,
                                      Rect screen, Set<String> visibleTexts) {
        // Visibility, position and size are set first because isVisibleIn, further down, reads
        // them back from this node.
        ViewNode node = new ViewNode();
        node.setName(view.getClass().toString());
        node.setVisibility(view.getVisibility());

        int[] locations = new int[2];
        view.getLocationOnScreen(locations);
        node.setX(locations[0]);
        node.setY(locations[1]);
        node.setWidth(view.getMeasuredWidth());
        node.setHeight(view.getMeasuredHeight());
        // A missing content description is stored as an empty string.
        node.setContentDescription(view.getContentDescription() == null ? "" : view.getContentDescription().toString());
        node.setId(view.getId());

        float alpha = 1f;
        // Before Ice Cream Sandwich, alpha is recorded as fully opaque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            alpha = view.getAlpha();
        }

        node.setAlpha(alpha);
        node.setFocusable(view.isFocusable());
        node.setEnabled(view.isEnabled());

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Text is masked for views hidden by the filter and for text or numeric password
            // fields; masked text is never added to visibleTexts.
            if (hiddenViews.isHidden(view) ||
                    (textView.getInputType() & ViewUtils.PASSWORD_INPUT_TYPE) == ViewUtils.PASSWORD_INPUT_TYPE ||
                    (textView.getInputType() & ViewUtils.NUMBER_PASSWORD_INPUT_TYPE) == ViewUtils.NUMBER_PASSWORD_INPUT_TYPE) {
                node.setText("*****");
            } else {
                node.setText(textView.getText() == null ? "" : textView.getText().toString());

                // Only the text of a node that is VISIBLE and overlaps the screen is collected.
                if (textView.getText() != null && isVisibleIn(node, screen)) {
                    visibleTexts.add(textView.getText().toString());
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup subGroup = (ViewGroup) view;

            int n = subGroup.getChildCount();
            for (int i = 0; i < n; ++i) {
                View child = subGroup.getChildAt(i);

                // A hidden child is skipped along with its whole subtree, whereas a hidden
                // TextView passed in directly as a root is kept but masked.
                if (hiddenViews.isHidden(child)) {
                    continue;
                }

                ViewNode childNode = buildNode(child, hiddenViews, screen, visibleTexts);
                // Children that are not visible or lie off the screen are dropped along with their
                // subtrees.
                if (isVisibleIn(childNode, screen)) {
                    node.addChild(childNode);
                }
            }
        }

        return node;
    }

    /**
     * A node is kept when its visibility is VISIBLE (or unknown) and it overlaps the screen per
     * ViewNode.overlaps.
     */
    private static boolean isVisibleIn(ViewNode node, Rect screen) {
        if (!node.isVisible()) {
            // node is not visible itself
            return false;
        }

        return node.overlaps(screen);
    }

    /**
     * Half-open test on screen position and measured size. A view at (100,200) measuring 50x40
     * covers x 100..149 and y 200..239, so the point (150,210) is outside.
     */
    private static boolean containsPoint(View view, int x, int y) {
        final int[] coordinates = new int[2];

        view.getLocationOnScreen(coordinates);

        if (x < coordinates[0] || y < coordinates[1]) {
            return false;
        }

        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        if (x < coordinates[0] + width && y < coordinates[1] + height) {
            return true;
        }

        return false;
    }

    /**
     * Descends into the first child, in index order, whose bounds hold the point, and returns the
     * deepest such view. Returns the group itself when no child holds the point, and null when the
     * root does not.
     */
    public static View findViewAt(View rootView, int rawX, int rawY) {
        if (!containsPoint(rootView, rawX, rawY)) {
            return null;
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rootView;
            int n = group.getChildCount();
            for (int i = 0; i < n; ++i) {
                View child = group.getChildAt(i);

                if (containsPoint(child, rawX, rawY)) {
                    return findViewAt(child, rawX, rawY);
                }
            }
        }

        return rootView;
    }

    /**
     * Prefers non-empty TextView text, then a non-empty content description. Returns null only for
     * a null view, and an empty string when neither is present.
     */
    public static String getTextOrDescription(View v) {
        if (v == null) {
            return null;
        }

        CharSequence text = null;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            text = tv.getText();

            if (text != null && text.length() == 0) {
                text = null;
            }
        }

        if (text == null) {
            text = v.getContentDescription();

            if (text != null && text.length() == 0) {
                text = null;
            }
        }

        return (text == null) ? "" : text.toString();
    }

    public static int generateViewId() {
        // View.generateViewId() only exists from API 17 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Compare-and-set loop, so two concurrent callers get different ids. After 0x00FFFFFF
            // the counter wraps: a call that reads 0x00FFFFFF returns it and stores 1.
            for (; ; ) {
                final int result = idSource.get();
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1;
                if (idSource.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }
}

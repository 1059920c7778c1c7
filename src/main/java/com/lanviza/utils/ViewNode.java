/*
 * A JSONObject subclass describing one on-screen view: name, position, size, visibility, text, id,
 * alpha, focus and enabled flags, plus a "children" array of nested nodes. Each setter writes one
 * key and logs instead of throwing on JSONException. isVisible and overlaps read those keys back
 * and treat missing or unreadable data as visible. A node is therefore filtered out only when it
 * reports a visibility other than VISIBLE, or bounds that miss the given screen.
 */
package com.lanviza.utils;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode extends JSONObject {
    private static final String KEY_TEXT = "text";
    private static final String KEY_CHILDREN = "children";
    private static final String KEY_NAME = "name";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_VISIBILITY = "visibility";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_FOCUSABLE = "focusable";
    private static final String KEY_ALPHA = "alpha";
    private static final String KEY_ID = "id";
    private static final String KEY_CONTENT_DESCRIPTION = "contentDescription";

    /**
     * Only VISIBLE, GONE and INVISIBLE have names; any other value maps to null.
     */
    HashMap<Integer, String> visibilityNames = new HashMap<Integer, String>() {{
        put(View.VISIBLE, "VISIBLE");
        put(View.GONE, "GONE");
        put(View.INVISIBLE, "INVISIBLE");
    }};

    /**
     * The children array exists from construction, so addChild can fetch it without checking.
     */
    public ViewNode() {
        try {
            super.put(KEY_CHILDREN, new JSONArray());
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    public void setName(String name) {
        try {
            super.put(KEY_NAME, name);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    public void setX(int x) {
        try {
            super.put(KEY_X, x);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    public void setY(int y) {
        try {
            super.put(KEY_Y, y);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    public void setWidth(int width) {
        try {
            super.put(KEY_WIDTH, width);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    public void setHeight(int height) {
        try {
            super.put(KEY_HEIGHT, height);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    /**
     * Stores the name rather than the integer. For an unmapped value put receives null, which in
     * org.json removes the key.
     */
    public void setVisibility(int visibility) {
        try {
            super.put(KEY_VISIBILITY, visibilityNames.get(visibility));
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    /**
     * True only for a stored name equal to VISIBLE, ignoring case. A missing key makes getString
     * throw, and that case counts as visible.
     */
    public boolean isVisible() {
        try {
            String visibility = super.getString(KEY_VISIBILITY);
            if (visibility == null) {
                return false;
            }

            return visibility.equalsIgnoreCase("VISIBLE");
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * Any missing coordinate or size key counts as overlapping. Otherwise the node's rectangle is
     * tested against screen. For a 1080x1920 screen, a node at x=-200, y=100 sized 300x50 spans
     * (-200,100) to (100,150), intersects the screen, and so overlaps.
     */
    public boolean overlaps(Rect screen) {
        try {
            if (!super.has(KEY_X)) {
                return true;
            }

            if (!super.has(KEY_Y)) {
                return true;
            }

            if (!super.has(KEY_WIDTH)) {
                return true;
            }

            if (!super.has(KEY_HEIGHT)) {
                return true;
            }

            int x = getInt(KEY_X);
            int y = getInt(KEY_Y);
            int height = getInt(KEY_HEIGHT);
            int width = getInt(KEY_WIDTH);

            Rect rect = new Rect(x, y, x + width, y + height);

            boolean insideScreen = screen.contains(rect);
            boolean intersectsScreen = Rect.intersects(screen, rect);
            boolean coversScreen = rect.contains(screen);

            return insideScreen || intersectsScreen || coversScreen;
        } catch (JSONException e) {
            return true;
        }
    }

    public void setText(String text) {
        try {
            super.put(KEY_TEXT, text);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    /**
     * Appends to the array created in the constructor.
     */
    public void addChild(JSONObject child) {
        try {
            JSONArray children = super.getJSONArray(KEY_CHILDREN);
            children.put(child);
            super.put(KEY_CHILDREN, children);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    public void setContentDescription(String contentDescription) {
        try {
            super.put(KEY_CONTENT_DESCRIPTION, contentDescription);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    public void setId(int id) {
        try {
            super.put(KEY_ID, id);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    /**
     * Widened to double for the put overload. JSONObject rejects a NaN or infinite alpha, which is
     * only logged.
     */
    public void setAlpha(float alpha) {
        double a = alpha;
        try {
            super.put(KEY_ALPHA, a);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    public void setFocusable(boolean focusable) {
        try {
            super.put(KEY_FOCUSABLE, focusable);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }

    public void setEnabled(boolean enabled) {
        try {
            super.put(KEY_ENABLED, enabled);
        } catch (JSONException e) {
            Log.d(Constants.LOG_TAG, "ViewNode error", e);
        }
    }
}

package com.lanviza.screenshot;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.lanviza.Constants;
import com.lanviza.utils.ViewUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Set of view ids that screenshots must not show. Views with no id receive a generated id when
 * they are hidden.
 */
public class HiddenViews {

    private Set<Integer> hiddenIds = new HashSet<Integer>();

    public boolean hasNoHiddenViews() {
        return hiddenIds.isEmpty();
    }

    public boolean isHidden(View view) {
        return hiddenIds.contains(view.getId());
    }

    /**
     * Check if the given view is hidden either directly or because one of
     * ancestors is hidden.
     *
     * @param view a view
     * @return {@code true} if the view or some of its ancestors is hidden
     */
    public boolean isInsideHidden(View view) {
        if (hiddenIds.contains(view.getId())) return true;
        // remembers visited ancestors so a cycle in the parent chain ends the walk
        Set<ViewParent> ancestryPath = new HashSet<ViewParent>(16);
        ViewParent ancestor = view.getParent();
        while (ancestor != null) {
            ancestryPath.add(ancestor);
            if (ancestor instanceof View && hiddenIds.contains(((View)ancestor).getId())) {
                return true;
            }
            ancestor = ancestor.getParent();
            if (ancestryPath.contains(ancestor)) {
                return false;
            }
        }
        return false;
    }

    /**
     * An id is assigned to the view itself, so from then on the view keeps that id. Every view
     * that shares a hidden id is hidden as well.
     */
    public void hide(View view) {
        if (view == null) {
            Log.d(Constants.LOG_TAG, "View is null. Cannot hide null views.");
            return;
        }
        if (view.getId() == View.NO_ID) {
            view.setId(ViewUtils.generateViewId());
        }
        addHiddenId(view.getId());
    }

    public void addHiddenId(Integer id) {
        hiddenIds.add(id);
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<Integer> getHiddenIds() {
        return hiddenIds;
    }
}

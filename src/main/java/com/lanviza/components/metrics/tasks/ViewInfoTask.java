/*
 * Walks the root views from WindowHelper on each tick and counts the ones that are shown.
 * ChangeTask adds a type 30 event when the counts or the top class change.
 */
package com.lanviza.components.metrics.tasks;

import android.view.View;

import com.lanviza.events.EventSink;
import com.lanviza.utils.ViewUtils;
import com.lanviza.utils.WindowHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the shown windows: their count, the number of views in them and the class of the top one.
 */
public class ViewInfoTask extends ChangeTask {
    public static final int TYPE = 30;

    public ViewInfoTask(EventSink eventSink) {
        super(eventSink, TYPE);
    }

    @Override
    Map<String, Object> read() {
        int windows = 0;
        int views = 0;
        String top = null;

        for (View root : WindowHelper.getRootViews()) {
            // Null and hidden roots are skipped, so neither the counts nor the top class include
            // them.
            if (root != null && root.isShown()) {
                windows++;
                views += ViewUtils.findInstances(root, View.class).size();
                // Overwritten for each shown root, so the last shown one in list order is
                // reported. It stays null when none is shown.
                top = root.getClass().getName();
            }
        }

        Map<String, Object> values = new HashMap<String, Object>(3);
        values.put("windows", windows);
        values.put("views", views);
        values.put("topWindow", top);
        return values;
    }
}

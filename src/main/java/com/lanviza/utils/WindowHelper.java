/*
 * Reaches into hidden Android framework classes by reflection to list the root views of every
 * window in the process, and to find the Window that hosts a given view. A static initializer
 * picks the window manager class and field names for the running API level, and getRootViews reads
 * the view list from that manager. When a view's context does not lead to an Activity, getWindow
 * falls back to an Activity that is not paused. Reflection failures after class setup are turned
 * into empty or null results.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class WindowHelper {

    private static Class wmClass;
    private static String wmFieldName;

    static {
        try {
            String wmClassName;

            // API 17 and up keep the window list in WindowManagerGlobal.sDefaultWindowManager, 13
            // to 16 in WindowManagerImpl.sWindowManager, and older versions in
            // WindowManagerImpl.mWindowManager. A missing class is rethrown as RuntimeException,
            // which fails class initialization and makes every later use of WindowHelper throw.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wmClassName = "android.view.WindowManagerGlobal";
            } else {
                wmClassName = "android.view.WindowManagerImpl";
            }

            wmClass = Class.forName(wmClassName);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wmFieldName = "sDefaultWindowManager";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                wmFieldName = "sWindowManager";
            } else {
                wmFieldName = "mWindowManager";
            }

        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static View[] getRootViews() {
        try {
            // The same mViews field name is read on every API level; the manager object comes from
            // a static field, hence get(null).
            final Field viewsField = wmClass.getDeclaredField("mViews");
            final Field managerField = wmClass.getDeclaredField(wmFieldName);
            viewsField.setAccessible(true);
            managerField.setAccessible(true);

            final Object managerObj = managerField.get(null);
            final Object views = viewsField.get(managerObj);

            // Depending on the platform version, mViews is an ArrayList or a View array, and both
            // are returned as a View array. Any failure, including a missing field, returns an
            // empty array instead of throwing.
            if (views instanceof ArrayList) {
                ArrayList viewList = (ArrayList) views;
                final View[] rootViews = new View[viewList.size()];

                for (int i = 0; i < rootViews.length; i++) {
                    rootViews[i] = (View) viewList.get(i);
                }
                return rootViews;
            } else {
                return (View[]) viewsField.get(managerObj);
            }

        } catch (Throwable t) {
            return new View[0];
        }
    }

    public static Window getWindow(View view) {
        // view must be non-null; a null view throws here, outside any catch.
        Context context = view.getContext();

        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.getWindow();
        } else {
            try {
                // Below API 28 a wrapped Activity gives its window; another non-Activity context is
                // expected to carry an mPhoneWindow field. If it has none, the lookup throws and null
                // is returned.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    if (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() instanceof Activity)
                        return ((Activity) ((ContextWrapper) context).getBaseContext()).getWindow();
                    Field windowField = context.getClass().getDeclaredField("mPhoneWindow");
                    windowField.setAccessible(true);
                    return (Window) windowField.get(context);
                } else {
                    // try the wrapped base context first, then fall back to the resumed activity
                    if (context instanceof ContextWrapper) {
                        ContextWrapper contextWrapper = (ContextWrapper) context;
                        Context baseCtx = contextWrapper.getBaseContext();

                        if (baseCtx instanceof Activity) {
                            Activity baseActivity = (Activity) baseCtx;
                            return baseActivity.getWindow();
                        }
                        // Reached when the wrapper's base context is not an Activity; the first
                        // unpaused activity found stands in for it.
                        Activity activity = getCurrentActivity();
                        if (activity != null) {
                            return activity.getWindow();
                        }
                    } else {
                        Activity activity = getCurrentActivity();
                        if (activity == null) return null;
                        return activity.getWindow();
                    }
                }
            } catch (Throwable t) {
                return null;
            }

        }

        // Reached on API 28 and up when a ContextWrapper has no Activity base and no unpaused
        // activity is found.
        return null;
    }

    /**
     * Reads ActivityThread's mActivities map and returns the activity of the first record whose
     * paused flag is false. With several unpaused records, which one wins depends on the map's
     * iteration order. Any reflection failure, or a map without an unpaused record, gives null.
     */
    private static Activity getCurrentActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentActivityThread");
            Object currentActivityThread = method.invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map activities = (Map) activitiesField.get(currentActivityThread);

            if (activities == null) return null;

            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                boolean paused = pausedField.getBoolean(activityRecord);
                if (!paused) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Throwable t) {
            return null;
        }

        return null;
    }
}

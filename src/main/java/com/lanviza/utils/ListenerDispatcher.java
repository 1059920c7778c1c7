/*
 * Fans session lifecycle events out to every registered SessionListener, calling the listeners in
 * the order they were added. Each notify method maps to one listener callback and passes its
 * arguments straight through. The list has no locking, and an exception thrown by one listener
 * stops delivery to the listeners after it.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;

import com.lanviza.screenshot.CaptureResult;
import com.lanviza.session2.SessionListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class ListenerDispatcher {
    /**
     * addListener rejects nulls but not duplicates, so a listener added twice receives each event
     * twice; this class offers no way to remove one.
     */
    ArrayList<SessionListener> listeners = new ArrayList<SessionListener>();

    public void addListener(SessionListener l){
        if(l!=null){
            listeners.add(l);
        }
    }

    public void notifyStart(Context c){
        for(SessionListener l : listeners){
            l.onSessionStarting(c);
        }
    }
    /**
     * Reaches onSessionDataReady, while notifyData reaches onReportReady; the method names differ
     * from the callbacks they call.
     */
    public void notifyEvent(Context c, JSONObject object){
        for(SessionListener l : listeners){
            l.onSessionDataReady(c,object);
        }
    }
    public void notifyData(Context c, CaptureResult result){
        for(SessionListener l : listeners){
            l.onReportReady(c,result);
        }
    }
    public void notifyActivityPaused(Activity a){
        for(SessionListener l : listeners){
            l.onActivityPaused(a);
        }
    }
    public void notifyActivityResumed(Activity a){
        for(SessionListener l : listeners){
            l.onActivityResumed(a);
        }
    }

    public void notifyCrash(Throwable t){
        for(SessionListener l : this.listeners)
        {
            l.onError(t);
        }
    }
    public void notifyMessage(String msg){
        for(SessionListener l : this.listeners)
        {
            l.onMessage(msg);
        }
    }
    public void notifyFile(File file){
        for(SessionListener l : this.listeners)
        {
            l.onFileReady(file);
        }
    }

    public void notifyOffline()
    {
        for(SessionListener l : this.listeners)
        {
            l.onOffline();
        }
    }
    public void notifySessionStopped()
    {
        for(SessionListener l : this.listeners)
        {
            l.onSessionStopped();
        }
    }
}

/*
 * Declares the read-only context of one session: identifying strings and URLs, whether it is
 * active and when it started, the shared helpers it works with (API client, options, store,
 * controller, encryptor, hidden views, event sink), and JSON metadata and user attributes.
 */
package com.lanviza.session2;

import com.lanviza.events.EventSink;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.ClientFactory;
import com.lanviza.options.OptionsReader;
import com.lanviza.screenshot.HiddenViews;
import com.lanviza.session.SessionController;
import com.lanviza.session.SessionStore;
import com.lanviza.utils.Encryptor;

import org.json.JSONObject;

public interface SessionInfo {

    public abstract String getAppToken();
    public abstract String getAppPackage();
    public abstract String getSessionUrl();
    public abstract String getCurrentScreenName();
    public abstract String getAppLabel();
    public abstract String getServerUrl();

    public abstract String getCorrelationId();

    public abstract String getVersionCode();

    public abstract String getPlatform();
    public abstract String getVersionName();
    public abstract String getTesterId();

    public abstract boolean isSessionActive();
    public abstract long getStartTime();

    public abstract boolean isCrashHandlerEnabled();

    public abstract ApiClient getApiClient();
    /**
     * Typed as OptionsReader, so callers cannot change options through this interface.
     */
    public abstract OptionsReader getOptions();
    public abstract ClientFactory getClientFactory();

    public abstract SessionStore getSessionStore();
    public abstract SessionController getCurrentSession();
    public abstract Encryptor getEncryptor();
    public abstract HiddenViews getHiddenViews();

    public abstract  EventSink getEventSink();

    public abstract String getFilesDirPath();
    public abstract JSONObject getMetadata();
    public abstract JSONObject getUserAttributes();

}

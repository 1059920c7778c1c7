/*
 * Keeps the current user's attributes and correlation id and reports them to the active session.
 * setAttribute checks and stores a value and, while a session is active, emits it as an event of
 * type 20. setCorrelationId and onSessionDataReady call sendUserData, which posts the email and
 * correlation id once an id exists and a session is active. buildIdentifyRequest builds the same
 * JSON for its caller and clears needsSend, so sendUserData does nothing until a new id is set.
 */
package com.lanviza.userdata;

import android.content.Context;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.core.json.EventData;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.session2.SessionInfo;
import com.lanviza.session2.SessionListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData extends SessionListener {
    public static final int MAX_ATTRIBUTE_COUNT = 64;
    public static final int MAX_KEY_LENGTH = 64;
    public static final int MAX_VALUE_LENGTH = 1024;

    private static final String EMAIL_KEY = "email";
    private final SessionInfo session;
    private HashMap<String, String> attributes = new HashMap<String, String>();
    private String correlationId = null;
    /**
     * Cleared by buildIdentifyRequest and set again by setCorrelationId; sendUserData does nothing
     * while it is false.
     */
    private boolean needsSend = true;
    /**
     * Set by the first identify call with non-null traits; after that, identify returns at once.
     */
    private boolean correlationIdSet = false;

    public UserData(SessionInfo session) {
        this.session = session;
    }

    private void sendUserData() {
        if (!needsSend
                || getCorrelationId() == null
                || !session.isSessionActive()) {
            return;
        }
        Log.d(Constants.LOG_TAG, "sendUserData: " + getCorrelationId());
        try {
            JSONObject jsonData = new JSONObject();
            // org.json drops a key whose value is null, so with no email attribute only
            // correlationId is sent.
            jsonData.put(EMAIL_KEY, attributes.get(EMAIL_KEY));
            jsonData.put("correlationId", getCorrelationId());
            HttpParams request = new HttpParams();
            request.put("data", jsonData.toString());
            request.put("sessionToken", session.getCurrentSession().getSessionId());
            session.getApiClient().updateUserData(request, new HttpCallback());
        } catch (Throwable t) {
            Log.d(Constants.LOG_TAG, "sendUserData Throwable ", t);
        }
    }

    public boolean setAttribute(String key, String value) {

        if (key == null || value == null) {
            Log.w(Constants.LOG_TAG, "setAttribute will not accepts null key or value");
            return false;
        }
        // Once 64 keys are stored, every call returns false, even one that would only change an
        // existing key.
        if (attributes.size() >= MAX_ATTRIBUTE_COUNT ||
                key.length() > MAX_KEY_LENGTH ||
                value.length() > MAX_VALUE_LENGTH) {
            return false;
        }
        // An unchanged value returns false and emits no event.
        if (attributes.containsKey(key) && attributes.get(key).compareTo(value) == 0) {
            // ignore multiple calls to same data
            return false;
        }
        attributes.put(key, value);
        if (session.isSessionActive()) {
            // 20 is the event type used for attributes
            session.getEventSink().addEvent(20, key, value);
        }
        return true;
    }

    public void setCorrelationId(String id) {
        this.needsSend = true;
        this.correlationId = id;
        sendUserData();
    }

    public String getCorrelationId() {
        return this.correlationId;
    }

    /**
     * Returns null when neither email nor id is set, and needsSend is then left untouched.
     */
    public String buildIdentifyRequest() {
        String email = attributes.get(EMAIL_KEY);
        String customId = correlationId;
        if (email == null && customId == null) {
            return null;
        }
        try {
            needsSend = false;
            JSONObject jsonData = new JSONObject();
            jsonData.put(EMAIL_KEY, email);
            jsonData.put("correlationId", customId);
            return jsonData.toString();
        } catch (JSONException ex) {
            Log.e(Constants.LOG_TAG, "Could not serialize identify request");
            return null;
        }

    }

    public void identify(String userId, Map<String, Object> identityTraits) {
        if (identityTraits == null) {
            return;
        }
        if (correlationIdSet) {
            Log.i(Constants.LOG_TAG, "LanviZa.setCorrelationId() function can be called only once, Please use LanviZa.setUserId() or LanviZa.setAttribute() instead");
            return;
        }
        correlationIdSet = true;
        for (Map.Entry<String, Object> entry : identityTraits.entrySet()) {
            // Only Serializable values are kept, stored as their toString text, and each still has
            // to pass setAttribute's limits.
            if (entry.getValue() instanceof Serializable) {
                setAttribute(entry.getKey(), entry.getValue().toString());
            }

        }
        // A null or empty userId leaves the correlation id unchanged, yet later identify calls are
        // still ignored.
        if (userId != null && !userId.isEmpty()) {
            setCorrelationId(userId);
        }
    }

    @Override
    public void onSessionDataReady(Context context, JSONObject jsondata) {
        sendUserData();                         // registers user data to this session
        // All stored attributes are replayed into the new session's event sink, including those
        // set while no session was active.
        for (Map.Entry<String, String> attribute : attributes.entrySet())
            session.getEventSink().addEvent(20, attribute.getKey(), attribute.getValue());
    }

    public EventData getAttributesJson() {
        EventData eventData = new EventData();
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            eventData.put(attribute.getKey(), attribute.getValue());
        }
        return eventData;
    }

    @Override
    public String toString() {
        return "UserId: " + getCorrelationId() + "\n" +
                "attributes: " + attributes.toString();
    }

}

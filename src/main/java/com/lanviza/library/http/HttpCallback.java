package com.lanviza.library.http;

/**
 * Receives the outcome of one ApiClient call on the main thread: exactly one of onSuccess or
 * onFailure, then always onFinish. Every method does nothing here; subclasses call super.
 */
public class HttpCallback {

    public void onSuccess(String response) {
    }

    /**
     * response is the error body when the server sent one, and null when no reply was read.
     */
    public void onFailure(Throwable error, String response) {
    }

    /**
     * Runs after onSuccess or onFailure, even when that call threw.
     */
    public void onFinish() {
    }
}

package com.lanviza;

/** Set by the host with LanviZa.setFeedbackVerifier; the SDK only stores it and hands it to the feedback screen. */
public interface FeedbackVerifier {
}

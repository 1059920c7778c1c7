package com.lanviza;

/**
 * Options of the feedback screen, made with {@code new FeedbackOptions.Builder().build()}. A null
 * feedback form URL means the built-in screen.
 */
public class FeedbackOptions {
	private final String feedbackFormUrl;
	private final boolean emailVisible;

	/**
	 * Copies the builder's values, so builder calls made after build() do not change this object.
	 */
	private FeedbackOptions(Builder builder) {
		feedbackFormUrl = builder.feedbackFormUrl;
		emailVisible = builder.emailVisible;
	}

	public String getFeedbackFormUrl() {
		return feedbackFormUrl;
	}

	public boolean isEmailVisible() {
		return emailVisible;
	}

	public static class Builder {
		private String feedbackFormUrl = null;
		/**
		 * The email field is shown unless the builder turns it off.
		 */
		private boolean emailVisible = true;

		/** A form URL that opens in the browser instead of the built-in screen. */
		public Builder setFeedbackFormUrl(String feedbackFormUrl) {
			this.feedbackFormUrl = feedbackFormUrl;
			return this;
		}

		public Builder setEmailVisible(boolean emailVisible) {
			this.emailVisible = emailVisible;
			return this;
		}

		/**
		 * Each call returns a new object, so one builder can make several.
		 */
		public FeedbackOptions build() {
			return new FeedbackOptions(this);
		}
	}
}

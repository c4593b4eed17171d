/*
 * Holds one SMS entry: time, recipient, attempt count and message body. Only the sent flag can
 * change after construction.
 */
package net.pridabex.pagomovilsms;

class SmsRecord2 {
	private final long timestamp;
	private final String recipient;
	private final int attempts;
	private final String body;
	private boolean sent;

	/**
	 * messageTime is an int widened into the long field, so stored timestamps always fit the int
	 * range.
	 */
	SmsRecord2(int messageTime, String messageRecipient, int messageAttempts, String messageBody, boolean isSent) {
		timestamp = messageTime;
		recipient = messageRecipient;
		attempts = messageAttempts;
		body = messageBody;
		sent = isSent;
	}

	boolean isSent() {
		return sent;
	}

	long getTimestamp() {
		return timestamp;
	}

	int getAttempts() {
		return attempts;
	}

	String getBody() {
		return body;
	}

	String getRecipient() {
		return recipient;
	}

	void setSent(boolean isSent) {
		this.sent = isSent;
	}
}

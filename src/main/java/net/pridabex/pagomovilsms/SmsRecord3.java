/*
 * Holds five values fixed at construction and exposes each through a getter; with only final
 * fields and no setters, an instance never changes after it is built.
 */
package net.pridabex.pagomovilsms;

class SmsRecord3 {

	private final String title;

	private final String subtitle;

	private final int position;

	private final boolean enabled;

	private final String detail;

	/**
	 * getTitle returns the first argument and getDetail returns the last argument.
	 */
	SmsRecord3(String title, String subtitle, int position, boolean enabled, String detail) {
		this.title = title;
		this.subtitle = subtitle;
		this.position = position;
		this.enabled = enabled;
		this.detail = detail;
	}

	String getDetail() {
		return detail;
	}

	int getPosition() {
		return position;
	}

	String getTitle() {
		return title;
	}

	String getSubtitle() {
		return subtitle;
	}

	boolean isEnabled() {
		return enabled;
	}
}

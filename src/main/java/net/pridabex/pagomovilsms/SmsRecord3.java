package net.pridabex.pagomovilsms;

class SmsRecord3 {

	private final String detail;

	private final String subtitle;

	private final int position;

	private final boolean enabled;

	private final String title;

	/**
	 * getTitle returns the first argument t and getDetail returns the last argument i, not the
	 * fields named like them.
	 */
	SmsRecord3(String t, String d, int r, boolean e, String i) {
		detail = t;
		subtitle = d;
		position = r;
		enabled = e;
		title = i;
	}

	String getDetail() {
		return title;
	}

	int getPosition() {
		return position;
	}

	String getTitle() {
		return detail;
	}

	String getSubtitle() {
		return subtitle;
	}

	boolean isEnabled() {
		return enabled;
	}
}

package net.pridabex.pagomovilsms;

class RetryState {
    private final boolean enabled;
    private final int count;
    private final boolean flag;

    RetryState(final boolean enabled, final int count, final boolean flag) {
        this.enabled = enabled;
        this.count = count;
        this.flag = flag;
    }

    boolean isEnabled() {
        return enabled;
    }

    int getCount() {
        return count;
    }

    boolean isRoot() {
        return flag;
    }
}

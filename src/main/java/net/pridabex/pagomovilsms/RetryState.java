/*
 * Immutable holder for an enabled flag, a retry count and a root flag; the constructor fixes all
 * three and the getters only read them back.
 */
package net.pridabex.pagomovilsms;

class RetryState {
    private final boolean enabled;
    private final int count;
    private final boolean root;

    RetryState(final boolean enabled, final int count, final boolean root) {
        this.enabled = enabled;
        this.count = count;
        this.root = root;
    }

    boolean isEnabled() {
        return enabled;
    }

    int getCount() {
        return count;
    }

    boolean isRoot() {
        return root;
    }
}

/*
 * Holds one payment plan's settings as final fields set once by the constructor: a label, minimum
 * and maximum amounts, a fee percentage, a fixed fee, an enabled flag and a description, each read
 * back through its getter.
 */
package net.pridabex.pagomovilsms;

class PaymentPlan {

    private final String label;
    private final double minAmount;
    private final double maxAmount;
    private final double feePercent;
    private final double fixedFee;
    private final boolean enabled;
    private final String description;

    PaymentPlan(String label, double minAmount, double maxAmount, double feePercent, double fixedFee, int enabled, String description) {
        this.label = label;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
        this.feePercent = feePercent;
        this.fixedFee = fixedFee;
        // Only an int of exactly 1 enables the plan; 0, 2 or -1 all leave it disabled.
        this.enabled = enabled == 1;
        this.description = description;
    }

    double getFixedFee() {
        return fixedFee;
    }

    double getFeePercent() {
        return feePercent;
    }

    String getDescription() {
        return description;
    }

    double getMinAmount() {
        return minAmount;
    }

    double getMaxAmount() {
        return maxAmount;
    }

    String getLabel() {
        return label;
    }

    boolean isEnabled() {
        return enabled;
    }
}

/*
 * Holds a numeric range and a rate, and expands the range into a list of option items, one per
 * step from the lower bound up to an inclusive limit.
 */
package net.pridabex.pagomovilsms;

import java.util.ArrayList;
import java.util.List;

class AmountRange {
    private final double lowerBound, step, upperBound, rate;

    /**
     * The second argument is stored as the step and the third as the inclusive limit that
     * buildSteps stops at.
     */
    AmountRange(double lowerBound, double upperBound, double amount, double rate) {
        this.lowerBound = lowerBound;
        this.step = upperBound;
        this.upperBound = amount;
        this.rate = rate;
    }

    double getRate() {
        return rate;
    }

    double getLowerBound() {
        return lowerBound;
    }

    double getUpperBound() {
        return step;
    }

    List buildSteps() {
        List options = new ArrayList<>();
        double value = lowerBound;
        // One option is always added before the test, even when the lower bound exceeds the limit,
        // and the step must be positive for the loop to end; for example, lower 10, step 5 and
        // limit 20 give 10, 15 and 20.
        do {
            options.add(new OptionItem(AppUtils.formatDecimalFr(value, 2, true), AppUtils.formatDecimalFr(value, 0, false)));
            value += step;
        } while (value <= upperBound);
        return options;
    }
}

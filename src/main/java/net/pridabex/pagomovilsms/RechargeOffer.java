/*
 * Holds one recharge offer as an immutable value, built from flat database-style values. Integer
 * flags become booleans and the price strings are parsed into amounts through AppUtils.parseAmount
 * once, at construction. The week-day string is kept raw and expanded into per-day flags only when
 * getWeekDayFlags is called.
 */
package net.pridabex.pagomovilsms;

import java.util.Arrays;

class RechargeOffer {
    private final long id;
    private final boolean active;
    private final int dayLimit;
    private final String weekDays;
    private final String title;
    private final boolean featured;
    private final String summary;
    private final String detail;
    private final double price;
    private final double discountedPrice;
    private final boolean free;
    private final String code;
    RechargeOffer(long offerId, int active, int dayLimit, String daysCSV, String title,
                  int featured, String summary, String detailsHtml, String priceString, String offerPriceString,
                  int free, String code) {
        this.id = offerId;
        // Only the value 1 means true, so 0, 2 or -1 all give an inactive offer; the featured and
        // free flags follow the same rule.
        this.active = active == 1;
        this.dayLimit = dayLimit;
        this.weekDays = daysCSV;
        this.title = title;
        this.featured = featured == 1;
        this.summary = summary;
        this.detail = detailsHtml;
        this.price = AppUtils.parseAmount(priceString);
        this.discountedPrice = AppUtils.parseAmount(offerPriceString);
        this.free = free == 1;
        this.code = code;
    }

    int getDayLimit() {
        return dayLimit;
    }
    String getWeekDays() {
        return weekDays;
    }
    String getTitle() {
        return title;
    }
    long getId() {
        return id;
    }

    String getCode() {
        return code;
    }

    double getPrice() {
        return price;
    }

    String getDetail() {
        return detail;
    }

    String getSummary() {
        return summary;
    }

    /**
     * Each character of the week-day string is read as one digit and used as an index, so "135"
     * sets indices 1, 3 and 5. A character that is not a digit 0–6 (a comma, or "7") throws
     * instead of being skipped.
     */
    boolean[] getWeekDayFlags() {
        boolean[] offer_days = new boolean[7];
        Arrays.fill(offer_days, false);
        for (char d : weekDays.toCharArray()) {
            offer_days[Integer.parseInt(Character.toString(d))] = true;
        }
        return offer_days;
    }

    boolean isFree() {
        return free;
    }

    boolean isActive() {
        return active;
    }

    boolean isFeatured() {
        return featured;
    }
}

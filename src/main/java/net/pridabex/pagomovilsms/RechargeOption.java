/*
 * Holds one recharge choice in fields that are set once in the constructor and never changed. The
 * constructor turns the price and bonus text into numbers. The rest of the class only reads those
 * fields back through package-private getters.
 */
package net.pridabex.pagomovilsms;

class RechargeOption {

    private final String detail;
    private final String note;
    private final String label;
    private final String code;
    private final String title;
    private final long id;
    private final double price;
    private final double bonus;
    private final int quantity;


    RechargeOption(long id, String note, String detail, String price,
                   String bonus, String label, int quantity, String title, String code) {
        this.id = id;
        this.note = note;
        this.detail = detail;
        // Double.parseDouble turns "10.50" into 10.5. It throws NumberFormatException for text
        // such as "abc" and NullPointerException for null, so a bad price or bonus stops
        // construction.
        this.price = Double.parseDouble(price);
        this.bonus = Double.parseDouble(bonus);
        this.label = label;
        this.quantity = quantity;
        this.title = title;
        this.code = code;
    }

    double getBonus() {
        return bonus;
    }

    String getNote() {
        return note;
    }

    int getQuantity() {
        return quantity;
    }

    String getDetail() {
        return detail;
    }

    long getId() {
        return id;
    }

    double getPrice() {
        return price;
    }

    String getTitle() {
        return title;
    }

    String getCode() {
        return code;
    }

    String getLabel() {
        return label;
    }
}

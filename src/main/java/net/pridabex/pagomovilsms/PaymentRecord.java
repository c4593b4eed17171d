package net.pridabex.pagomovilsms;

/*
 * Application: PagoMovil
 * Holds read-only payment record columns.
 */
class PaymentRecord {
    private final long timestamp;
    private final String bank;
    private final String reference;
    private final String sender;
    private final String amount;
    private final String description;

    /**
     * Default constructor with empty values.
     */
    PaymentRecord() {
        this.timestamp = 0L;
        this.bank = "";
        this.reference = "";
        this.sender = "";
        this.amount = "";
        this.description = "";
    }

    /**
     * Returns amount without format.
     *
     * @return amount without format
     */
    String getAmount() {
        return amount;
    }

    /**
     * Return the reference of the payment.
     *
     * @return the payment reference.
     */
    String getReference() {
        return reference;
    }

    /**
     * Return the timestamp of the payment.
     *
     * @return the record created date.
     */
    long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the description(reason) of the payment.
     *
     * @return the description(reason) of the payment.
     */
    String getDescription() {
        return description;
    }

    /**
     * Gets a text representation of the payment.
     *
     * @return a string to SMS.
     */
    String toSmsText() {
        return String.format(
                "pmsms:%s,%s,%s,%s",
                this.bank,
                this.reference,
                this.sender,
                this.amount);
    }

    /**
     * Converts payment data to HTML raw data.
     *
     * @return payment data in HTML.
     */
    String toHtml() {
        return String
                .format("%s-%s<br>%s<br>%s (%s)",
                        this.bank,
                        this.reference,
                        this.sender,
                        this.description,
                        this.amount);
    }

    /**
     * Returns phone number of the sender.
     *
     * @return a string with phone number of the sender.
     */
    String getSender() {
        return sender;
    }

    /**
     * Return the code number of payment's bank.
     *
     * @return the payment's bank code number.
     */
    String getBank() {
        return bank;
    }

    PaymentRecord(long timestamp, String bank, String reference, String sender, String amount, String description) {
        this.timestamp = timestamp;
        this.bank = bank;
        this.reference = reference;
        this.sender = sender;
        this.amount = amount;
        this.description = description;
    }

}

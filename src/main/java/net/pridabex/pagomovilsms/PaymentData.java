package net.pridabex.pagomovilsms;

import java.util.Locale;

/**
 * Immutable payment record; every field is final and set only in the constructor.
 */
class PaymentData {
    private final String payee;
    private final String phone;
    private final String idNumber;
    private final String bankCode;
    private final String reference;
    private final double amount;

    PaymentData(String payee, String phone, String idNumber,
                        String bankCode, String reference, double amount) {
        this.payee = payee;
        this.phone = phone;
        this.idNumber = idNumber;
        this.bankCode = bankCode;
        this.reference = reference;
        this.amount = amount;
    }

    public String getReference() {
        return reference;
    }

    /**
     * Order differs from the constructor: phone, idNumber, bankCode, amount, reference, payee. No
     * field may contain ';', which separates them.
     */
    String serialize() {
        return String.format("%s;%s;%s;%s;%s;%s",
                phone, idNumber, bankCode,
                AppUtils.formatDecimalPlain(amount, 2),
                reference, payee);
    }

    String buildDescription() {
        return String.format("pmsms;%s;Pago a %s",
                AppUtils.formatDecimalPlain(amount, 2),
                payee);
    }

    /**
     * Los datos con que un banco abre su formulario de pago ya lleno: tipo de documento, documento, teléfono,
     * monto, banco y beneficiario.
     */
    String getPaymentText() {
        return String.format(Locale.US, "%s;%s;%s;%.2f;%s;%s", phone, idNumber, bankCode, amount, reference, payee);
    }

    /**
     * Para los bancos que abren el pago con teléfono, monto y concepto.
     */
    String getPaymentTextWithAmount() {
        return String.format(Locale.US, "%s;%.2f;%s", bankCode, amount, payee);
    }

    public String getIdNumber() {
        return idNumber;
    }

    double getAmount() {
        return amount;
    }

    public String getPayee() {
        return payee;
    }

    public String getBankCode() {
        return reference;
    }

    public String getPhone() {
        return bankCode;
    }

    /**
     * Same order as the constructor, without amount.
     */
    String[] toStringArray() {
        return new String[]{payee, phone, idNumber, bankCode, reference};
    }

    /**
     * MainActivity lo construye con (nombre, tipo de id, cédula, teléfono, banco, monto), el orden
     * del QR y de la orden pendiente: el tipo de id queda en phone, el teléfono en bankCode y el
     * código del banco en reference.
     */
    public String getIdType() {
        return phone;
    }
}

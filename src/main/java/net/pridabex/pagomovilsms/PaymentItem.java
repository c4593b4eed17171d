/*
 * Immutable record of one search match. The constructor takes the id, name, id type, number,
 * phone, bank code and description, and each getter returns its value unchanged, so nothing can be
 * altered after construction.
 */
package net.pridabex.pagomovilsms;

/**
 * Un frecuente hallado en la búsqueda, con el código y el nombre de su banco.
 */
class PaymentItem {

    private final long id;
    private final String name;
    private final String idType;
    private final String number;
    private final String phone;
    private final String bankCode;
    private final String description;

    PaymentItem(long id, String name, String idType, String number, String phone, String bankCode, String description) {
        this.id = id;
        this.name = name;
        this.idType = idType;
        this.number = number;
        this.phone = phone;
        this.bankCode = bankCode;
        this.description = description;
    }

    /**
     * Exposes the id under the name getItemId; the class has no getId.
     */
    long getItemId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getIdType() {
        return idType;
    }

    String getNumber() {
        return number;
    }

    String getPhone() {
        return phone;
    }

    String getBankCode() {
        return bankCode;
    }

    String getDescription() {
        return description;
    }

}

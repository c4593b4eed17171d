/*
 * Immutable holder for one saved frequent-contact record: an id plus five strings, all set once in
 * the constructor and returned unchanged by package-private getters.
 */
package net.pridabex.pagomovilsms;

/**
 * Una fila de la tabla frecuentes: alias, nacionalidad, cédula, teléfono y código del banco.
 */
class FrequentItem {

    private final long id;
    private final String alias;
    private final String nationality;
    private final String cedula;
    private final String phone;
    private final String bank;

    /**
     * Stores each argument exactly as given, with no validation, trimming or null checks, so
     * callers must supply values already in the form the rest of the code expects.
     */
    FrequentItem(long id, String alias, String nationality, String cedula, String phone, String bank) {
        this.id = id;
        this.alias = alias;
        this.nationality = nationality;
        this.cedula = cedula;
        this.phone = phone;
        this.bank = bank;
    }

    long getId() {
        return id;
    }

    String getAlias() {
        return alias;
    }

    String getNationality() {
        return nationality;
    }

    String getCedula() {
        return cedula;
    }

    String getPhone() {
        return phone;
    }

    String getBank() {
        return bank;
    }

}

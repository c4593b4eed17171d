/*
 * Holds one immutable row of the user's own payment data: an id plus nationality, cedula, phone
 * and bank strings, each set once by the constructor and read back only through package-private
 * getters.
 */
package net.pridabex.pagomovilsms;

/**
 * Una fila de la tabla mis_datos: los datos de pago móvil del propio usuario.
 */
class MisDatosItem {

    private final long id;
    private final String nationality;
    private final String cedula;
    private final String phone;
    private final String bank;

    MisDatosItem(long id, String nationality, String cedula, String phone, String bank) {
        this.id = id;
        this.nationality = nationality;
        this.cedula = cedula;
        this.phone = phone;
        this.bank = bank;
    }

    long getId() {
        return id;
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

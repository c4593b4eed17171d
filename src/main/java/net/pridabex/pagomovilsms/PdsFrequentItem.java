/*
 * Immutable holder of one pds_frecuentes row; the constructor fixes the id, service, alias and
 * number, and plain getters read them back.
 */
package net.pridabex.pagomovilsms;

/**
 * Una fila de la tabla pds_frecuentes: servicio, alias y número.
 */
class PdsFrequentItem {

    private final long id;
    private final String service;
    private final String alias;
    private final String number;

    PdsFrequentItem(long id, String service, String alias, String number) {
        this.id = id;
        this.service = service;
        this.alias = alias;
        this.number = number;
    }

    long getId() {
        return id;
    }

    String getService() {
        return service;
    }

    String getAlias() {
        return alias;
    }

    String getNumber() {
        return number;
    }

}

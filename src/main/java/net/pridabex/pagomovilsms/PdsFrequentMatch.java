package net.pridabex.pagomovilsms;

/**
 * Un PDS frecuente hallado en la búsqueda de un servicio: su alias y su número.
 */
class PdsFrequentMatch {

    private final long id;
    private final String name;
    private final String number;

    PdsFrequentMatch(long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getNumber() {
        return number;
    }

}

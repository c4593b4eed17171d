package net.pridabex.pagomovilsms;

/**
 * Una fila de la bitácora de actividades: su fecha ya formateada y el texto.
 */
class ListItem {

    private final long id;
    private final String name;
    private final String description;

    ListItem(long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getDescription() {
        return description;
    }

}

package net.pridabex.pagomovilsms;

/**
 * Un mensaje de la atención al usuario: quién lo envía, su imagen, su texto, su enlace, su fecha y su estado.
 */
class MessageItem {

    private final long id;
    private final String category;
    private final String imagePath;
    private final String mensaje;
    private final String link;
    private final String fecha;
    private final int estado;

    MessageItem(long id, String category, String imagePath, String mensaje, String link, String fecha, int estado) {
        this.id = id;
        this.category = category;
        this.imagePath = imagePath;
        this.mensaje = mensaje;
        this.link = link;
        this.fecha = fecha;
        this.estado = estado;
    }

    long getId() {
        return id;
    }

    String getCategory() {
        return category;
    }

    String getImagePath() {
        return imagePath;
    }

    String getMensaje() {
        return mensaje;
    }

    String getLink() {
        return link;
    }

    String getFecha() {
        return fecha;
    }

    int getEstado() {
        return estado;
    }

}

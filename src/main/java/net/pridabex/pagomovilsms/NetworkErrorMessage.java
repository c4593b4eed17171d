package net.pridabex.pagomovilsms;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

// Transforma los objetos VolleyError a un mensaje personalizado
class NetworkErrorMessage {

    // La frase que obtiene el usuario cuando lo pasamos a String
    private String message;

    // Constructor que recibe un solo argumento, el Error que debe ser transformado a String
    NetworkErrorMessage(VolleyError err) {

        // These four error types get a specific message. Any other error, or null, gets a
        // generic message.
        if (err instanceof NoConnectionError) {
            // This text contains HTML tags, so it reads correctly only where it is rendered as
            // HTML.
            message = "Comprueba que la conexión Wi-Fi o la de datos moviles esté activada.<br><br>" +
                    "Si el problema persiste, entra en los ajustes y presione en <b>PROBAR CONEXIÓN</b>.";
        } else if (err instanceof ServerError) {
            message = "Servidor no encontrado, si el problemas persiste, haz una captura de pantalla y repórtalo en atención al usuario.";
        } else if (err instanceof AuthFailureError) {
            message = "Error de autenticación, si el problemas persiste, haz una captura de pantalla y repórtalo en atención al usuario.";
        } else if (err instanceof TimeoutError) {
            message = "El servidor está tardando mucho en responder, si el problemas persiste, haz una captura de pantalla y repórtalo en atención al usuario.";
        } else {
            message = "Ha ocurrido un error inesperado, si el problema persiste, haz una captura de pantalla y repórtalo en atención al usuario.";
        }

    }

    // Método que transforma una dirección HTTPS en una dirección HTTP
    static String toHttp(String url) {

        return url.replace("https://", "http://");

    }

    // Método que retorna el mensaje que el usuario leerá como un String
    @Override
    public String toString() {

        return message;

    }
}

package net.pridabex.pagomovilsms;

/**
 * Pago de Hidrollanos: el mismo formulario que Hidroandes; PdsActivity le pasa en los argumentos el código del
 * servicio, sus límites y su comisión.
 */
public class HidrollanosFragment extends HidroandesFragment {
}

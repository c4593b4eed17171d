package net.pridabex.pagomovilsms;

import androidx.fragment.app.Fragment;

// Sección 5 de BancoBdvActivity (bdv-cv). El código no dice qué formulario va aquí: la
// actividad solo la crea, le pasa los argumentos comunes y la muestra en contentMain.
public class RecipientPickerFragment extends Fragment {
}

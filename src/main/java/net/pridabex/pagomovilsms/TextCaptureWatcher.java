/*
 * Keeps the trimmed text of a caption field in the first slot of a shared one-element array, so
 * the photo-confirm lambda in AtencionAlUsuarioActivity can read the caption later.
 */
package net.pridabex.pagomovilsms;

import android.text.Editable;
import android.text.TextWatcher;

class TextCaptureWatcher implements TextWatcher {
    final AtencionAlUsuarioActivity activity;
    final String[] captionHolder;

    TextCaptureWatcher(AtencionAlUsuarioActivity activity, String[] captionHolder) {
        this.activity = activity;
        this.captionHolder = captionHolder;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Overwritten on every change, so the array holds only the latest trimmed text.
        this.captionHolder[0] = s.toString().trim();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}

package app.host;

/**
 * Host callbacks: a result or an error, a logout request, a balance refresh and an enabled toggle.
 */
public interface PagoCallback {
   void onError(String message);

   void onResult(String result, String detail);

   void onLogoutRequested();

   void refreshBalanceTitle();

   void onToggle(boolean enabled);
}

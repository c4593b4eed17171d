package app.host;

/**
 * Lifecycle callbacks: start, finish, a result or an error, and an enabled toggle.
 */
public interface PagoCallback {
   void onError(String message);

   void onResult(String result, String detail);

   void onLogoutRequested();

   void onStop2();

   void onToggle(boolean enabled);
}

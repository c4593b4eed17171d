/*
 * Callback interface receiving a string array and two boolean values.
 */
package app.host;

public interface ConfirmListener {
   void onItemsConfirmed(String[] values, boolean first, boolean second);
}

/*
 * Callback interface for a selection with a checked flag, and for a reset.
 */
package app.host;

public interface SelectionResetListener {
   void onItemsSelected(String[] values, boolean checked);

   void onReset();
}

/*
 * Callback interface for a cancel event and a per-position check change.
 */
package app.host;

public interface ItemCheckCancelListener {
   void onCancel();

   void onItemsChecked(String[] values, int position, boolean checked);
}

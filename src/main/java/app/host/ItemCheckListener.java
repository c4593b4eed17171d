/*
 * Callback interface reporting a string array, a position and a checked state.
 */
package app.host;

public interface ItemCheckListener {
   void onItemsChecked(String[] values, int position, boolean checked);
}

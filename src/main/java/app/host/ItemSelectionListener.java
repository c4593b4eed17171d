/*
 * Callback interface reporting a string array with a single checked flag.
 */
package app.host;

public interface ItemSelectionListener {
   void onItemsSelected(String[] values, boolean checked);
}

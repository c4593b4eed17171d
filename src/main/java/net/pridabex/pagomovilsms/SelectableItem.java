/*
 * Pairs a fixed label with a selection flag that starts false and changes only through
 * setSelected.
 */
package net.pridabex.pagomovilsms;

class SelectableItem {

    private final String label;
    private boolean selected;

    SelectableItem(String label) {

        this.label = label;
        this.selected = false;
    }

    String getLabel() {

        return label;
    }

    boolean isSelected() {

        return selected;
    }

    void setSelected(boolean value) {

        this.selected = value;
    }
}

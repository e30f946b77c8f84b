/*
 * A plain immutable pair of a display label and a drawable resource id, read by the menu adapter
 * and by the tests that pick rows by label.
 */
package model;

/**
 * A row of a long-press menu: its label and icon.
 */
public class MenuItemData {

    private String label;
    private int iconResId;

    public MenuItemData(String label, int iconResId) {
        this.label = label;
        this.iconResId = iconResId;
    }

    public String getLabel() {
        return label;
    }

    public int getIconResId() {
        return iconResId;
    }
}

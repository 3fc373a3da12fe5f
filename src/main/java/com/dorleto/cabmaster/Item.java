package com.dorleto.cabmaster;

/**
 * A row of a booking menu: the ArrayAdapter shows toString, and the caller puts icon beside it.
 */
public class Item {

    public final String text;
    public final int icon;

    public Item(String text, int icon) {
        this.text = text;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return text;
    }
}

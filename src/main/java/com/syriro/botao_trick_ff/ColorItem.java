/*
 * Holds one colour resource id, fixed at construction, that the colour picker grid shows and hands
 * back on a tap.
 */
package com.syriro.botao_trick_ff;

public class ColorItem {
    private final int colorResId;

    public ColorItem(int colorResId) {
        this.colorResId = colorResId;
    }

    public int getColorResId() {
        return colorResId;
    }
}

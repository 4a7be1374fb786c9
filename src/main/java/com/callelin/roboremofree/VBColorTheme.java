/*
 * Holds the colors of a UI theme as ten public, mutable ints that other code reads directly;
 * VBButton and VBCheckBox, for example, use selectedItemColor for their text. Any change to a
 * field is seen by everything that reads it afterwards.
 */
package com.callelin.roboremofree;

public class VBColorTheme
{
    public int bgColor;
    public int titleColor;
    public int titleBgColor;

    public int itemColor;
    public int itemBgColor;
    public int selectedItemColor;
    public int selectedItemBgColor;
    public int disabledItemColor;
    public int disabledItemBgColor;

    public int dividerColor;


    /**
     * The arguments are all ints and are assigned in declaration order, so swapping two of them
     * still compiles and only shows up as wrong colors.
     */
    public VBColorTheme(
            int bgColor,
            int titleColor,
            int titleBgColor,
            int itemColor,
            int itemBgColor,
            int selectedItemColor,
            int selectedItemBgColor,
            int disabledItemColor,
            int disabledItemBgColor,
            int dividerColor)
    {
        this.bgColor = bgColor;
        this.titleColor = titleColor;
        this.titleBgColor = titleBgColor;
        this.itemColor = itemColor;
        this.itemBgColor = itemBgColor;
        this.selectedItemColor = selectedItemColor;
        this.selectedItemBgColor = selectedItemBgColor;
        this.disabledItemColor = disabledItemColor;
        this.disabledItemBgColor = disabledItemBgColor;
        this.dividerColor = dividerColor;
    }


}

/*
 * Tells the designer how to present VariableArray beans: an icon chosen by size, a fixed tooltip,
 * no help file, and a new VariableArrayCustomizer for editing.
 */
package com.norsavia.components.variablearray;

import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import javax.swing.ImageIcon;

public class VariableArrayBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon (int iconSize) {
        // return the appropriate icon
        switch (iconSize) {
            // Only sizes 16 and 24 have their own images; any other requested size, such as 48,
            // gets the 32-pixel image.
            case 16 : return new ImageIcon (getClass ().getResource ("variablearray16.png"));
            case 24 : return new ImageIcon (getClass ().getResource ("variablearray24.png"));
            default : return new ImageIcon (getClass ().getResource ("variablearray32.png"));
        }
    }

    public String getBeanTooltip () {
        return "Define a list of variables";
    }

    public String getHelpFile () {
        return null;
    }

    public GAppBeanCustomizer getBeanCustomizer () {
        return new VariableArrayCustomizer ();
    }

}

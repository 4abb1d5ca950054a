/*
 * Supplies the design tool with this trainer's icon, chosen by requested size, along with its
 * customizer, tooltip and the path of its help page under the docs directory.
 */
package com.norsavia.components.compoundneuraltrainer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class CompoundNeuralTrainerBeanInfo implements GAppBeanInfo {
    
    public ImageIcon getIcon(int iconSize) {
        // Sizes 16 and 24 get their own images; every other size, larger or smaller, gets the
        // 32-pixel image.
        switch(iconSize) {
            case 16 :
                return new ImageIcon(this.getClass().getResource("compoundneuraltrainer16.png"));
            case 24 :
                return new ImageIcon(this.getClass().getResource("compoundneuraltrainer24.png"));
            default :
                return new ImageIcon(this.getClass().getResource("compoundneuraltrainer32.png"));
        }
    }
    
    public GAppBeanCustomizer getBeanCustomizer() {
        return new CompoundNeuralTrainerCustomizer();
    }
    
    public String getBeanTooltip() {
        return "Train a Compound Neural Network";
    }
    
    public String getHelpFile() {
        // The help page is index.html in a compoundneuraltrainer folder, joined with the
        // platform's separator and returned as an absolute path.
        return new File(PlatformSettings.GetDocsDirectory(), "compoundneuraltrainer" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}

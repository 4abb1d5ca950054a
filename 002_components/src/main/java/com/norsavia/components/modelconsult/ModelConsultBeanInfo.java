package com.norsavia.components.modelconsult;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * Bean method information for the Model Consultation component.
 */
public class ModelConsultBeanInfo implements GAppBeanInfo {

    /**
     * Returns the icon for the component based on the icon size.
     *
     * @param iconSize 16, 24, or 32
     * @return icon
     */
    @Override
    public ImageIcon getIcon(int iconSize) {
        // Any size other than 16 or 24, including larger sizes, gets the 32-pixel icon. Image
        // names are resolved relative to this class's package.
        switch (iconSize) {
            case 16:
                return new javax.swing.ImageIcon(getClass().getResource("consult16.png"));
            case 24:
                return new javax.swing.ImageIcon(getClass().getResource("consult24.png"));
            default: //case 32:
                return new javax.swing.ImageIcon(getClass().getResource("consult32.png"));
        }
    }

    /**
     * Returns a reference to the {@code ModelConsultCustomizer} for this bean.
     *
     * @return the bean customizer
     */
    @Override
    public GAppBeanCustomizer getBeanCustomizer() {
        // A new customizer is created on every call.
        return new ModelConsultCustomizer();
    }

    /**
     * Returns the tooltip for the component.
     *
     * @return tooltip
     */
    @Override
    public String getBeanTooltip() {
        // This literal is returned as is; no localisation is applied here.
        return "Consult a Model (Predict Output for a given set of Inputs)";
    }

    /**
     * Returns the path to the help file for the bean.
     *
     * @return docs file path
     */
    @Override
    public String getHelpFile() {
        //construct the path to the docs
        return new File(PlatformSettings.GetDocsDirectory(),
                "modelconsult" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }

    /**
     * Returns the product this component is supported in.
     *
     * @return supported product id
     */
    @Override
    public int getSupportedProduct() {
        return 1;
    }
}

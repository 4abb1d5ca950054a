/*
 * Gives the design tool the icon, customizer, tooltip and help page of the Send Mail bean.
 */
package com.norsavia.components.sendmail;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class SendMailBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon(int iconSize) {
        // Only sizes 16 and 24 have their own image; every other requested size gets the 32-pixel
        // icon.
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("sendmail16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("sendmail24.png"));
            default:
                return new ImageIcon(getClass().getResource("sendmail32.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new SendMailCustomizer();
    }

    public String getBeanTooltip() {
        return "Send E-Mail";
    }

    public String getHelpFile() {
        // Resolves the help page to sendmail/index.html under the platform docs directory and
        // returns its absolute path.
        return new File(PlatformSettings.GetDocsDirectory(), "sendmail" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }

}

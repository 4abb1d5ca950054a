/*
 * Gives the design tool MqttSubscribe's metadata: icons by size, the customizer, the tooltip text
 * and the path to the help page under the docs directory.
 */
package com.norsavia.components.mqttsubscribe;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class MqttSubscribeBeanInfo implements GAppBeanInfo {

  public MqttSubscribeBeanInfo() {
  }

  /**
   * Sizes 16 and 24 have their own images; any other size, including 32, gets the 32-pixel image.
   */
  public ImageIcon getIcon(int iconSize) {
    switch (iconSize) {
    case 16:
      return new ImageIcon(this.getClass().getResource("mqttsubscribe16.png"));
    case 24:
      return new ImageIcon(this.getClass().getResource("mqttsubscribe24.png"));
    case 32:
    default:
      return new ImageIcon(this.getClass().getResource("mqttsubscribe32.png"));
    }
  }

  public GAppBeanCustomizer getBeanCustomizer() {
    return new MqttSubscribeCustomizer();
  }

  public String getBeanTooltip() {
    return "Subscribe to device data using MQTT Sparkplug B";
  }

  /**
   * Builds the path as docs directory, then mqttsubscribe, then index.html, using the platform's
   * file separator.
   */
  public String getHelpFile() {
    return new File(PlatformSettings.GetDocsDirectory(), 
        "mqttsubscribe" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
  }

}

/*
 * Supplies design-tool metadata for MovingAverage: an icon chosen by pixel size, a customizer, a
 * tooltip, and the absolute path of a help page under the platform docs directory.
 */
package com.norsavia.components.movingaverage;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class MovingAverageBeanInfo implements GAppBeanInfo {

  @Override
  public ImageIcon getIcon(int iconSize) {
    switch (iconSize) {
      case 16:
        return new ImageIcon(getClass().getResource("average16.png"));
      case 24:
        return new ImageIcon(getClass().getResource("average24.png"));
      // Any size other than 16 or 24 gets the 32-pixel image.
      default:
        return new ImageIcon(getClass().getResource("average32.png"));
    }
  }

  @Override
  public GAppBeanCustomizer getBeanCustomizer() {
    return new MovingAverageCustomizer();
  }

  @Override
  public String getBeanTooltip() {
    return "Calculate Moving Average for a Variable(s)";
  }

  @Override
  public String getHelpFile() {
    return new File(PlatformSettings.GetDocsDirectory(),
        "movingaverage" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
  }
}

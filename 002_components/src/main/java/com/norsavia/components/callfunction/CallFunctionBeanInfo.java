package com.norsavia.components.callfunction;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * Call Function Logic bean descriptor class. This class provides the descriptor information for a Call Function logic component.
 */
public class CallFunctionBeanInfo implements  GAppBeanInfo{
	
	public CallFunctionBeanInfo() {} 
	
	/**
	 * Gets the icon for this component.
	 * @param iconSize The size of the icon to be generated for the component. The only supported values are 16, 24, and 32.
	 * @return An ImageIcon for the customizer of this component.
	 */
	public ImageIcon getIcon(int iconSize){
		// Size 32 and any unsupported size both get the 32-pixel icon.
		switch(iconSize){
			case 16:
				return new ImageIcon(this.getClass().getResource("callfunction16.png"));
			case 24:
				return new ImageIcon(this.getClass().getResource("callfunction24.png"));
			case 32:
			default:
				return new ImageIcon(this.getClass().getResource("callfunction32.png"));
		}

	}
	
	public GAppBeanCustomizer getBeanCustomizer(){
		return new CallFunctionCustomizer();
	}
	
	@Override
	public String getBeanTooltip() {
		return "Call Function Logic";
	}
        
        /**
         * Gets the help file name (full path) based on the docs directory
         * @return the absolute path of the help file
         */
        public String getHelpFile(){
            // For example, docs directory D resolves to D/callfunction/index.html as an absolute
            // path.
            return new File(PlatformSettings.GetDocsDirectory(),"callfunction"+System.getProperty("file.separator")+"index.html").getAbsolutePath();
        }
        
}

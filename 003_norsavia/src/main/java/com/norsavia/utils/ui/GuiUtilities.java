/*
 * Stateless Swing helpers: centring windows, picking a readable text colour, writing HTML colour
 * codes, enabling whole component trees, setting window icons and blending colours.
 */
package com.norsavia.utils.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

/**
 * Small helpers for windows, colours and enabling panels.
 */
public final class GuiUtilities {
	private GuiUtilities() {
	}

	/** Centres a window over its owner, or on the screen when it has none. */
	public static void placeItAtTheCenterOfTheWindow(Window window) {
		// setLocationRelativeTo with a null owner centres on the screen, which covers windows
		// without an owner.
		window.setLocationRelativeTo(window.getOwner());
	}

	public static void placeItAtTheCenterOfTheScreen(Window window) {
		window.setLocationRelativeTo(null);
	}

	/** @return black or white, whichever reads better on the background */
	public static Color getTextForeground(Color background) {
		// Weighted sum of the channels as perceived brightness, from 0 to 255: white gives 255 and
		// black text, pure blue gives about 29 and white text, yellow gives about 226 and black
		// text.
		double luminance = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
		return luminance > 140 ? Color.BLACK : Color.WHITE;
	}

	/** @return "#rrggbb" */
	public static String toHTMLColorCode(Color color) {
		// Each channel is padded to two lowercase hex digits: (255, 0, 16) gives "#ff0010"; alpha
		// is left out.
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/** Enables or disables a component and everything inside it. */
	public static void setChildrenEnabled(Component component, boolean enabled) {
		component.setEnabled(enabled);
		// Recursion reaches every nested container, so disabling a panel also disables the
		// components inside its subpanels.
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents())
				setChildrenEnabled(child, enabled);
		}
	}

	/** Gives a window the application's icons (the blank placeholders of the icon set). */
	public static void setWindowIcons(Window window) {
		java.util.List<java.awt.Image> icons = new java.util.ArrayList<>();
		// Transparent ARGB images in three sizes let the platform pick the one nearest the size it
		// needs.
		for (int size : new int[] { 16, 24, 32 })
			icons.add(new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB));
		window.setIconImages(icons);
	}

	/**
	 * @param step 0 gives from, 255 gives to
	 */
	public static Color interpolate(Color from, Color to, int step) {
		// Step 128 gives f of about 0.502, so halfway from black to white gives grey 128; alpha is
		// blended too. Step must stay within 0..255, or a channel can leave 0..255 and the Color
		// constructor throws IllegalArgumentException.
		double f = step / 255.0;
		return new Color((int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * f),
				(int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * f),
				(int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * f),
				(int) Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * f));
	}
}

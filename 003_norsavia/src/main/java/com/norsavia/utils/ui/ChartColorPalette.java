/*
 * Hands out series colours from a fixed table of twelve. getColor wraps any index, negative ones
 * too, into the table. addNewColorAndNormalize grows a colour array by one: it fills the missing
 * colours and gives the new series the first palette colour not yet in use, so adding a series
 * after others were removed avoids duplicates while a free colour remains.
 */
package com.norsavia.utils.ui;

import java.awt.Color;

/**
 * The colours charts give their series: a fixed palette of well separated colours, used in order
 * and repeated after the last one.
 */
public final class ChartColorPalette {
	private static final Color[] PALETTE = {
		new Color(31, 119, 180),	// blue
		new Color(214, 39, 40),		// red
		new Color(44, 160, 44),		// green
		new Color(255, 127, 14),	// orange
		new Color(148, 103, 189),	// purple
		new Color(23, 190, 207),	// cyan
		new Color(140, 86, 75),		// brown
		new Color(227, 119, 194),	// pink
		new Color(188, 189, 34),	// olive
		new Color(127, 127, 127),	// grey
		new Color(0, 0, 128),		// navy
		new Color(0, 0, 0)			// black
	};

	private ChartColorPalette() {
	}

	/**
	 * @param index the series' position (the number of series already there for a new one)
	 * @return the palette colour at that position; the palette repeats past its end
	 */
	public static Color getColor(int index) {
		// floorMod keeps the result in 0..11 even for negative indexes: -1 gives black, the last
		// entry, and 13 gives red, the second.
		return PALETTE[Math.floorMod(index, PALETTE.length)];
	}

	/**
	 * Makes room for one more series: the result is one longer than current. Each existing series
	 * keeps its colour (one without a colour gets the palette colour of its position); the new,
	 * last one gets the first palette colour that no existing series uses, or the palette colour
	 * of its position when all are in use.
	 */
	public static Color[] addNewColorAndNormalize(Color[] current) {
		int n = current == null ? 0 : current.length;
		Color[] colors = new Color[n + 1];
		for (int i = 0; i < n; i++) {
			colors[i] = current[i] != null ? current[i] : getColor(i);
		}
		// Fallback when every palette colour is taken: with twelve series already there, the new
		// one gets getColor(12), blue.
		colors[n] = getColor(n);
		for (Color candidate : PALETTE) {
			boolean used = false;
			for (int i = 0; i < n && !used; i++) {
				// Color.equals compares RGB and alpha values, so a custom colour equal to a
				// palette entry counts as using it; with red and green in use, the new series gets
				// blue.
				used = candidate.equals(colors[i]);
			}
			if (!used) {
				colors[n] = candidate;
				break;
			}
		}
		return colors;
	}
}

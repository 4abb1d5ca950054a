/*
 * Maps a number to a color by blending linearly between the two nearest stops, clamped to the end
 * colors outside their range; the list must hold at least one pair.
 */
package com.norsavia.components.tableview;

import com.norsavia.utils.ui.GuiUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;

public class NumberColorMapper {

    ArrayList<ValueColorPair> pairs;

    public NumberColorMapper(ArrayList<ValueColorPair> pairs) {
        Collections.sort(pairs);
        this.pairs = pairs;
    }

    public Color getNumberColor(double value) {
        int i;
        for (i = 0; i < pairs.size() && value > pairs.get(i).getValue(); ++i);
        Color back;
        if (i == 0) {
            back = pairs.get(0).getColor();
        }
        else if (i == pairs.size()) {
            back = pairs.get(pairs.size() - 1).getColor();
        }
        else {
            double minValue = pairs.get(i - 1).getValue();
            Color minColor = pairs.get(i - 1).getColor();
            double maxValue = pairs.get(i).getValue();
            Color maxColor = pairs.get(i).getColor();
            // Here i is the first stop at or above value, so minValue < value <= maxValue and the
            // ratio lies in (0, 1]. With stops at 0 and 100, a value of 25 gives step 63.75,
            // passed on as 63.
            double step = (value - minValue) / (maxValue - minValue) * 255.0;
            back = GuiUtilities.interpolate(minColor, maxColor, (int) step);
        }
        return back;
    }
}

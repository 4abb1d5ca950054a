/*
 * Looks up a color by string, ignoring case and surrounding spaces. When two pairs share a key the
 * later one wins, and null or unknown strings give null.
 */
package com.norsavia.components.tableview;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

public class StringColorMapper {
    HashMap<String, Color> colorMap;

    public StringColorMapper(ArrayList<ValueColorPair> pairs) {
        colorMap = new HashMap<>();
        pairs.forEach(pair -> {
            colorMap.put(pair.getStringValue().trim().toLowerCase(), pair.getColor());
        });
    }

    public Color getStringColor(String value) {
        if (value != null) {
            return colorMap.get(value.trim().toLowerCase());
        }
        return null;
    }

}

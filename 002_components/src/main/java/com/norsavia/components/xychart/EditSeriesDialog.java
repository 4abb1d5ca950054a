/*
 * Opens the line chart's series dialog for an XY chart's series. It passes the parent window,
 * design, axes and series straight through, adds the fixed argument 3, and otherwise keeps all of
 * the superclass's behaviour.
 */
package com.norsavia.components.xychart;

import com.norsavia.components.barchart.AxisInfo;
import com.norsavia.components.linechart.SeriesInfo;
import com.norsavia.design.Design;

import java.awt.Window;

/**
 * The line chart's series dialog for an XY chart's line, whose variable is a number array plotted
 * against the chart's X array.
 */
public class EditSeriesDialog extends com.norsavia.components.linechart.EditSeriesDialog {
	private static final long serialVersionUID = 1L;

	public EditSeriesDialog(Window parent, Design design, AxisInfo[] axes, SeriesInfo series) {
		super(parent, design, axes, series, 3);
	}
}

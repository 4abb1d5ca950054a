/*
 * FlowLayout still places the components; only the sizes reported to the parent change. layoutSize
 * walks the visible components and starts a new row whenever the next one would pass the available
 * width. addRow folds each row into a running size: the width of the widest row and the height of
 * all rows plus the vgaps between them. The width limit comes from the nearest container, starting
 * with the target itself, whose width is not zero.
 */
package com.norsavia.utils.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A FlowLayout whose preferred size wraps the components onto as many rows as the container's
 * width needs, so a bar of buttons grows in height instead of being cut off.
 */
public class WrapLayout extends FlowLayout {
	private static final long serialVersionUID = 1L;

	public WrapLayout() {
		super();
	}

	public WrapLayout(int align) {
		super(align);
	}

	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension minimum = layoutSize(target, false);
		// Reporting one hgap plus a pixel less than the content lets a parent give this container
		// less than its current width, so the rows can rewrap.
		minimum.width -= getHgap() + 1;
		return minimum;
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Container sized = target;
			while (sized.getSize().width == 0 && sized.getParent() != null)
				sized = sized.getParent();
			int targetWidth = sized.getSize().width;
			// Before anything has been sized there is no width limit, and every component stays on
			// one row.
			if (targetWidth == 0)
				targetWidth = Integer.MAX_VALUE;

			Insets insets = target.getInsets();
			// For a 400-pixel container with no insets and hgap 5, a row may be up to 390 pixels
			// wide.
			int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);
			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component m : target.getComponents()) {
				if (!m.isVisible())
					continue;
				Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
				// A component wider than maxWidth still gets a row of its own; when it comes
				// first, addRow gets an empty row of height 0, which changes nothing.
				if (rowWidth + d.width > maxWidth) {
					addRow(dim, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth != 0)
					rowWidth += getHgap();
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			addRow(dim, rowWidth, rowHeight);

			dim.width += insets.left + insets.right + getHgap() * 2;
			dim.height += insets.top + insets.bottom + getVgap() * 2;
			// inside a scroll pane, leave room so the bar can shrink with the viewport
			if (SwingUtilities.getAncestorOfClass(JScrollPane.class, target) != null && target.isValid())
				dim.width -= getHgap() + 1;
			return dim;
		}
	}

	private void addRow(Dimension dim, int rowWidth, int rowHeight) {
		dim.width = Math.max(dim.width, rowWidth);
		// The vgap goes only between rows; the first row adds none.
		if (dim.height > 0)
			dim.height += getVgap();
		dim.height += rowHeight;
	}
}

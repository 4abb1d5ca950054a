/*
 * Builds a small dialog that shows the title as a label above an indeterminate progress bar, with
 * a 12-pixel margin; the caller shows it and a modal one blocks in setVisible until it closes.
 */
package com.norsavia.models.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A small dialog with a running progress bar, shown while a model loads.
 */
public class LoadingModelProgressBar extends JDialog {
	private static final long serialVersionUID = 1L;

	public LoadingModelProgressBar(Frame parent, boolean modal, String title) {
		super(parent, title, modal);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(new JLabel(title), BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		setContentPane(panel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}
}

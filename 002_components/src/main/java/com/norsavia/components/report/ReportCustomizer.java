/*
 * Edits the settings of a Report bean: the HTML template and PDF paths, whether to keep the
 * previous report and the generated HTML, the page size and orientation, and the renderer with its
 * wait time. initializeCustomizer copies the bean into the fields and enables the wait field to
 * match the renderer. The browse buttons fill the path fields through a file chooser.
 * commitChanges checks the template, the report path and the wait time in that order, refuses with
 * a dialog on the first failure, and otherwise writes every field to the bean. Both methods do
 * nothing when no bean is set.
 */
package com.norsavia.components.report;

import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.ui.ExtFileChooser;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Report customizer: the HTML template, the PDF to write, the page, and the program that turns
 * the HTML into the PDF. Everything is written back only from commitChanges, after the checks.
 */
public class ReportCustomizer extends GAppBeanCustomizer {
	private static final long serialVersionUID = 1L;

	/**
	 * Offered page names; the box is editable, so any other name can be typed, and commitChanges
	 * stores it trimmed, or null when blank.
	 */
	private static final String[] PAGE_SIZES = { "Letter", "Legal", "Tabloid", "A3", "A4", "A5" };
	/**
	 * The selected index, not the text, is what the report stores, and index 1 is the one tested
	 * for the wait time; the order of these entries must stay matched to those checks.
	 */
	private static final String[] RENDERERS = { "wkhtmltopdf", "HtmlToPdf (Edge)" };

	private JLabel templateL;
	private JTextField templateTF;
	private JButton templateButton;
	private JLabel outputL;
	private JTextField outputTF;
	private JButton outputButton;
	private JCheckBox saveOldReportsCB;
	private JCheckBox saveHtmlCB;
	private JLabel pageSizeL;
	private JComboBox<String> pageSizeCB;
	private JCheckBox landscapeCB;
	private JLabel rendererL;
	private JComboBox<String> rendererCB;
	private JLabel waitL;
	private JTextField waitTF;
	private JPanel infoPanel;
	private JScrollPane infoSP;
	private JTextArea infoTA;

	public ReportCustomizer() {
		initComponents();
	}

	private void initComponents() {
		templateL = new JLabel();
		templateTF = new JTextField();
		templateButton = new JButton();
		outputL = new JLabel();
		outputTF = new JTextField();
		outputButton = new JButton();
		saveOldReportsCB = new JCheckBox();
		saveHtmlCB = new JCheckBox();
		pageSizeL = new JLabel();
		pageSizeCB = new JComboBox<>(PAGE_SIZES);
		landscapeCB = new JCheckBox();
		rendererL = new JLabel();
		rendererCB = new JComboBox<>(RENDERERS);
		waitL = new JLabel();
		waitTF = new JTextField();
		infoPanel = new JPanel();
		infoSP = new JScrollPane();
		infoTA = new JTextArea();

		templateL.setText("HTML Template :");
		templateButton.setText("...");
		// The template is picked with an open dialog; the report below uses a save dialog since
		// its file may not exist yet.
		templateButton.addActionListener(e -> chooseFile(templateTF, "html", "HTML Template", false));
		outputL.setText("PDF Report :");
		outputButton.setText("...");
		outputButton.addActionListener(e -> chooseFile(outputTF, "pdf", "PDF Report", true));
		saveOldReportsCB.setText("Keep the previous report (renamed with its date)");
		saveHtmlCB.setText("Keep the generated HTML file");
		pageSizeL.setText("Page Size :");
		// Editable, so getSelectedItem may return typed text that is not in PAGE_SIZES.
		pageSizeCB.setEditable(true);
		landscapeCB.setText("Landscape");
		rendererL.setText("PDF Renderer :");
		// Keeps the wait field enabled only while the second renderer is chosen;
		// initializeCustomizer also calls updateRendererFields after loading.
		rendererCB.addActionListener(e -> updateRendererFields());
		waitL.setText("Wait before printing (ms) :");

		infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTA.setEditable(false);
		infoTA.setLineWrap(true);
		infoTA.setWrapStyleWord(true);
		infoTA.setRows(6);
		infoTA.setText("HTML Template: the report's page; these tags are replaced when the report is made: "
				+ "<griffin-variable variable=\"Comp.Var\"/>, <griffin-table dataSourceType=\"component|file\" dataSource=\"...\" columns=\"a,b\"/>, "
				+ "<griffin-chart dataSourceType=\"component|file\" dataSource=\"...\" width=\"600\" height=\"400\"/>, "
				+ "<griffin-component component=\"...\"/> and <griffin-section>; any of them with visible=\"false\" (or a variable that is false) is left out.\n"
				+ "The template and report names may hold {{Component.Variable}} references. The HTML is written next to the template as "
				+ "_processed_<template>, then turned into the PDF by the renderer, found in the Griffin bin directory "
				+ "(bin/wkhtmltopdf, or bin/htmltopdf/HtmlToPdf, which waits the given time for the page's scripts).\n"
				+ "Page Size: as the renderer names it (Letter, A4...); left blank, the renderer's default.");
		// Shows the help text from its start.
		infoTA.setCaretPosition(0);
		infoSP.setViewportView(infoTA);
		GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
		infoPanel.setLayout(infoPanelLayout);
		infoPanelLayout.setHorizontalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
		);
		infoPanelLayout.setVerticalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(templateL)
							.addComponent(outputL)
							.addComponent(pageSizeL)
							.addComponent(rendererL))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(layout.createSequentialGroup()
								.addComponent(templateTF, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(templateButton))
							.addGroup(layout.createSequentialGroup()
								.addComponent(outputTF, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(outputButton))
							.addGroup(layout.createSequentialGroup()
								.addComponent(pageSizeCB, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
								.addGap(20)
								.addComponent(landscapeCB))
							.addGroup(layout.createSequentialGroup()
								.addComponent(rendererCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGap(20)
								.addComponent(waitL)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(waitTF, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))))
					.addComponent(saveOldReportsCB)
					.addComponent(saveHtmlCB)
					.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(templateL)
					.addComponent(templateTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(templateButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(outputL)
					.addComponent(outputTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(outputButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(pageSizeL)
					.addComponent(pageSizeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(landscapeCB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(rendererL)
					.addComponent(rendererCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(waitL)
					.addComponent(waitTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(saveOldReportsCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(saveHtmlCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);
	}

	/**
	 * Fills the field with the chosen file's absolute path only when the dialog is approved; on
	 * cancel the field keeps its text.
	 */
	private void chooseFile(JTextField field, String extension, String description, boolean save) {
		ExtFileChooser chooser = new ExtFileChooser(extension, description);
		int result = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION)
			field.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	/**
	 * Only disables the wait label and field; whatever they hold is still read by commitChanges.
	 */
	private void updateRendererFields() {
		boolean htmlToPdf = rendererCB.getSelectedIndex() == 1;
		waitL.setEnabled(htmlToPdf);
		waitTF.setEnabled(htmlToPdf);
	}

	@Override
	protected void initializeCustomizer() {
		// With no bean nothing is loaded and the fields keep their current content.
		if (bean == null) return;
		Report report = (Report) bean;
		templateTF.setText(report.getTemplateFile());
		outputTF.setText(report.getOutputFile());
		saveOldReportsCB.setSelected(report.isSaveOldReports());
		saveHtmlCB.setSelected(report.isSaveGeneratedHtmlFile());
		// A null page size is shown as a blank entry in the editable box.
		pageSizeCB.setSelectedItem(report.getPageSize() == null ? "" : report.getPageSize());
		landscapeCB.setSelected(report.isLandscapeOrientiation());
		// Any value but 0 is the HtmlToPdf renderer, as Report reads it.
		rendererCB.setSelectedIndex(report.getHtmlRenderer() == 0 ? 0 : 1);
		// The wait time is shown as plain decimal digits, the form commitChanges parses back.
		waitTF.setText(Integer.toString(report.getHtmlRendererWaitTimeMs()));
		updateRendererFields();
	}

	/**
	 * Shows the error and returns false, so each check in commitChanges can end with a single
	 * return statement.
	 */
	private boolean refuse(String message, String title) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
		return false;
	}

	@Override
	public boolean commitChanges() {
		// With no bean the commit is accepted and nothing is written.
		if (bean == null) return true;
		Report report = (Report) bean;

		String template = templateTF.getText().trim();
		// A blank template path is refused before the file check below.
		if (template.isEmpty())
			return refuse("Choose the HTML template", "No template");
		// A name with {{...}} references is known only when the app runs.
		if (!template.contains("{{") && !new File(template).isFile())
			return refuse("The template " + template + " does not exist", "Template not found");
		// The report path only needs to be non-blank; whether its file or folder exists is not
		// checked here.
		String output = outputTF.getText().trim();
		if (output.isEmpty())
			return refuse("Choose the PDF report file", "No report file");
		// A negative value is sent to the same handler as text that is not a number, so "-5" and
		// "abc" are treated alike.
		int waitMs;
		try {
			waitMs = Integer.parseInt(waitTF.getText().trim());
			if (waitMs < 0)
				throw new NumberFormatException();
		} catch (NumberFormatException ex) {
			// With the second renderer a bad wait time is refused; with the first, the text is
			// ignored and the bean's stored wait time is kept, so "abc" with a stored 500 leaves
			// 500.
			if (rendererCB.getSelectedIndex() == 1)
				return refuse("The wait time must be a whole number of milliseconds, 0 or more", "Invalid wait time");
			waitMs = report.getHtmlRendererWaitTimeMs();
		}

		// Read as an object because the editable box may hold typed text; "  A4 " is stored as
		// "A4" and a blank or null entry as null.
		Object pageSize = pageSizeCB.getSelectedItem();
		report.setTemplateFile(template);
		report.setOutputFile(output);
		report.setSaveOldReports(saveOldReportsCB.isSelected());
		report.setSaveGeneratedHtmlFile(saveHtmlCB.isSelected());
		report.setPageSize(pageSize == null || pageSize.toString().trim().isEmpty() ? null : pageSize.toString().trim());
		report.setLandscapeOrientiation(landscapeCB.isSelected());
		// Stores the index as is: 0 for the first renderer, 1 for the second.
		report.setHtmlRenderer(rendererCB.getSelectedIndex());
		report.setHtmlRendererWaitTimeMs(waitMs);
		return true;
	}
}

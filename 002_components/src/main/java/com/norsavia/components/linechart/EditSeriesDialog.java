/*
 * Edits one SeriesInfo in a modal dialog. The constructor fills the controls from the series and
 * from the chart's axes. The colour swatch and the two Draw check boxes only change local state
 * while the user works; the OK handler alone checks the variable and then writes every control
 * back into the series before closing. showDialog blocks until the dialog closes and returns the
 * status left by doClose. The variable kind is fixed when the dialog is built (1 for a number, 3
 * for a number array) and selects the field caption, the help text and the check run on OK.
 */
package com.norsavia.components.linechart;

import com.norsavia.components.barchart.AxisInfo;
import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.utils.ui.ChartPointType;
import com.norsavia.utils.ui.LineType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

/**
 * Modal dialog that edits one chart line (series): its label, its variable, and how the line and
 * its points are drawn. OK writes the entries into the given series (showDialog returns RET_OK);
 * Cancel leaves it as it was (RET_CANCEL). OK refuses a variable that is not of the chart's kind.
 */
public class EditSeriesDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/** Return status returned for the OK button */
	public static final int RET_OK = 0;
	/** Return status returned for the Cancel button, or when the dialog is closed */
	public static final int RET_CANCEL = 1;

	/**
	 * Used only on OK, to check the chosen variable against the design.
	 */
	private final Design design;
	/**
	 * The caller's own object, edited in place on OK; getSeries returns this same reference.
	 */
	private final SeriesInfo series;
	/**
	 * Must be assigned before initComponents runs, because initComponents reads it for the caption
	 * and the help text.
	 */
	private final int variableType;
	/**
	 * Working colour that reaches the series only on OK, so picking a colour and then cancelling
	 * leaves the series' colour as it was.
	 */
	private Color color;
	/**
	 * Starts as RET_CANCEL because closing the window never calls doClose, so a closed window
	 * still reports a cancel.
	 */
	private int returnStatus = RET_CANCEL;

	private JLabel labelL;
	private JTextField labelTF;
	private JLabel variableL;
	private DesignVariableTextField variableTF;
	private JLabel colorL;
	private JLabel colorSwatch;
	private JLabel axisL;
	private JComboBox<String> axisCB;
	private JCheckBox lineVisibleCB;
	private JLabel lineTypeL;
	private JComboBox<LineType> lineTypeCB;
	private JLabel lineWidthL;
	private JSpinner lineWidthSpinner;
	private JCheckBox pointVisibleCB;
	private JLabel pointTypeL;
	private JComboBox<ChartPointType> pointTypeCB;
	private JLabel pointSizeL;
	private JSpinner pointSizeSpinner;
	private JCheckBox pointFilledCB;
	private JPanel infoPanel;
	private JScrollPane infoSP;
	private JTextArea infoTA;
	private JButton okButton;
	private JButton cancelButton;

	/**
	 * A dialog for a line chart's line: its variable is a number variable.
	 */
	public EditSeriesDialog(Window parent, Design design, AxisInfo[] axes, SeriesInfo series) {
		// Delegates with variable type 1, so the line's variable must be a number variable.
		this(parent, design, axes, series, 1);
	}

	/**
	 * @param variableType the kind of variable the line plots, as DesignVariableChooser numbers
	 *        them: 1 a number, 3 a number array
	 */
	protected EditSeriesDialog(Window parent, Design design, AxisInfo[] axes, SeriesInfo series, int variableType) {
		// Application modality makes setVisible(true) in showDialog block until the dialog is
		// hidden.
		super(parent, "Chart Line", ModalityType.APPLICATION_MODAL);
		this.design = design;
		this.series = series;
		this.variableType = variableType;
		// Runs after the fields above are set because it reads variableType.
		initComponents();

		variableTF.setDesign(design);
		variableTF.setVariableType(variableType);
		DefaultComboBoxModel<String> axisModel = new DefaultComboBoxModel<>();
		// A null axes array leaves the model empty, which the check below handles.
		for (int i = 0; axes != null && i < axes.length; i++) {
			String label = axes[i].getLabel() == null ? "" : axes[i].getLabel().trim();
			// Entries are numbered from 1, with the trimmed label appended when there is one; e.g.
			// labels "Temp" and null give "1 - Temp" and "2".
			axisModel.addElement((i + 1) + (label.isEmpty() ? "" : " - " + label));
		}
		// With no axes the combo still gets one entry, so index 0 is always selectable and OK
		// stores axis 0.
		if (axisModel.getSize() == 0)
			axisModel.addElement("1");
		axisCB.setModel(axisModel);

		labelTF.setText(series.getLabel());
		variableTF.setSelectedVariable(series.getVariable());
		color = series.getColor();
		colorSwatch.setBackground(color);
		// A stored index outside the entries falls back to the first axis; e.g. index 3 with two
		// axes shows entry 1 and, after OK, stores 0.
		axisCB.setSelectedIndex(series.getAxisIndex() >= 0 && series.getAxisIndex() < axisModel.getSize() ? series.getAxisIndex() : 0);
		lineVisibleCB.setSelected(series.isLineVisible());
		lineTypeCB.setSelectedItem(series.getLineType());
		// Clamped to the spinner model's 1..20 range, e.g. a width of 0 shows as 1 and a width of
		// 25 as 20; the autoboxed value is an Integer, as the cast in okButtonActionPerformed
		// expects.
		lineWidthSpinner.setValue(Math.max(1, Math.min(20, series.getLineWidth())));
		pointVisibleCB.setSelected(series.isPointVisible());
		pointTypeCB.setSelectedItem(series.getPointType());
		// Applies the same clamping to the point size, using the 1..30 range of its spinner.
		pointSizeSpinner.setValue(Math.max(1, Math.min(30, series.getPointSize())));
		pointFilledCB.setSelected(series.isPointFilled());
		// Called once the check boxes hold the series' values, so the dependent controls start
		// enabled or disabled to match.
		updateEnabled();

		// Pressing Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);
		// Sizes the dialog to the filled-in controls before centring it over parent.
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Creates and lays out the controls: the label, variable, colour and axis rows sit above a
	 * line column and a point column, followed by the help panel and right-aligned OK and Cancel
	 * buttons.
	 */
	private void initComponents() {
		labelL = new JLabel();
		labelTF = new JTextField();
		variableL = new JLabel();
		variableTF = new DesignVariableTextField();
		colorL = new JLabel();
		colorSwatch = new JLabel();
		axisL = new JLabel();
		axisCB = new JComboBox<>();
		lineVisibleCB = new JCheckBox();
		lineTypeL = new JLabel();
		lineTypeCB = new JComboBox<>(LineType.values());
		lineWidthL = new JLabel();
		// The start values 2 and 5 are replaced by the constructor with the series' clamped
		// values.
		lineWidthSpinner = new JSpinner(new SpinnerNumberModel(2, 1, 20, 1));
		pointVisibleCB = new JCheckBox();
		pointTypeL = new JLabel();
		pointTypeCB = new JComboBox<>(ChartPointType.values());
		pointSizeL = new JLabel();
		pointSizeSpinner = new JSpinner(new SpinnerNumberModel(5, 1, 30, 1));
		pointFilledCB = new JCheckBox();
		infoPanel = new JPanel();
		infoSP = new JScrollPane();
		infoTA = new JTextArea();
		okButton = new JButton();
		cancelButton = new JButton();

		// Closing the window disposes the dialog without touching returnStatus, so showDialog
		// returns RET_CANCEL.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		labelL.setText("Label :");
		labelTF.setColumns(20);
		// Type 3 gets the array caption; any other type gets the plain one.
		variableL.setText(variableType == 3 ? "Array Variable :" : "Variable :");
		colorL.setText("Color :");
		// An opaque label with a bevel border serves as the colour swatch, and its background is
		// the colour shown.
		colorSwatch.setBorder(BorderFactory.createBevelBorder(0));
		colorSwatch.setOpaque(true);
		colorSwatch.setPreferredSize(new Dimension(50, 22));
		colorSwatch.setToolTipText("Click to choose the colour");
		colorSwatch.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// The chooser opens on the working colour and returns null on cancel, which keeps
				// the current colour.
				Color newColor = JColorChooser.showDialog(EditSeriesDialog.this, "Line Color", color);
				if (newColor != null) {
					color = newColor;
					colorSwatch.setBackground(newColor);
				}
			}
		});
		axisL.setText("Y Axis :");
		lineVisibleCB.setText("Draw Line");
		// Both Draw check boxes re-run updateEnabled so their sub-controls follow them at once.
		lineVisibleCB.addActionListener(e -> updateEnabled());
		lineTypeL.setText("Line Type :");
		lineWidthL.setText("Line Width :");
		pointVisibleCB.setText("Draw Points");
		pointVisibleCB.addActionListener(e -> updateEnabled());
		pointTypeL.setText("Point Type :");
		pointSizeL.setText("Point Size :");
		pointFilledCB.setText("Filled Points");

		infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTA.setEditable(false);
		infoTA.setLineWrap(true);
		infoTA.setWrapStyleWord(true);
		infoTA.setRows(5);
		// The help text follows variableType in the same way as the caption.
		infoTA.setText("Label: the name of the line in the legend; left blank, the variable's name is used.\n"
				+ (variableType == 3
						? "Array Variable: a number array; its values are plotted against the chart's X array, element by element.\n"
						: "Variable: a number variable; its value is added to the line on every update.\n")
				+ "Y Axis: the axis, of the chart's Y axes, the line is scaled against.\n"
				+ "Draw Line / Draw Points: a line can be drawn as a line, as points, or both; the line's width "
				+ "and the points' size are in pixels. Click the colour to change it.");
		// Moves the caret to the start so the help text is shown from its first line.
		infoTA.setCaretPosition(0);
		infoSP.setViewportView(infoTA);

		GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
		infoPanel.setLayout(infoPanelLayout);
		infoPanelLayout.setHorizontalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
		);
		infoPanelLayout.setVerticalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);

		okButton.setText("OK");
		// OK leaves the dialog open when the variable is refused; Cancel always closes with
		// RET_CANCEL.
		okButton.addActionListener(e -> okButtonActionPerformed());
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(e -> doClose(RET_CANCEL));

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(labelL)
							.addComponent(variableL)
							.addComponent(colorL)
							.addComponent(axisL))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(labelTF, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
							.addComponent(variableTF, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
							.addComponent(colorSwatch, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
							.addComponent(axisCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(lineVisibleCB)
							.addGroup(layout.createSequentialGroup()
								.addGap(20)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(lineTypeL)
									.addComponent(lineWidthL))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(lineTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
									.addComponent(lineWidthSpinner, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))))
						.addGap(30)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(pointVisibleCB)
							.addGroup(layout.createSequentialGroup()
								.addGap(20)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(pointTypeL)
									.addComponent(pointSizeL))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(pointTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
									.addComponent(pointSizeSpinner, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)))
							.addGroup(layout.createSequentialGroup()
								.addGap(20)
								.addComponent(pointFilledCB))))
					.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addComponent(okButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cancelButton)))
				.addContainerGap())
		);
		// Gives OK and Cancel the same size.
		layout.linkSize(okButton, cancelButton);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(labelL)
					.addComponent(labelTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(variableL)
					.addComponent(variableTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
					.addComponent(colorL)
					.addComponent(colorSwatch, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(axisL)
					.addComponent(axisCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(lineVisibleCB)
					.addComponent(pointVisibleCB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(lineTypeL)
					.addComponent(lineTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(pointTypeL)
					.addComponent(pointTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(lineWidthL)
					.addComponent(lineWidthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(pointSizeL)
					.addComponent(pointSizeSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(pointFilledCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(okButton)
					.addComponent(cancelButton))
				.addContainerGap())
		);
	}

	/**
	 * Only enables or disables controls; the values in disabled controls are kept and are still
	 * written to the series on OK.
	 */
	private void updateEnabled() {
		lineTypeCB.setEnabled(lineVisibleCB.isSelected());
		lineWidthSpinner.setEnabled(lineVisibleCB.isSelected());
		pointTypeCB.setEnabled(pointVisibleCB.isSelected());
		pointSizeSpinner.setEnabled(pointVisibleCB.isSelected());
		pointFilledCB.setEnabled(pointVisibleCB.isSelected());
	}

	private void okButtonActionPerformed() {
		String variable = variableTF.getSelectedVariable().trim();
		// The check follows variableType: type 3 must be a number array variable, and any other
		// type a number variable.
		boolean valid = variableType == 3 ? design.isValidNumberArrayVariable(variable) : design.isValidNumberVariable(variable);
		if (!valid) {
			JOptionPane.showMessageDialog(this,
					"'" + variable + "' is not a valid " + (variableType == 3 ? "number array variable" : "number variable"),
					"Invalid variable", JOptionPane.ERROR_MESSAGE);
			// Returning without calling doClose keeps the dialog open and leaves the series
			// untouched.
			return;
		}
		String label = labelTF.getText().trim();
		// A blank label becomes the variable name; e.g. label "  " with variable "Temp1" stores
		// "Temp1".
		series.setLabel(label.isEmpty() ? variable : label);
		series.setVariable(variable);
		series.setColor(color);
		// Stores the combo index, which is 0 when the dialog was built with no axes.
		series.setAxisIndex(axisCB.getSelectedIndex());
		series.setLineVisible(lineVisibleCB.isSelected());
		series.setLineType((LineType) lineTypeCB.getSelectedItem());
		// The spinner holds Integer values from its SpinnerNumberModel, so the cast matches.
		series.setLineWidth((Integer) lineWidthSpinner.getValue());
		series.setPointVisible(pointVisibleCB.isSelected());
		series.setPointType((ChartPointType) pointTypeCB.getSelectedItem());
		series.setPointSize((Integer) pointSizeSpinner.getValue());
		series.setPointFilled(pointFilledCB.isSelected());
		doClose(RET_OK);
	}

	/**
	 * Sets the status before hiding because setVisible(false) ends the wait in showDialog, which
	 * reads the status next.
	 */
	private void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 * @return RET_OK (0) after OK, RET_CANCEL (1) after Cancel or closing it
	 */
	public int showDialog() {
		// Blocks here while the modal dialog is shown; on return, returnStatus is RET_OK only if
		// OK passed its check.
		setVisible(true);
		return returnStatus;
	}

	/**
	 * @return the series given to the dialog, with the entries written into it after OK
	 */
	public SeriesInfo getSeries() {
		// Returns the object passed to the constructor, not a new one.
		return series;
	}
}

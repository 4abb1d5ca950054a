/*
 * Swing customizer panel that edits a SISOMpc bean: the model choice, the time-horizon blocks, one
 * manipulated variable (MV) and one controlled variable (CV). initComponents builds the form once
 * in the constructor. initializeCustomizer later casts the inherited bean to SISOMpc, fills the
 * model list and loads every field. commitChanges writes the fields back in order and returns
 * false at the first invalid one. Choosing a model can pre-fill MV/CV names and MV limits, and the
 * two buttons open dialogs built from the bean's PSO settings and test config. Both buttons and
 * commitChanges use mpc, so they depend on initializeCustomizer having run with a non-null bean.
 */
package com.norsavia.components.sisompc;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ModelFile;
import com.norsavia.optimizers.pso.visualize.PSOSettingsDialog;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * Extends GAppBeanCustomizer, which supplies the bean field read in initializeCustomizer and the
 * two overridden hooks.
 */
public class SISOMpcCustomizer extends GAppBeanCustomizer
{
	/**
	 * Only builds the widgets; no bean data is shown until initializeCustomizer runs.
	 */
	public SISOMpcCustomizer()
	{
		super();
		
		initComponents();
	}
	
	/**
	 * Creates every widget and lays out three areas with GroupLayout. The top rows hold the model
	 * combo and the time-horizon field, the next panel holds the MV fields, and the last panel
	 * holds the CV fields, the objective-type legend and the two buttons. The numeric fields are
	 * DesignVariableTextFields so they can hold a design variable reference as well as a literal,
	 * and only the two name fields are plain text fields.
	 */
	private void initComponents()
	{
		modelComboBox = new javax.swing.JComboBox();
		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		timeHorizonTF = new javax.swing.JTextField();
		jPanel1 = new javax.swing.JPanel();
		jLabel3 = new javax.swing.JLabel();
		mvNameTF = new javax.swing.JTextField();
		jLabel5 = new javax.swing.JLabel();
		mvValTF = new DesignVariableTextField();
		jLabel6 = new javax.swing.JLabel();
		mvMinTF = new DesignVariableTextField();
		jLabel7 = new javax.swing.JLabel();
		jLabel8 = new javax.swing.JLabel();
		jLabel9 = new javax.swing.JLabel();
		mvMaxTF = new DesignVariableTextField();
		mvROCTF = new DesignVariableTextField();
		mvDeadbandTF = new DesignVariableTextField();
		jPanel2 = new javax.swing.JPanel();
		jPanel5 = new javax.swing.JPanel();
		jLabel4 = new javax.swing.JLabel();
		jLabel11 = new javax.swing.JLabel();
		cvNameTF = new javax.swing.JTextField();
		jLabel12 = new javax.swing.JLabel();
		cvValTF = new DesignVariableTextField();
		jLabel13 = new javax.swing.JLabel();
		cvDeadbandTF = new DesignVariableTextField();
		jLabel14 = new javax.swing.JLabel();
		cvObjTypeTF = new DesignVariableTextField();
		jLabel15 = new javax.swing.JLabel();
		cvObjParam1TF = new DesignVariableTextField();
		jLabel16 = new javax.swing.JLabel();
		cvObjParam2TF = new DesignVariableTextField();
		testButton = new javax.swing.JButton();
		optSettingsB = new javax.swing.JButton();
		jLabel10 = new javax.swing.JLabel();

		// Every selection change, including one made in code, goes through modelSelectionUpdate.
		modelComboBox.addActionListener(new java.awt.event.ActionListener()
							{
								public void actionPerformed(java.awt.event.ActionEvent evt)
	{
		modelComboBoxActionPerformed(evt);
	}
							});

		jLabel1.setText("Model :");

		jLabel2.setText("Time Horizon : ");

		// Titled panel grouping the six MV rows: name, current value, min, max, rate of change and
		// deadband.
		jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(
				"Manipulated Variable"));

		jLabel3.setText("Name :");

		jLabel5.setText("Current Value :");

		jLabel6.setText("Control Min :");

		jLabel7.setText("Control Max :");

		jLabel8.setText("Max Rate Of Change :");

		jLabel9.setText("Deadband :");

		GroupLayout jPanel1Layout = 
			new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// Horizontally, a column of labels sits beside a column of fields that can stretch up to
		// Short.MAX_VALUE. mvValTF alone has a preferred width of 625, which sets how wide the
		// field column wants to be.
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jLabel9)
								.addComponent(jLabel8)
								.addComponent(jLabel7)
								.addComponent(jLabel6)
								.addComponent(jLabel5)
								.addComponent(jLabel3))
						.addGap(15, 15, 15)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(mvDeadbandTF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(mvROCTF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(mvMaxTF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(mvMinTF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(mvValTF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 625, Short.MAX_VALUE)
								.addComponent(mvNameTF, GroupLayout.Alignment.TRAILING))));
		// Vertically, one row per label/field pair in the same order as the labels, with the value
		// fields fixed at 19 pixels high.
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(mvNameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel3))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jLabel5, GroupLayout.Alignment.TRAILING)
								.addComponent(mvValTF, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jLabel6)
								.addComponent(mvMinTF, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jLabel7)
								.addComponent(mvMaxTF, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jLabel8)
								.addComponent(mvROCTF, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jLabel9)
								.addComponent(mvDeadbandTF, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
						.addGap(4, 4, 4)));
		jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(
				"Controlled Variable"));
		jPanel5.setBorder(javax.swing.BorderFactory
								  .createTitledBorder("Objective Type Values"));
		// User-facing legend for the objective-type codes 0 to 4; commitChanges only checks that
		// the entered type is a valid number variable and does not check this range.
		jLabel4.setText("<html>&nbsp;&nbsp;&nbsp;0 - None (value is ignored)<br>"
				+ " &nbsp;&nbsp;&nbsp;1 - Maximize target<br>"
				+ " &nbsp;&nbsp;&nbsp;2 - Minimize target<br>"
				+ " &nbsp;&nbsp;&nbsp;3 - Move to the setpoint defined in Parameter1<br>"
				+ " &nbsp;&nbsp;&nbsp;4 - Move to a range defined by Parameter1 (Min) and Parameter2 (Max)<br> </html>");

		GroupLayout jPanel5Layout = 
			new GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		// The legend label prefers a width of 735 and fills the panel horizontally.
		jPanel5Layout.setHorizontalGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, 735, Short.MAX_VALUE));
		jPanel5Layout.setVerticalGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
		jLabel11.setText("Name :");

		jLabel12.setText("Current Value :");

		jLabel13.setText("Deadband :");

		jLabel14.setText("Objective Type :");

		jLabel15.setText("Objective Parameter 1 :");

		jLabel16.setText("Objective Parameter 2 :");

		testButton.setText("Test");
		// Opens or raises the test dialog for the current model and horizon.
		testButton.addActionListener(new java.awt.event.ActionListener()
								   {
									   public void actionPerformed(java.awt.event.ActionEvent evt)
	{
		testButtonActionPerformed(evt);
	}
								   });

		optSettingsB.setText("Optimizer Settings");
		// Opens the PSO settings editor for the bean's optimizer settings.
		optSettingsB
				.addActionListener(new java.awt.event.ActionListener()
								   {
									   public void actionPerformed(java.awt.event.ActionEvent evt)
	{
		optSettingsBActionPerformed(evt);
	}
								   });

		GroupLayout jPanel2Layout = 
			new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		// CV labels and fields use the same two-column scheme as the MV panel. Below them, the
		// legend panel spans the full width, and the settings button sits left and the test button
		// right with a stretchable gap between.
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jLabel16)
								.addComponent(jLabel15)
								.addComponent(jLabel14)
								.addComponent(jLabel13)
								.addComponent(jLabel12)
								.addComponent(jLabel11))
						.addGap(12, 12, 12)
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(cvNameTF, GroupLayout.Alignment.TRAILING)
								.addComponent(cvValTF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cvDeadbandTF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cvObjTypeTF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cvObjParam1TF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cvObjParam2TF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap())
				.addGroup(GroupLayout.Alignment.TRAILING,
						jPanel2Layout.createSequentialGroup()
								.addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGap(1, 1, 1))
				.addGroup(GroupLayout.Alignment.TRAILING,
						jPanel2Layout.createSequentialGroup()
								.addComponent(optSettingsB)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
								.addComponent(testButton)
								.addContainerGap()));
		// Rows run top to bottom as name, value, deadband, objective type, parameter 1, parameter
		// 2, legend, then the button row.
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel11)
								.addComponent(cvNameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jLabel12)
								.addComponent(cvValTF, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jLabel13)
								.addComponent(cvDeadbandTF, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(cvObjTypeTF, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel14))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jLabel15)
								.addComponent(cvObjParam1TF, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(cvObjParam2TF, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel16))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(testButton)
								.addComponent(optSettingsB))
						.addContainerGap()));
		// Hint shown under the time-horizon field, describing the comma-separated integer format
		// that toIntArray parses.
		jLabel10.setText("( Comma separated time steps in seconds )");

		GroupLayout layout = 
			new GroupLayout(this);
		setLayout(layout);
		// The whole customizer stacks: model row, horizon row, hint (indented 125 pixels), MV
		// panel, CV panel; only the CV panel grows vertically.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jLabel2)
								.addComponent(jLabel1))
						.addGap(42, 42, 42)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(timeHorizonTF, GroupLayout.Alignment.TRAILING)
								.addComponent(modelComboBox, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap())
				.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(layout.createSequentialGroup()
						.addGap(125, 125, 125)
						.addComponent(jLabel10, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGap(12, 12, 12)));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel1)
								.addComponent(modelComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel2)
								.addComponent(timeHorizonTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGap(3, 3, 3)
						.addComponent(jLabel10)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		}
	
	/**
	 * Delegates so the same refresh logic runs however the combo's action event was raised.
	 */
	private void modelComboBoxActionPerformed(ActionEvent evt)
	{
		modelSelectionUpdate();
    }
	
	/**
	 * Holds the test dialog between clicks so one instance is reused while it is still
	 * displayable.
	 */
	SISOMpcTestDialog testDialog = null;
	/**
	 * Validates the horizon text, then shows the test dialog; any exception on the way is reported
	 * in one error box.
	 */
	private void testButtonActionPerformed(ActionEvent evt)
	{
		// The horizon is parsed even when an existing dialog is reused, so an invalid horizon
		// still produces the error message. A reused dialog keeps the model and time steps it was
		// built with.
		try
			{
				// validate time steps
				
				int[] timeSteps = toIntArray(timeHorizonTF.getText());
				
	// if testdialog is valid, show it on top
			if ((testDialog != null)&&(testDialog.isDisplayable()))
				{
					// isDisplayable becomes false once the dialog is disposed, which sends the
					// next click to the else branch and a freshly built dialog.
					testDialog.setVisible(true);
					testDialog.toFront();
				}
				else
				{
					// Built from the current combo selection, the parsed steps and the bean's PSO
					// settings and test config. A null selection throws at toString and lands in
					// the catch below.
					testDialog = 
							new SISOMpcTestDialog(
									      modelComboBox.getSelectedItem().toString(),
									      timeSteps,
									      mpc.getPSOSettings(),
									      mpc.getTestConfig());
				GuiUtilities.setWindowIcons(testDialog);
				testDialog.setLocationRelativeTo(this);
				testDialog.setVisible(true);
				}
			}
		catch(Exception ex)
			{
				// Appends the exception message to a generic hint, so parse failures and
				// missing-model failures share this box.
				JOptionPane.showMessageDialog(this, "Select a valid model and enter a valid time horizon. " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
	}
	
	
	private void optSettingsBActionPerformed(ActionEvent evt)
	{
		// Owned by the window containing this panel and given the bean's own settings object,
		// which it presumably edits in place since nothing is copied back here.
		PSOSettingsDialog dialog = 
				new PSOSettingsDialog(
						      SwingUtilities.getWindowAncestor(this),
						      mpc.getPSOSettings());
		dialog.setVisible(true);
	}
	
	/**
	 * Loads the bean into the form; returns at once when no bean has been assigned, leaving mpc
	 * unset.
	 */
	@Override
	protected void initializeCustomizer()
	{
		if (bean == null) return;
		
		// The rest of the class reads and writes the bean through this typed reference.
		mpc =  (SISOMpc)bean;
		
		// all model names
		
		String[] modelNames = PlatformSettings.GetModelNames();
		
		// FOPDT model names only
		ArrayList<String> allModelNames = new ArrayList<String>();			
		
		// A bean with no model gets a leading blank entry, so the combo can show an empty choice.
		if ((mpc.getModelName() == null)||(mpc.getModelName().equals("")))
			allModelNames.add("");
		// fill array with model file names
		for (String modelName : modelNames)
			{
				try
					{					
						// Each registered model name is opened as a ModelFile to inspect the class
						// it declares.
						ModelFile modelFile = new ModelFile(modelName);						
						// Only models whose class is the FOPDT model class are offered; any file
						// that fails to open or read throws and is skipped by the empty catch.
						if (modelFile.getModelClassName().equals("com.norsavia.models.FOPDT.FOPDTModel"))
							allModelNames.add(modelName);
					}
				// if an exception occurrs, means its not recognizable etc so dont add it to list
				catch(Exception ex) 
					{
					}
			}
		// get array
		modelNames = allModelNames.toArray(new String[0]);
		
		// add current model to it (incase it was removed from list)
		modelNames = TextUtils.AddStringToArrayCheckIgnoreCase(modelNames, mpc.getModelName());
		
		// The filtered names replace the combo's contents, and up to 30 rows show before
		// scrolling.
		modelComboBox.setModel(new DefaultComboBoxModel<Object>(modelNames));		
		modelComboBox.setMaximumRowCount(30);		
		
		// JComboBox fires its action listeners when the selection is set, so this can run
		// modelSelectionUpdate before the MV/CV fields below are loaded, and it records
		// lastModelSelection.
		if ((mpc.getModelName() != null)&&(!mpc.getModelName().equals("")))
			modelComboBox.setSelectedItem(mpc.getModelName());
		else
			modelComboBox.setSelectedItem(null);

		// Horizon blocks are shown as ", "-joined integers, for example {1, 5, 10} becomes "1, 5,
		// 10"; commitChanges reads that text back with toIntArray.
		timeHorizonTF.setText(toString(mpc.getTimeHorizonBlocksSeconds()));
		// Every design-variable field is bound to the bean's design and given the same variable
		// type before any value is selected into it.
		for (DesignVariableTextField field : new DesignVariableTextField[] { mvValTF, mvDeadbandTF, mvMinTF, mvMaxTF, mvROCTF,
				cvValTF, cvDeadbandTF, cvObjTypeTF, cvObjParam1TF, cvObjParam2TF }) {
			field.setDesign(mpc.getDesign());
			field.setVariableType(1);
		}
		
		// ------------------------------
		//  MV
		// ------------------------------
		mvNameTF.setText(mpc.getMV().getName());
		// The MV values are loaded as the bean's stored variable strings, so a field may show a
		// design variable reference rather than a number.
		mvValTF.setSelectedVariable(mpc.getMV().getCurrentValue());
		mvDeadbandTF.setSelectedVariable(mpc.getMV().getDeadband());
		mvMinTF.setSelectedVariable(mpc.getMV().getMin());
		mvMaxTF.setSelectedVariable(mpc.getMV().getMax());
		mvROCTF.setSelectedVariable(mpc.getMV().getMaxRateOfChange());
		
		// ------------------------------
		//  CV
		// ------------------------------        
		cvNameTF.setText(mpc.getCV().getName());
		// The CV rows load the same way as the MV rows; CV has no min, max or rate-of-change rows.
		cvValTF.setSelectedVariable(mpc.getCV().getCurrentValue());
		cvDeadbandTF.setSelectedVariable(mpc.getCV().getDeadband());
		
		cvObjTypeTF.setSelectedVariable(mpc.getCV().getObjectiveType());
		cvObjParam1TF.setSelectedVariable(mpc.getCV().getObjectiveParameter());
		cvObjParam2TF.setSelectedVariable(mpc.getCV().getObjectiveSecondParameter());
	}
	
	/**
	 * Joins the values with ", " and no trailing separator; for {3, 7} it gives "3, 7", and an
	 * empty array gives "".
	 */
	private String toString(int[] values)
	{
		StringBuilder buff = new StringBuilder();
		for(int i = 0; i < values.length; i++)
			{
				if (i > 0) buff.append(", ");				
				buff.append(Integer.toString(values[i]));
			}
		return buff.toString();
	}
	
	/**
	 * Splits on commas with TextUtils.tokenize and parses each token with Integer.parseInt. A
	 * token such as "1.5" or "abc" throws NumberFormatException, which commitChanges catches and
	 * testButtonActionPerformed reports.
	 */
	private int[] toIntArray(String text) throws NumberFormatException
	{
		// inputs
		String[] toks = TextUtils.tokenize(text, ',', true);
		
		// temp retval
		int[] retval = new int[toks.length];
		// The result has exactly one entry per token, in input order.
		for(int i = 0; i < retval.length; i++)
			retval[i] = Integer.parseInt(toks[i]);
		return retval;
	}
	
	// control
	SISOMpc mpc;
	
	/**
	 * Last model name acted on by modelSelectionUpdate; re-selecting the same name is ignored, so
	 * names already filled in are not overwritten again.
	 */
	String lastModelSelection = null;
	
	// Variables declaration - do not modify
    private DesignVariableTextField cvDeadbandTF;
    private javax.swing.JTextField cvNameTF;
    private DesignVariableTextField cvObjParam1TF;
    private DesignVariableTextField cvObjParam2TF;
    private DesignVariableTextField cvObjTypeTF;
    private DesignVariableTextField cvValTF;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel5;
    /**
     * Raw-typed combo; its items are the String names set in initializeCustomizer.
     */
    private javax.swing.JComboBox modelComboBox;
    private DesignVariableTextField mvDeadbandTF;
    private DesignVariableTextField mvMaxTF;
    private DesignVariableTextField mvMinTF;
    private javax.swing.JTextField mvNameTF;
    private DesignVariableTextField mvROCTF;
    private DesignVariableTextField mvValTF;
    private javax.swing.JButton optSettingsB;
    private javax.swing.JButton testButton;
    private javax.swing.JTextField timeHorizonTF;

	/**
	 * Reacts to a non-blank model selection that differs from the previous one by loading the
	 * model from ModelCache. MV/CV fields still holding the placeholder names "mv" and "cv" are
	 * filled from the model when it has exactly one input or output.
	 */
	private void modelSelectionUpdate()
	{
		// A null or blank selection does nothing, not even resetting lastModelSelection.
		if ((modelComboBox.getSelectedItem() != null)&&(!modelComboBox.getSelectedItem().toString().equals("")))
			{
				String modelSelection = modelComboBox.getSelectedItem().toString();
				// The last selection is recorded before loading, so a model that fails to load is
				// not retried until another name is chosen in between.
				if (modelSelection.equals(lastModelSelection)) return;
				lastModelSelection = modelSelection;
				
				try
					{
						// Any failure from the cache or the model getters is reported and also
						// printed to standard error.
						IModel model = ModelCache.getModel(modelSelection);
						
						// inputs
						String[] inNames = model.getInputNames();
						double[] inMins = model.getInputMins();
						double[] inMaxs = model.getInputMaxs();
						
						// update mv if only have one input 
						if ((inNames.length == 1)&&(mvNameTF.getText().trim().equals("mv")))
							{
								// Example: a single input named "valve" with min 0 and max 100
								// sets the name to "valve", min to "0.0" and max to "100.0",
								// because ""+double keeps the decimal. The current value, deadband
								// and rate of change are left unchanged.
								mvNameTF.setText(inNames[0]);
								mvMinTF.setSelectedVariable(""+inMins[0]);
								mvMaxTF.setSelectedVariable(""+inMaxs[0]);								
							}
						
						// outputs
						String[] outNames = model.getOutputNames();
						
						// update cv if only have one output
						if ((outNames.length == 1)&&(cvNameTF.getText().trim().equals("cv")))
							cvNameTF.setText(outNames[0]);
					}
				catch(Exception ex)
					{
						// Shown for any exception thrown while reading the model; the fields may
						// already be partly updated.
						JOptionPane.showMessageDialog(this, "Error selecting model: " + ex.getMessage(),
													  "Error",
													  JOptionPane.ERROR_MESSAGE);
						ex.printStackTrace(System.err);
					}
			}
				
	}
	
	
	/**
	 * Writes the form into the bean field by field and returns false at the first invalid entry
	 * after showing why. Values are stored as each check passes, so a false return leaves the
	 * earlier fields already written to the bean.
	 */
	@Override
	public boolean commitChanges()
	{	
		// model name
		mpc.setModelName(modelComboBox.getSelectedItem() == null ? "" : modelComboBox.getSelectedItem().toString());
		
		// time horizon
		try
			{
			// The model name has already been stored at this point, even if the horizon fails to
			// parse below.
			mpc.setTimeHorizonBlocksSeconds(toIntArray(timeHorizonTF.getText()));
			}
		catch(NumberFormatException ex)
			{
				JOptionPane.showMessageDialog(this, "Invalid time horizon blocks",
											  "Invalid time horizon",
											  JOptionPane.ERROR_MESSAGE);
				// Returning false tells the caller the commit did not complete.
				return false;
			}
		
		// --------------------------
		//   MV
		// --------------------------
		
		//   mv - name
		if (!mvNameTF.getText().trim().equals(""))
			mpc.getMV().setName(TextUtils.ToAlphaNumericAndUnderscore(mvNameTF.getText()));
		else
			{
				// Reached only for a name that is empty after trimming; a non-empty name is stored
				// via ToAlphaNumericAndUnderscore rather than as typed.
				JOptionPane.showMessageDialog(this, "Invalid manipulated variable name",
											  "Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
		
		//   mv - value
		if (mpc.getDesign().isValidNumberVariable(mvValTF.getSelectedVariable()))
			mpc.getMV().setCurrentValue(mvValTF.getSelectedVariable());
		else
			{
				// Each numeric MV row is checked with the design's isValidNumberVariable before it
				// is stored, so a literal or a valid variable reference passes.
				JOptionPane.showMessageDialog(this, "Invalid manipulated variable current value",
											  "Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
		
		//   mv - deadband
		if (mpc.getDesign().isValidNumberVariable(mvDeadbandTF.getSelectedVariable()))
			mpc.getMV().setDeadband(mvDeadbandTF.getSelectedVariable());
		else
			{
				JOptionPane.showMessageDialog(this, "Invalid manipulated variable deadband",
											  "Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
		
		//   mv - min
		if (mpc.getDesign().isValidNumberVariable(mvMinTF.getSelectedVariable()))
			mpc.getMV().setMin(mvMinTF.getSelectedVariable());
		else
			{
				JOptionPane.showMessageDialog(this, "Invalid manipulated variable control min",
											  "Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
		
		//   mv - max
		if (mpc.getDesign().isValidNumberVariable(mvMaxTF.getSelectedVariable()))
			mpc.getMV().setMax(mvMaxTF.getSelectedVariable());
		else
			{
				JOptionPane.showMessageDialog(this, "Invalid manipulated variable control max",
											  "Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
		
		//   mv - rate of change
		if (mpc.getDesign().isValidNumberVariable(mvROCTF.getSelectedVariable()))
			mpc.getMV().setMaxRateOfChange(mvROCTF.getSelectedVariable());
		else
			{
				// The message says "max step size" for the field labelled "Max Rate Of Change".
				JOptionPane.showMessageDialog(this, "Invalid manipulated variable max step size",
											  "Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
		
		
		// --------------------------
		//   CV
		// --------------------------
		
		//   cv - name
		if (!cvNameTF.getText().trim().equals(""))
			mpc.getCV().setName(TextUtils.ToAlphaNumericAndUnderscore(cvNameTF.getText()));
		else
			{
				// Checked like the MV name: blank after trimming is rejected, and otherwise the
				// name is reduced with ToAlphaNumericAndUnderscore.
				JOptionPane.showMessageDialog(this, "Invalid controlled variable name",
											  "Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
		
		//   cv - value
		if (mpc.getDesign().isValidNumberVariable(cvValTF.getSelectedVariable()))
			mpc.getCV().setCurrentValue(cvValTF.getSelectedVariable());
		else
			{
				JOptionPane.showMessageDialog(this, "Invalid controlled variable current value",
											  "Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
		
		//   cv - deadband
		if (mpc.getDesign().isValidNumberVariable(cvDeadbandTF.getSelectedVariable()))
			mpc.getCV().setDeadband(cvDeadbandTF.getSelectedVariable());
		else
			{
				JOptionPane.showMessageDialog(this, "Invalid controlled variable deadband",
											  "Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
		
		//   cv - objective type
		if (mpc.getDesign().isValidNumberVariable(cvObjTypeTF.getSelectedVariable()))
			mpc.getCV().setObjectiveType(cvObjTypeTF.getSelectedVariable());
		else
			{
				// Only numeric validity is checked here; the 0 to 4 meaning shown in the legend is
				// not enforced.
				JOptionPane.showMessageDialog(this, "Invalid controlled variable objective type",
											  "Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
		
		//   cv - objective param 1
		mpc.getCV().setObjectiveParameter(cvObjParam1TF.getSelectedVariable().trim());
		
		//   cv - objective param 2
		mpc.getCV().setObjectiveSecondParameter(cvObjParam2TF.getSelectedVariable().trim());
		
		// Reached only after every checked field passed; the two objective parameters are stored
		// trimmed without any validation.
		return true;
	}
}

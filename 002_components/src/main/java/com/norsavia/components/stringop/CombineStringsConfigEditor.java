/*
 * Swing form for a CombineStringsConfig: a text area holds the expression, a button inserts chosen
 * variables into it, and a checkbox with a variable field picks an optional external string
 * result. The constructor only builds the widgets; initialize must run before the insert button or
 * checkConfig are used, because it supplies the design and bean that both depend on. checkConfig
 * validates the unsaved text with the config's own static rule and checks the external name only
 * when the checkbox is ticked. commitConfig then writes the text and either the trimmed name or
 * null back into the same config object.
 */
package com.norsavia.components.stringop;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.utils.IMessageWithVariables;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

public class CombineStringsConfigEditor extends AbstractStringOpConfigEditor {

	/**
	 * Edited in place: commitConfig writes straight into this instance, which getConfig returns.
	 */
	CombineStringsConfig config;
	/**
	 * Null until initialize runs; the insert button and checkConfig both read it.
	 */
	Design design;
	transient GAppBean bean;
	
	public CombineStringsConfigEditor(CombineStringsConfig config) {
		super();
		this.config = config;
		initComponents();
	}

	/**
	 * Creates every widget and two nested GroupLayouts; the enabled state of resultTF is set later
	 * by extVarCBActionPerformed, not here.
	 */
	private void initComponents() {

        jPanel1 = new JPanel();
        insertVariableB = new JButton();
        jScrollPane2 = new JScrollPane();
        messageTA = new JTextArea();
        extVarCB = new JCheckBox();
        resultTF = new DesignVariableTextField();

        jPanel1.setBorder(BorderFactory.createTitledBorder("Combine Expression"));

        insertVariableB.setText("Insert Variable");
        insertVariableB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                insertVariableBActionPerformed(evt);
            }
        });

        messageTA.setColumns(20);
        messageTA.setRows(5);
        jScrollPane2.setViewportView(messageTA);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The growable leading gap pushes the Insert Variable button to the right edge, above the
        // full-width text area.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(insertVariableB))
            .addComponent(jScrollPane2)
        );
        // The scroll pane takes any extra height, with the button kept underneath it at the bottom
        // of the panel.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 362, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(insertVariableB))
        );

        extVarCB.setText("Save to external variable");
        extVarCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                extVarCBActionPerformed(evt);
            }
        });

        // The checkbox and the result field share the top row, and the expression panel fills all
        // remaining space below it.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(extVarCB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(resultTF, GroupLayout.DEFAULT_SIZE, 509, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(extVarCB)
                    .addComponent(resultTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void insertVariableBActionPerformed(ActionEvent evt) {
        // Uses the design and bean stored by initialize, so the button must not be pressed before
        // initialize has run.
        DesignVariableChooser chooser = new DesignVariableChooser(this, design, 0, true, bean);
        // 2 means the dialog was cancelled
        if (chooser.showDialog() == 2) return;
        // Replaces the current selection, or inserts at the caret when nothing is selected, with
        // the handlebar form of the chosen variable.
        messageTA.replaceSelection(IMessageWithVariables.toHandlebarVariable(chooser.getSelectedVariableString()));
        // The whole text, not just the inserted reference, is passed through
        // migrateLegacyVariablesToHandlebars and written back.
        messageTA.setText(IMessageWithVariables.migrateLegacyVariablesToHandlebars(messageTA.getText()));
    }

    private void extVarCBActionPerformed(ActionEvent evt) {
        // Called with a null event from initialize, so it reads only the checkbox state and never
        // the event.
        resultTF.setEnabled(extVarCB.isSelected());
    }


    private javax.swing.JCheckBox extVarCB;
    private javax.swing.JButton insertVariableB;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea messageTA;
    private com.norsavia.design.gui.DesignVariableTextField resultTF;

    
	@Override
	public void initialize(Design design, GAppBean bean) {
		// Stored first, because the button handler and checkConfig rely on these two fields.
		this.design = design;
		this.bean = bean;
		messageTA.setText(config.getExpression());
		// The checkbox is ticked exactly when the config already has an external result name.
		extVarCB.setSelected(config.getExternalResult() != null);
		resultTF.setDesign(design);
		resultTF.setExcludeBean(bean);
		// 2 selects string variables
		resultTF.setVariableType(2);
		// The field is filled only for a non-null name, so a config using the internal result
		// leaves the field as it was.
		if (config.getExternalResult() != null) {
			resultTF.setSelectedVariable(config.getExternalResult());
		}
		// Syncs the field's enabled state with the checkbox that was just set.
		extVarCBActionPerformed(null);
	}

	@Override
	public boolean checkConfig() {
		// Checks the text area's current text, not the stored expression, so errors show before
		// anything is committed.
		if (!CombineStringsConfig.validateExpression(design, messageTA.getText())) {
			JOptionPane.showMessageDialog(this, "Invalid variables in expression", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The result field is checked only when the checkbox is ticked; otherwise its content is
		// ignored.
		if (extVarCB.isSelected() && !design.isValidStringVariable(resultTF.getSelectedVariable())) {
			JOptionPane.showMessageDialog(this, "Select a valid external result variable", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	public void commitConfig() {
		config.setExpression(messageTA.getText());
		if (extVarCB.isSelected()) {
			// The name is trimmed before it is stored, so surrounding spaces typed in the field
			// are not saved.
			config.setExternalResult(resultTF.getSelectedVariable().trim());
		} else {
			// Clearing the name switches the config back to its internal Result variable.
			config.setExternalResult(null);
		}
	}

	@Override
	public IStringOpConfig getConfig() {
		return config;
	}

	
}

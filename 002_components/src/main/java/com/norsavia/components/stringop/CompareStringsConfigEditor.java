/*
 * Swing form for a CompareStringsConfig: two variable fields pick the left and right strings, a
 * combo box picks the compare mode, and two checkboxes set trimming and case matching. The
 * constructor builds the layout and then swaps the combo box's placeholder items for a model built
 * from CompareType. initialize copies the config into the widgets and points both fields at the
 * design as string-variable pickers. commitConfig copies the widgets back. checkConfig accepts any
 * input.
 */
package com.norsavia.components.stringop;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.utils.ui.EnumComboBoxModel;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.LayoutStyle;

public class CompareStringsConfigEditor extends AbstractStringOpConfigEditor {

	CompareStringsConfig config;
	
	public CompareStringsConfigEditor(CompareStringsConfig config) {
		super();
		this.config = config;
		initComponents();
		// Must follow initComponents, which creates the combo box and fills it with placeholder
		// text items.
		compareTypeCB.setModel(new EnumComboBoxModel(CompareStringsConfig.CompareType.class));
	}

	
    private void initComponents() {

        trimCB = new JCheckBox();
        leftStrTF = new DesignVariableTextField();
        // Declared for strings, but commitConfig casts its selected item to CompareType, so the
        // model set in the constructor must hold those constants.
        compareTypeCB = new JComboBox<String>();
        rightStrTF = new DesignVariableTextField();
        matchCaseCB = new JCheckBox();

        trimCB.setText("Trim spaces");

        // These placeholder items are replaced in the constructor right after initComponents
        // returns.
        compareTypeCB.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        matchCaseCB.setText("Match Case");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Both variable fields and the combo box stretch to the full width; the two checkboxes sit
        // side by side, followed by a growable gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(leftStrTF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(compareTypeCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(trimCB)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(matchCaseCB)
                        .addGap(0, 206, Short.MAX_VALUE))
                    .addComponent(rightStrTF, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Rows run top to bottom as left field, compare type, right field, then the checkbox row,
        // with any spare height left at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(leftStrTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(compareTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rightStrTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(trimCB)
                    .addComponent(matchCaseCB))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private javax.swing.JComboBox<String> compareTypeCB;
    private DesignVariableTextField leftStrTF;
    private DesignVariableTextField rightStrTF;
    private javax.swing.JCheckBox trimCB;
    private javax.swing.JCheckBox matchCaseCB;

	@Override
	public void initialize(Design design, GAppBean bean) {
		// variable type 2 selects string variables
		leftStrTF.setDesign(design);
		// The right field below gets the same design, bean and string type setup, so both operands
		// are chosen the same way.
		leftStrTF.setExcludeBean(bean);
		leftStrTF.setVariableType(2);
		leftStrTF.setSelectedVariable(config.getLeftStringVariable());

		rightStrTF.setDesign(design);
		rightStrTF.setExcludeBean(bean);
		rightStrTF.setVariableType(2);
		rightStrTF.setSelectedVariable(config.getRightStringVariable());

		// Selects by CompareType constant, which matches only because the constructor replaced the
		// placeholder string items.
		compareTypeCB.setSelectedItem(config.getCompareType());
		trimCB.setSelected(config.isTrim());
		matchCaseCB.setSelected(config.isMatchCase());
	}

	@Override
	public boolean checkConfig() {
		// No checks are made here, so empty or unknown variable names are saved as they are.
		return true;
	}

	@Override
	public void commitConfig() {
		// Names are stored exactly as the fields return them, without trimming.
		config.setLeftStringVariable(leftStrTF.getSelectedVariable());
		config.setRightStringVariable(rightStrTF.getSelectedVariable());
		// The cast depends on the combo model holding CompareType constants; a leftover
		// placeholder string here would throw.
		config.setCompareType((CompareStringsConfig.CompareType)compareTypeCB.getSelectedItem());
		config.setTrim(trimCB.isSelected());
		config.setMatchCase(matchCaseCB.isSelected());
	}

	@Override
	public IStringOpConfig getConfig() {
		// Returns the instance given to the constructor, which commitConfig has just updated.
		return config;
	}

	
}

/*
 * Provides the Swing editor panel for a Steam97 component. The constructor builds the controls and
 * fills the two combo boxes from Steam97's name arrays. initializeCustomizer copies the bean's
 * unit type, lookup type, two variable references and additional-properties flag into the
 * controls, and commitChanges checks both variable fields before writing everything back. Combo
 * selections are stored on the bean as plain indices, so the order of Steam97.UNIT_TYPE_NAMES and
 * LOOKUP_TYPE_NAMES defines the stored values. The lookup combo's listener relabels the two
 * variable fields so their captions match the chosen input pair.
 */
package com.norsavia.components.steam97;

import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Subclass of GAppBeanCustomizer whose two overrides load from and save to the Steam97 bean
 * returned by getBean.
 */
public class Steam97Customizer extends GAppBeanCustomizer {  
    /**
     * Mirrors the bean's calculateAdditionalProperties flag in both directions.
     */
    private JCheckBox calcAdditionalCB;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JComboBox lookupTypeCB;
    private JComboBox unitCB;
    private JButton unitsB;
    /**
     * Its text is rewritten by lookupTypeCBActionPerformed, so the initial "Pressure :" caption
     * only holds for lookup index 0.
     */
    private JLabel firstVariableLabel;
    /**
     * Holds the design variable name stored as the bean's variable 1; which quantity it supplies
     * depends on the selected lookup type.
     */
    private DesignVariableTextField firstVariableTF;
    private JLabel secondVariableLabel;
    private DesignVariableTextField secondVariableTF;

    public Steam97Customizer() {
        initComponents();

        // Replaces the placeholder "Item" models set in initComponents, so the indices selected
        // later in initializeCustomizer refer to the real name lists.
        unitCB.setModel(new DefaultComboBoxModel<String>(Steam97.UNIT_TYPE_NAMES));
        lookupTypeCB.setModel(new DefaultComboBoxModel<String>(Steam97.LOOKUP_TYPE_NAMES));
    }

    /**
     * Creates and lays out all controls; the combo models set here are placeholders that the
     * constructor replaces.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        firstVariableLabel = new javax.swing.JLabel();
        firstVariableTF = new com.norsavia.design.gui.DesignVariableTextField();
        secondVariableTF = new com.norsavia.design.gui.DesignVariableTextField();
        secondVariableLabel = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        unitCB = new javax.swing.JComboBox<String>();
        jLabel8 = new javax.swing.JLabel();
        lookupTypeCB = new javax.swing.JComboBox<String>();
        unitsB = new javax.swing.JButton();
        calcAdditionalCB = new javax.swing.JCheckBox();

        // The starting captions correspond to lookup index 0, pressure and temperature.
        firstVariableLabel.setText("Pressure :");

        secondVariableLabel.setText("Temperature :");

        jLabel7.setText("Unit System :");

        unitCB.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] {"Item 1", "Item 2", "Item 3", "Item 4"}));

        jLabel8.setText("Lookup using :");

        lookupTypeCB.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] {"Item 1", "Item 2", "Item 3", "Item 4"}));
        // Selecting a lookup type relabels the variable fields at once; the setSelectedIndex call
        // in initializeCustomizer also fires this listener.
        lookupTypeCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                lookupTypeCBActionPerformed(evt);
            }
        });

        unitsB.setText("Units");
        // Opens the reference table of units for each unit system.
        unitsB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                unitsBActionPerformed(evt);
            }
        });

        calcAdditionalCB.setText("Calculate additional properties");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontal layout: labels in one column, a fixed 55-pixel gap, then a column of fields
        // that stretch with the panel; the unit combo shares its row with the Units button, and
        // the checkbox sits on its own row below.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(firstVariableLabel)
                            .addComponent(secondVariableLabel)
                            .addComponent(jLabel7)
                            .addComponent(jLabel8))
                        .addGap(55, 55, 55)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(secondVariableTF, javax.swing.GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)
                            .addComponent(firstVariableTF, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addComponent(lookupTypeCB, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(unitCB, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(unitsB))))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(calcAdditionalCB)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertical order from the top is the unit system row, the lookup row, a wider unrelated
        // gap, the two variable rows, then the checkbox; the bottom gap is at least 8 pixels and
        // can grow.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(unitCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(unitsB))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lookupTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel8))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(firstVariableTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(firstVariableLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(secondVariableTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(secondVariableLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(calcAdditionalCB)
                .addContainerGap(8, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Maps the lookup index to the quantities the two fields hold: 0 pressure and temperature, 1
     * pressure and entropy, 2 pressure and enthalpy, 3 enthalpy and entropy. Any other index,
     * including -1 for no selection, leaves the captions as they are. The branches test index 2
     * before 1, but they are mutually exclusive, so the order has no effect. If the lookup name
     * list is reordered, these indices must change with it.
     */
    private void lookupTypeCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_lookupTypeCBActionPerformed
        if (lookupTypeCB.getSelectedIndex() == 0) {
            firstVariableLabel.setText("Pressure :");
            secondVariableLabel.setText("Temperature :");
        } else if (lookupTypeCB.getSelectedIndex() == 2) {
            firstVariableLabel.setText("Pressure :");
            secondVariableLabel.setText("Enthalpy :");
        } else if (lookupTypeCB.getSelectedIndex() == 1) {
            firstVariableLabel.setText("Pressure :");
            secondVariableLabel.setText("Entropy :");
        } else if (lookupTypeCB.getSelectedIndex() == 3) {
            firstVariableLabel.setText("Enthalpy :");
            secondVariableLabel.setText("Entropy :");
        }
    }//GEN-LAST:event_lookupTypeCBActionPerformed

    private void unitsBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_unitsBActionPerformed
        // Fixed HTML table giving, for each property, its unit in each of four unit systems; the
        // inline CSS draws the borders and shades the even rows.
        String unitsTableHtml = "<html>"
                + "<style>"
                + "table, th, td {  border: 1px solid black;\n"
                + "  border-collapse: collapse;\n"
                + "  border-spacing: 0;\n"
                + "  border-color: gray;\n"
                + "  font-family: \"Arial\";\n"
                + "}"
                + "td {  padding: 5px;\n"
                + "}"
                + "tr:nth-child(even) {background-color: #f2f2f2;}"
                + "</style>"
                + "<body>"
                + "        <table>"
                + "            <tr><th></th><th>IAPWS-IF97 Default</th><th>Engineering</th><th>SI</th><th>Imperial</th></tr>"
                + "            <tr><td>Absolute Pressure</td><td>MPa</td><td>bar</td><td>Pa</td><td>psi</td></tr>"
                + "			<tr><td>Temperature</td><td>K</td><td>°C</td><td>K</td><td>°F</td></tr>"
                + "			<tr><td>Specific Enthalpy</td><td>kJ/kg</td><td>kJ/kg</td><td>J/kg</td><td>BTU/lb</td></tr>"
                + "            <tr><td>Specific Entropy</td><td>kJ/(kg·K)</td><td>kJ/(kg·K)</td><td>J/(kg·K)</td><td>BTU/(lb·R)</td></tr>"
                + "			<tr><td>Specific Volume</td><td>m³/kg</td><td>m³/kg</td><td>m³/kg</td><td>ft³/lb</td></tr>"
                + "            <tr><td>Density</td><td>kg/m³</td><td>kg/m³</td><td>kg/m³</td><td>lb/ft³</td></tr>"
                + "			<tr></tr>"
                + "            <tr><th colspan=\"5\">Additional Properties</th></tr>"
                + "            <tr><td>Dynamic Viscosity</td><td>Pa·s</td><td>Pa·s</td><td>Pa·s</td><td>cP</td></tr>"
                + "			<tr><td>Kinematic Viscosity</td><td>m²/s</td><td>m²/s</td><td>m²/s</td><td>cSt</td></tr>"
                + "            <tr><td>Isobaric Cubic Expansion Coefficient</td><td>1/K</td><td>1/K</td><td>1/K</td><td>1/R</td></tr>"
                + "            <tr><td>Isothermal Compressibility</td><td>1/MPa</td><td>1/MPa</td><td>1/Pa</td><td>in²/lb</td></tr>"
                + "            <tr><td>Specific Gibbs Free Energy</td><td>kJ/kg</td><td>kJ/kg</td><td>J/kg</td><td>BTU/lb</td></tr>"
                + "            <tr><td>Specific Internal Energy</td><td>kJ/kg</td><td>kJ/kg</td><td>J/kg</td><td>BTU/lb</td></tr>"
                + "            <tr><td>Specific Isobaric Heat Capacity</td><td>kJ/(kg·K)</td><td>kJ/(kg·K)</td><td>J/(kg·K)</td><td>BTU/(lb·R)</td></tr>"
                + "            <tr><td>Specific Isochoric Heat Capacity</td><td>kJ/(kg·K)</td><td>kJ/(kg·K)</td><td>J/(kg·K)</td><td>BTU/(lb·R)</td></tr>"
                + "            <tr><td>Surface Tension</td><td>N/m</td><td>N/m</td><td>N/m</td><td>lbf/ft</td></tr>"
                + "            <tr><td>Thermal Conductivity</td><td>W/(m·K)</td><td>kW/(m·K)</td><td>W/(m·K)</td><td>BTU/(hr·ft·R)</td></tr>"
                + "            <tr><td>Thermal Diffusivity</td><td>m²/s</td><td>m²/s</td><td>m²/s</td><td>cSt</td></tr>"
                + "        </table>"
                + "</body>"
                + "</html>";

        // Wrapping the HTML in a JLabel makes Swing render it as formatted text inside the modal
        // message dialog.
        JOptionPane.showMessageDialog(this,
                new JLabel(unitsTableHtml));
    }//GEN-LAST:event_unitsBActionPerformed
       
    @Override
    protected void initializeCustomizer() {
        // The cast throws ClassCastException if the edited bean is not a Steam97.
        Steam97 calc = (Steam97) getBean();
        // Stored indices select entries directly; for example, a unit type of 2 selects the third
        // name in UNIT_TYPE_NAMES. Setting the lookup index fires the combo's action listener, so
        // the field captions follow the stored lookup type.
        unitCB.setSelectedIndex(calc.getUnitType());
        lookupTypeCB.setSelectedIndex(calc.getLookupType());

        // Both variable fields get the same setup: variable type 1, the edited bean as the
        // excluded bean, and its design. The stored variable name is selected after these are set.
        firstVariableTF.setVariableType(1);
        firstVariableTF.setExcludeBean(bean);
        firstVariableTF.setDesign(getBean().getDesign());
        firstVariableTF.setSelectedVariable(calc.getVariable1());

        secondVariableTF.setVariableType(1);
        secondVariableTF.setExcludeBean(bean);
        secondVariableTF.setDesign(getBean().getDesign());
        secondVariableTF.setSelectedVariable(calc.getVariable2());

        calcAdditionalCB.setSelected(calc.isCalculateAdditionalProperties());
    }

    @Override
    public boolean commitChanges() {
        Steam97 calc = (Steam97) getBean();

        // Rejects a blank entry or a name the design does not accept as a number variable, and the
        // error message shows the offending entry. Returning false here leaves the bean untouched,
        // because no setter has run yet.
        if (firstVariableTF.getSelectedVariable().trim().equals("")
                || !calc.getDesign().isValidNumberVariable(firstVariableTF.getSelectedVariable())) {
            JOptionPane.showMessageDialog(this,
                    "Invalid variable " + firstVariableTF.getSelectedVariable(),
                    "Error", JOptionPane.ERROR_MESSAGE);

            return false;
        }

        // Same check for the second field; failing here also leaves the bean unchanged, even when
        // the first field was valid.
        if (secondVariableTF.getSelectedVariable().trim().equals("")
                || !calc.getDesign().isValidNumberVariable(secondVariableTF.getSelectedVariable())) {
            JOptionPane.showMessageDialog(this,
                    "Invalid variable " + secondVariableTF.getSelectedVariable(),
                    "Error", JOptionPane.ERROR_MESSAGE);

            return false;
        }

        // Reached only after both checks pass, so all five properties are written together; the
        // variable names are trimmed before they are stored.
        calc.setUnitType(unitCB.getSelectedIndex());
        calc.setLookupType(lookupTypeCB.getSelectedIndex());
        calc.setVariable1(firstVariableTF.getSelectedVariable().trim());
        calc.setVariable2(secondVariableTF.getSelectedVariable().trim());
        calc.setCalculateAdditionalProperties(calcAdditionalCB.isSelected());

        return true;
    }
}

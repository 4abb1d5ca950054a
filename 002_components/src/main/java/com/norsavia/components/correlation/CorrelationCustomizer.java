/*
 * Edits a Correlation bean's data source in a Swing panel: either a CSV file or a Matrix component
 * of the design, each with its own X and Y column lists. A combo box switches a CardLayout between
 * the CSV card and the Matrix card. The CSV card takes its columns either by hand, through
 * selection dialogs, or from a cached model's inputs and outputs. initializeCustomizer copies the
 * bean into the controls and the six array fields, and the edit buttons and the file chooser
 * change those fields as the user works. commitChanges then checks the fields against the CSV
 * header or the matrix columns and writes them back to the bean.
 */
package com.norsavia.components.correlation;

import com.norsavia.common.PlatformSettings;
import com.norsavia.components.matrix.Matrix;
import com.norsavia.components.matrix.MatrixColumn;
import com.norsavia.design.gui.DesignComponentNameField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.StringSelectionListDialog;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Works on the bean held by the GAppBeanCustomizer base class through its bean field and
 * getBean(); initializeCustomizer does nothing until that bean is set.
 */
public class CorrelationCustomizer extends GAppBeanCustomizer {
    /**
     * Header names of the CSV file read last by loadCsvFileColumns; it stays null until a file has
     * been read. The edit dialogs offer these names, and commitChanges checks every chosen column
     * against them.
     */
    String csvFileColumnNames[] = null;    
    /**
     * Hand-picked CSV X columns. They are loaded from the bean, replaced when an edit dialog
     * closes with OK, and set to null when model mode is switched on with a model selected.
     */
    String csvXColumns[] = null;
    String csvYColumns[] = null;
    
    /**
     * Column names of the matrix named in matrixNameTF, rebuilt by matrixNameTFActionPerformed. It
     * stays null, or keeps its last value, when the name does not resolve.
     */
    String matrixColumnNames[] = null;
    /**
     * Selected matrix X columns; matrixYColumns holds the Y side. Both are committed only when the
     * Matrix source is active.
     */
    String matrixXColumns[] = null;
    String matrixYColumns[] = null;
    
    
    /**
     * Builds the widgets only; everything that depends on the bean is loaded later by
     * initializeCustomizer.
     */
    public CorrelationCustomizer() {        
        initComponents();
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Every widget is created first; listeners and layouts are attached below, and then each
        // card panel is added to cardPanel under its card key.
        jLabel3 = new javax.swing.JLabel();
        dataTypeCB = new javax.swing.JComboBox<>();
        cardPanel = new javax.swing.JPanel();
        csvPanel = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        csvFileTF = new javax.swing.JTextField();
        fileBrowseB = new javax.swing.JButton();
        modelComboBox = new javax.swing.JComboBox();
        useModelCB = new javax.swing.JCheckBox();
        modelLabel = new javax.swing.JLabel();
        csvSplitPane = new javax.swing.JSplitPane();
        csvXPanel = new javax.swing.JPanel();
        editCsvXB = new javax.swing.JButton();
        jScrollPane3 = new javax.swing.JScrollPane();
        csvXList = new javax.swing.JList<>();
        csvYPanel = new javax.swing.JPanel();
        editCsvYB = new javax.swing.JButton();
        jScrollPane4 = new javax.swing.JScrollPane();
        csvYList = new javax.swing.JList<>();
        matrixPanel = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        matrixNameTF = new com.norsavia.design.gui.DesignComponentNameField();
        matrixSplitPane = new javax.swing.JSplitPane();
        matrixXPanel = new javax.swing.JPanel();
        editMatrixXB = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        matrixXColList = new javax.swing.JList<>();
        matrixYPanel = new javax.swing.JPanel();
        editMatrixYB = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        matrixYColList = new javax.swing.JList<>();

        jLabel3.setText("Data Source :");

        // The item order is the contract for the data source type: index 0 is CSV and index 1 is
        // Matrix. The card switch, the value read from the bean in initializeCustomizer and
        // commitChanges all use this index.
        dataTypeCB.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "CSV File", "Matrix Component" }));
        dataTypeCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dataTypeCBActionPerformed(evt);
            }
        });

        // Cards are looked up by the constraint strings given to add ("CSV_PANEL",
        // "MATRIX_PANEL"), and these must match the strings passed to show in
        // dataTypeCBActionPerformed.
        cardPanel.setLayout(new java.awt.CardLayout());

        csvPanel.setName(""); // NOI18N

        jLabel2.setText("CSV File :");

        fileBrowseB.setText("...");
        fileBrowseB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fileBrowseBActionPerformed(evt);
            }
        });

        // A change of model refills the CSV column lists from that model's inputs and outputs.
        modelComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                modelComboBoxActionPerformed(evt);
            }
        });

        useModelCB.setText("Use Columns from Model (X: Inputs, Y: Outputs)");
        // Ticking or unticking switches the CSV card between model-driven columns and hand-picked
        // columns.
        useModelCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                useModelCBActionPerformed(evt);
            }
        });

        modelLabel.setText("Model :");

        // This fixed 250-pixel divider with no visible handle holds only until
        // initializeCustomizer resets it to half the width once the pane has been laid out.
        csvSplitPane.setDividerLocation(250);
        csvSplitPane.setDividerSize(0);

        csvXPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("X Columns"));

        editCsvXB.setText("Edit");
        editCsvXB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editCsvXBActionPerformed(evt);
            }
        });

        jScrollPane3.setViewportView(csvXList);

        javax.swing.GroupLayout csvXPanelLayout = new javax.swing.GroupLayout(csvXPanel);
        csvXPanel.setLayout(csvXPanelLayout);
        // The Edit button sits on its own row above the list, and the scroll pane takes all the
        // extra width and height.
        csvXPanelLayout.setHorizontalGroup(
            csvXPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(csvXPanelLayout.createSequentialGroup()
                .addComponent(editCsvXB)
                .addGap(0, 0, Short.MAX_VALUE))
            .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 99, Short.MAX_VALUE)
        );
        csvXPanelLayout.setVerticalGroup(
            csvXPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, csvXPanelLayout.createSequentialGroup()
                .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editCsvXB))
        );

        csvSplitPane.setLeftComponent(csvXPanel);

        csvYPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Y Columns"));
        csvYPanel.setToolTipText("");

        editCsvYB.setText("Edit");
        editCsvYB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editCsvYBActionPerformed(evt);
            }
        });

        jScrollPane4.setViewportView(csvYList);

        javax.swing.GroupLayout csvYPanelLayout = new javax.swing.GroupLayout(csvYPanel);
        csvYPanel.setLayout(csvYPanelLayout);
        csvYPanelLayout.setHorizontalGroup(
            csvYPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(csvYPanelLayout.createSequentialGroup()
                .addComponent(editCsvYB)
                .addGap(0, 0, Short.MAX_VALUE))
            .addComponent(jScrollPane4, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        csvYPanelLayout.setVerticalGroup(
            csvYPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, csvYPanelLayout.createSequentialGroup()
                .addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editCsvYB))
        );

        csvSplitPane.setRightComponent(csvYPanel);

        javax.swing.GroupLayout csvPanelLayout = new javax.swing.GroupLayout(csvPanel);
        csvPanel.setLayout(csvPanelLayout);
        // The file, checkbox and model rows share one left-aligned column. The split pane is laid
        // out as a separate group starting 83 pixels down, so it lies below those rows.
        csvPanelLayout.setHorizontalGroup(
            csvPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(csvPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(csvPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addGroup(csvPanelLayout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addGap(103, 103, 103)
                        .addComponent(csvFileTF, javax.swing.GroupLayout.PREFERRED_SIZE, 366, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(fileBrowseB))
                    .addComponent(useModelCB)
                    .addGroup(csvPanelLayout.createSequentialGroup()
                        .addComponent(modelLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(modelComboBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(csvPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(csvSplitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 589, Short.MAX_VALUE))
        );
        csvPanelLayout.setVerticalGroup(
            csvPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(csvPanelLayout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addGroup(csvPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(csvFileTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(fileBrowseB))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(useModelCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(csvPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(modelComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(modelLabel))
                .addContainerGap(209, Short.MAX_VALUE))
            .addGroup(csvPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, csvPanelLayout.createSequentialGroup()
                    .addGap(83, 83, 83)
                    .addComponent(csvSplitPane)))
        );

        // "CSV_PANEL" is the card key used by the CardLayout.
        cardPanel.add(csvPanel, "CSV_PANEL");

        // The component name does not affect card lookup; only the constraint given to
        // cardPanel.add at the end of this card does.
        matrixPanel.setName("MATRIX_PANEL"); // NOI18N

        jLabel4.setText("Matrix :");

        // Pressing Enter in the name field reloads matrixColumnNames from the named matrix.
        matrixNameTF.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                matrixNameTFActionPerformed(evt);
            }
        });

        // Same fixed start as the CSV split pane; it is also reset to half in
        // initializeCustomizer.
        matrixSplitPane.setDividerLocation(250);
        matrixSplitPane.setDividerSize(0);

        matrixXPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("X Columns"));

        editMatrixXB.setText("Edit");
        editMatrixXB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editMatrixXBActionPerformed(evt);
            }
        });

        jScrollPane1.setViewportView(matrixXColList);

        javax.swing.GroupLayout matrixXPanelLayout = new javax.swing.GroupLayout(matrixXPanel);
        matrixXPanel.setLayout(matrixXPanelLayout);
        matrixXPanelLayout.setHorizontalGroup(
            matrixXPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(matrixXPanelLayout.createSequentialGroup()
                .addComponent(editMatrixXB)
                .addGap(0, 0, Short.MAX_VALUE))
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 239, Short.MAX_VALUE)
        );
        matrixXPanelLayout.setVerticalGroup(
            matrixXPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, matrixXPanelLayout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editMatrixXB))
        );

        matrixSplitPane.setLeftComponent(matrixXPanel);

        matrixYPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Y Columns"));
        matrixYPanel.setToolTipText("");

        editMatrixYB.setText("Edit");
        editMatrixYB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editMatrixYBActionPerformed(evt);
            }
        });

        jScrollPane2.setViewportView(matrixYColList);

        javax.swing.GroupLayout matrixYPanelLayout = new javax.swing.GroupLayout(matrixYPanel);
        matrixYPanel.setLayout(matrixYPanelLayout);
        matrixYPanelLayout.setHorizontalGroup(
            matrixYPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(matrixYPanelLayout.createSequentialGroup()
                .addComponent(editMatrixYB)
                .addGap(0, 0, Short.MAX_VALUE))
            .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 328, Short.MAX_VALUE)
        );
        matrixYPanelLayout.setVerticalGroup(
            matrixYPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, matrixYPanelLayout.createSequentialGroup()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editMatrixYB))
        );

        matrixSplitPane.setRightComponent(matrixYPanel);

        javax.swing.GroupLayout matrixPanelLayout = new javax.swing.GroupLayout(matrixPanel);
        matrixPanel.setLayout(matrixPanelLayout);
        matrixPanelLayout.setHorizontalGroup(
            matrixPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(matrixPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel4)
                .addGap(44, 44, 44)
                .addComponent(matrixNameTF, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(matrixSplitPane, javax.swing.GroupLayout.Alignment.TRAILING)
        );
        matrixPanelLayout.setVerticalGroup(
            matrixPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(matrixPanelLayout.createSequentialGroup()
                .addGroup(matrixPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(matrixNameTF, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(matrixSplitPane))
        );

        cardPanel.add(matrixPanel, "MATRIX_PANEL");

        // The top-level layout puts the data-source row above cardPanel, and cardPanel takes all
        // the remaining space.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel3)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dataTypeCB, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(cardPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(dataTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cardPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Any index other than 0 shows the Matrix card. The event is not read, so callers may pass
     * null.
     */
    private void dataTypeCBActionPerformed(java.awt.event.ActionEvent evt) {
        if(dataTypeCB.getSelectedIndex() == 0) {
            ((CardLayout)cardPanel.getLayout()).show(cardPanel, "CSV_PANEL");
        } else {
            ((CardLayout)cardPanel.getLayout()).show(cardPanel, "MATRIX_PANEL");
        }
    }

    /**
     * Reads only the header names. The reader is opened in try-with-resources, so it is closed
     * even when reading fails. Any exception reaches the caller, which shows its own message, and
     * csvFileColumnNames then keeps its previous value.
     */
    private void loadCsvFileColumns (String csvPath) {
       try (CsvFileReader reader = new CsvFileReader(csvPath)) {
           csvFileColumnNames = reader.getColumnNames();
       } 
    }
    
    /**
     * The header is loaded before the path is shown. A file that fails to read leaves both
     * csvFileTF and csvFileColumnNames as they were.
     */
    private void fileBrowseBActionPerformed(java.awt.event.ActionEvent evt) {
        ExtFileChooser chooser = new ExtFileChooser("csv", "CSV File");
        if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                loadCsvFileColumns(chooser.getSelectedFile().getAbsolutePath());
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                JOptionPane.showMessageDialog(this, "Invalid CSV File - "+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                // Returning here skips the text field update, so a file that could not be read is
                // never shown as the chosen file.
                return;
            }
            csvFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
    
    /**
     * In model mode the model combo is enabled and both edit buttons are disabled; unticking
     * reverses this. initializeCustomizer also calls this handler with a null event to apply the
     * loaded state.
     */
    private void useModelCBActionPerformed(java.awt.event.ActionEvent evt) {        
        boolean useModel = useModelCB.isSelected();
        modelLabel.setEnabled(useModel);
        modelComboBox.setEnabled(useModel);
        editCsvXB.setEnabled(!useModel);
        editCsvYB.setEnabled(!useModel);
        
        // With a model selected, the hand-picked arrays are dropped and both lists are filled from
        // that model. If model mode is on but no model is selected, the else branch runs, and its
        // !useModel guards leave both lists empty.
        if(useModel && modelComboBox.getSelectedItem() != null) {            
            csvXColumns = null;
            csvYColumns = null;
            modelComboBoxActionPerformed(null);
        } else {            
            // The hand-picked arrays are not reset here; with the box unticked the lists show them.
            DefaultListModel xModel = new DefaultListModel();
            DefaultListModel yModel = new DefaultListModel();
            if(!useModel && csvXColumns != null) for(String s : csvXColumns) xModel.addElement(s);
            if(!useModel && csvYColumns != null) for(String s : csvYColumns) yModel.addElement(s);
            csvXList.setModel(xModel);
            csvYList.setModel(yModel);
        }
    }

    /**
     * Reads the header from the path in csvFileTF only when no header has been loaded yet; once
     * loaded, it is reused. The dialog gets the header names as choices and the current X array as
     * the starting selection.
     */
    private void editCsvXBActionPerformed(java.awt.event.ActionEvent evt) {
        if(csvFileColumnNames == null) {
            try {
                // A blank path throws here so that it reaches the same error message as a file
                // that cannot be read.
                if(csvFileTF.getText().trim().equals("")) throw new Exception();
                loadCsvFileColumns(csvFileTF.getText().trim());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Select a valid CSV File before selecting the columns", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        
        // The owner window is used as the dialog's parent.
        StringSelectionListDialog selDialog = new StringSelectionListDialog(SwingUtilities.getWindowAncestor(this), csvFileColumnNames, csvXColumns);
        // Only OK replaces the selection; cancelling leaves both the array and the displayed list
        // unchanged.
        if(selDialog.showDialog() == JOptionPane.OK_OPTION) {
            csvXColumns = selDialog.getSelectedStrings();
            
            // The list is rebuilt from the returned array so the display matches exactly what
            // commitChanges will check and store.
            DefaultListModel listModel = new DefaultListModel<>();
            for(String csvXColumn : csvXColumns) {
                listModel.addElement(csvXColumn);
            }
            csvXList.setModel(listModel);
        }
    }

    /**
     * Works like the X edit, but on csvYColumns and csvYList.
     */
    private void editCsvYBActionPerformed(java.awt.event.ActionEvent evt) {
        if(csvFileColumnNames == null) {
            try {
                if(csvFileTF.getText().trim().equals("")) throw new Exception();
                loadCsvFileColumns(csvFileTF.getText().trim());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Select a valid CSV File before selecting the columns", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        
        StringSelectionListDialog selDialog = new StringSelectionListDialog(SwingUtilities.getWindowAncestor(this), csvFileColumnNames, csvYColumns);
        if(selDialog.showDialog() == JOptionPane.OK_OPTION) {
            csvYColumns = selDialog.getSelectedStrings();
            
            DefaultListModel listModel = new DefaultListModel<>();
            for(String csvYColumn : csvYColumns) {
                listModel.addElement(csvYColumn);
            }
            csvYList.setModel(listModel);
        }
    }

    /**
     * Tries to resolve the matrix named in the field when no column names are held. If there are
     * still none, for example because the name is blank, the user is stopped before the dialog
     * opens.
     */
    private void editMatrixXBActionPerformed(java.awt.event.ActionEvent evt) {
        if(matrixColumnNames == null) {
            matrixNameTFActionPerformed(null);
        }
        
        if(matrixColumnNames == null) {
           JOptionPane.showMessageDialog(this, "Select a valid Matrix before selecting the columns", "Error", JOptionPane.ERROR_MESSAGE);
           return;
        }
        
        StringSelectionListDialog selDialog = new StringSelectionListDialog(SwingUtilities.getWindowAncestor(this), matrixColumnNames, matrixXColumns);
        if(selDialog.showDialog() == JOptionPane.OK_OPTION) {
            matrixXColumns = selDialog.getSelectedStrings();
            
            DefaultListModel listModel = new DefaultListModel<>();
            for(String col : matrixXColumns) {
                listModel.addElement(col);
            }
            matrixXColList.setModel(listModel);
        }
    }

    /**
     * Works like the X edit, but on matrixYColumns and matrixYColList.
     */
    private void editMatrixYBActionPerformed(java.awt.event.ActionEvent evt) {
        if(matrixColumnNames == null) {
            matrixNameTFActionPerformed(null);
        }
        
        if(matrixColumnNames == null) {
           JOptionPane.showMessageDialog(this, "Select a valid Matrix before selecting the columns", "Error", JOptionPane.ERROR_MESSAGE);
           return;
        }
        
        StringSelectionListDialog selDialog = new StringSelectionListDialog(SwingUtilities.getWindowAncestor(this), matrixColumnNames, matrixYColumns);
        if(selDialog.showDialog() == JOptionPane.OK_OPTION) {
            matrixYColumns = selDialog.getSelectedStrings();
            
            DefaultListModel listModel = new DefaultListModel<>();
            for(String col : matrixYColumns) {
                listModel.addElement(col);
            }
            matrixYColList.setModel(listModel);
        }
    }

    /**
     * Resolves the name through the bean's design and copies the matrix's column names in order.
     * For example, columns a, b and c give a three-element array a, b, c. A blank name or a null
     * bean returns without changing the names already held.
     */
    private void matrixNameTFActionPerformed(java.awt.event.ActionEvent evt) {
        String matrixName = matrixNameTF.getComponentName();
        
        if(matrixName == null || matrixName.trim().equals("")) return;
        
        // The cast relies on the name field accepting only Matrix components, which
        // initializeCustomizer sets up with setComponentTypes.
        Matrix matrix = (Matrix)bean.getDesign().getComponentFromName(matrixName).getGAppBean();
        if(matrix == null) return;
        
        MatrixColumn cols[] = matrix.getColumns();
        matrixColumnNames = new String[cols.length];
        
        for(int i=0; i<cols.length; ++i) {
            matrixColumnNames[i] = cols[i].getName();
        }
    }

    /**
     * Only the displayed CSV lists change: X shows the model's input names and Y its output names.
     * csvXColumns and csvYColumns are left untouched. Any failure while fetching the model or its
     * names ends in the same message.
     */
    private void modelComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // With nothing selected the lists keep whatever they currently show.
            if(modelComboBox.getSelectedItem() == null) return;
            
            IModel model = ModelCache.getModel(modelComboBox
                    .getSelectedItem().toString());

            String modelIns[] = model.getInputNames();
            String modelOuts[] = model.getOutputNames();
            
            DefaultListModel<String> listModel = new DefaultListModel<>();
            for(String s : modelIns) {
                listModel.addElement(s);
            }
            csvXList.setModel(listModel);
            
            listModel = new DefaultListModel<>();
            for(String s : modelOuts) {
                listModel.addElement(s);
            }
            csvYList.setModel(listModel);
            
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, "Select a valid model", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Copies the bean into the controls in this order: the name field's design and types, the data
     * source card, the CSV path, the model combo and checkbox, the CSV column arrays, and then the
     * matrix name and arrays. The checkbox handler is deferred so that it runs after all of this.
     */
    protected void initializeCustomizer() {
        if (bean == null) {
            return;
        }

        // The name field needs the design to resolve and list component names.
        matrixNameTF.setDesign(bean.getDesign());

        // A proportional divider location depends on the pane's size, so it is queued with
        // invokeLater to run once the current event has finished, when the panes are more likely
        // to have been sized.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                matrixSplitPane.setDividerLocation(0.5);
                matrixSplitPane.setResizeWeight(0.5);
                matrixSplitPane.validate();

                csvSplitPane.setDividerLocation(0.5);
                csvSplitPane.setResizeWeight(0.5);
                csvSplitPane.validate();
            }
        });
        
        matrixNameTF.setComponentTypes(new Class[]{Matrix.class});
        
        Correlation corr = (Correlation)bean;
        // The stored type is used directly as the combo index, so 0 selects CSV and 1 selects
        // Matrix.
        dataTypeCB.setSelectedIndex(corr.getDataSourceType());
        // Called directly so the visible card matches the selected index even if setting the index
        // fired no action event.
        dataTypeCBActionPerformed(null);
        
        csvFileTF.setText(corr.getCsvFilePath());
        
        // The combo's items are the platform's model names merged with the bean's stored model
        // name by the text helper.
        String modelNames[] = PlatformSettings.GetModelNames();
        modelNames = TextUtils.AddStringToArrayCheckIgnoreCase(modelNames, corr.getModelName());
        modelComboBox.setModel(new DefaultComboBoxModel<>(modelNames));
        // A null or empty stored name leaves no selection, and the deferred checkbox handler then
        // treats model mode as having no model.
        if(corr.getModelName() == null || corr.getModelName().equals(""))
            modelComboBox.setSelectedItem(null);
        else
            modelComboBox.setSelectedItem(corr.getModelName());        
        modelComboBox.setMaximumRowCount(25);
        
        // Setting the checkbox this way does not run useModelCBActionPerformed; the enabled states
        // are applied by the deferred call at the end of this method.
        useModelCB.setSelected(corr.isUseModelIO());        
                
        // The bean must return non-null arrays here and at 585, 594 and 601, since each is
        // iterated; an empty array gives an empty list.
        // In model mode the bean may hold no columns (null): then the lists start empty.
        csvXColumns = corr.getCsvXColumns() == null ? new String[0] : corr.getCsvXColumns();
        DefaultListModel listModel = new DefaultListModel();
        for(String s : csvXColumns) {
            listModel.addElement(s);
        }
        csvXList.setModel(listModel);
        
        csvYColumns = corr.getCsvYColumns() == null ? new String[0] : corr.getCsvYColumns();
        listModel = new DefaultListModel();
        for(String s : csvYColumns) {
            listModel.addElement(s);
        }
        csvYList.setModel(listModel);
        
        // Only the name is restored here. matrixColumnNames is filled later, when a matrix Edit
        // button is pressed or changes are committed.
        matrixNameTF.setComponentName(corr.getMatrixComponentName());
        
        matrixXColumns = corr.getMatrixXColumns();
        listModel = new DefaultListModel();
        for(String s : matrixXColumns) {
            listModel.addElement(s);
        }
        matrixXColList.setModel(listModel);
        
        matrixYColumns = corr.getMatrixYColumns();
        listModel = new DefaultListModel();
        for(String s : matrixYColumns) {
            listModel.addElement(s);
        }
        matrixYColList.setModel(listModel);        
        
        // Deferred so it runs after everything above, including any combo box action fired by
        // setSelectedItem at 573 and the stored column lists written at 583 and 590. With the box
        // ticked it then clears csvXColumns and csvYColumns and refills both lists from the
        // model's inputs and outputs. With the box unticked it shows the hand-picked columns. Either way it
        // sets which controls are enabled.
        SwingUtilities.invokeLater(() -> {
            useModelCBActionPerformed(null);
        });        
    }
    
    
    /**
     * Checks the active data source and writes to the bean only after every check passes. The
     * first failure shows a message and returns false, leaving the bean unchanged. The fields of
     * the inactive source are not written.
     */
    public boolean commitChanges() {
        Correlation corr = (Correlation)getBean();
        
        // Index 0 is the CSV source, matching the combo item order.
        if(dataTypeCB.getSelectedIndex() == 0) {
            
            try {
                // The header is read again from the current path on every commit, so the checks
                // below run against the file that will actually be stored, not a cached header.
                loadCsvFileColumns(csvFileTF.getText().trim());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Select a valid CSV file", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            // In model mode every model input and output must match a CSV header, compared after
            // trimming the header and ignoring case. For example, input Temp matches header " temp
            // " but not "temp2".
            if(useModelCB.isSelected()) {
                // An empty name counts the same as no selection.
                if(modelComboBox.getSelectedItem() == null || modelComboBox.getSelectedItem().toString().equals("")) {
                    JOptionPane.showMessageDialog(this, "Select a valid model", "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                               
                try {
                    IModel model = ModelCache.getModel(modelComboBox
                            .getSelectedItem().toString());

                    String modelIns[] = model.getInputNames();
                    String modelOuts[] = model.getOutputNames();
                    
                    // Each name is checked by a linear scan of the header, and the first name that
                    // is not found is reported.
                    for(String in : modelIns) {
                        boolean found = false;
                        for(String col : csvFileColumnNames) {
                            if(col.trim().equalsIgnoreCase(in)) {
                                found = true;
                                break;
                            }
                        }
                        
                        if(!found) {
                            JOptionPane.showMessageDialog(this, "Model input "+in+" not found in CSV", "Error", JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    }
                    
                    for(String out : modelOuts) {
                        boolean found = false;
                        for(String col : csvFileColumnNames) {
                            if(col.trim().equalsIgnoreCase(out)) {
                                found = true;
                                break;
                            }
                        }
                        
                        if(!found) {
                            JOptionPane.showMessageDialog(this, "Model output "+out+" not found in CSV", "Error", JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    }
                    
                } catch (Exception ex) {
                    // Any exception raised while fetching the model or checking its names is
                    // reported as an invalid model.
                    JOptionPane.showMessageDialog(this, "Invalid Model "+
                            modelComboBox.getSelectedItem().toString(), "Error",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                
                
            } else {
                // NOT USING MODEL 
                
                if(csvXColumns == null || csvXColumns.length < 1) {
                    // Hand-picked mode needs at least one X column and at least one Y column
                    // before the names are checked.
                    JOptionPane.showMessageDialog(this, "Select a list of columns for X", "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                
                if(csvYColumns == null || csvYColumns.length < 1) {
                    JOptionPane.showMessageDialog(this, "Select a list of columns for Y", "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                
                // Each hand-picked X column must match a header after trimming the header and
                // ignoring case. A file replaced since the columns were picked can fail here.
                for(String x : csvXColumns) {
                    boolean found = false;
                    for(String col : csvFileColumnNames) {
                        if(col.trim().equalsIgnoreCase(x)) {
                            found = true;
                            break;
                        }
                    }

                    if(!found) {
                        JOptionPane.showMessageDialog(this, "X Column "+x+" not found in CSV", "Error", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
                
                for(String y : csvYColumns) {
                    boolean found = false;
                    for(String col : csvFileColumnNames) {
                        if(col.trim().equalsIgnoreCase(y)) {
                            found = true;
                            break;
                        }
                    }

                    if(!found) {
                        JOptionPane.showMessageDialog(this, "Y Column "+y+" not found in CSV", "Error", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
                
            }
            
            // Reached only after every check for the CSV source has passed, so the bean never
            // receives a half-checked set.
            corr.setDataSourceType(dataTypeCB.getSelectedIndex());
            corr.setCsvFilePath(csvFileTF.getText().trim());
            corr.setUseModelIO(useModelCB.isSelected());
            // No model may be selected when the columns are chosen by hand
            corr.setModelName(modelComboBox.getSelectedItem() == null ? null : modelComboBox.getSelectedItem().toString());
            // In model mode these arrays can be null, because switching on the checkbox cleared
            // them; the lists on screen then showed the model's names.
            corr.setCsvXColumns(csvXColumns);
            corr.setCsvYColumns(csvYColumns);
            
            
        } else {
            // Using Matrix as source
            String matrixName = matrixNameTF.getComponentName();
            // The name must be non-blank and known to the design before it is resolved, so the
            // lookup in matrixNameTFActionPerformed sees a valid name.
            if(matrixName == null || matrixName.trim().equals("") || 
                    !bean.getDesign().isAValidComponentName(matrixName)) {
                JOptionPane.showMessageDialog(this, "Select a valid matrix", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            // Reloads matrixColumnNames from the named matrix so that the checks use its current
            // columns rather than names cached for an earlier matrix.
            matrixNameTFActionPerformed(null);
            
            if(matrixXColumns == null || matrixXColumns.length < 1) {
                JOptionPane.showMessageDialog(this, "Select a list of columns for X", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if(matrixYColumns == null || matrixYColumns.length < 1) {
                JOptionPane.showMessageDialog(this, "Select a list of columns for Y", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            // Each selected X column must match a matrix column after trimming the column name and
            // ignoring case.
            for(String x : matrixXColumns) {
                boolean found = false;
                for(String col : matrixColumnNames) {
                    if(col.trim().equalsIgnoreCase(x)) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    JOptionPane.showMessageDialog(this, "X Column "+x+" not found in Matrix "+
                            matrixNameTF.getComponentName(), "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            for(String y : matrixYColumns) {
                boolean found = false;
                for(String col : matrixColumnNames) {
                    if(col.trim().equalsIgnoreCase(y)) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    JOptionPane.showMessageDialog(this, "Y Column "+y+" not found in Matrix "+
                            matrixNameTF.getComponentName(), "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            
            // Only the matrix settings are written; the bean's CSV path, model and CSV columns are
            // left as they were.
            corr.setDataSourceType(dataTypeCB.getSelectedIndex());
            corr.setMatrixComponentName(matrixNameTF.getComponentName());
            corr.setMatrixXColumns(matrixXColumns);
            corr.setMatrixYColumns(matrixYColumns);
            
        }
        
        // True tells the caller the bean now holds the edited values.
        return true;
    }
        
    /**
     * A two-column table model that pairs each model input name with an editable text value. Row
     * count follows the model's inputs, not the length of the array passed in.
     */
    class InputsTableModel extends AbstractTableModel {

        /**
         * Input names taken from the model when the table is built; they do not change afterwards.
         */
        String modelInputNames[];
        /**
         * One value per model input, at the same index as its name.
         */
        String consultInputs[];

        /**
         * When inputs is null or its length differs from the model's, a new array the size of the
         * model's inputs is built. Leading entries are copied and the rest are padded with "". For
         * example, three inputs with ["1","2"] give ["1","2",""], and four given values keep only
         * the first three. With equal lengths the given array is kept as it is, so setValueAt
         * writes into it.
         */
        public InputsTableModel(IModel model, String inputs[]) {
            modelInputNames = model.getInputNames();

            if (inputs == null || modelInputNames.length != inputs.length) {
                consultInputs = new String[modelInputNames.length];
                int i = 0, idx = 0;

                // i and idx advance together, so after the copy idx marks where padding with ""
                // begins.
                while (inputs != null && i < consultInputs.length && i < inputs.length) {
                    consultInputs[i] = inputs[i];
                    ++i;
                    ++idx;
                }

                for (; idx < consultInputs.length; ++idx) {
                    consultInputs[idx] = "";
                }
            } else {
                consultInputs = inputs;
            }
        }

        /**
         * One row per model input.
         */
        public int getRowCount() {
            return modelInputNames.length;
        }

        public int getColumnCount() {
            return 2;
        }

        /**
         * Column 0 is the read-only name and column 1 is the value.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return modelInputNames[rowIndex];
            } else {
                return consultInputs[rowIndex];
            }
        }

        @Override
        public String getColumnName(int column) {
            return (column == 0) ? "Model Input" : "Consult Value";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the value column can be edited, which matches setValueAt ignoring column 0.
            return columnIndex == 1;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 1) {
                // Edited values are stored as Strings at the same row index as their input name.
                consultInputs[rowIndex] = (String) aValue;
            }
        }
    }

    
    
    
    // Variables declaration
    private javax.swing.JPanel cardPanel;
    private javax.swing.JTextField csvFileTF;
    private javax.swing.JPanel csvPanel;
    private javax.swing.JSplitPane csvSplitPane;
    private javax.swing.JList<String> csvXList;
    private javax.swing.JPanel csvXPanel;
    private javax.swing.JList<String> csvYList;
    private javax.swing.JPanel csvYPanel;
    /**
     * Index 0 is CSV File and index 1 is Matrix Component.
     */
    private javax.swing.JComboBox<String> dataTypeCB;
    private javax.swing.JButton editCsvXB;
    private javax.swing.JButton editCsvYB;
    private javax.swing.JButton editMatrixXB;
    private javax.swing.JButton editMatrixYB;
    private javax.swing.JButton fileBrowseB;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    /**
     * Accepts only names of Matrix components once initializeCustomizer has set the design and
     * types.
     */
    private com.norsavia.design.gui.DesignComponentNameField matrixNameTF;
    private javax.swing.JPanel matrixPanel;
    private javax.swing.JSplitPane matrixSplitPane;
    private javax.swing.JList<String> matrixXColList;
    private javax.swing.JPanel matrixXPanel;
    private javax.swing.JList<String> matrixYColList;
    private javax.swing.JPanel matrixYPanel;
    /**
     * Holds the model names shown in the CSV card; its selection drives the model lists and the
     * checks in commitChanges.
     */
    private javax.swing.JComboBox modelComboBox;
    private javax.swing.JLabel modelLabel;
    private javax.swing.JCheckBox useModelCB;
}

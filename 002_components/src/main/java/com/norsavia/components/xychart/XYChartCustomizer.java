/*
 * Lets a designer edit the settings of an XY chart bean: title, background colour, X axis variable
 * and label, time formatting, update thread, legend placement, the Y series list and the Y axes
 * table. `initializeCustomizer` copies the chart's series into `lines` and its axes into an
 * `AxesTableModel`. The buttons, list and table then edit only those working copies.
 * `commitChanges` validates everything and, only if every check passes, writes the copies and the
 * form values back to the chart. `lines` and `axesModel` stay null until `initializeCustomizer`
 * has run, so the list and button handlers that touch them depend on that call having happened
 * first.
 */
package com.norsavia.components.xychart;

import com.norsavia.components.barchart.AxisInfo;
import com.norsavia.components.linechart.SeriesInfo;
import com.norsavia.design.GAppThread;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.ui.ChartColorPalette;
import com.norsavia.utils.ui.HTMLViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * Customizer panel for an `XYChart`. `bean` is inherited and cast to `XYChart` wherever chart data
 * is read or written.
 */
public class XYChartCustomizer extends GAppBeanCustomizer {
    /**
     * Colour to write back on commit. It stays null unless the chart already had one or the user
     * picks one, so the grey shown for a chart with no colour is never stored.
     */
    private Color chartBackgroundColor = null;
    /**
     * Working copies of the chart's series, built with the `SeriesInfo` copy constructor. Add,
     * edit and remove change only this list until `commitChanges` hands it to the chart.
     */
    ArrayList<SeriesInfo> lines;
    /**
     * Table model holding working copies of the Y axes. It is created fresh on each
     * `initializeCustomizer` and installed as the model of `axesJTable`.
     */
    AxesTableModel axesModel;

    /**
     * Builds the form, then adds double-click editing to the series list. The list model and the
     * data behind it are filled later by `initializeCustomizer`.
     */
    public XYChartCustomizer() {
        initComponents();
        // Makes the axes table commit a cell that is still being edited when focus moves
        // elsewhere. Without it, a value typed into Min or Max and left unconfirmed before
        // pressing OK would be dropped.
        axesJTable.putClientProperty( "terminateEditOnFocusLost", true);
        
        linesJList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                JList list = (JList) evt.getSource();
                // Single clicks only change the selection; only a double click opens the editor.
                if (evt.getClickCount() == 2) {
                    
                    // Double-click detected
                    int index = list.locationToIndex(evt.getPoint());
                    // `locationToIndex` returns -1 on an empty list and otherwise the nearest
                    // cell, even below the last row. The bounds test keeps the index inside
                    // `lines`.
                    if( (index >=0) && (index <lines.size()) ) {
                        // Passes the list's own `SeriesInfo` object and the current axes to the
                        // dialog. The entry is not replaced afterwards, so only changes made to
                        // that object are kept.
                        EditSeriesDialog dialog =
                                new EditSeriesDialog(SwingUtilities.getWindowAncestor(XYChartCustomizer.this),
                                        bean.getDesign(),axesModel.getAxes(),lines.get(index));
                        dialog.showDialog();
                    }
                } 
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Creates every widget and lays them out. The sample models set here for the list, the
        // axes table and the thread combo are placeholders that `initializeCustomizer` and
        // `updateLineList` replace.
        jScrollPane2 = new JScrollPane();
        jTable1 = new JTable();
        jLabel1 = new JLabel();
        titleTF = new JTextField();
        dateFormatL = new JLabel();
        dateFormatTF = new JTextField();
        dateFormatHelpButton = new JButton();
        disableViewCB = new JCheckBox();
        updateOnThreadCB = new JCheckBox();
        updateThreadNameCB = new JComboBox<>();
        jLabel2 = new JLabel();
        backgroundColorLabel = new JLabel();
        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        addLineButton = new JButton();
        removeLineButton = new JButton();
        jScrollPane1 = new JScrollPane();
        linesJList = new JList<>();
        editLineButton = new JButton();
        jPanel2 = new JPanel();
        addAxisButton = new JButton();
        removeAxisButton = new JButton();
        jScrollPane4 = new JScrollPane();
        axesJTable = new JTable();
        jPanel3 = new JPanel();
        legendPositionCB = new JComboBox<>();
        jLabel10 = new JLabel();
        verticalXAxisLabelsCB = new JCheckBox();
        jLabel3 = new JLabel();
        xAxisLabelTF = new JTextField();
        jLabel5 = new JLabel();
        xVariableTF = new DesignVariableTextField();
        xIsTimeCB = new JCheckBox();

        jTable1.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane2.setViewportView(jTable1);

        jLabel1.setText("Chart Title :");

        dateFormatL.setText("Date Format :");

        dateFormatHelpButton.setText("?");
        // Each listener only forwards the event to the matching private handler method further
        // down.
        dateFormatHelpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dateFormatHelpButtonActionPerformed(evt);
            }
        });

        disableViewCB.setText("Disable View");

        updateOnThreadCB.setText("Update only on thread");
        // Ticking or clearing this box enables or disables the thread-name combo beside it.
        updateOnThreadCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateOnThreadCBActionPerformed(evt);
            }
        });

        // Placeholder items; the real model is filled with the design's thread names in
        // `initializeCustomizer`.
        updateThreadNameCB.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        jLabel2.setText("Background Color :");

        backgroundColorLabel.setBorder(BorderFactory.createBevelBorder(0));
        backgroundColorLabel.setMaximumSize(new Dimension(50, 25));
        backgroundColorLabel.setMinimumSize(new Dimension(50, 25));
        backgroundColorLabel.setName(""); // NOI18N
        // A `JLabel` is not opaque by default, so without this its background colour, used here as
        // the colour swatch, would not be painted.
        backgroundColorLabel.setOpaque(true);
        backgroundColorLabel.setPreferredSize(new Dimension(50, 25));
        // Clicking the swatch opens a colour chooser for the chart background.
        backgroundColorLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                backgroundColorLabelMouseClicked(evt);
            }
        });

        addLineButton.setText("Add");
        addLineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addLineButtonActionPerformed(evt);
            }
        });

        removeLineButton.setText("Remove");
        removeLineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeLineButtonActionPerformed(evt);
            }
        });

        // Placeholder entries; `updateLineList` swaps in a model built from `lines`.
        linesJList.setModel(new AbstractListModel<String>() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public String getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(linesJList);

        editLineButton.setText("Edit");
        editLineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editLineButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(addLineButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editLineButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeLineButton)
                .addContainerGap(283, Short.MAX_VALUE))
            .addComponent(jScrollPane1)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(addLineButton)
                    .addComponent(removeLineButton)
                    .addComponent(editLineButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 187, Short.MAX_VALUE))
        );

        // Tab listing the configured Y series, with buttons to add, edit and remove them.
        jTabbedPane1.addTab("Y Array Variables", jPanel1);

        addAxisButton.setText("Add");
        addAxisButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addAxisButtonActionPerformed(evt);
            }
        });

        removeAxisButton.setText("Remove");
        removeAxisButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeAxisButtonActionPerformed(evt);
            }
        });

        // Placeholder model; `initializeCustomizer` replaces it with `axesModel`.
        axesJTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane4.setViewportView(axesJTable);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(addAxisButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeAxisButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 471, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(addAxisButton)
                    .addComponent(removeAxisButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 187, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Y Axes", jPanel2);

        // Item positions are stored as the legend position: `getSelectedIndex` and
        // `setSelectedIndex` use the chart's integer directly. So index 0 is Bottom and 3 is Left,
        // and this order must match the chart's encoding.
        legendPositionCB.setModel(new DefaultComboBoxModel<>(new String[] { "Bottom", "Top", "Right", "Left" }));

        jLabel10.setText("Legend Position :");

        verticalXAxisLabelsCB.setText("Vertical X-Axis tick labels");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabel10)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(legendPositionCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(verticalXAxisLabelsCB))
                .addContainerGap(335, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel10)
                    .addComponent(legendPositionCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(verticalXAxisLabelsCB)
                .addContainerGap(162, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Other", jPanel3);

        jLabel3.setText("X Axis Label :");

        jLabel5.setText("X Axis Array Variable :");

        xIsTimeCB.setText("X Axis is Time");
        // Toggling the box enables or disables the date format label, field and help button.
        xIsTimeCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                xIsTimeCBActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2))
                        .addGap(33, 33, 33)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(titleTF)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(backgroundColorLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel3)
                                .addGap(64, 64, 64))
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(jLabel5)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(xVariableTF, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(xAxisLabelTF)))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(xIsTimeCB)
                        .addGap(33, 33, 33)
                        .addComponent(dateFormatL)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(dateFormatTF)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(dateFormatHelpButton))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(disableViewCB)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(updateOnThreadCB)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(updateThreadNameCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(titleTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(backgroundColorLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(xAxisLabelTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(xVariableTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5))
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(xIsTimeCB)
                    .addComponent(dateFormatL)
                    .addComponent(dateFormatTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(dateFormatHelpButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(disableViewCB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(updateThreadNameCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(updateOnThreadCB))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedPane1))
        );
    }

    /**
     * Rebuilds the list model from scratch out of `lines`, so the display always mirrors the list
     * after any add or remove. Each entry is a `SeriesInfo` object, which the default renderer
     * shows through its `toString`.
     */
    private void updateLineList() {
        DefaultListModel listModel = new DefaultListModel();
        lines.forEach((si) -> {
            listModel.addElement(si);
        });
        // Setting a new model clears the list's current selection.
        linesJList.setModel(listModel);
    }

    /**
     * Adds a series: it picks a colour, lets the user fill in the series in a dialog, and only on
     * acceptance recolours the existing series and appends the new one.
     */
    private void addLineButtonActionPerformed(ActionEvent evt) {
        // No bean means no design to pass to the dialog, so nothing is done.
        if(bean == null) return;

        SeriesInfo newSeries = new SeriesInfo();
        // Adjust colors of current series to add this new one
        Color[] currentColors = new Color[lines.size()];
        for( int i=0; i<currentColors.length; i++)
            currentColors[i] = lines.get(i).getColor();
        // The palette receives the current colours and returns a set with one more colour. The
        // code reads the last entry as the newcomer and the earlier entries as the recoloured
        // existing series.
        Color[] newColors = ChartColorPalette.addNewColorAndNormalize(currentColors);
        // For example, with two series and a three-entry result, index 2 goes to the new series,
        // and indices 0 and 1 later replace the existing colours.
        newSeries.setColor(newColors[newColors.length-1]);

        EditSeriesDialog dialog =
                new EditSeriesDialog(SwingUtilities.getWindowAncestor(this),bean.getDesign(),axesModel.getAxes(),newSeries);
        // A return value of 1 abandons the add before anything is changed, so the existing series
        // keep their old colours.
        if( dialog.showDialog() == 1) return;

        // The new palette is applied only now, after acceptance. The loop runs up to
        // `newColors.length-1`, pairing each earlier palette entry with the series at the same
        // position.
        for(int i=0; i<newColors.length-1; i++)
            lines.get(i).setColor(newColors[i]);
        // The series returned by the dialog is appended, not `newSeries` directly.
        lines.add(dialog.getSeries());
        updateLineList();
    }

    /**
     * Removes every selected series from the working list.
     */
    private void removeLineButtonActionPerformed(ActionEvent evt) {
        int[] vals = linesJList.getSelectedIndices();
        if(vals == null || vals.length == 0) {
            // Nothing is selected..
        } else {
            // Sorting then removing from the highest index down keeps the lower indices valid. For
            // example, with {1,3} selected, removing 1 first would shift the old 3 to 2 and delete
            // the wrong entry. Passing an `int` selects `ArrayList.remove(int index)`, not removal
            // by object.
            Arrays.sort(vals);
            // Need to process the list of indices in reversed order 
            // because delete is done in place
            for (int i = vals.length -1; i >=0; i--) {
                lines.remove(vals[i]);
            }
        }
        // The list is rebuilt even when nothing was selected.
        updateLineList();
    }

    /**
     * Opens an HTML page explaining the date format syntax.
     */
    private void dateFormatHelpButtonActionPerformed(ActionEvent evt) {
        // The resource name is resolved relative to this class's package.
        URL helpURL = getClass().getResource("dateformathelp.html");
        HTMLViewer viewer = new HTMLViewer(helpURL);
        viewer.setVisible(true);
    }

    private void updateOnThreadCBActionPerformed(ActionEvent evt) {
        // Keeps the thread combo usable only while the "update only on thread" option is ticked.
        updateThreadNameCB.setEnabled(updateOnThreadCB.isSelected());
    }

    /**
     * Lets the user pick the background colour, starting from the swatch's current colour.
     */
    private void backgroundColorLabelMouseClicked(MouseEvent evt) {
        Color newColor = JColorChooser.showDialog(this, "Chart Background Color", 
                backgroundColorLabel.getBackground() );
        // `JColorChooser.showDialog` returns null on cancel, which leaves both the stored colour
        // and the swatch unchanged.
        if( newColor != null ) { 
            chartBackgroundColor = newColor;                
            backgroundColorLabel.setBackground(newColor);
        }
    }

    /**
     * Appends a default `AxisInfo` row; the table is told through the model's insert event.
     */
    private void addAxisButtonActionPerformed(ActionEvent evt) {
        axesModel.addAxis();
    }

    /**
     * Removes the selected axis rows, but never all of them.
     */
    private void removeAxisButtonActionPerformed(ActionEvent evt) {
        int[] sels = axesJTable.getSelectedRows();
        if( sels == null || sels.length == 0) {
            // Nothing is selected...
        } else {
            // When every row is selected, deleting would leave no axis at all, so the user gets an
            // error and nothing is removed. Deleting fewer rows leaves at least one axis.
            if( sels.length == axesJTable.getRowCount() ) {
                // Not allowed to delete all rows...
                JOptionPane.showMessageDialog(this, 
                        "Cannot delete all axes.\nAt least one axis should be defined.",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Any series still pointing at a removed axis index is only corrected later, in
            // `commitChanges`.
            axesModel.removeAxes(sels);
        }
    }

    private void xIsTimeCBActionPerformed(ActionEvent evt) {
        updateDateFormatFields();
    }

    /**
     * Opens the series editor for the single selected series. Unlike adding, it neither recolours
     * other series nor rebuilds the list.
     */
    private void editLineButtonActionPerformed(ActionEvent evt) {
        int idx = linesJList.getSelectedIndex();
        // Nothing is done when there is no selection (-1) or the index falls outside `lines`.
        if(( idx < 0 ) || (idx >= lines.size()) ) return;
        
        AxisInfo[] axes = axesModel.getAxes();
        
        EditSeriesDialog dialog =
                new EditSeriesDialog(SwingUtilities.getWindowAncestor(XYChartCustomizer.this),
                bean.getDesign(),axes,lines.get(idx));
        // The dialog's result is ignored; only changes made to the passed `SeriesInfo` object are
        // kept.
        dialog.showDialog();
    }


    /*
    ** Beans initialization/commit methods
    */
    @Override
    protected void initializeCustomizer() {
        // Loads the chart's current settings into the form and builds the working copies. With no
        // bean the form keeps its placeholder contents.
        if(bean == null) return;
        XYChart chart = (XYChart)bean;

        this.titleTF.setText(chart.getTitle());

        // When the chart has no date format, the field is prefilled with "H:mm:ss".
        if( chart.getDateFormat() != null)
            this.dateFormatTF.setText(chart.getDateFormat());
        else
            this.dateFormatTF.setText("H:mm:ss");

        this.xAxisLabelTF.setText(chart.getxAxisName());

        // The selected variable, the design and the variable type are all set on the field; the
        // type is given as the number 3.
        xVariableTF.setSelectedVariable( chart.getxArrayVariable());
        xVariableTF.setDesign(chart.getDesign());
        xVariableTF.setVariableType(3);
        this.xIsTimeCB.setSelected(chart.isxAxisIsTime());

        // Copy current axes into our own list
        axesModel = new AxesTableModel(chart.getAxes());
        axesJTable.setModel(axesModel);
        
        // Copy current lines into our own list
        lines = new ArrayList<>();
        // Each series is duplicated with the copy constructor for the same reason: cancelling the
        // customizer leaves the chart's own series untouched.
        for ( SeriesInfo si : chart.getLineSeries() ) {
            lines.add(new SeriesInfo(si));
        }
        
        updateLineList();
        
        this.disableViewCB.setSelected(chart.isDisableView());
        // The thread combo lists the names of the design's threads, in the design's order.
        ArrayList<GAppThread> gAppThreads = chart.getDesign().getGAppThreads();
        DefaultComboBoxModel<String> threadNamesModel = new DefaultComboBoxModel<>();
        gAppThreads.forEach((thread) -> {
            threadNamesModel.addElement(thread.getName());
        });
        this.updateThreadNameCB.setModel(threadNamesModel);
        // A null update thread name means the chart updates on any thread, so the checkbox is
        // cleared. Otherwise the stored name is selected in the combo.
        if( chart.getUpdateThreadName() == null) {           
            this.updateOnThreadCB.setSelected(false);
        } else {
            this.updateOnThreadCB.setSelected(true);
            this.updateThreadNameCB.setSelectedItem(chart.getUpdateThreadName());
        }
        // The combo's enabled state follows the checkbox, matching what
        // `updateOnThreadCBActionPerformed` does on later clicks.
        this.updateThreadNameCB.setEnabled(updateOnThreadCB.isSelected());
        
        // Only a colour the chart actually has is copied into `chartBackgroundColor`.
        if( chart.getChartBackgroundColor() != null) {
            this.chartBackgroundColor = chart.getChartBackgroundColor();
            this.backgroundColorLabel.setBackground( chart.getChartBackgroundColor());
        } else {
            // Grey (192,192,192) is only what the swatch displays; `chartBackgroundColor` stays
            // null, so committing without choosing a colour writes null back.
            this.backgroundColorLabel.setBackground( new Color(192,192,192) );
        }

        // The chart's integer legend position is used directly as the combo index.
        this.legendPositionCB.setSelectedIndex(chart.getLegendPosition());
        this.verticalXAxisLabelsCB.setSelected(chart.isVerticalXAxisTickLabels());
 
        // Runs last so the date format controls are enabled to match the time checkbox just
        // loaded.
        updateDateFormatFields();
    }

    /**
     * The date format label, field and help button are enabled only while the X axis is marked as
     * time.
     */
    private void updateDateFormatFields() {
        boolean enable = xIsTimeCB.isSelected();
        this.dateFormatL.setEnabled(enable);
        this.dateFormatTF.setEnabled(enable);
        this.dateFormatHelpButton.setEnabled(enable);
    }
    
    @Override
    public boolean commitChanges() {
        // Validates the form and, only if every check passes, writes it to the chart. It returns
        // false after showing an error, leaving the chart unchanged; with no bean it reports
        // success.
        if( bean == null ) return true;

        XYChart chart = (XYChart)bean;

        // A title made only of whitespace counts as empty and is rejected.
        if( titleTF.getText().trim().equals("")) {
            // Not Valid
            JOptionPane.showMessageDialog(this, 
                    "Invalid chart titlte",
                    "Invalid Title" ,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        String xVar = xVariableTF.getSelectedVariable();
        // The X variable must name a numeric array variable in the design. It is checked after
        // trimming, but the value saved later is the one the field returned, without trimming.
        if( !chart.getDesign().isValidNumberArrayVariable(xVar.trim())) {
            JOptionPane.showMessageDialog(this, 
                    "Configure a valid X array variable",
                    "Invalid X variable",
                    JOptionPane.ERROR_MESSAGE);
                    return false;            
        }

        // At least one Y series is required.
        if(lines.size() < 1) {
            JOptionPane.showMessageDialog(this, 
                    "Configure at least one variable",
                    "No variable is configured",
                    JOptionPane.ERROR_MESSAGE);
                    return false;            
        }

        AxisInfo[] axes = axesModel.getAxes();
        // At least one axis is required. `removeAxisButtonActionPerformed` already prevents
        // deleting the last row, but a chart loaded with no axes can still get here.
        if(axes.length < 1) {
            JOptionPane.showMessageDialog(this, 
                    "Configure at least one axis",
                    "No axis is configured",
                    JOptionPane.ERROR_MESSAGE);
                    return false;            
        }
        for(SeriesInfo si: lines) {
            // A series whose axis index no longer exists falls back to axis 0. For example, with
            // three axes cut to two, a series on index 2 is moved to 0. This changes the working
            // copy even if a later check fails.
            if( si.getAxisIndex()>= axes.length) {
                // Seems to be the case where the number of axes decreases
                // and a series was associated with a higher index axis.
                // Just default it to first axis...
                si.setAxisIndex(0);
            }
            // Each Y series variable must also be a valid numeric array variable; the first
            // failure stops the commit.
            if( !chart.getDesign().isValidNumberArrayVariable(si.getVariable())) {
                JOptionPane.showMessageDialog(this, 
                    si.getVariable() + " is not a valid array variable",
                    "Invalid Y variable",
                    JOptionPane.ERROR_MESSAGE);
                    return false;            
            }
        }

        // Every check has passed, so the chart is updated. Title and X axis label are stored
        // trimmed.
        chart.setTitle( titleTF.getText().trim());
        chart.setxArrayVariable(xVar);
        chart.setxAxisIsTime(xIsTimeCB.isSelected());
        chart.setxAxisName(xAxisLabelTF.getText().trim());
        // `toArray` produces a new array, but it holds the same `SeriesInfo` objects as `lines`,
        // and `getAxes` likewise returns the table model's own `AxisInfo` objects.
        chart.setLineSeries(lines.toArray(new SeriesInfo[]{}));
        chart.setAxes(axes);
        // The date format is saved even when the X axis is not marked as time.
        chart.setDateFormat(dateFormatTF.getText());
        chart.setDisableView(disableViewCB.isSelected());
        // A thread name is stored only when the option is ticked and the combo has a selection; in
        // every other case null is written.
        if( this.updateOnThreadCB.isSelected() && updateThreadNameCB.getSelectedItem() != null ) {
            chart.setUpdateThreadName(updateThreadNameCB.getSelectedItem().toString());
        } else {
            chart.setUpdateThreadName(null);
        }
        // Null is written when no colour was ever set or chosen.
        chart.setChartBackgroundColor(chartBackgroundColor);
        chart.setLegendPosition(legendPositionCB.getSelectedIndex());
        chart.setVerticalXAxisTickLabels(verticalXAxisLabelsCB.isSelected());
        return true;
    }

    // Form components
    private JButton addAxisButton;
    private JButton addLineButton;
    private JTable axesJTable;
    private JLabel backgroundColorLabel;
    private JButton dateFormatHelpButton;
    private JLabel dateFormatL;
    private JTextField dateFormatTF;
    private JCheckBox disableViewCB;
    private JButton editLineButton;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane4;
    private JTabbedPane jTabbedPane1;
    private JTable jTable1;
    private JComboBox<String> legendPositionCB;
    private JList<String> linesJList;
    private JButton removeAxisButton;
    private JButton removeLineButton;
    private JTextField titleTF;
    private JCheckBox updateOnThreadCB;
    private JComboBox<String> updateThreadNameCB;
    private JCheckBox verticalXAxisLabelsCB;
    private JTextField xAxisLabelTF;
    private JCheckBox xIsTimeCB;
    private DesignVariableTextField xVariableTF;
    
    /**
     * Table model over working copies of the Y axes, with four columns: label, auto range, min and
     * max. Rows correspond one-to-one to list entries, and each change fires the matching row
     * event so `axesJTable` redraws.
     */
    class AxesTableModel extends AbstractTableModel {
        /**
         * Row order here is the axis index that series refer to.
         */
        ArrayList<AxisInfo> axes = new ArrayList<>();
        
        /**
         * A null array gives an empty table. Otherwise each axis is duplicated with the copy
         * constructor.
         */
        public AxesTableModel(AxisInfo[] currentAxes) {
            if(currentAxes != null)
                for (AxisInfo axis : currentAxes) {
                    axes.add(new AxisInfo(axis));
                }
        }
        
        /**
         * The new row is appended at the end, so the inserted index is `size()-1` after the add.
         */
        public void addAxis() {
            axes.add(new AxisInfo());
            fireTableRowsInserted(axes.size() - 1, axes.size() - 1);
        }

        @Override
        public int getRowCount() {
            return axes.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        /**
         * Column order is label, auto range, min, max, matching `getColumnName` and
         * `getColumnClass`.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0: // label
                    return axes.get(rowIndex).getLabel();
                case 1: // autoRange
                    return axes.get(rowIndex).isAutoRange();
                case 2: // min
                    return axes.get(rowIndex).getMin();
                case 3: // max
                    return axes.get(rowIndex).getMax();
                default:
                    // Columns outside 0 to 3 read as an empty string.
                    return "";
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Writes an edited cell straight into the matching `AxisInfo`; no change event is
            // fired from here.
            switch (columnIndex) {
                case 0: // label
                    // `toString` is called on the new value, so this case expects a non-null
                    // value.
                    axes.get(rowIndex).setLabel(aValue.toString());
                    break;
                case 1: // autoRange
                    // The `Boolean` column class makes the table edit this column with a checkbox,
                    // so the value arrives as a `Boolean`.
                    axes.get(rowIndex).setAutoRange((Boolean) aValue);
                    break;
                case 2: // min
                    // Min and max are declared as `Double`, so the table's number editor delivers
                    // a `Double`. A null value is skipped, keeping the previous bound.
                    if (aValue != null) axes.get(rowIndex).setMin((Double)aValue);
                    break;
                case 3: // max
                    if (aValue != null) axes.get(rowIndex).setMax((Double)aValue);
                    break;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell can be edited, including min and max while auto range is on.
            return true;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Column 0 is text and column 1 is a boolean; every other index, including 2 and 3, is
            // reported as `Double`.
            switch (columnIndex) {
                case 0:
                    return String.class;
                case 1:
                    return Boolean.class;
                default:
                    return Double.class;
            }
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return "Label";
                case 1:
                    return "Auto Range";
                case 2:
                    return "Min";
                case 3:
                    return "Max";
                default:
                    return "";
            }
        }
        
        
        /**
         * Returns a new array holding the model's own `AxisInfo` objects, in row order.
         */
        AxisInfo[] getAxes(){
            return axes.toArray(new AxisInfo[]{});
        }
        
        int getNumAxes() {
            return axes.size();
        }
        
        AxisInfo getAxis(int idx) {
            return axes.get(idx);
        }

        /**
         * Sorts the given row indices in place, which changes the caller's array, then deletes
         * from the highest index down.
         */
        public void removeAxes(int[] sels) {
            Arrays.sort(sels);
            for(int i=sels.length-1; i>=0; i--) {
                axes.remove(sels[i]);
                // Because higher rows are removed first, each index fired here still names the row
                // that was just removed. For example, with {0,2}, row 2 is removed and reported,
                // then row 0.
                fireTableRowsDeleted(sels[i],sels[i]);                
            }
        }
    }
}

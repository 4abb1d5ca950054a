/*
 * Lets the user pick which event thread a TriggerThread component fires. initializeCustomizer
 * fills a combo box with the names of the design's event-triggered threads and selects the bean's
 * current choice. commitChanges writes the selected name back and refuses when nothing is
 * selected. A read-only text area explains which threads qualify.
 */
package com.norsavia.components.triggerthread;

import com.norsavia.design.Design;
import com.norsavia.design.GAppThread;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * TriggerThread customizer
 */
public class TriggerThreadCustomizer extends GAppBeanCustomizer {

    /**
     * Constructor
     */
    public TriggerThreadCustomizer() {
        initComponents();
    }

    
    // Variables declaration - do not modify                     
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
    private JComboBox threadComboBox;
    // End of variables declaration                   

    private void initComponents() {

        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jLabel2 = new JLabel();
        threadComboBox = new JComboBox();

        jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));

        // The help text is read-only and wraps at word boundaries.
        jTextArea1.setEditable(false);
        jTextArea1.setColumns(20);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        jTextArea1.setText("Thread: The event thread that needs to be triggered to execute a cycle. Only Event threads can be triggered to run a cycle from this component. Threads can be configured for an application under the Application -> Properties menu.\n");
        jTextArea1.setWrapStyleWord(true);
        jScrollPane1.setViewportView(jTextArea1);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The text area prefers 392 by 206 pixels and can grow; -1 is GroupLayout's default size.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, -1, 392, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, -1, 206, Short.MAX_VALUE)
        );

        jLabel2.setText("Thread :");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The combo box has a minimum width of 0 and fills the space between the label and the
        // right margin.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(threadComboBox, 0, -1, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(jPanel1, -1, -1, Short.MAX_VALUE)
        );
        // A fixed 4-pixel gap sits above the label row, and the information panel takes the
        // remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(threadComboBox, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, -1, -1, Short.MAX_VALUE))
        );

    }

    protected void initializeCustomizer() {
        // Without a bean, the combo box keeps its empty model.
        if (this.bean == null) {
            return;
        }
        TriggerThread triggerThread = (TriggerThread) this.bean;
        Design design = triggerThread.getDesign();
        ArrayList<String> threadNames = new ArrayList<String>();

        // Only EVENT_TRIGGERED threads are offered, kept in the design's order by forEachOrdered;
        // for example, threads A (event), B (another type) and C (event) give the list A, C.
        design.getGAppThreads().stream().filter((thread) -> (thread.getExecutionType() == GAppThread.ThreadExecutionType.EVENT_TRIGGERED)).forEachOrdered((thread) -> {
            threadNames.add(thread.getName());
        });
        // With no event threads the model stays empty, so a later commitChanges finds no selection
        // and refuses.
        if (threadNames.isEmpty()) {
            JOptionPane.showMessageDialog(TriggerThreadCustomizer.this,
                    "No event threads configured in the application.\n"
                    + "Create an event thread before using this component",
                    "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            // A DefaultComboBoxModel built from a non-empty array starts with its first item
            // selected.
            threadComboBox.setModel(new DefaultComboBoxModel<String>(
                    threadNames.toArray(new String[threadNames.size()])));
            if (triggerThread.getThreadName() != null) {
                // On a non-editable combo box, a saved name that is not in the list leaves the
                // current selection, the first thread, in place.
                threadComboBox.setSelectedItem(triggerThread.getThreadName());
            } else {
                // A component with no saved name defaults to the first event thread.
                threadComboBox.setSelectedIndex(0);
            }
        }
    }

    public boolean commitChanges() {
        TriggerThread triggerThread = (TriggerThread) this.bean;
        // The selection is null when the list is empty or nothing is selected.
        String threadName = (String) threadComboBox.getSelectedItem();
        if (threadName == null) {
            JOptionPane.showMessageDialog(TriggerThreadCustomizer.this,
                    "Select a valid thread.\n"
                    + "Create a new event thread if needed.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Only the name is stored; TriggerThread looks up the thread by that name each time it
        // fires.
        triggerThread.setThreadName(threadName);
        return true;
    }
}

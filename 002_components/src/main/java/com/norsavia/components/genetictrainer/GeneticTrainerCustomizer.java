/*
 * Swing editor for a GeneticTrainer component, made of a model combo, two checkboxes for
 * replace-only-if-better and backup, and an embedded GeneticTrainerConfigEditor.
 * initializeCustomizer must run before anything else: it fills the combo from the platform model
 * names, builds the editor from the bean's config, and then registers the listener that loads a
 * newly chosen model into the editor. commitChanges checks that a model is selected, that stopping
 * criteria are set and that the model loads. It then writes a new config, the model name and both
 * checkbox states onto the bean and marks it configured.
 */
package com.norsavia.components.genetictrainer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.models.ModelCache;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.ui.GeneticTrainerConfigEditor;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.utils.text.TextUtils;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * This class is the GAppBeanCustomizer for the GeneticTrainer gbean.
 */
public class GeneticTrainerCustomizer extends GAppBeanCustomizer {

	/**
	 * Stays null until initializeCustomizer creates it, so selectModel ignores selections made
	 * before then, and commitChanges depends on it having been set.
	 */
	GeneticTrainerConfigEditor editor;

    /** Creates new form GeneticTrainerCustomizer */
    public GeneticTrainerCustomizer() {
        initComponents();
    }

    /**
     * Lays out the model row, the red warning label and the checkbox row at the top, with the
     * editor panel below taking the remaining space.
     */
    private void initComponents() {

        geneticTrainerEditorPanel = new JPanel();
        modelCombo = new JComboBox();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        replaceIfBetterCB = new JCheckBox();
        saveBackupCB = new JCheckBox();

        setPreferredSize(new Dimension(819, 735));

        // The editor panel prefers 630 of the customizer's 735 pixels of height; its group gaps
        // prefer that height but can stretch in both directions.
        geneticTrainerEditorPanel.setPreferredSize(new Dimension(819, 630));

        GroupLayout geneticTrainerEditorPanelLayout = new GroupLayout(geneticTrainerEditorPanel);
        geneticTrainerEditorPanel.setLayout(geneticTrainerEditorPanelLayout);
        geneticTrainerEditorPanelLayout.setHorizontalGroup(
            geneticTrainerEditorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        geneticTrainerEditorPanelLayout.setVerticalGroup(
            geneticTrainerEditorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 630, Short.MAX_VALUE)
        );

        jLabel1.setText("Model to Replace:");

        jLabel2.setText("<html><font color=red>The selected model will be <b>updated in place</b> when the trainer is complete.  Previous versions can be backed up.</font></html>");

        replaceIfBetterCB.setText("Replace only if better fit");

        saveBackupCB.setText("Save backup of last model");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(replaceIfBetterCB)
                        .addGap(18, 18, 18)
                        .addComponent(saveBackupCB))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(modelCombo, GroupLayout.PREFERRED_SIZE, 539, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(160, Short.MAX_VALUE))
            .addComponent(geneticTrainerEditorPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(modelCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addGap(11, 11, 11)
                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(replaceIfBetterCB)
                    .addComponent(saveBackupCB))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(geneticTrainerEditorPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Any exception while loading ends in the same error dialog. This includes an empty selection,
     * where toString fails, and a cached model that is not a NeuralNetModel, where the cast fails.
     */
    private void selectModel() {
		NeuralNetModel model = null;
		try {
			model = (NeuralNetModel) ModelCache.getModel(modelCombo.getSelectedItem().toString());
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Error loading model.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

        // An editor that is still null means initializeCustomizer has not run yet, so there is
        // nothing to load the model into.
        if(model == null || editor == null)
            return;

		// For compound models the user chooses whether clustering and filtering parameters come
		// along. showOptionDialog returns the index of the chosen button, so "Yes" at index 0
		// matches YES_OPTION and passes true to setModel. "No" returns 1 and closing the dialog
		// returns -1, and both pass false.
		if ((Object) model instanceof CompoundNeuralModel) {
			// if compound model, ask if user wants to keep any cluster/filter configuration
			int response = JOptionPane.showOptionDialog(
				this, "This is a compound model.  Do you wish to load the\n" +
						"clustering and filtering parameters from this model?",
				"Load Cluster Parameters",
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
				null, new Object[] {"Yes", "No"}, "Yes");
			if (response == JOptionPane.YES_OPTION) {
				editor.setModel(model, true);
			} else {
				editor.setModel(model, false);
			}
		} else {
			editor.setModel(model, false);
		}
    }

    /**
     * Initializes the customizer fields from the bean being customized.
     */
    protected void initializeCustomizer() {
        GeneticTrainer trainer = (GeneticTrainer)getBean();


        // populate model combo
        String[] modelNames = PlatformSettings.GetModelNames();
        modelNames = TextUtils.AddStringToArrayCheckIgnoreCase(modelNames, trainer.getModelName());
        modelCombo.setModel(new DefaultComboBoxModel<String>(modelNames));
        modelCombo.setMaximumRowCount(30);

        // set the model
        if(trainer.getModelName() != null && !trainer.getModelName().equals(""))
            modelCombo.setSelectedItem(trainer.getModelName());
        else
            modelCombo.setSelectedItem(null);

        // create and add the trainer config editor
        editor = new GeneticTrainerConfigEditor(null, trainer.getConfig());
		// The panel is sized to the editor's preferred size, and the editor is then stretched to
		// that panel size so it fills the panel.
		geneticTrainerEditorPanel.add(editor);
		geneticTrainerEditorPanel.setSize(editor.getPreferredSize());
		editor.setSize(geneticTrainerEditorPanel.getSize());
		editor.setAppComponentContext(true);
        editor.setHelpVisible(false);

        replaceIfBetterCB.setSelected(trainer.isReplaceOnlyIfBetter());
        saveBackupCB.setSelected(trainer.isSaveBackup());

        // The listener is added after the combo has been filled and the stored name selected, so
        // that setup never fires selectModel and the bean's saved config stays in the editor. The
        // work is deferred with invokeLater so that model loading and dialogs run after the combo
        // event has finished. The DESELECTED event for the previous item is ignored.
        modelCombo.addItemListener(evt -> SwingUtilities.invokeLater(() -> {
            if(evt.getStateChange() == ItemEvent.SELECTED)
                selectModel();
        }));
    }

    class ModelChangeListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent event) {
			if(event.getStateChange() == ItemEvent.SELECTED)
				selectModel();
		}
	}

    /**
	 * This method commits changes made to the customizer.  It should return true if the
	 * commit was successful, and false if it wasn't (and show an error, if needed).  When
	 * commit changes is called (and returns true), all modifications to all fields in the customizer
	 * should be set onto the bean.
	 */
	public boolean commitChanges() {
		// get trainer component
		GeneticTrainer trainer = (GeneticTrainer)getBean();
        // The flag is cleared before validation, so any early return below leaves the bean
        // unconfigured. GeneticTrainer.triggerIn then fires its Failure output without starting a
        // trainer.
        trainer.setConfigured(false);

		// confirm mandatory fields
		if (modelCombo.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this,	"No model selected.", "No Model Selected", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// A config without stopping criteria is refused here, matching the bean's default config,
		// which turns them on.
		if (!editor.isStopping()) {
			JOptionPane.showMessageDialog(this, "Stopping criteria is required.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// confirm selected model is valid
		try {
            // The loaded model is discarded; the call only proves that the chosen name can be
            // loaded.
            ModelCache.getModel(modelCombo.getSelectedItem().toString());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Selected model could not be loaded.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		if (editor.commitChanges()) {
			// A fresh GeneticTrainerConfig is built from the editor's config. It is named after
			// the model plus the hash code of the design's save-file name, for example "Pump
			// [GeneticTrainer] 48213", which ties the name to both the model and the design file.
			GeneticTrainerConfig config = new GeneticTrainerConfig(editor.getConfig());
            config.setName(modelCombo.getSelectedItem() + " [GeneticTrainer] " + trainer.getDesign().getSaveFile().getName().hashCode());
            trainer.setConfig(config);
            if(modelCombo.getSelectedItem() != null)
                trainer.setModelName(modelCombo.getSelectedItem().toString());
            trainer.setReplaceOnlyIfBetter(replaceIfBetterCB.isSelected());
            trainer.setSaveBackup(saveBackupCB.isSelected());
            // Set last, only after every field has been written to the bean.
            trainer.setConfigured(true);

            return true;
        }

        return false;
    }

    // Variables declaration - do not modify
    private JPanel geneticTrainerEditorPanel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JComboBox modelCombo;
    private JCheckBox replaceIfBetterCB;
    private JCheckBox saveBackupCB;
    // End of variables declaration

}

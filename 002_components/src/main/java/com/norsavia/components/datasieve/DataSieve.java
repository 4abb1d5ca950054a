/*
 * Clusters a CSV pattern file for model training when the input trigger fires. It hands the file
 * names, the cluster definition and the purging limits to ClusterGenerator.CreateClusterFiles,
 * copies the resulting counts into three design variables, then fires Success or Failure. The
 * cluster definition is the manual ClusterInfo array, the breakpoint array, or a single default
 * cluster when purging is on and the chosen definition is empty. With purging on, a context model
 * is first fetched from ModelCache by name and passed along. isConfigured applies the same rules
 * before a run, and hasSameConfiguration compares the same settings field by field.
 */
package com.norsavia.components.datasieve;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.INumberVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.cluster.ClusterGenerator;
import com.norsavia.models.cluster.ClusterInfo;
import com.norsavia.models.cluster.ClusteringResult;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

/**
 * Data clustering operator for model training
 *
 */
public class DataSieve extends AbstractGAppBean implements Serializable {

    /**
     * Serial version ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a DataSieve object
     */
    public DataSieve() {
        super();

        // init trigger inputs
        TriggerInput inTrigger = new TriggerInput("Input", this, "triggerIn");
        // The method name "triggerIn" matches the public trigger method defined below.
        setTriggerInputs(new TriggerInput[]{inTrigger});

        // init trigger outputs
        TriggerOutput trueOut = new TriggerOutput("Success");
        TriggerOutput falseOut = new TriggerOutput("Failure");
        // Order matters: triggerIn fires index 0 for Success and index 1 for Failure.
        setTriggerOutputs(new TriggerOutput[]{trueOut, falseOut});
        
        // generate design variables
        updateDesignVariables();
    }

    /**
     * Update the design variables for this Java bean
     */
    public void updateDesignVariables() {
        // triggerIn reads these by position (0, 1, 2), so the array order below must stay in step
        // with those indexes.
        DesignVariable processedPatterns = new NumberVariable(this, "NumPatternsProcessed",
                "Number of Input Patterns", 0);
        DesignVariable outputPatterns = new NumberVariable(this, "NumOutputPatterns",
                "Number of Output Patterns", 0);
        DesignVariable numClusters = new NumberVariable(this, "NumClusters",
                "Number of clusters created", 0);

        setDesignVariables(new DesignVariable[]{processedPatterns,
                    outputPatterns, numClusters});
    }

    /**
     * Trigger method for the input trigger.
     *
     * @param context The trigger context for this trigger event
     */
    public void triggerIn(TriggerContext context) throws Exception {
        boolean success = false;
        try {
            IModel model = null;
            // Without purging no model is loaded, and null is what CreateClusterFiles receives.
            if (enableDataPurging) {
                model = loadContextModel();
            }

            ClusteringResult result;
            // Falls back to one default cluster only when purging is on and the selected
            // definition is empty. For example, with manual clusters selected, purging on and
            // clusters null, this branch runs; with purging off the same empty setup goes to the
            // manual branch instead.
            if (enableDataPurging && ((useManualClusterDefinition && (getClusters() == null || getClusters().length == 0)) || (!useManualClusterDefinition && (getBreakpoints() == null || getBreakpoints().length == 0)))) {
                // The default cluster has an empty id and empty arrays, so it places no variable
                // limits on the patterns.
                result = ClusterGenerator.CreateClusterFiles(getInputFileName(), getClusterFolderName(), getOutputFileName(), null, null, null, new ClusterInfo[]{new ClusterInfo("", "Default Cluster", new String[]{}, new double[]{}, new boolean[]{}, new double[]{}, new boolean[]{})}, isEnableDataPurging(), getMaxAgeOfDataInDays(), getPurgeThresholdPercent(), getMaxNumOfPatternsPerCluster(), getMinNumberOfPatternsPerClusterToBeSignificant(), model, context.getLogger());
            } else if (useManualClusterDefinition) {
                result = ClusterGenerator.CreateClusterFiles(getInputFileName(), getClusterFolderName(), getOutputFileName(), null, null, null, getClusters(), isEnableDataPurging(), getMaxAgeOfDataInDays(), getPurgeThresholdPercent(), getMaxNumOfPatternsPerCluster(), getMinNumberOfPatternsPerClusterToBeSignificant(), model, context.getLogger());
            } else {
                result = ClusterGenerator.CreateClusterFiles(getInputFileName(), getClusterFolderName(), getOutputFileName(), null, null, null, getBreakpoints(), isEnableDataPurging(), getMaxAgeOfDataInDays(), getPurgeThresholdPercent(), getMaxNumOfPatternsPerCluster(), getMinNumberOfPatternsPerClusterToBeSignificant(), model, context.getLogger());
            }
            ((INumberVariable) getDesignVariables(0)).setIntValue(result.numPatternsProcessed);
            ((INumberVariable) getDesignVariables(1)).setIntValue(result.numPatternsOutput);
            ((INumberVariable) getDesignVariables(2)).setDoubleValue(result.numClusters);

            // These two figures come from the reject counter, not from the design variables set
            // just above.
            context.getLogger().info("{} : {} patterns processed, {} patterns loaded", name, result.rejectCount.getNumProcessed(), result.rejectCount.getNumSuccessful());
            if (result.rejectCount.getNumRejected() > 0) {
                context.getLogger().info(result.rejectCount.getTopReasons());
            }

            // A run counts as a success only if at least one cluster was produced; zero clusters
            // routes to Failure even when patterns were read.
            if (result.numClusters > 0) {
                success = true;
            } else {
                context.getLogger().error("{} : No clusters created. Not enough patterns to fill any cluster.", name);
            }

        } catch (Exception ex) {
            // Any exception, including a failed model load, is logged with its stack trace and not
            // rethrown, so the Failure output still fires.
            context.getLogger().error("{} : Error processing file {}", name, getInputFileName(), ex);
        }
        // Exactly one output fires per call, after the try block either completes or catches.
        getTriggerOutputs()[success ? 0 : 1].processTrigger(this, context);
    }

    /**
     * Parse the output file name and create a parallel cluster data folder name.
     * <p/>
     * @return the new name for the cluster data folder
     */
    private String getClusterFolderName() {
        // Drops the last four characters, the ".csv" that setOutputFileName guarantees, so
        // "train.csv" gives the folder "train". With the default empty name the end index is -4,
        // substring throws, and triggerIn reports Failure.
        return getOutputFileName().substring(0, getOutputFileName().length() - 4);
    }
    /**
     * Chooses between the clusters array (true) and the breakpoints array (false) as the cluster
     * definition.
     */
    protected boolean useManualClusterDefinition;
    protected VariableBreakpoints[] breakpoints;

    public VariableBreakpoints[] getBreakpoints() {
        return breakpoints;
    }

    public void setBreakpoints(VariableBreakpoints[] breakpoints) {
        this.breakpoints = breakpoints;
    }

    /**
     * Throws if breakpoints is null or the index is out of range.
     */
    public VariableBreakpoints getBreakpoints(int breakpoint) {
        return breakpoints[breakpoint];
    }

    public boolean isUseManualClusterDefinition() {
        return useManualClusterDefinition;
    }

    public void setUseManualClusterDefinition(boolean useManualClusterDefinition) {
        this.useManualClusterDefinition = useManualClusterDefinition;
    }
    protected ClusterInfo[] clusters;

    public ClusterInfo[] getClusters() {
        return clusters;
    }

    public void setClusters(ClusterInfo[] clusters) {
        this.clusters = clusters;
    }

    public ClusterInfo getClusters(int cluster) {
        return clusters[cluster];
    }

    /**
     * Replaces an element in place; the array is not grown, so the index must already exist.
     */
    public void setClusters(int index, ClusterInfo clusters) {
        this.clusters[index] = clusters;
    }

    public void setBreakpoints(int i, VariableBreakpoints vb) {
        breakpoints[i] = vb;
    }
    protected String inputFileName = "";

    public String getInputFileName() {
        return inputFileName;
    }

    public void setInputFileName(String inputFileName) {
        this.inputFileName = inputFileName;
        // The check ignores case, so "data.CSV" is kept as is, while "data" becomes "data.csv".
        if (!this.inputFileName.toLowerCase().endsWith(".csv")) {
            this.inputFileName = inputFileName + ".csv";
        }
    }
    protected String outputFileName = "";

    public String getOutputFileName() {
        return outputFileName;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
        // Same rule as the input name; getClusterFolderName relies on this four-character suffix.
        if (!this.outputFileName.toLowerCase().endsWith(".csv")) {
            this.outputFileName = outputFileName + ".csv";
        }
    }
    /**
     * Passed unchanged to CreateClusterFiles as the per-cluster pattern cap.
     */
    protected int maxNumOfPatternsPerCluster = 50000;

    public int getMaxNumOfPatternsPerCluster() {
        return maxNumOfPatternsPerCluster;
    }

    public void setMaxNumOfPatternsPerCluster(int maxNumOfPatternsPerCluster) {
        this.maxNumOfPatternsPerCluster = maxNumOfPatternsPerCluster;
    }
    protected int maxAgeOfDataInDays = 0;

    public int getMaxAgeOfDataInDays() {
        return maxAgeOfDataInDays;
    }

    public void setMaxAgeOfDataInDays(int maxAgeOfDataInDays) {
        this.maxAgeOfDataInDays = maxAgeOfDataInDays;
    }
    /**
     * Passed to CreateClusterFiles as the significance threshold; triggerIn itself only checks
     * that the cluster count is above zero.
     */
    protected int minNumberOfPatternsPerClusterToBeSignificant = 100;

    public int getMinNumberOfPatternsPerClusterToBeSignificant() {
        return minNumberOfPatternsPerClusterToBeSignificant;
    }

    public void setMinNumberOfPatternsPerClusterToBeSignificant(int minNumberOfPatternsPerClusterToBeSignificant) {
        this.minNumberOfPatternsPerClusterToBeSignificant = minNumberOfPatternsPerClusterToBeSignificant;
    }
    /**
     * Not passed to CreateClusterFiles, not checked by isConfigured and not compared in
     * hasSameConfiguration.
     */
    @Deprecated
    protected int minPercentOfSignificantClustersToBeSuccess = 20;

    @Deprecated
    public int getMinPercentOfSignificantClustersToBeSuccess() {
        return minPercentOfSignificantClustersToBeSuccess;
    }

    @Deprecated
    public void setMinPercentOfSignificantClustersToBeSuccess(int minPercentOfSignificantClustersToBeSuccess) {
        this.minPercentOfSignificantClustersToBeSuccess = minPercentOfSignificantClustersToBeSuccess;
    }
    /**
     * Also gates model loading in triggerIn and relaxes the empty-definition checks in
     * isConfigured.
     */
    protected boolean enableDataPurging = false;

    public boolean isEnableDataPurging() {
        return enableDataPurging;
    }

    public void setEnableDataPurging(boolean enableDataPurging) {
        this.enableDataPurging = enableDataPurging;
    }
    protected int purgeThresholdPercent = 5;
    /**
     * Holds the model name used both by ModelCache.getModel and by
     * PlatformSettings.GetModelFileFromName.
     */
    protected String contextModel;

    public int getPurgeThresholdPercent() {
        return purgeThresholdPercent;
    }

    public void setPurgeThresholdPercent(int purgeThresholdPercent) {
        this.purgeThresholdPercent = purgeThresholdPercent;
    }

    public String getContextModel() {
        return contextModel;
    }

    public void setContextModel(String contextModel) {
        this.contextModel = contextModel;
    }

    /**
     * Load the context model
     *
     * @return The model
     * @throws Exception if loading fails
     */
    public IModel loadContextModel() throws Exception {
        // Looks the model up by the stored name as it is, without the checks isConfigured makes.
        return ModelCache.getModel(contextModel);
    }

    public boolean isConfigured() {
        // Blank names after trimming fail, which also keeps getClusterFolderName from running on
        // an empty output name.
        if (inputFileName.trim().equals("") || outputFileName.trim().equals("")) {
            return false;
        }
        if (useManualClusterDefinition) {
            // Without purging, the selected definition must be non-empty; with purging an empty
            // one is accepted because triggerIn substitutes the default cluster.
            if (!enableDataPurging && (clusters == null || clusters.length == 0)) {
                return false;
            }
        } else {
            if (!enableDataPurging && (breakpoints == null || breakpoints.length == 0)) {
                return false;
            }
        }
        // Purging requires a non-blank model name whose model file exists on disk.
        if (enableDataPurging && (contextModel == null || contextModel.trim().equals("") || !PlatformSettings.GetModelFileFromName(contextModel).exists())) {
            return false;
        }
        return true;
    }

    /**
     * Does this GAppBean have the same configuration as another GAppBean?
     *
     * @param other the GApp bean to compare configuration settings to
     * @return true if this bean has same configuration as the other, otherwise
     * false
     */
    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        // The cast throws ClassCastException if other is not a DataSieve.
        DataSieve oth = (DataSieve) other;
        // Both definition arrays are compared whatever useManualClusterDefinition selects, so an
        // unused array can still make two beans differ.
        if (!TextUtils.deepEquals(breakpoints, oth.breakpoints) || !TextUtils.deepEquals(clusters, oth.clusters)
                || !TextUtils.equals(contextModel, oth.contextModel)
                || enableDataPurging != oth.enableDataPurging
                || !TextUtils.equals(inputFileName, oth.inputFileName)
                || maxAgeOfDataInDays != oth.maxAgeOfDataInDays
                || maxNumOfPatternsPerCluster != oth.maxNumOfPatternsPerCluster
                || minNumberOfPatternsPerClusterToBeSignificant != oth.minNumberOfPatternsPerClusterToBeSignificant
                || !TextUtils.equals(outputFileName, oth.outputFileName)
                || purgeThresholdPercent != oth.purgeThresholdPercent
                || useManualClusterDefinition != oth.useManualClusterDefinition) {
            return false;
        }
        // Only reached when every field here matches; inherited settings are then compared by the
        // superclass.
        return super.hasSameConfiguration(other);
    }
}

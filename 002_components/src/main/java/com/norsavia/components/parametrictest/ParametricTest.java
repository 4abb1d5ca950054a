/*
 * Runs a list of timed tests, one step per incoming trigger. Each step resolves the current test's
 * output parameters and writes them to the output tag group in the in-memory database. It then
 * reads the input tag group, appends a CSV row, and mirrors all values into design variables. The
 * transient fields carry the run position between triggers, and a hold condition can pause
 * progress without counting held time. The first step of a run backs up the old CSV, writes a new
 * header and creates the output tags, in that order.
 */
package com.norsavia.components.parametrictest;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.ILinkListener;
import com.norsavia.design.runtime.ui.IRuntimeView;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Design variables are kept in a fixed layout: index 0 is the active test, 1 is the hold flag and
 * 2 is the repeat count. Outputs follow from index 3, then inputs.
 */
public class ParametricTest extends AbstractGAppBean implements Serializable, IRuntimeView {

    private static final long serialVersionUID = 1L;
    /**
     * These names must match the ones given to variables 0 to 2 in updateDesignVariables, because
     * getDesignVariable looks them up by name.
     */
    public static String ACTIVE_TEST_VARIABLE_NAME = "ActiveTestIndex";
    public static String ON_HOLD_VARIABLE_NAME = "OnHold";
    public static String TESTING_REPEATS_VARIABLE_NAME = "TestingRepeats";

    public ParametricTest(){
        
        // The "triggerIn" string names the method that runs when this port fires.
        TriggerInput inPort = new TriggerInput("Process Test", this, "triggerIn");
        this.setTriggerInputs(new TriggerInput[]{inPort});
        
        TriggerOutput progressPort = new TriggerOutput("In Progress");
        TriggerOutput holdPort = new TriggerOutput("On Hold");
        TriggerOutput completePort = new TriggerOutput("Complete");        
        // triggerIn relies on these positions: index 1 fires on hold and index 2 fires on
        // completion.
        this.setTriggerOutputs(new TriggerOutput[]{progressPort, holdPort, completePort});
    }
    
    /**
     * A testStartTime of 0 means the current test has not started yet. copyTransientProperties
     * carries the first four fields over to a replacement bean.
     */
    transient int currentTestIndex = 0;
    transient int countRepeats = 0;
    transient long testStartTime = 0;
    transient long lastTime = 0;
    /**
     * Resolved on first use and reused on later triggers.
     */
    transient IResolvedNumberVariable holdConditionResolvedVariable = null;

    /**
     * Each call advances at most one test. For example, with a 5 second test triggered every
     * second from t=0, rows are written at 0 through 5000 ms. At 5000 the elapsed time reaches the
     * duration, so the index moves to the next test.
     */
    public void triggerIn(TriggerContext context) {
        long currentTime = System.currentTimeMillis();
        
        // Tests remain to be processed
        if(currentTestIndex<this.tests.length && this.tests.length!=0){
            
            // Check for hold condition
            if(!this.testHoldCondition.trim().equals("")){
                try{
                    if(holdConditionResolvedVariable==null)
                        holdConditionResolvedVariable = getDesign().resolveNumberVariable(this.testHoldCondition);
                    Data holdVal = holdConditionResolvedVariable.getNumberValue();
                    // The test is held only when the value has good quality and its digital value
                    // is true.
                    if(holdVal.isGood() && holdVal.getDigtialValue()){
                        ((NumberVariable)this.getDesignVariable(ON_HOLD_VARIABLE_NAME)).setDoubleValue(1);
                        // The start is shifted by the time since the last trigger, so held time
                        // does not count. For example, a start of 0, a last trigger at 2000 and a
                        // held trigger at 3000 move the start to 1000.
                        if(testStartTime!=0)
                            testStartTime+=(currentTime-lastTime); // Adjust the test start time
                        try{
                            this.getTriggerOutputs(1).processTrigger(this, context);
                        }catch(Exception ex){
                            context.getLogger().error(ex);
                        }
                        // While held, lastTime moves to this trigger and no row is written.
                        this.lastTime = currentTime;
                        return;
                    }else{
                        ((NumberVariable)this.getDesignVariable(ON_HOLD_VARIABLE_NAME)).setDoubleValue(0);
                    }
                }catch(Exception ex){
                    // The cache stays null after a failure, so resolution is retried on the next
                    // trigger. This step then continues as if not held.
                    context.getLogger().error("Unable to resolve hold condition {}",this.testHoldCondition);
                }
            }else
                ((NumberVariable)this.getDesignVariable(ON_HOLD_VARIABLE_NAME)).setDoubleValue(0);
            
            // Only true on the very first step of a run. After a repeat, countRepeats is above
            // zero, so the file is neither renamed nor truncated again. Each step has its own try;
            // a failed backup skips only the header. The backup must come first because writing
            // the header overwrites the file.
            if(currentTestIndex==0 && testStartTime==0 && countRepeats==0){
                
                boolean backedUp = true;
                try{
                    backupOldFile();
                }catch(Exception ex){
                    backedUp = false;
                    context.getLogger().error(ex);
                }
                
                if(backedUp) try{
                    writeCsvFileHeader();
                }catch(Exception ex){
                    context.getLogger().error(ex);
                }
                
                try{
                    // Output tags are set up even when the backup or header failed.
                    setupOutputTags();
                }catch(Exception ex){
                    context.getLogger().error(ex);
                }
            }
            
            // Initialize the first test
            if(testStartTime==0)
                testStartTime = currentTime;
            
            // A single try covers these steps, so a failed output write also skips the input read
            // and the CSV row. The duration check below still runs.
            try{
                // Write the outputs defined in the current test
                Data[] outVals = writeOutputTags(this.tests[this.currentTestIndex].getParameters());
                        
                // Read the list of input tags
                Data[] inVals = readInputTags();
                
                // Write row in CSV File
                writeCsvRow(this.tests[this.currentTestIndex], outVals, inVals);
                
                // Update the design variables
                ((NumberVariable)this.getDesignVariables()[0]).setDoubleValue(this.currentTestIndex);
                ((NumberVariable)this.getDesignVariables()[2]).setDoubleValue(this.countRepeats);
                // Offsets follow the layout. With 2 outputs and 1 input there are 6 variables, and
                // the input sits at index 3+2=5.
                for(int i=0;i<this.outputs.length;i++)
                    ((NumberVariable)this.getDesignVariables()[i+3]).setDoubleValue(outVals[i].getDoubleValue(), outVals[i].getStatus());
                for(int i=0;i<this.inputs.length;i++)
                    ((NumberVariable)this.getDesignVariables()[i+3+this.outputs.length]).setDoubleValue(inVals[i].getDoubleValue(), inVals[i].getStatus());
                
            }catch(Exception ex){
                context.getLogger().error("Error performing test read and write.", ex);
            }
            
            // Determine if test is complete
            if(currentTime-testStartTime>=this.tests[this.currentTestIndex].getDurationInSeconds()*1000){
                this.testStartTime = 0;
                this.currentTestIndex++;
            }
            
            // Output current test results
            try{
                // When repeating, the end of the list still fires "In Progress". The reset to
                // index 0 happens on the next trigger, which writes no row and fires no port.
                if(currentTestIndex>=this.tests.length && !this.repeatTests)
                    this.getTriggerOutputs(2).processTrigger(this, context);
                else
                    this.getTriggerOutputs(0).processTrigger(this, context);
            }catch(Exception ex){
                context.getLogger().error(ex);
            }
            this.lastTime = currentTime;
        }else{
            if(this.repeatTests && currentTestIndex>=this.tests.length){
                // The active test variable is not changed here. It is next set when the following
                // trigger writes index 0.
                currentTestIndex=0; this.countRepeats++;
                ((NumberVariable)this.getDesignVariable(TESTING_REPEATS_VARIABLE_NAME)).setDoubleValue(this.countRepeats);
            }else{
                // Set index to 'completed'
                try{
                    ((NumberVariable)this.getDesignVariable(ACTIVE_TEST_VARIABLE_NAME)).setDoubleValue(-99999);
                    // Without repeat, every trigger after the last test fires "Complete" again and
                    // sets the -99999 marker.
                    this.getTriggerOutputs(2).processTrigger(this, context);
                }catch(Exception ex){
                    context.getLogger().error(ex);
                }
            }
        }
    }

    /**
     * Variable values are copied by index, which needs this bean to have at least as many
     * variables as the source. Any exception is printed, and the fields after the failing step are
     * left uncopied.
     */
    @Override
    public void copyTransientProperties(GAppBean bean) {
        try{
            ParametricTest from = (ParametricTest)bean;
            
            // Copy over the design variable values
            if(this.getDesignVariables().length>0 && from.getDesignVariables().length>0){
                for(int i=0;i<from.getDesignVariables().length;i++){
                    ((NumberVariable)this.getDesignVariables()[i]).setDoubleValue(((NumberVariable)from.getDesignVariables()[i]).getDoubleValue(),((NumberVariable)from.getDesignVariables()[i]).getStatus());
                }
            }
            
            // Copy over transient properties
            this.currentTestIndex = from.currentTestIndex;
            this.countRepeats = from.countRepeats;
            this.testStartTime = from.testStartTime;
            this.lastTime = from.lastTime;
        }catch(Exception ex){
            ex.printStackTrace(System.err);
        }
    }
    
    /**
     * The CSV path used by the backup, header and row writers.
     */
    private String testOutputFilename = "";
    public String getTestOutputFilename() {
        return testOutputFilename;
    }
    public void setTestOutputFilename(String testOutputFilename) {
        this.testOutputFilename = testOutputFilename;
    }
    
    /**
     * A blank value disables the hold check. Otherwise it names a number variable resolved through
     * the design.
     */
    private String testHoldCondition = "";
    public String getTestHoldCondition() {
        return testHoldCondition;
    }
    public void setTestHoldCondition(String testHoldCondition) {
        this.testHoldCondition = testHoldCondition;
    }
   
    private boolean repeatTests = true;
    public boolean isRepeatTests() {
        return repeatTests;
    }
    /**
     * Keeps ports 0 and 1 and trims or appends the "Complete" port. The repeat flag then decides
     * which ports exist.
     */
    public void setRepeatTests(boolean repeatTests) {
        this.repeatTests = repeatTests;
        TriggerOutput[] currentPorts = this.getTriggerOutputs(); 
        if(repeatTests){
            // Remove the complete port if needed
            if(currentPorts.length>2){
                TriggerOutput[] newPorts = new TriggerOutput[2];
                newPorts[0] = currentPorts[0]; newPorts[1] = currentPorts[1];
                this.setTriggerOutputs(newPorts);
            }
        }else{
            // Add the complete port if needed
            if(currentPorts.length<3){
                TriggerOutput[] newPorts = new TriggerOutput[3];
                newPorts[0] = currentPorts[0]; newPorts[1] = currentPorts[1]; newPorts[2] = new TriggerOutput("Complete");
                this.setTriggerOutputs(newPorts);
            }
        }
    }
    
    private String[] outputs = new String[0];
    public String[] getOutputs() {
        return outputs;
    }
    /**
     * Every test gets the new output names, so their parameter counts match the length check in
     * writeOutputTags. The variables are then rebuilt to the new layout.
     */
    public void setOutputs(String[] outputs) {
        this.outputs = outputs;
        for(TestInfo test : tests)
            test.setParameters(outputs);
        updateDesignVariables();
    }

    private String[] inputs = new String[0];
    public String[] getInputs() {
        return inputs;
    }
    public void setInputs(String[] inputs) {
        this.inputs = inputs;
        updateDesignVariables();
    }
    
    /**
     * Builds new variable objects, so earlier values are replaced by the initial -99999, the same
     * value triggerIn uses as its completed marker.
     */
    public void updateDesignVariables(){
        DesignVariable[] variables = new DesignVariable[this.inputs.length+this.outputs.length+3];
        variables[0] = new NumberVariable(this, ACTIVE_TEST_VARIABLE_NAME, "Active test index", -99999);
        variables[1] = new NumberVariable(this, ON_HOLD_VARIABLE_NAME, "Test on hold", -99999);
        variables[2] = new NumberVariable(this, TESTING_REPEATS_VARIABLE_NAME, "Testing repeats", -99999);
        for(int i=0;i<this.outputs.length;i++)
            variables[i+3] = new NumberVariable(this, this.outputs[i], this.outputs[i], -99999);
        for(int i=0;i<this.inputs.length;i++)
            variables[i+3+this.outputs.length] = new NumberVariable(this, this.inputs[i], this.inputs[i], -99999);
        this.setDesignVariables(variables);
    }

    public void postPropertiesUpdate(){
        updateDesignVariables();
    }
    
    private String inputTagGroup = "ReadTags";
    public String getInputTagGroup() {
        return inputTagGroup;
    }

    public void setInputTagGroup(String inputTagGroup) {
        this.inputTagGroup = inputTagGroup;
    }

    private String outputTagGroup = "WriteTags";
    public String getOutputTagGroup() {
        return outputTagGroup;
    }

    public void setOutputTagGroup(String outputTagGroup) {
        this.outputTagGroup = outputTagGroup;
    }
    
    private TestInfo[] tests = new TestInfo[0]; 
    public TestInfo[] getTests() {
        return tests;
    }
    public void setTests(TestInfo[] tests) {
        this.tests = tests;
    }

    /**
     * True if either tests or outputs are present, even when the other list is empty.
     */
    public boolean isConfigured() {
        return (this.tests.length>0 || this.outputs.length>0);
    }

    /**
     * Renames an existing file by adding its modified time before the extension. For example,
     * out/results.csv becomes out/results- plus 12 yyyyMMddHHmm digits, then .csv. Names with no
     * dot after the first character get the stamp at the end. A failed rename throws, and
     * triggerIn then skips the header.
     */
    void backupOldFile() {
        File csvFile = new File(this.testOutputFilename);
        
        String baseFile = this.testOutputFilename;
        String ext = "";
        if(this.testOutputFilename.lastIndexOf(".")>0){
            baseFile = this.testOutputFilename.substring(0, this.testOutputFilename.lastIndexOf("."));
            ext = this.testOutputFilename.substring(this.testOutputFilename.lastIndexOf("."));
        }
        
        if(csvFile.exists()){
            Date fileTime = new Date(csvFile.lastModified());
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmm").format(fileTime);
            String backupFileName = baseFile+"-"+timeStamp+ext;
            if(!csvFile.renameTo(new File(backupFileName)))
                throw new IllegalStateException("Unable to rename " + csvFile + " to " + backupFileName);
        }
    }

    /**
     * A FileWriter without append creates or truncates the file, so this must run after
     * backupOldFile.
     */
    void writeCsvFileHeader() throws IOException {
        File csvFile = new File(this.testOutputFilename);
        
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("Timestamp, Test Name");
        for(String output : outputs)
            strBuilder.append(", ").append(output);
        for(String input : this.inputs)
            strBuilder.append(", ").append(input);

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile))) {
            writer.write(strBuilder.toString());
            writer.newLine();
        }
    }
    
    /**
     * Adds tag names and group names so the bean can be found by any of them.
     */
    @Override
    public String[] getSearchKeywords(){
        ArrayList<String> words = new ArrayList<>();
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        words.addAll(Arrays.asList(inputs));
        words.addAll(Arrays.asList(outputs));
        words.add(this.inputTagGroup);
        words.add(this.outputTagGroup);
        return words.toArray(new String[words.size()]);
    }

    /**
     * Creates one tag per output in the output group. The pooled connection is closed by
     * try-with-resources.
     */
    void setupOutputTags() throws DBCallException, IOException {
        try(GriffinMemDBConnection dbClient = GriffinMemDBConnectionPool.getInstance().getConnection()){
            TagInfo[] tags = new TagInfo[outputs.length];
            for(int i=0;i<outputs.length;i++)
                tags[i] = new TagInfo(this.outputTagGroup, this.outputs[i], (byte) 0, 60);
            dbClient.createTags(this.outputTagGroup, tags);
        }
    }
    
    transient IResolvedNumberVariable[] resolvedOutputValues = null;
    /**
     * Resolves each parameter against the design and writes all outputs in one call. The returned
     * values keep output order, which the CSV row and design variable loops rely on.
     */
    Data[] writeOutputTags(TestOutputParameter[] outParams) throws Exception {
        if(outputs.length!=outParams.length)
            throw new Exception("Test parameters doesn't match the output list");
        
        Data[] values = new Data[outputs.length];
        for(int i=0;i<outputs.length;i++){
            values[i] = outParams[i].getResolvedValue(this.getDesign());
        }
        
        try(GriffinMemDBConnection dbClient = GriffinMemDBConnectionPool.getInstance().getConnection()){
            dbClient.write(this.outputTagGroup, this.outputs, values);
        }
        
        return values;
    }

    /**
     * triggerIn indexes the result by input position, so the read must return one value per input,
     * in order.
     */
    Data[] readInputTags() throws DBCallException, IOException {
        try(GriffinMemDBConnection dbClient = GriffinMemDBConnectionPool.getInstance().getConnection()){
            return dbClient.read(this.inputTagGroup, this.inputs);
        }
    }
    
    SimpleDateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"); 
    /**
     * Opens the file in append mode. The timestamp is the wall-clock time of writing, not the
     * trigger time. Values are formatted in output order, then input order, to match the header
     * columns.
     */
    void writeCsvRow(TestInfo test, Data[] outputs, Data[] inputs) throws IOException {
        File csvFile = new File(this.testOutputFilename);

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(this.timestampFormat.format(new Date()));
        strBuilder.append(",").append(test.getName());
        for(Data out : outputs)
            strBuilder.append(",").append(TextUtils.FormatDouble(out.getDoubleValue()));
        for(Data in : inputs)
            strBuilder.append(",").append(TextUtils.FormatDouble(in.getDoubleValue()));
        
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile,true))) {
            writer.write(strBuilder.toString());
            writer.newLine();
        }
    }

    public RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData data, ILinkListener listener) {
        // A new panel is built on each call.
        return new ParametricTestViewPanel(this,data);
    }

    public boolean isRuntimeViewEnabled() {
        return true;
    }
}

/*
 * Steps through a list of configured tests, one step each time the "Process Test" input fires.
 * Each step writes the current test's resolved parameter values to output tags in the in-memory
 * tag database, reads the input tags back, appends a CSV row and mirrors the values into design
 * variables. The transient counters carry progress from one trigger to the next: a test advances
 * once its duration in seconds has passed, and time spent on hold is left out of that duration.
 * Before the first step any old CSV file is backed up, a header is written and the output tags are
 * created. After the last test the list either wraps around and counts a repeat, or the "Complete"
 * output fires.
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

public class ParametricTest extends AbstractGAppBean implements Serializable, IRuntimeView {
	private static final long serialVersionUID = 1L;
	
	/**
	 * These names are looked up through getDesignVariable, and updateDesignVariables gives the
	 * same names to variables 0 to 2.
	 */
	public static String ACTIVE_TEST_VARIABLE_NAME = "ActiveTestIndex";	
	public static String ON_HOLD_VARIABLE_NAME = "OnHold";	
	public static String TESTING_REPEATS_VARIABLE_NAME = "TestingRepeats";	

	/**
	 * Constructs the component with one input and 3 outputs.
	 */
	public ParametricTest() {
		// The third argument matches the name of the triggerIn method below.
		TriggerInput inPort = new TriggerInput("Process Test", this, "triggerIn"); //$NON-NLS-1$
		
		setTriggerInputs(new TriggerInput[] {
				inPort
				});
		
		TriggerOutput progressPort = new TriggerOutput("In Progress"); //$NON-NLS-1$
		
		TriggerOutput holdPort = new TriggerOutput("On Hold"); //$NON-NLS-1$

		TriggerOutput completePort = new TriggerOutput("Complete"); //$NON-NLS-1$

		// triggerIn fires these by index: 0 while a test runs, 1 while on hold and 2 when
		// finished.
		setTriggerOutputs(new TriggerOutput[] {
				progressPort,
				holdPort,
				completePort});
	}
	
	/**
	 * testStartTime of 0 means the current test's timer has not started. lastTime holds the
	 * previous trigger's clock time and is used to measure time spent on hold.
	 */
	transient int currentTestIndex = 0;
	transient int countRepeats  =0;
	transient long testStartTime = 0;
	transient long lastTime = 0;
	/**
	 * The hold expression is resolved on first use and then reused. It stays null if resolving
	 * throws, so resolving is tried again on the next trigger.
	 */
	transient IResolvedNumberVariable holdConditionResolvedVariable = null;

	public void triggerIn(TriggerContext context) {
		long currentTime = System.currentTimeMillis();
		
		// With repeat on, passing the end only resets the index and bumps the repeat count; the
		// next trigger runs test 0. With repeat off, the active index is set to -99999 and
		// "Complete" fires again on every later trigger.
		if (currentTestIndex >= tests.length  || tests.length == 0) {
			if (repeatTests && (currentTestIndex >= tests.length)) {
				currentTestIndex = 0;
				countRepeats++;
				((NumberVariable) getDesignVariable(TESTING_REPEATS_VARIABLE_NAME)).setDoubleValue(countRepeats);
			}
			else {
				try {
					((NumberVariable) getDesignVariable(ACTIVE_TEST_VARIABLE_NAME)).setDoubleValue(-99999);
					getTriggerOutputs(2).processTrigger(this, context);
				} catch (Exception ex) {
					context.getLogger().error(ex);
				}
			}
			return;
		}
		
		//Check the hold condition.
		if (testHoldCondition.trim().equals("") == false) {
			try {
				if (holdConditionResolvedVariable == null) {
					holdConditionResolvedVariable = getDesign().resolveNumberVariable(testHoldCondition);
				}
				Data holdVal = holdConditionResolvedVariable.getNumberValue();
				// While held, the start time moves forward by the time since the last trigger.
				// Example: test started at 10,000, last trigger at 12,000, now 13,000: start
				// becomes 11,000, so elapsed time stays at 2,000. Returning here skips the tag
				// writes and CSV rows.
				if (holdVal.isGood() && holdVal.getDigtialValue()) {
					((NumberVariable) getDesignVariable(ON_HOLD_VARIABLE_NAME)).setDoubleValue(1);
					if (testStartTime != 0) {
						testStartTime += (currentTime - lastTime);
					}
					lastTime = currentTime;
					
					try {
						getTriggerOutputs(1).processTrigger(this, context);
					} catch (Exception ex) {
						context.getLogger().error(ex);
					}

					return;
				}
				else {
					((NumberVariable) getDesignVariable(ON_HOLD_VARIABLE_NAME)).setDoubleValue(0);
				}
			} catch (Exception ex) {
				// The test then goes on as if not held, and the OnHold variable keeps its previous
				// value.
				context.getLogger().error("Unable to resolve hold condition {}", testHoldCondition); //$NON-NLS-1$
			}
		}
		else {
			((NumberVariable) getDesignVariable(ON_HOLD_VARIABLE_NAME)).setDoubleValue(0);
		}
		
		//If we're on the first time through do some setup work.
		if (currentTestIndex == 0 && testStartTime == 0 && countRepeats == 0) {
			//If a file exists rename it
			try {
				// Runs only before any test has run: index, timer and repeat count are all zero.
				// If the rename fails, the old file still exists, so the header check below skips
				// the header and rows are appended to the old file.
				backupOldFile();
			} catch (Exception ex) {
				context.getLogger().error(ex);
			}

			//Write the CSV header, unless the old file could not be moved aside
			try {
				if (!new File(testOutputFilename).exists()) {
					writeCsvFileHeader();
				}
			} catch (Exception ex) {
				context.getLogger().error(ex);
			}
			
			//Setup the tag output
			try {
				// Creates the output tag group so that writeOutputTags has tags to write to.
				setupOutputTags();
			} catch (Exception ex) {
				context.getLogger().error(ex);
			}
		}

		// Starts the timer for a test that was just reached.
		if (testStartTime == 0) {
			testStartTime = currentTime;
		}

		try {
			// Runs in a fixed order: write outputs, read inputs, log the row, update variables. An
			// exception skips the remaining steps, but the duration check below still runs.
			Data[] outVals = writeOutputTags(tests[currentTestIndex].getParameters());
			Data[] inVals = readInputTags();
			writeCsvRow(tests[currentTestIndex], outVals, inVals);
			
			((NumberVariable) getDesignVariables()[0]).setDoubleValue(currentTestIndex);
			((NumberVariable) getDesignVariables()[2]).setDoubleValue(countRepeats);
			// Offsets follow updateDesignVariables: three fixed variables, then the outputs, then
			// the inputs.
			for (int i=0; i<outputs.length; i++) {
				((NumberVariable) getDesignVariables()[i + 3]).setDoubleValue(outVals[i].getDoubleValue(), outVals[i].getStatus());
			}
			for (int i=0; i<inputs.length; i++) {
				((NumberVariable) getDesignVariables()[i + 3 + outputs.length]).setDoubleValue(inVals[i].getDoubleValue(), inVals[i].getStatus());
			}
		}
		catch (Exception ex) {
			context.getLogger().error("Error performing test read and write.", ex); //$NON-NLS-1$
		}
		
		// Example: a 30 s test started at 100,000 ms moves on at the first trigger at or after
		// 130,000 ms. Resetting the timer to 0 lets the next trigger start the next test's clock.
		if ((currentTime - testStartTime) >= (tests[currentTestIndex].getDurationInSeconds() * 1000)) {
			testStartTime = 0;
			currentTestIndex++;
		}

		try {
			// With repeat on, the wrap-around happens at the top of the next trigger, so this
			// trigger still reports progress.
			if (currentTestIndex >= tests.length && !repeatTests) {
				getTriggerOutputs(2).processTrigger(this, context);
			}
			else {
				getTriggerOutputs(0).processTrigger(this, context);
			}
		} catch (Exception ex) {
			context.getLogger().error(ex);
		}
		
		// Lets the next trigger measure how long a hold has lasted.
		lastTime = currentTime;
	}
	
	/*
	 * @see com.norsavia.design.GAppBean#copyTransientProperties(com.norsavia.design.GAppBean)
	 */
	@Override
	public void copyTransientProperties(GAppBean bean) {
		// Copies variable values by index, so both beans are assumed to have the same variable
		// layout. Any exception is printed and stops the copy at that point.
		try {
			ParametricTest from = (ParametricTest) bean;
			if (getDesignVariables().length > 0 && from.getDesignVariables().length > 0) {
				for (int i=0; i<from.getDesignVariables().length; i++) {
					((NumberVariable)getDesignVariables()[i]).setDoubleValue(((NumberVariable)from.getDesignVariables()[i]).getDoubleValue(), ((NumberVariable)from.getDesignVariables()[i]).getStatus());
				}
			}
			
			currentTestIndex = from.currentTestIndex;
			countRepeats = from.countRepeats;
			testStartTime = from.testStartTime;
			lastTime = from.lastTime;
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

	//Properties
	private String testOutputFilename = ""; //$NON-NLS-1$
	public String getTestOutputFilename() {
		return testOutputFilename;
	}
	public void setTestOutputFilename(String testOutputFilename) {
		this.testOutputFilename = testOutputFilename;
	}
	
	/**
	 * A blank or whitespace-only condition turns the hold check off, and OnHold is set to 0.
	 */
	private String testHoldCondition = ""; //$NON-NLS-1$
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
	 * Drops the third output port when repeating is turned on, and adds a fresh "Complete" port
	 * when it is turned off. The first two ports are kept.
	 */
	public void setRepeatTests(boolean repeatTests) {
		this.repeatTests = repeatTests;
		
		TriggerOutput[] currentPorts = getTriggerOutputs();
		if (repeatTests) {
			if (currentPorts.length > 2) {
				TriggerOutput[] newPorts = new TriggerOutput[2];
				newPorts[0] = currentPorts[0];
				newPorts[1] = currentPorts[1];
				setTriggerOutputs(newPorts);
			}
		}
		else {
			if (currentPorts.length < 3) {
				TriggerOutput[] newPorts = new TriggerOutput[3];
				newPorts[0] = currentPorts[0];
				newPorts[1] = currentPorts[1];
				newPorts[2] = new TriggerOutput("Complete"); //$NON-NLS-1$
				setTriggerOutputs(newPorts);
			}
		}
	}

	private String[] outputs = new String[0];
	public String[] getOutputs() {
		return outputs;
	}
	/**
	 * Pushes the output names into every test, because writeOutputTags rejects a test whose
	 * parameter count differs from the output count.
	 */
	public void setOutputs(String[] outputs) {
		 this.outputs = outputs;
		 for (TestInfo test : tests) {
			 test.setParameters(outputs);
		 }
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
	 * Rebuilds every variable at -99999, discarding current values. Example: with 2 outputs and 1
	 * input there are 6 variables: 0 to 2 fixed, 3 and 4 for the outputs, 5 for the input.
	 */
	public void updateDesignVariables() {
		DesignVariable[] variables = new DesignVariable[inputs.length + outputs.length + 3];
		
		variables[0] = new NumberVariable(this, ACTIVE_TEST_VARIABLE_NAME, "Active test index", -99999.0); //$NON-NLS-1$
		variables[1] = new NumberVariable(this, ON_HOLD_VARIABLE_NAME, "Test on hold", -99999.0); //$NON-NLS-1$
		variables[2] = new NumberVariable(this, TESTING_REPEATS_VARIABLE_NAME, "Testing repeats", -99999.0); //$NON-NLS-1$
		
		for (int i=0; i<outputs.length; i++) {
			variables[i + 3] = new NumberVariable(this, outputs[i], outputs[i], -99999.0);
		}
		
		for (int i=0; i<inputs.length; i++) {
			variables[i + 3 + outputs.length] = new NumberVariable(this, inputs[i], inputs[i], -99999.0);
		}

		setDesignVariables(variables);
	}

	/**
	 * Rebuilds the variables so they match the output and input lists after properties are loaded
	 * or changed.
	 */
	public void postPropertiesUpdate() {
		updateDesignVariables();
	}

    private String inputTagGroup = "ReadTags"; //$NON-NLS-1$
    public String getInputTagGroup() {
		return inputTagGroup;
	}
	public void setInputTagGroup(String inputTagGroup) {
		this.inputTagGroup = inputTagGroup;
	}

    private String outputTagGroup = "WriteTags"; //$NON-NLS-1$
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
	 * Reports configured when there is at least one test or at least one output.
	 */
	public boolean isConfigured() {
		return (tests.length > 0 || outputs.length > 0);
	}
	
	/**
	 * Example: "results.csv", last modified at 14:05, becomes "results-<yyyyMMddHHmm>.csv", using
	 * the file's modification time to the minute. A name whose only dot is its first character
	 * keeps no separate extension. A failed rename throws.
	 */
	void backupOldFile() {
		File csvFile = new File(testOutputFilename);
		String baseFile = testOutputFilename;
		String ext = ""; //$NON-NLS-1$
		if (testOutputFilename.lastIndexOf(".") > 0){ //$NON-NLS-1$
			baseFile = testOutputFilename.substring(0, testOutputFilename.lastIndexOf(".")); //$NON-NLS-1$
			ext = testOutputFilename.substring(testOutputFilename.lastIndexOf(".")); //$NON-NLS-1$
		}
		if (csvFile.exists()) {
			Date fileTime = new Date(csvFile.lastModified());
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmm").format(fileTime); //$NON-NLS-1$
			String backupFileName = baseFile + "-" + timeStamp + ext; //$NON-NLS-1$
			if (!csvFile.renameTo(new File(backupFileName))) {
				throw new IllegalStateException("Unable to rename " + testOutputFilename + " to " + backupFileName); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Overwrites the file. Columns are timestamp, test name, outputs, then inputs, the same order
	 * writeCsvRow uses.
	 */
	void writeCsvFileHeader() throws IOException {
		File csvFile = new File(testOutputFilename);
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("Timestamp, Test Name"); //$NON-NLS-1$
		for (String output : outputs) {
			strBuilder.append(", ").append(output); //$NON-NLS-1$
		}
		for (String input : inputs) {
			strBuilder.append(", ").append(input); //$NON-NLS-1$
		}
		
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile))) {
			writer.write(strBuilder.toString());
			writer.newLine();
		}
	}
	
	/**
	 * Adds the tag names and both group names so that a search can find this component by tag.
	 */
	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		words.addAll(Arrays.asList(inputs));
		words.addAll(Arrays.asList(outputs));
		words.add(inputTagGroup);
		words.add(outputTagGroup);
		
		return words.toArray(new String[words.size()]);
	}
	
	/**
	 * Creates one tag for each output name in the output group, in a single call. The connection
	 * is closed when the block ends.
	 */
	void setupOutputTags() throws DBCallException, IOException {
		try (GriffinMemDBConnection dbClient =  GriffinMemDBConnectionPool.getInstance().getConnection()){
			TagInfo[] tags = new TagInfo[outputs.length];
			for (int i=0; i<outputs.length; i++) {
				tags[i] = new TagInfo(outputTagGroup, outputs[i], (byte) 0, 60);
			}
			dbClient.createTags(outputTagGroup, tags);
		}
	}
	
	transient IResolvedNumberVariable[] resolvedOutputValues = null;
	/**
	 * Resolves each parameter against the design, writes all values in one call and returns them
	 * for the CSV row and the variables.
	 */
	Data[] writeOutputTags(TestOutputParameter[] outParams) throws Exception {
		if (outputs.length != outParams.length) {
			throw new Exception("Test parameters doesn't match the output list"); //$NON-NLS-1$
		}
		
		Data[] values = new Data[outputs.length];
		for (int i=0; i<outputs.length; i++) {
			values[i] = outParams[i].getResolvedValue(getDesign());
		}
		
		try (GriffinMemDBConnection dbClient =  GriffinMemDBConnectionPool.getInstance().getConnection()){
			dbClient.write(outputTagGroup, outputs, values);
		}
		return values;
	}
	
	/**
	 * Reads all input tags in one call. The returned array is used index by index against the
	 * inputs list.
	 */
	Data[] readInputTags() throws DBCallException, IOException {
		try (GriffinMemDBConnection dbClient =  GriffinMemDBConnectionPool.getInstance().getConnection()){
			return dbClient.read(inputTagGroup, inputs);
		}
	}
	
	/**
	 * The row timestamp is the time of writing, not the test's start time.
	 */
	SimpleDateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"); //$NON-NLS-1$
	/**
	 * Opens the file in append mode, so each trigger adds one row after the header. The parameters
	 * hide the outputs and inputs fields.
	 */
	void writeCsvRow(TestInfo test, Data[] outputs, Data[] inputs) throws IOException {
		File csvFile = new File(testOutputFilename);
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(timestampFormat.format(new Date()));
		strBuilder.append(",").append(test.getName()); //$NON-NLS-1$
		for (Data out : outputs) {
			strBuilder.append(",").append(TextUtils.FormatDouble(out.getDoubleValue())); //$NON-NLS-1$
		}
		for (Data in : inputs) {
			strBuilder.append(",").append(TextUtils.FormatDouble(in.getDoubleValue())); //$NON-NLS-1$
		}
		
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile, true))) {
			writer.write(strBuilder.toString());
			writer.newLine();
		}
	}

	//Runtime view methods
	@Override
	public RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData data, ILinkListener listener) {
		// Builds a new panel on every call, bound to this component and the given runtime data.
		return new ParametricTestViewPanel(this, data);
	}
	@Override
	public boolean isRuntimeViewEnabled() {
		return true;
	}
}

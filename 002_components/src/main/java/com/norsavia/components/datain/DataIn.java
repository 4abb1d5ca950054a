/*
 * Reads tag values each time its "Read Data" trigger fires, then passes control to the Continue
 * output or to the bad output. In live mode, tags are grouped by group name and each group is
 * fetched in one request from a pooled memory-database connection; the "_" group is parsed locally
 * instead. In time-series mode, it queries an InfluxDB client over a relative or fixed window.
 * updateDesignVariables rebuilds the design variables whenever the tags or the mode change, and
 * later code finds them by position. Transient caches are built lazily on the first trigger or
 * copied from a previous instance, and lifecycle hooks close the cached client.
 */
package com.norsavia.components.datain;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberMatrixVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringArrayVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.histdb.client.HistoricalTagValues;
import com.norsavia.histdb.client.InfluxDbInfo;
import com.norsavia.histdb.client.InfluxDbQueryClient;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Serializable with several transient caches, so a deserialized or copied instance has to rebuild
 * them through initializeTransientProperties and refreshVariables before it reads.
 */
public class DataIn extends AbstractGAppBean implements IProvideLiveDisplayVariables,Serializable,Cloneable {

    private static final long serialVersionUID = 1L;

    private static final String VALUES_VARIABLE_NAME="Values";
    private static final String HISTORY_SIZE_VARIABLE_NAME = "HistorySize";
    private static final String NUM_VARIABLES_VARIABLE_NAME = "NumVariables"; //Number of inputs
    private static final String HIST_TIMESTAMPS_VARIABLE_NAME = "HistoryTimestamps";

    /**
     * The input is bound to the method named triggerIn. Output index 0 is Continue and index 1 is
     * the bad port. Both read methods fire the outputs by these indexes, so reordering this array
     * changes the routing.
     */
    public DataIn() {
        // inputs
        TriggerInput inPort = new TriggerInput("Read Data", this, "triggerIn");
        // outputs
        TriggerOutput outPort = new TriggerOutput("Continue");
        TriggerOutput badPort = new TriggerOutput("Critical Input(s) bad");

        setTriggerInputs(new TriggerInput[]{ inPort });
        setTriggerOutputs(new TriggerOutput[] { outPort, badPort });
    }

    /**
     * Java serialization calls this after an instance is read from a stream. If the deserialized
     * input has no method name, it is set back to triggerIn so that the trigger still reaches this
     * bean.
     */
    private Object readResolve() {
        // Restore the trigger method binding when it was not deserialized.
        TriggerInput inPort = getTriggerInputs(0);
        if(inPort.getTriggerMethodName()==null)
            inPort.setTriggerMethodName("triggerIn");
        return this;
    }

    protected String resultArrayVariable="";
    public String getResultArrayVariable() {
        return resultArrayVariable;
    }

    public void setResultArrayVariable(String resultArrayVariable) {
        this.resultArrayVariable = resultArrayVariable;
    }

    /**
     * Only readLiveData checks this flag. When it is true, each bad value read logs a warning with
     * the component name and the pair's group-tag name, whether or not the pair is critical.
     */
    protected boolean logFailedReads=false;
    public boolean isLogFailedReads() {
        return logFailedReads;
    }
    public void setLogFailedReads(boolean val) {
        this.logFailedReads=val;
    }

    /***********************************
     * Time Series Read
     ***********************************/
    private boolean timeSeriesRead = false;
    private TimeSeriesReadConfig timeSeriesReadConfig;

    public boolean isTimeSeriesRead() {
        return timeSeriesRead;
    }

    /**
     * Rebuilds the design variables immediately, because the two modes use different variable
     * layouts.
     */
    public void setTimeSeriesRead(boolean timeSeriesRead) {
        this.timeSeriesRead = timeSeriesRead;
        updateDesignVariables();
    }

    public TimeSeriesReadConfig getTimeSeriesReadConfig() {
        return timeSeriesReadConfig;
    }

    public void setTimeSeriesReadConfig(TimeSeriesReadConfig timeSeriesReadConfig) {
        this.timeSeriesReadConfig = timeSeriesReadConfig;
        updateDesignVariables();
    }

    /**
     * Time-series layout: one number array per configured tag at indexes 0 to n-1 in tag order,
     * then Values, NumVariables, HistorySize and HistoryTimestamps. Two tags therefore give six
     * variables, and readTimeSeriesData writes tag i into index i. Live layout: one variable per
     * pair in pair order, then Values and NumVariables. Pairs of types number, string and number
     * give five variables, and Values wraps only the two number variables. With no tags in either
     * mode, the list is empty.
     */
    public void updateDesignVariables() {
        if(timeSeriesRead) {
            if(timeSeriesReadConfig!=null && timeSeriesReadConfig.getTags()!=null && timeSeriesReadConfig.getTags().length>0) {
                TagVariablePair[] tags = timeSeriesReadConfig.getTags();
                ArrayList<DesignVariable> vars = new ArrayList<DesignVariable>();
                NumberArrayVariable[] numArrays = new NumberArrayVariable[tags.length];

                for(int i=0;i<tags.length;i++) {
                    numArrays[i] = new NumberArrayVariable(this,
                            tags[i].getVariableName(),
                            tags[i].getTagName(),
                            new double[0]);
                    vars.add(numArrays[i]);
                }

                vars.add(new NumberMatrixVariable(this,VALUES_VARIABLE_NAME, "Values for all tags in a matrix.", numArrays));
                // NumVariables is fixed at the tag count when the variables are built. It is not
                // updated by reads.
                vars.add(new NumberVariable(this, NUM_VARIABLES_VARIABLE_NAME, "Number of tags.", timeSeriesReadConfig.getTags().length));
                // HistorySize and HistoryTimestamps start empty and are filled by
                // readTimeSeriesData, or copied over by initializeTransientProperties.
                vars.add(new NumberVariable(this,HISTORY_SIZE_VARIABLE_NAME, "Number of historical values.", 0));
                vars.add(new NumberArrayVariable(this, HIST_TIMESTAMPS_VARIABLE_NAME, "Timestamps of historical values.", new double[0]));

                setDesignVariables(vars.toArray(new DesignVariable[0]));
            } else {
                setDesignVariables(new DesignVariable[0]);
            }
        } else {
            if(pairs.length>0) {
                ArrayList<DesignVariable> newDesignVars = new ArrayList<DesignVariable>();
                ArrayList<NumberVariable> numericVars = new ArrayList<NumberVariable>();
                for(TagVariablePair pair:pairs) {
                    // Value types 0 to 3 each create one variable. A pair with any other type adds
                    // none, which shifts every later variable down one position.
                    // initializeTransientProperties handles that by falling back to a search by
                    // name.
                    switch(pair.getValueType()) {
                        case 0: // number
                            NumberVariable numV = new NumberVariable(this,pair.getVariableName(),pair.getGroupName()+" : "+pair.getTagName(),0);
                            // Number variables start with status 2, the same status
                            // convertToDataArray gives to missing values, and keep it until the
                            // first read stores a real status.
                            numV.setStatus(2);
                            newDesignVars.add(numV);
                            numericVars.add(numV);
                            break;
                        case 1: // number array
                            NumberArrayVariable numArrV = new NumberArrayVariable(this,pair.getVariableName(),pair.getGroupName()+" : "+pair.getTagName(),new double[0]);
                            newDesignVars.add(numArrV);
                            break;
                        case 2: // string
                            StringVariable strV = new StringVariable(this,pair.getVariableName(),pair.getGroupName()+" : "+pair.getTagName(),"");
                            newDesignVars.add(strV);
                            break;
                        case 3: // string array
                            StringArrayVariable strArrV = new StringArrayVariable(this,pair.getVariableName(),pair.getGroupName()+" : "+pair.getTagName(),new String[0]);
                            newDesignVars.add(strArrV);
                            break;
                    }
                }
                // Values collects only the number-type variables, in pair order.
                // getNumberArrayElementNames returns their names in that same order, so the
                // element names line up with the array positions.
                newDesignVars.add(new NumberArrayVariable(this,VALUES_VARIABLE_NAME,"Values of all tags in an array",numericVars.toArray(new NumberVariable[0])));
                newDesignVars.add(new NumberVariable(this,NUM_VARIABLES_VARIABLE_NAME,"Number of tags in this component.",pairs.length));

                setDesignVariables(newDesignVars.toArray(new DesignVariable[0]));
            } else {
                setDesignVariables(new DesignVariable[0]);
            }
        }
    }

    /**
     * Starts as an empty array so the length checks in updateDesignVariables, isConfigured and
     * initializeTransientProperties work before setTagVariables is ever called.
     */
    private TagVariablePair[] pairs = new TagVariablePair[0];

    public void setTagVariables(TagVariablePair[] pairs) {

        this.pairs = pairs;

        // When you set the tag variable pairs
        // We need to update our design variables
        // Just to ensure that the number of array is the same, as well
        // as the names of the tags that is being used.
        updateDesignVariables();
    }
    public TagVariablePair[] getTagVariables() {
        return pairs;
    }

    /**
     * Rebuilds the variables after properties are edited, so that their names, descriptions and
     * count follow the current pairs or time-series config.
     */
    public void postPropertiesUpdate() {
        updateDesignVariables();
    }

    /**
     * Returns names only in live mode, only for "values" (matched without regard to case), and
     * only when pairs exist. Each number-type pair contributes its variable name, in pair order.
     * Every other case returns an empty array.
     */
    public String[] getNumberArrayElementNames(String numberArrayName) {
        if(!timeSeriesRead && numberArrayName.equalsIgnoreCase("values") && pairs != null && pairs.length > 0) {
            ArrayList<String> elementNames = new ArrayList<String>();
            for(TagVariablePair pair:pairs) {
                if(pair.getValueType()==0) {
                    elementNames.add(pair.getVariableName());
                }
            }
            return elementNames.toArray(new String[elementNames.size()]);
        } else {
            return new String[0];
        }
    }

    //-------------------------------------------------------------
    // Copyable transient properties
    //-------------------------------------------------------------
    /**
     * Used to improve efficiency of retrieving data for tag pairs.
     * key = group name (used to group requests to the Griffin memdb server)
     * value = Lists of tag variable pairs
     */
    transient HashMap<String, ArrayList<TagVariablePair>> groupTagsMap = null;

    /**
     * Created on the first time-series read. It is closed and set to null when a read fails and in
     * the lifecycle hooks, so the next read builds a fresh client.
     */
    private transient InfluxDbQueryClient influxDbClient;
    /**
     * Built once from the configured tag names on the first time-series read and reused for every
     * later query by this instance.
     */
    private transient String[] influxDbClientTags;
    /**
     * Resolved once on first use and cached. Each trigger then reads the resolved variable's
     * current value and status.
     */
    private transient IResolvedNumberVariable resolvedStartTime;
    private transient IResolvedNumberVariable resolvedEndTime;
    private transient IResolvedNumberVariable resolvedPastTime;
    private transient IResolvedNumberVariable resolvedSampleTime;

    /**
     * Copies transient properties from another DataIn object
     * @param from The other data in object to copy from.
     */
    private void initializeTransientProperties(DataIn from) {
        // Uses the same lock that readLiveData takes around each value store, so copying old
        // values cannot interleave with a store from a running read.
        synchronized(this) {
            if(!timeSeriesRead) {
                // Rebuilds when no map exists yet, or whenever another instance is being copied. A
                // lazy call with from == null after the map is built changes nothing.
                if(groupTagsMap==null || from!=null) {
                    groupTagsMap = new HashMap<String, ArrayList<TagVariablePair>>();

                    if(pairs.length>0) {
                        for(int i=0;i<pairs.length;i++) {
                            TagVariablePair pair = pairs[i];
                            // Records each pair's position in pairs and collects the pairs per
                            // unresolved group name. For example, pairs A/x, B/y and A/z give A to
                            // [x, z] and B to [y]. HashMap iteration leaves the order of the
                            // groups unspecified.
                            pair.index = i;

                            if(groupTagsMap.containsKey(pair.getGroupName())) {
                                groupTagsMap.get(pair.getGroupName()).add(pair);
                            } else {
                                ArrayList<TagVariablePair> taglist = new ArrayList<TagVariablePair>();
                                taglist.add(pair);
                                groupTagsMap.put(pair.getGroupName(), taglist);
                            }

                            // Copy the variable object reference
                            // Just to make it faster for updating of values
                            pair.variable = getDesignVariables(i);

                            // Just to make sure, that our reference is indeed the right one
                            if(!pair.variable.getName().equals(pair.getVariableName())) {
                                // Searches the first pairs.length design variables by name. In the
                                // live layout these are the per-pair variables, because Values and
                                // NumVariables come after them. If no name matches, the pair keeps
                                // the variable at its own index.
                                for(int j=0;j<pairs.length;j++) {
                                    if(getDesignVariables(j).getName().equals(pair.getVariableName())) {
                                        pair.variable = getDesignVariables(j);
                                        break;
                                    }
                                }
                            }

                            // Copy previous value and status
                            if(from!=null) {

                                // The old pair is matched by group-tag name, and the value is
                                // copied only if the value type also matches. A same-name pair
                                // with a different type does not stop the search. The first
                                // same-type match ends it, whether or not its variable was set.
                                for(TagVariablePair pair1:from.pairs) {
                                    if(pair1.getGroupTagName().equals(pair.getGroupTagName())) {
                                        // We at least need the same value type
                                        if(pair1.getValueType()==pair.getValueType()) {
                                            if(pair1.variable!=null) {
                                                switch(pair.getValueType()) { // copy old input value to new one
                                                    // The old status is copied along with the number, so
                                                    // a bad previous value stays marked bad in the new
                                                    // design.
                                                    case 0:
                                                        ((NumberVariable)pair.variable).setDoubleValue(((NumberVariable)pair1.variable).getDoubleValue(),((NumberVariable)pair1.variable).getStatus());
                                                        break;
                                                    case 1:
                                                        // A copy error is logged and skipped, so the
                                                        // remaining pairs are still copied.
                                                        try {
                                                            ((NumberArrayVariable)pair.variable).setData(((NumberArrayVariable)pair1.variable).getData());
                                                        } catch(Exception ex) {
                                                            GriffinLogger.error("Error copying values from old design",ex);
                                                        }
                                                        break;
                                                    case 2:
                                                        ((StringVariable)pair.variable).setStringValue(((StringVariable)pair1.variable).getStringValue(),((StringVariable)pair1.variable).getStatus());
                                                        break;
                                                    case 3:
                                                        try {
                                                            ((StringArrayVariable)pair.variable).setStringValue(((StringArrayVariable)pair1.variable).getStringValue());
                                                            // Statuses are copied per element up to the new
                                                            // array's size, after the values have been set.
                                                            for(int arrIdx=0;arrIdx<((StringArrayVariable)pair.variable).getArraySize();arrIdx++) {
                                                                ((StringArrayVariable)pair.variable).setStatus(arrIdx, ((StringArrayVariable)pair1.variable).getStatus(arrIdx));
                                                            }
                                                        } catch(Exception ex) {
                                                            GriffinLogger.error("Error copying values from old design",ex);
                                                        }
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Time-series copying needs tags in both configs. Tags are matched by tag name
                // without regard to case, and data moves between the variables found by each
                // side's variable name. groupTagsMap is not built in this mode.
                if(from!=null && timeSeriesReadConfig!=null && timeSeriesReadConfig.getTags()!=null && timeSeriesReadConfig.getTags().length>0
                        && from.getTimeSeriesReadConfig()!=null && from.getTimeSeriesReadConfig().getTags()!=null) {
                    int numMatch = 0;
                    for(TagVariablePair tag:timeSeriesReadConfig.getTags()) {
                        for(TagVariablePair fromTag:from.getTimeSeriesReadConfig().getTags()) {
                            if(tag.getTagName().equalsIgnoreCase(fromTag.getTagName())) {
                                numMatch = numMatch + 1;
                                // We get here if there is a match
                                NumberArrayVariable numArr = (NumberArrayVariable) getNumberArrayVariable(tag.getVariableName());
                                NumberArrayVariable fromNumArr = (NumberArrayVariable) from.getNumberArrayVariable(fromTag.getVariableName());

                                // No need to check if tags and from tags are the same size
                                try {
                                    numArr.setData(fromNumArr.getData());
                                } catch( Exception ex) {
                                    GriffinLogger.error("Error copying values: "+ex.getMessage(),ex);
                                }
                                break;
                            }

                        }
                    }

                    // History size and timestamps are copied only when at least one tag matched. A
                    // config with no shared tags keeps its empty defaults.
                    if(numMatch>0) { // We get here if there is at least 1 tag match
                        try {
                            ((NumberVariable)getDesignVariable(HISTORY_SIZE_VARIABLE_NAME)).setIntValue(((NumberVariable)from.getDesignVariable(HISTORY_SIZE_VARIABLE_NAME)).getIntValue());
                            ((NumberArrayVariable)getDesignVariable(HIST_TIMESTAMPS_VARIABLE_NAME)).setData(((NumberArrayVariable)from.getDesignVariable(HIST_TIMESTAMPS_VARIABLE_NAME)).getData());
                        } catch(Exception ex) {
                            GriffinLogger.error("Error copying values: "+ex.getMessage(),ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * The path is chosen on each trigger from the current timeSeriesRead flag.
     */
    public void triggerIn(TriggerContext context) throws Exception {
        if(timeSeriesRead) {
            readTimeSeriesData(context);
        } else {
            readLiveData(context);
        }
    }

    private void readLiveData(TriggerContext context) throws Exception {
        boolean criticalInputBad = false;
        try {
            // The flag stays false until refreshVariables resolves every pair without an
            // exception, so resolution is retried on each trigger until it succeeds.
            if(!variablesRefreshed) {
                refreshVariables();
            }

            if(groupTagsMap==null)
                initializeTransientProperties(null);

            for(String groupName:groupTagsMap.keySet()) {
                ArrayList<TagVariablePair> tagPairs = groupTagsMap.get(groupName);
                // The server receives resolved tag names. The whole group is read under the
                // resolved group name of its first pair, since all pairs here share the same
                // unresolved group name.
                String[] tags = new String[tagPairs.size()];
                for(int i=0;i<tagPairs.size();i++) {
                    tags[i] = tagPairs.get(i).getResolvedTagName();
                }

                // Stays empty only when a group has no pairs, and then the store loop below never
                // runs.
                Data[] values = new Data[0];
                // Transient tags: the tag name itself holds the number
                if(groupName.equals("_")) {
                    // The "_" group makes no server request. Each resolved tag name is parsed as a
                    // double, so "3.5" yields 3.5, while an unparseable name such as "abc" keeps
                    // -99999.0.
                    values = new Data[tags.length];
                    for(int i=0;i<tags.length;i++) {
                        double val = -99999.0;
                        try {
                            val = Double.parseDouble(tags[i]);
                        } catch(NumberFormatException ex) {}
                        values[i] = new Data(val);
                    }
                } else if(tagPairs.size()>0) {
                    String resolvedGroupName = tagPairs.get(0).getResolvedGroupName();
                    // try-with-resources closes the pooled connection after the read, even when
                    // the read throws.
                    try(GriffinMemDBConnection dbClient = GriffinMemDBConnectionPool.getInstance().getConnection()) {
                        // values[i] is used for tagPairs.get(i) below, so the result is taken to
                        // be in the same order as the tags sent.
                        values = dbClient.read(resolvedGroupName, tags);
                    }
                }

                for(int i=0;i<tagPairs.size();i++) {
                    TagVariablePair pair = tagPairs.get(i);
                    tags[i] = pair.getTagName(); // Revert back to old tags

                    // A bad value is still stored below, with its status. A critical pair only
                    // sets the flag, and the loop goes on, so every pair in every group receives
                    // its value before routing.
                    if(values[i].isBad()) {
                        if(logFailedReads) {
                            context.getLogger().warn("{} :Failure status for {}",name,pair.getGroupTagName());
                        }
                        if(pair.isCritical()) {
                            criticalInputBad = true;
                        }
                    }
                    // The lock is held per store rather than for the whole read, so
                    // initializeTransientProperties can only run between two stores.
                    synchronized(this) {
                        switch(pair.getValueType()) { // store the read value
                            case 0:
                                ((NumberVariable)pair.variable).setDoubleValue(values[i].getDoubleValue(),values[i].getStatus());
                                break;
                            case 1:
                                ((NumberArrayVariable)pair.variable).setData(values[i].toNumberArrayValue());
                                break;
                            case 2:
                                ((StringVariable)pair.variable).setStringValue((String)values[i].getValue(),values[i].getStatus());
                                break;
                            case 3:
                                ((StringArrayVariable)pair.variable).setStringValue((String[])values[i].getValue(),values[i].getStatus());
                                break;
                        }
                    }
                }
            }
        } catch(Exception ex) {
            context.getLogger().error(ex.getMessage(),ex);
            criticalInputBad = true;
        }
        // A read that throws leaves the values stale or partly stored, so it takes the bad port
        // like a critical bad value.
        if(!criticalInputBad) {
            // Index 0 is Continue and index 1 is the bad port, as set up in the constructor.
            getTriggerOutputs()[0].processTrigger(this, context);
        } else {
            getTriggerOutputs()[1].processTrigger(this, context);
        }
    }

    /**
     * Any exception, including a bad retention name or a bad time input, ends on the bad output. A
     * query that returns a mismatched count leaves the variables untouched and still continues.
     */
    private void readTimeSeriesData(TriggerContext context) throws Exception {
        boolean failed = false;
        try {
            TagVariablePair[] timeSeriesTags = timeSeriesReadConfig.getTags();
            // Setup our InfluxDB Query Client
            if(influxDbClient==null) {
                // The bucket is resolved from the retention name only when the client is created.
                // A null bucket throws, which leads to the bad output.
                String influxBucketName = InfluxDbInfo.getBucketNameFromRetention(timeSeriesReadConfig.getRetentionName());
                if(influxBucketName==null) {
                    throw new Exception("Invalid retention period bucket : "+timeSeriesReadConfig.getRetentionName());
                }
                influxDbClient = new InfluxDbQueryClient(influxBucketName);
            }

            if(influxDbClientTags == null) {
                influxDbClientTags = new String[timeSeriesTags.length];
                for(int i=0;i<timeSeriesTags.length;i++) {
                    influxDbClientTags[i] = timeSeriesTags[i].getTagName();
                }
            }

            // Resolve our sampling period
            if(resolvedSampleTime==null) {
                resolvedSampleTime = getDesign().resolveNumberVariable(timeSeriesReadConfig.getSamplePeriodValue());
            }
            // The resolved value is truncated to an int and followed by the unit symbol from
            // InfluxDbInfo. A resolved 5.7 gives "5" plus that symbol.
            String samplePeriod = resolvedSampleTime.getNumberValue().getIntValue() + InfluxDbInfo.getTimeUnitSymbol(timeSeriesReadConfig.getSamplePeriodUnit());

            // Read our values from our database!
            HistoricalTagValues[] histValues = null;
            if(timeSeriesReadConfig.isRelativeTime()) {
                if(resolvedPastTime==null) {
                    resolvedPastTime = getDesign().resolveNumberVariable(timeSeriesReadConfig.getRelativeTimeValue());
                }
                // Status 2 on the resolved time variable is treated as bad. The exception sends
                // control to the bad output and closes the client.
                if(resolvedPastTime.getStatus()==2) {
                    throw new Exception("Relative time for the history is bad");
                }

                // The leading minus makes the window reach back from now. A resolved 30 gives
                // "-30" followed by the unit symbol.
                String relativeTime = "-"+resolvedPastTime.getNumberValue().getIntValue()+InfluxDbInfo.getTimeUnitSymbol(timeSeriesReadConfig.getRelativeTimeUnit());

                histValues = influxDbClient.readHistTagsRelativeToNow(influxDbClientTags, relativeTime,
                        samplePeriod,
                        timeSeriesReadConfig.getSampleAggregateFunc(),
                        timeSeriesReadConfig.isFillDataGapsWithBadValue());

            } else { // Fixed start time
                // A fixed window passes the long values of the resolved start and end variables,
                // and it fails if either one has status 2.
                if(resolvedStartTime==null) {
                    resolvedStartTime = getDesign().resolveNumberVariable(timeSeriesReadConfig.getStartTime());
                }
                if(resolvedEndTime==null) {
                    resolvedEndTime = getDesign().resolveNumberVariable(timeSeriesReadConfig.getEndTime());
                }
                if(resolvedStartTime.getStatus()==2 || resolvedEndTime.getStatus()==2) {
                    throw new Exception("Start or End time for the history is bad");
                }

                histValues = influxDbClient.readHistTags(influxDbClientTags,
                        resolvedStartTime.getNumberValue().getLongValue(),
                        resolvedEndTime.getNumberValue().getLongValue(),
                        samplePeriod,
                        timeSeriesReadConfig.getSampleAggregateFunc(),
                        timeSeriesReadConfig.isFillDataGapsWithBadValue());
            }

            // Values are written only when there is one result per configured tag and at least one
            // result. histValues[i] goes to design variable i, which relies on the tag arrays
            // coming first in updateDesignVariables' layout.
            if(histValues!=null && histValues.length==timeSeriesTags.length && histValues.length>0) {
                // Copy our values!
                DesignVariable[] dsgVars = this.getDesignVariables();
                int histSize = 0;
                for(int i=0;i<histValues.length;i++) {
                    Data[] tagVals = convertToDataArray(histValues[i]);
                    ((NumberArrayVariable)dsgVars[i]).setData(tagVals);
                    // Overwritten on each pass, so HistorySize reports the length of the last
                    // tag's series. Results of lengths 10 and 10 give 10.
                    histSize = tagVals.length;
                }
                ((NumberVariable)getDesignVariable(HISTORY_SIZE_VARIABLE_NAME)).setIntValue(histSize);

                // Timestamps come only from the first tag's series.
                Data[] timestamps = getTimestamps(histValues[0]);
                ((NumberArrayVariable)getDesignVariable(HIST_TIMESTAMPS_VARIABLE_NAME)).setData(timestamps);
            }

        } catch(Exception ex) { // Close the client so that it is recreated on the next read
            // Only the client is discarded. The cached tag names and the resolved time variables
            // are kept for the next attempt.
            failed = true;
            if(influxDbClient!=null) {
                influxDbClient.close();
                influxDbClient=null;
            }
            context.getLogger().error(ex.getMessage(),ex);
        }

        if(failed) {
            getTriggerOutputs()[1].processTrigger(this, context);
        } else {
            getTriggerOutputs()[0].processTrigger(this, context);
        }
    }

    private Data[] convertToDataArray(HistoricalTagValues tagVals) {
        Data[] retval = new Data[tagVals.values.length];
        for(int i=0;i<retval.length;i++) {
            Double val = toDoubleValue(tagVals.values[i].value);
            long timestamp = tagVals.values[i].timestamp;
            if(val!=null && !val.isNaN()) {
                retval[i] = new Data(timestamp, (double) val, 0);
            } else {
                retval[i] = new Data(timestamp, -99999.0, 2);
            }
        }
        return retval;
    }

    /**
     * Gets the timestamps of the values from our raw historical data.
     *
     * @param tagVals The historical tag values.
     *
     * @return The timestamps array
     */
    private Data[] getTimestamps(HistoricalTagValues tagVals) {
        Data[] retval = new Data[tagVals.values.length];
        for(int i=0;i<retval.length;i++) {
            retval[i] = new Data(tagVals.values[i].timestamp);
        }
        return retval;
    }

    /**
     * Handles Double, Integer, Long and numeric String. Null returns NaN, while any other type (a
     * Float, for example) and an unparseable string return null.
     */
    private Double toDoubleValue(Object value) {
        if(value==null) {
            return Double.NaN;
        } else if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Integer) {
            return Double.valueOf((Integer) value);
        } else if (value instanceof Long) {
            return Double.valueOf((Long) value);
        } else if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch(NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Live mode counts as configured with at least one pair. Time-series mode defers to the
     * config's own check.
     */
    public boolean isConfigured() {
        if(timeSeriesRead) {
            return timeSeriesReadConfig!=null && timeSeriesReadConfig.isConfigured();
        } else {
            return pairs.length>0;
        }
    }

    /**
     * Closes the query client when the application ends. Setting it to null makes any later read
     * create a new one.
     */
    @Override
    public void applicationEnding() throws Exception {
        if(influxDbClient!=null) {
            influxDbClient.close();
            influxDbClient=null;
        }
    }

    /**
     * Closes the client before a refresh, so that the next read rebuilds it after the refresh.
     */
    @Override
    public void applicationPreRefresh() throws Exception {
        if(influxDbClient!=null) {
            influxDbClient.close();
            influxDbClient=null;
        }
    }

    /**
     * Re-resolves every pair's group and tag names after the application refresh.
     */
    @Override
    public void applicationRefreshed() throws Exception {
        super.applicationRefreshed();
        refreshVariables();
    }

    /**
     * Transient, so it is false after deserialization and the first live read resolves the names.
     */
    private transient boolean variablesRefreshed=false;

    /**
     * An exception leaves the flag false. Pairs before the failing one stay resolved, and all of
     * them are resolved again on the next attempt.
     */
    private void refreshVariables() {
        try {
            for(TagVariablePair pair:pairs) {
                pair.resolveGroupAndTagName(getDesign());
            }
            variablesRefreshed=true;
        } catch (Exception ex) {
            // Ignored; resolution is retried on the next read
        }
    }

    /**
     * The cast throws ClassCastException for anything other than a DataIn, and the copy itself
     * runs under this instance's lock.
     */
    @Override
    public void copyTransientProperties(GAppBean from) {
        DataIn fromBean = (DataIn) from;
        initializeTransientProperties(fromBean);
    }


    //---------------------------------
    // Utility methods
    //---------------------------------

    /**
     * Check if a group name is valid
     * @return true if the name is not blank and only contains letters, digits, '_', '<', '>' or '.'
     */
    public static boolean isValidGroupName(String name) {
        // Blank or whitespace-only names are rejected. Otherwise every character must be an ASCII
        // letter, a digit or one of _ < > . so "plant_1.a" passes and "a-b" fails. "_", the group
        // readLiveData parses locally, also passes.
        if(name==null || name.trim().equals("")) {
            return false;
        }
        char[] chars = name.toCharArray();
        for(int x=0;x<chars.length;x++) {
            char c = chars[x];
            if((c>='a' && c<='z') || (c>='A' && c<='Z')
                    || (c>='0' && c<='9') || c=='_' || c=='<' || c=='>' || c=='.') {
                continue;
            } else {
                return false;
            }
        }
    
        return true;
    }

    /**
     * Leaves out the last two variables, which are Values and NumVariables in the live layout.
     * Three pairs give five variables and three names. Time-series mode returns none.
     */
    public String[] getLiveDisplayVariableNames() {
        if (timeSeriesRead) {
            return new String[0];
        }
		
	    if(getDesignVariables().length > 2) {
	        String[] retval = new String[getDesignVariables().length-2];
	        for(int i=0;i<retval.length;i++) {
	            retval[i] = getDesignVariables(i).getUniqueName();
	        }
	        return retval;
	    } else {
	        return new String[0];
	    }
	}

	/**
	 * The group, tag and variable names of each pair are added after the superclass keywords,
	 * skipping any word already in the list.
	 */
	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		if(pairs!=null) {
			for(TagVariablePair pair:pairs) {
				if(!words.contains(pair.getGroupName())) {
					words.add(pair.getGroupName());
				}
				if(!words.contains(pair.getTagName())) {
					words.add(pair.getTagName());
				}
				if(!words.contains(pair.getVariableName())) {
					words.add(pair.getVariableName());
				}
			}
		}
		return words.toArray(new String[words.size()]);
	}

	/**
	 * Two beans differ as soon as their pairs are not deeply equal. Otherwise the superclass
	 * decides.
	 */
	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		DataIn otherIn = (DataIn)other;
		if(!TextUtils.deepEquals(this.pairs, otherIn.pairs)) {
			return false;
		}
		return super.hasSameConfiguration(other);
	}
}

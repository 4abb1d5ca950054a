/*
 * Writes design variables to tag groups in the in-memory database, and optionally to a historical
 * time-series database, each time the component is triggered. Pairs are grouped by unresolved
 * group name, once, into groupTagsMap. Each group's tags are created once, tracked in
 * groupsCreated. After that, each trigger reads every pair's variable, applies status and quality
 * rules, and writes the group as parallel arrays. Variables are resolved on applicationRefreshed,
 * and triggerIn retries that until it succeeds. The historical write client is opened lazily and
 * closed on pre-refresh, on ending, and after any failed historical write.
 */
package com.norsavia.components.dataout;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.common.TagInfo;
import com.norsavia.components.datain.TagVariablePair;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.histdb.client.InfluxDbInfo;
import com.norsavia.histdb.client.InfluxDbWriteClient;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.file.FileUtils;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Design component with one input port, "Write Data", and one output port, "Continue", which fires
 * after every trigger whether or not the writes succeeded.
 */
public class DataOut extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Seconds a written value stays valid; readResolve also restores this when a loaded value is
     * zero or negative.
     */
    private static final int DEFAULT_DATA_VALID_PERIOD = 60;

    /**
     * Transient, so it is never serialized; it is created on the first historical write and set
     * back to null whenever it is closed, so the next write opens a fresh client.
     */
    private transient InfluxDbWriteClient influxWriteClient;

    public DataOut()
    {
        // The method name "triggerIn" must match the public triggerIn method below; readResolve
        // restores it if a loaded port has lost it.
        TriggerInput inPort = new TriggerInput("Write Data", this, "triggerIn");
        TriggerOutput outPort = new TriggerOutput("Continue");
        setTriggerInputs(new TriggerInput[] { inPort });
        setTriggerOutputs(new TriggerOutput[] { outPort });
        dataValidPeriod = DEFAULT_DATA_VALID_PERIOD;
    }

    /**
     * Java serialization calls this after loading; transient fields are not restored, so
     * groupsCreated is rebuilt empty here and every group's tags are created again on the next
     * trigger.
     */
    private Object readResolve()
    {
        groupsCreated = new HashSet<String>();
        // Make sure the input port has its trigger method name
        TriggerInput inPort = getTriggerInputs(0);
        if (inPort.getTriggerMethodName() == null)
        {
            inPort.setTriggerMethodName("triggerIn");
        }
        
        // A zero or negative period, for example from older saved data, becomes 60.
        if (dataValidPeriod <= 0)
        {
            dataValidPeriod = DEFAULT_DATA_VALID_PERIOD;
        }

        if (pairs != null && pairs.length > 0)
        {
            for (TagVariablePair pair : pairs)
            {
                // A blank or missing status becomes "0", which triggerIn treats as "no status
                // variable", so later checks never meet an empty status.
                if (pair != null && (pair.getStatus() == null || pair.getStatus().trim().equals("")))
                {
                    pair.setStatus("0");
                }
            }
        }
        return this;
    }

    // Tag and variable pairs to be written.

    private TagVariablePair[] pairs = new TagVariablePair[0];

    /**
     * Sets the tag and variable pairs.
     * 
     * @param pairs
     *            The tag and variable pairs as an array of
     *            TagVariablePair objects
     */
    public void setTagVariables(TagVariablePair[] pairs)
    {
        // The array is stored as given; groupTagsMap is built only while it is null, so pairs set
        // after the first trigger are not regrouped.
        this.pairs = pairs;
    }

    /**
     * Returns the tag and variable pairs.
     * 
     * @return The tag and variable pairs as an array of
     *         TagVariablePair objects
     */
    public TagVariablePair[] getTagVariables()
    {
        return pairs;
    }
    
    /**
     * When true, triggerIn also sends each group to the historical database after the in-memory
     * write.
     */
    private boolean enableTSDB = false;

    public boolean isEnableTSDB()
    {
        return enableTSDB;
    }

    public void setEnableTSDB(boolean enableTSDB)
    {
        this.enableTSDB = enableTSDB;
    }
    
    /**
     * Index into InfluxDbInfo.HIST_BUCKET_NAMES, read only when the write client is created; a
     * change takes effect once the client has been closed and reopened.
     */
    private int histRetentionPeriod = 3;  // Default value for the retention period
    
    public int getHistRetentionPeriod() {
    	return histRetentionPeriod;
    }
    
    public void setHistRetentionPeriod(int histRetentionPeriod) {
    	this.histRetentionPeriod = histRetentionPeriod;
    }

    /**
     * Passed to TagInfo only when a group's tags are created, so a later change does not reach
     * groups already in groupsCreated.
     */
    protected int dataValidPeriod = DEFAULT_DATA_VALID_PERIOD;

    /**
     * Returns the number of seconds a piece of data is considered valid if it is not updated before it expires.
     * Once a piece of data expires, it will be considered bad quality.
     */
    public int getDataValidPeriod() {
        return dataValidPeriod;
    }

    /**
     * Sets the number of seconds a piece of data is considered valid if it is not updated before it expires.
     * Once a piece of data expires, it will be considered bad quality.
     */
    public void setDataValidPeriod(int dataValidPeriod) {
        this.dataValidPeriod = dataValidPeriod;
    }
    
    /**
     * When true, the historical write uses each pair's timestamp variable as that tag's time; the
     * in-memory write still uses the trigger time.
     */
    private boolean overrideTimestamp = false;

    public boolean isOverrideTimestamp()
    {
        return overrideTimestamp;
    }

    public void setOverrideTimestamp(boolean overrideTimestamp)
    {
        this.overrideTimestamp = overrideTimestamp;
    }

    /**
     * Unresolved group names whose createTags call succeeded; a group whose creation threw is not
     * added and is retried on the next trigger.
     */
    transient HashSet<String> groupsCreated = new HashSet<String>();

    @Override
    public void designComponentNameChanged(String oldName, String newName)
    {
        if (pairs == null)
            return;

        // Each pair updates its own references to the renamed component.
        for (TagVariablePair p : pairs)
            p.designComponentNameChanged(oldName, newName);
    }

    /**
     * Map containing the list of tag and variable pairs that are writing into
     * the same group
     */
    transient HashMap<String, ArrayList<TagVariablePair>> groupTagsMap = null;
    
    @Override
    public void applicationRefreshed() throws Exception
    {
        super.applicationRefreshed();
        // Variables are resolved again after the design refresh, so pairs pick up the refreshed
        // design.
        refreshVariables();
    }

    /**
     * True only after every pair resolved without an exception; while false, each trigger calls
     * refreshVariables again.
     */
    private transient boolean variablesRefreshed = false;

    /**
     * Resolves each pair's variable and its group and tag names against the design. Any exception
     * ends the loop silently, leaving the later pairs unresolved and the flag false.
     */
    private void refreshVariables() 
    {
        try
        {
            for (TagVariablePair pair : pairs)
            {
                pair.resolveVariable(getDesign());
                pair.resolveGroupAndTagName(getDesign());
            }
            variablesRefreshed = true;
        }
        catch (Exception e)
        {
        }
    }
    
    @Override
    public void applicationPreRefresh() throws Exception
    {
        // Closing the client before a refresh makes the next historical write build a new one with
        // the current retention setting.
        if (influxWriteClient != null)
        {
            influxWriteClient.close();
            influxWriteClient = null;
        }
        super.applicationPreRefresh();
    }
    
    @Override
    public void applicationEnding() throws Exception
    {
        if (influxWriteClient != null)
        {
            influxWriteClient.close();
            influxWriteClient = null;
        }
        super.applicationEnding();
    }

    // Implementation of the input trigger
    public void triggerIn(TriggerContext context) throws Exception
    {
        // An exception that escapes the per-pair handlers skips the remaining groups, but the
        // output port still fires below.
        try
        {
            if (!variablesRefreshed)
                refreshVariables();
            
            // Initialize the group tags map for the first time
            if (groupTagsMap == null)
            {
                // Each list keeps array order; for pairs A in g1, B in g2 and C in g1, the map
                // holds g1 with A and C, and g2 with B.
                groupTagsMap = new HashMap<String, ArrayList<TagVariablePair>>();
                // Populate group tags map only one time - with all the group
                // tags and data variables.
                for (TagVariablePair pair : pairs)
                {
                    if (groupTagsMap.containsKey(pair.getGroupName()))
                    {
                        // Already contains the group name as the key. So, get
                        // the list of tags and add the current tag to that
                        // list.
                        groupTagsMap.get(pair.getGroupName()).add(pair);
                    }
                    else
                    {
                        ArrayList<TagVariablePair> taglist = new ArrayList<TagVariablePair>();
                        taglist.add(pair);
                        groupTagsMap.put(pair.getGroupName(), taglist);
                    }
                }
            }
            
            // Iterate through each group in the group tags map - and send the
            // data in array format - per group.

            for (String groupName : groupTagsMap.keySet())
            {
                ArrayList<TagVariablePair> tagPairs = groupTagsMap
                        .get(groupName);
                
                // Tags are created once per group; if createTags throws, the outer handler catches
                // it and the group is tried again on the next trigger.
                if (!groupsCreated.contains(groupName))
                {
                    TagInfo[] tags = new TagInfo[tagPairs.size()];
                    if (tagPairs.size() > 0)
                    {
                        // The first pair's resolved group name is used for every tag in the group.
                        String resolvedGroupName = tagPairs.get(0).getResolvedGroupName();
                        for (int i = 0; i < tagPairs.size(); i++)
                        {
                            TagVariablePair pair = tagPairs.get(i);
                            // An empty description is passed to TagInfo as null.
                            String description = pair.getDescription().isEmpty() ? null : pair.getDescription();
                            tags[i] = new TagInfo(resolvedGroupName,
                                    pair.getResolvedTagName(),
                                    pair.getValueType(), dataValidPeriod, description);
                        }
                        
                        // The pooled connection is closed by try-with-resources before the group
                        // is marked as created.
                        try (GriffinMemDBConnection dbClient = GriffinMemDBConnectionPool.getInstance().getConnection())
                        {
                            dbClient.createTags(resolvedGroupName, tags);
                        }
                        groupsCreated.add(groupName);
                    }
                }
                
                // values, tagNames and tagTypes are parallel arrays indexed like tagPairs, as the
                // database write expects.
                Data[] values = new Data[tagPairs.size()];
                String[] tagNames = new String[tagPairs.size()];
                byte[] tagTypes = new byte[tagPairs.size()];
                long curTime = System.currentTimeMillis();
                String resolvedGroupName = groupName; // Fallback - replaced by the first pair's resolved group name when there is one.

                if (tagPairs.size() > 0)
                    resolvedGroupName = tagPairs.get(0).getResolvedGroupName();

                // Per-tag times for the historical write, defaulting to the trigger time and
                // replaced only by a good override value.
                long[] overrideTime = new long[tagPairs.size()];
                
                // Populate the values and tag names for every individual group.
                for (int i = 0; i < tagPairs.size(); i++)
                {
                    TagVariablePair pair = tagPairs.get(i);
                    tagNames[i] = pair.getResolvedTagName();
                    tagTypes[i] = pair.getValueType();
                    
                    overrideTime[i] = curTime;
                    
                    try
                    {
                        // Value types 0 to 3 are number, number array, string and string array;
                        // each resolved variable is cached on the pair on first use and reused on
                        // later triggers.
                        switch (pair.getValueType())
                        {
                            case 0: // number
                            {
                                if (pair.resolvedValueVariable == null)
                                {
                                    pair.resolvedValueVariable = getDesign().resolveNumberVariable(pair.getVariableName());
                                }
                                values[i] = pair.resolvedValueVariable.getNumberValue();
                                break;
                            }
                            case 1: // number array
                            {
                                if (pair.resolvedArrayValueVariable == null)
                                {
                                    pair.resolvedArrayValueVariable = getDesign().resolveNumberArrayVariable(pair.getVariableName());
                                }
                                Data[] arrVal = pair.resolvedArrayValueVariable.getNumberArray();
                                // Only each element's double value is copied, so per-element
                                // status and time are dropped; the array is stored as one type 1
                                // value with status 0.
                                double[] arrDblVal = new double[arrVal.length];
                                for (int j = 0; j < arrVal.length; j++)
                                    arrDblVal[j] = arrVal[j].getDoubleValue();
                                
                                values[i] = new Data(curTime, (byte) 1, arrDblVal, 0);
                                break;
                            }
                            case 2: // string
                            {
                                if (pair.resolvedStringValueVariable == null)
                                {
                                    pair.resolvedStringValueVariable = getDesign().resolveStringVariable(pair.getVariableName());
                                }

                                values[i] = new Data(curTime, (byte) 2, pair.resolvedStringValueVariable.getStringValue(), 0);
                                break;
                            }
                            case 3: // string array
                            {
                                if (pair.resolvedStringArrayValueVariable == null)
                                {
                                    pair.resolvedStringArrayValueVariable = getDesign().resolveStringArrayVariable(pair.getVariableName());
                                }
                                values[i] = new Data(curTime, (byte) 3, pair.resolvedStringArrayValueVariable.getStringArray(), 0);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    catch (Exception ex)
                    {
                        // If the variable cannot be read, the tag still gets a value: 0.0 with
                        // status 2, the same bad status used for invalid numbers below.
                        context.getLogger().error("{} : Invalid variable '{}' provided for tag '{}'", name, pair.getVariableName(), pair.getTagName());
                        // Write a bad quality value to this tag since we couldn't get the value of the variable specified.
                        values[i] = new Data(curTime, 0.0, 2);
                    }

                    try
                    {
                        // A status variable is applied only when the status names a valid number
                        // variable other than "0" and the value is not already bad; its int value
                        // replaces the value's status.
                        if (pair.getStatus() != null
                                && !pair.getStatus().equals("0")
                                && !values[i].isBad()
                                && !pair.getStatus().trim().equals("")
                                && getDesign().isValidNumberVariable(pair.getStatus()))
                        {
                            if (pair.resolvedStatusVariable == null)
                                pair.resolvedStatusVariable = getDesign()
                                        .resolveNumberVariable(pair.getStatus());
                            values[i].setStatus(pair.resolvedStatusVariable
                                    .getNumberValue().getIntValue());
                        }
                    }
                    catch (Exception ex)
                    {
                        context.getLogger().error("Error getting status {}", pair.getStatus(), ex);
                    }

                    // Mark invalid numbers as bad quality
                    if (pair.getValueType() == 0
                            && DoubleMath.IsBad(values[i].getDoubleValue()))
                        values[i].setStatus(2);
                    
                    // Every value is stamped with the same trigger time, replacing any time it
                    // carried from its variable, before the in-memory write.
                    values[i].setTime(curTime);
                    
                    try
                    {
                        // Only pairs that already hold a resolved timestamp variable are
                        // overridden; a bad timestamp value keeps the trigger time.
                        if (overrideTimestamp && pair.resolvedTimestampVariable != null)
                        {
                            Data resolvedTime = pair.resolvedTimestampVariable.getNumberValue();
                            if (!resolvedTime.isBad())
                                overrideTime[i] = resolvedTime.getLongValue();
                        }
                    }
                    catch (Exception ex)
                    {
                        context.getLogger().error("Error getting timestamp {}", pair.getTimestampVariable(), ex);
                    }
                }
                
                
                // The in-memory write finishes before the historical write, so a historical
                // failure never undoes it.
                try (GriffinMemDBConnection dbClient = GriffinMemDBConnectionPool.getInstance().getConnection())
                {
                    // Both the in-memory write and the historical write below use the resolved
                    // group name.
                    dbClient.write(resolvedGroupName, tagNames, values);
                }

                if (enableTSDB)
                {
                    try
                    {
                        if (influxWriteClient == null)
                        {
                            // histRetentionPeriod selects the bucket; an index outside
                            // HIST_BUCKET_NAMES throws and is handled by the catch below.
                            influxWriteClient = new InfluxDbWriteClient(InfluxDbInfo.HIST_BUCKET_NAMES[histRetentionPeriod]);
                        }
                        influxWriteClient.writeHistTags(resolvedGroupName, tagNames, tagTypes, values, overrideTime);
                    }
                    catch (Exception ex)
                    {
                        context.getLogger().error("Error writing to historical database: {}", ex.getMessage(), ex);
                        // The client is dropped after a failure so the next write reconnects; the
                        // remaining groups are still processed.
                        if (influxWriteClient != null)
                        {
                            influxWriteClient.close();
                            influxWriteClient = null;
                        }
                    }
                }                
            }
        }
        catch (Exception ex)
        {
            context.getLogger().error(ex.getMessage(), ex);
        }

        // The output fires after every trigger, including when errors were logged above.
        getTriggerOutputs()[0].processTrigger(this, context);
    }

    /**
     * Returns false when there are no pairs. Otherwise each pair of type 0 to 3 must name a valid
     * variable of that type; pairs of any other type pass without a check.
     */
    public boolean isConfigured()
    {
        if (pairs.length > 0)
        {
            for (TagVariablePair pair : pairs)
            {
                switch (pair.getValueType())
                {
                case 0:
                {
                    if (!getDesign().isValidNumberVariable(pair.getVariableName()))
                        return false;
                    break;
                }
                case 1:
                {
                    if (!getDesign().isValidNumberArrayVariable(pair.getVariableName()))
                        return false;
                    break;
                }
                case 2:
                {
                    if (!getDesign().isValidStringVariable(pair.getVariableName()))
                        return false;
                    break;
                }
                case 3:
                {
                    if (!getDesign().isValidStringArrayVariable(pair.getVariableName()))
                        return false;
                    break;
                }
                default:
                    break;
                }                
            }
            return true;
        }
        else
            return false;
    }
    
    /**
     * One entry per pair, in array order; duplicate variable names are kept.
     */
    public String[] getReferencedVariables()
    {
        String[] retval = new String[pairs.length];
        for (int i = 0; i < pairs.length; i++)
        {
            retval[i] = pairs[i].getVariableName();
        }

        return retval;
    }

    public String[] getLiveDisplayVariableNames()
    {
        ArrayList<String> list = new ArrayList<String>();
        for (TagVariablePair pair : pairs)
        {
            list.add(pair.getVariableName());
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Matches getLiveDisplayVariableNames entry by entry, labelling each variable as
     * "resolvedGroup.resolvedTag".
     */
    public String[] getLiveDisplayVariableDisplayNames()
    {
        ArrayList<String> list = new ArrayList<String>();
        for (TagVariablePair pair : pairs)
        {
            list.add(pair.getResolvedGroupName() + "." + pair.getResolvedTagName());
        }
        return list.toArray(new String[list.size()]);
    }

    @Override
    public String[] getSearchKeywords()
    {
        // Starts with the inherited keywords, then adds each pair's group, tag and variable name
        // only if the list does not already hold it.
        ArrayList<String> words = new ArrayList<String>();
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        if (pairs != null)
        {
            for (TagVariablePair pair : pairs)
            {
                if (!words.contains(pair.getGroupName()))
                    words.add(pair.getGroupName());
                if (!words.contains(pair.getTagName()))
                    words.add(pair.getTagName());
                if (!words.contains(pair.getVariableName()))
                    words.add(pair.getVariableName());
            }
        }

        return words.toArray(new String[words.size()]);
    }
    
    @Override
    public boolean hasSameConfiguration(GAppBean other)
    {
        // The cast throws ClassCastException if other is not a DataOut; only the valid period and
        // a deep comparison of the pairs are checked here before delegating.
        DataOut oth = (DataOut)other;
        if (dataValidPeriod != oth.dataValidPeriod ||
            !TextUtils.deepEquals(pairs, oth.pairs))
            return false;
        return super.hasSameConfiguration(other);
    }
    
    /**
     * Reads cfg/readwrite.token under the InfluxDB directory and returns it with surrounding
     * whitespace trimmed; read failures surface as IOException.
     */
    public static String getInfluxDBAccessToken() throws IOException
    {
        File tokenDir = new File(PlatformSettings.GetInfluxDBDirectory(), "cfg");
        File tokenFile = new File(tokenDir, "readwrite.token");
        return FileUtils.readFileToString(tokenFile.getAbsolutePath()).trim();
    }
}

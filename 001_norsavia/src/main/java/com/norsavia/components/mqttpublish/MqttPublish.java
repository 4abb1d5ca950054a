/*
 * Publishes one MQTT message each time the Publish trigger fires, in one of three formats:
 * Sparkplug B device metrics, a plain-text template, or a JSON object built from design variables.
 * Application start or refresh discards any old client, connects a new one on a background task,
 * and pre-resolves the variables the active format needs. triggerIn waits briefly for that
 * connection, then sends through the method for the current messageType. A send failure fires the
 * Error output, and success fires the Success output. The client and the plain-text processor are
 * transient, so they are rebuilt by the lifecycle handlers after deserialization.
 */
package com.norsavia.components.mqttpublish;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.mqtt.client.BrokerConfig;
import com.norsavia.mqtt.client.DeviceMetric;
import com.norsavia.mqtt.client.DeviceMetrics;
import com.norsavia.mqtt.client.GriffinMqttClient;
import com.norsavia.mqtt.client.SparkplugPublisherClient;
import com.norsavia.utils.BackgroundTaskExecutor;
import com.norsavia.utils.GriffinLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONObject;

public class MqttPublish extends AbstractGAppBean implements Serializable {
    
    public MqttPublish() {
        // Input port "Publish" calls triggerIn by name. Output index 0 is Success and index 1 is
        // Error, and triggerIn relies on that order.
        TriggerInput inPort = new TriggerInput("Publish", this, "triggerIn");
        TriggerOutput outPort = new TriggerOutput("Success");
        TriggerOutput errPort = new TriggerOutput("Error");
        setTriggerInputs(new TriggerInput[] { inPort });
        setTriggerOutputs(new TriggerOutput[] { outPort, errPort });
    }
    
    private static final long serialVersionUID = 1L;
        
    public enum PublishMessageType {
        SparkPlugB("SparkPlug B"),
        PlainText("Plain Text"),
        JSON("JSON");

        private final String string;

        /**
         * The display label returned by toString is what the customizer's enum combo box shows.
         */
        PublishMessageType(String name) {
            string = name;
        }

        @Override
        public String toString() {
            return string;
        }
    }
    
    /**
     * Every format keeps its own config whatever messageType is, so switching type in the editor
     * does not lose the other formats' settings.
     */
    private BrokerConfig brokerConfig = new BrokerConfig();
    public BrokerConfig getBrokerConfig() {
        return brokerConfig;
    }
    public void setBrokerConfig(BrokerConfig brokerConfig) {
        this.brokerConfig = brokerConfig;
    }

    private MqttPublish.PublishMessageType messageType = PublishMessageType.SparkPlugB;
    public MqttPublish.PublishMessageType getMessageType() {
        return messageType;
    }
    public void setMessageType(MqttPublish.PublishMessageType messageType) {
        this.messageType = messageType;
    }
    
    private SparkPlugConfig sparkPlugConfig = new SparkPlugConfig();
    public SparkPlugConfig getSparkPlugConfig() {
        return sparkPlugConfig;
    }
    public void setSparkPlugConfig(SparkPlugConfig sparkPlugConfig) {
        this.sparkPlugConfig = sparkPlugConfig;
    }

    private PlainTextConfig plainTextConfig = new PlainTextConfig();
    public PlainTextConfig getPlainTextConfig() {
        return plainTextConfig;
    }
    public void setPlainTextConfig(PlainTextConfig plainTextConfig) {
        this.plainTextConfig = plainTextConfig;
    }

    private JsonConfig jsonConfig = new JsonConfig();
    public JsonConfig getJsonConfig() {
        return jsonConfig;
    }
    public void setJsonConfig(JsonConfig jsonConfig) {
        this.jsonConfig = jsonConfig;
    }
    
    // Transient fields
    private transient IMessageWithVariables plainTextProcessor;
    /**
     * Assigned from a background task in makeConnectionToBroker, so triggerIn may see it still
     * null or not yet connected.
     */
    private transient GriffinMqttClient client;
    
    // Handlers
    
    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        super.designComponentNameChanged(oldName, newName); 
        // Passes the rename to all three configs, including inactive ones, so their stored
        // variable references stay valid if the type is switched later.
        plainTextConfig.designComponentNameChanged(oldName, newName);
        sparkPlugConfig.designComponentNameChanged(oldName, newName);
        jsonConfig.designComponentNameChanged(oldName, newName);
    }
    
    public void triggerIn(TriggerContext context) throws Exception {
        // wait at most 3 seconds for the MQTT client to connect
        if ((client == null) || !client.isConnected()) {
            // Polls 30 times at 100 ms, about 3 seconds, because the connection is made
            // asynchronously by startClient.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                if ((client != null) && client.isConnected())
                    break;
            }
        }
        // A missing or unconnected client is thrown to the caller and does not fire the Error
        // output, which only covers failures while publishing.
        if (client == null)
            throw new Exception("MQTT client not connected");
        else if (!client.isConnected()) {
            // Attaches the client's stored connection error, which makeConnectionToBroker only
            // logged.
            throw new Exception("MQTT client not conntected", client.getConnectionError());
        }
        
        // publish the message
        try {
            switch (messageType) {
                case SparkPlugB :
                    publishSparkplugMessage();
                    break;
                case PlainText :
                    publishPlainTextMessage();
                    break;
                case JSON :
                    publishJsonMessage();
                    break;
            }
        } catch (Exception ex) {
            GriffinLogger.error("Error publishing to MQTT", ex);
            getTriggerOutputs()[1].processTrigger(this, context);
            return;
        }
        getTriggerOutputs()[0].processTrigger(this, context);
    }

    public void publishSparkplugMessage() throws Exception {
        // assign griffin variable values to metrics before publishing
        boolean allGood = true;
        // First pass copies current variable values into every metric of every device. A failing
        // metric is logged and marks the batch as not all good, but the loop continues.
        for (DeviceMetrics dev : sparkPlugConfig.getDeviceMetrics()) {
            for (Iterator<DeviceMetric> it = dev.getMetrics().iterator() ; it.hasNext(); ) {
                DeviceMetric metric = it.next();
                try {
                    // The &= keeps allGood false once any metric reports false, for example true,
                    // false, true gives false.
                    allGood &= metric.applyGriffinVariableValue(getDesign());
                } catch (Exception ex) {
                    allGood = false;
                    GriffinLogger.error("Error in applying Griffin variable "+ metric.getVariableName() + " as value for metric "+ metric.getName()+ "", ex);
                }
            }
        }
        boolean publish = true;
        if (sparkPlugConfig.isPublishOnlyIfAllGood() && !allGood) {
            publish = false;
        }
        // Each DeviceMetrics entry becomes its own publish call. The cast relies on
        // makeConnectionToBroker having created a SparkplugPublisherClient because messageType was
        // SparkPlugB at connect time.
        if (publish) {
            for (DeviceMetrics dev : sparkPlugConfig.getDeviceMetrics())
                ((SparkplugPublisherClient)client).publish(dev, brokerConfig.getQos(), sparkPlugConfig.isRetainedMessage());
        }
    }
    
    private void publishPlainTextMessage() throws MqttException {
        // Builds the processor lazily if resolveVariables did not, for example when the type is
        // not PlainText at start. After that the cached processor is reused.
        if (plainTextProcessor == null) {
            plainTextProcessor = IMessageWithVariables.create(plainTextConfig.getMessage());
            plainTextProcessor.resolve(getDesign());
        }
        // get processed message and publish
        String processedMessage = plainTextProcessor.getResolvedMessage();
        // getBytes() with no argument encodes with the platform default charset.
        client.publish(plainTextConfig.getPublishTopic(), processedMessage.getBytes(), 
            brokerConfig.getQos(), plainTextConfig.isRetainedMessage());
    }
    
    private void publishJsonMessage() throws MqttException {
        JSONObject jsonObj = new JSONObject();
        // A field whose value cannot be read is logged and left out, and the object is still
        // published with the remaining fields. Unknown type codes add nothing. Example: a type-1
        // field "temp" at 21.5 and a type-4 field "tags" with a and b give
        // {"temp":21.5,"tags":["a","b"]}.
        for (JsonField field : jsonConfig.getJsonFields()) {
            try {
                // variable type: 1 number, 2 string, 3 number array, 4 string array
                switch (field.getVariableType()) {
                    case 1 :
                        jsonObj.put(field.jsonField, field.getNumberValue().getDoubleValue());
                        break;
                    case 2 :
                        jsonObj.put(field.jsonField, field.getStringValue());
                        break;
                    case 3 :
                        Data[] arrVal = field.getNumberArrayValue();
                        JSONArray arr = new JSONArray();
                        for (Data v : arrVal)
                            arr.put(v.getDoubleValue());
                        jsonObj.put(field.jsonField, arr);
                        break;
                    case 4 :
                        String[] strArrVal = field.getStringArrayValue();
                        JSONArray strArr = new JSONArray();
                        for (String v : strArrVal)
                            strArr.put(v);
                        jsonObj.put(field.jsonField, strArr);
                        break;
                }
            } catch (Exception ex) {
                GriffinLogger.error(this.name + ": Error processing JSON field Griffin variable" + field.variableName, ex);
            }
        }
        client.publish(jsonConfig.getPublishTopic(), jsonObj.toString().getBytes(), 
            brokerConfig.getQos(), jsonConfig.isRetainedMessage());
    }
    
    /**
     * The broker settings must be valid first. After that only the config of the active message
     * type is checked.
     */
    public boolean isConfigured() {
        if (!brokerConfig.isValid()) return false;
        switch (messageType) {
            case SparkPlugB :
                return sparkPlugConfig.isValid(getDesign());
            case PlainText :
                return plainTextConfig.isValid(getDesign());
            case JSON :
                return jsonConfig.isValid(getDesign());
            default:
                return true; // Unknown message type
        }
    }
    
    @Override
    public String[] getSearchKeywords() {
        // Keywords from all three format configs are added, not just the active one.
        ArrayList<String> keywords = new ArrayList<String>();
        Collections.addAll(keywords, super.getSearchKeywords());
        keywords.addAll(brokerConfig.getKeywords());
        keywords.addAll(sparkPlugConfig.getKeywords());
        keywords.addAll(plainTextConfig.getKeywords());
        keywords.addAll(jsonConfig.getKeywords());
        return keywords.toArray(new String[keywords.size()]);
    }
    
    @Override
    public void applicationEnding() throws Exception {
        super.applicationEnding();
        closeClient();
    }

    @Override
    public void applicationPreRefresh() throws Exception {
        super.applicationPreRefresh();
        closeClient();
    }
    
    @Override
    public void applicationRefreshed() throws Exception {
        super.applicationRefreshed();
        // Connection is started before variables are resolved, and triggerIn tolerates the
        // connection finishing later.
        startClient();
        resolveVariables();
    }
    
    @Override
    public void applicationStarting() throws Exception {
        super.applicationStarting();
        startClient();
        resolveVariables();
    }
    
    private static final int CONNECT_TIMEOUT_MS = 10000;
    
    /**
     * client is cleared only after disconnect returns. If disconnect throws, the error is logged
     * and the old reference remains.
     */
    private void closeClient() {
        try {
            if (client != null)
                client.disconnect();
            client = null;
        } catch (MqttException ex) {
            GriffinLogger.error(ex);
        }
    }
    
    /**
     * Closing first ensures a refresh never leaves two clients. The connect, with its 10-second
     * timeout, then runs off the calling thread.
     */
    private void startClient() {
        closeClient();
        BackgroundTaskExecutor.getInstance().execute(this::makeConnectionToBroker);
    }
    
    private void makeConnectionToBroker() {
        // The client class is fixed by messageType at connect time. Each connection gets a newly
        // generated client id.
        if (messageType == PublishMessageType.SparkPlugB)
            this.client = new SparkplugPublisherClient(MqttClient.generateClientId(), sparkPlugConfig.isSendQualityProperty());
        else
            this.client = new GriffinMqttClient(MqttClient.generateClientId());
        try {
            // A connect failure is only logged. The unconnected client stays assigned so triggerIn
            // can report its connection error.
            client.connect(brokerConfig.getBrokerUrl(), brokerConfig.getUsername(), brokerConfig.getPassword(), 
                    CONNECT_TIMEOUT_MS, brokerConfig.getSslCertificateInfo());
        } catch (Exception ex) {
            GriffinLogger.error(this.getName() + ": Unable to connect to MQTT broker", ex);
        }
    }
    
    private void resolveVariables() throws Exception {
        // SparkPlugB needs nothing here because its metrics read variable values at publish time.
        // PlainText rebuilds its processor so template changes are picked up after a refresh.
        switch (messageType) {
            case PlainText :
                plainTextProcessor = IMessageWithVariables.create(plainTextConfig.getMessage());
                plainTextProcessor.resolve(getDesign());
                break;
            case JSON :
                jsonConfig.resolveVariables(getDesign());
                break;
        }
    }
}

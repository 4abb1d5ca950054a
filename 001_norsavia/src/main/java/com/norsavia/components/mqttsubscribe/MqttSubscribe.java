/*
 * Receives MQTT messages, stores their contents in design variables and then fires a named event
 * thread. The message type selects one of three configs. For SparkPlug B, a
 * SparkplugSubscriberClient reports updates back through deviceMetricsUpdated, which matches
 * variables by name. For plain text and JSON, a plain client subscribes to one topic, and its
 * listener writes variables by position. Each setter for the type or a config rebuilds the
 * variable list, so its order follows the current fields or metrics. The start and refresh hooks
 * close any old client and connect again on a background task.
 */
package com.norsavia.components.mqttsubscribe;

import com.norsavia.common.Data;
import com.norsavia.common.ObjectToDouble;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppThread;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringArrayVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.mqtt.client.BrokerConfig;
import com.norsavia.mqtt.client.DeviceMetric;
import com.norsavia.mqtt.client.DeviceMetrics;
import com.norsavia.mqtt.client.DeviceMetricsListener;
import com.norsavia.mqtt.client.GriffinMqttClient;
import com.norsavia.mqtt.client.MqttClientListener;
import com.norsavia.mqtt.client.SparkplugSubscriberClient;
import com.norsavia.utils.BackgroundTaskExecutor;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.json.JSONUtils;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MqttSubscribe extends AbstractGAppBean implements DeviceMetricsListener, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Timeout in milliseconds passed to client.connect, so a broker that does not answer is given up
   * on after 10 seconds.
   */
  private static final int CONNECT_TIMEOUT_MS = 10000;

  /**
   * The constructor argument is the display label that toString returns, so SparkPlugB shows as
   * "SparkPlug B".
   */
  public enum SubscribeMessageType {
    SparkPlugB("SparkPlug B"),
    PlainText("Plain Text"),
    JSON("JSON");
    
    private final String string;

    private SubscribeMessageType(String name) {
      this.string = name;
    }
    
    @Override
    public String toString() {
      return string;
    }
    
  }
  
  private SubscribeMessageType messageType = SubscribeMessageType.SparkPlugB;

  public SubscribeMessageType getMessageType() {
    return messageType;
  }

  /**
   * Rebuilds the design variables to suit the new type; any exception is printed rather than
   * thrown, so the setter itself does not fail.
   */
  public void setMessageType(SubscribeMessageType messageType) {
    this.messageType = messageType;
    try {
      updateDesignVariables();  
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }

  private BrokerConfig brokerConfig = new BrokerConfig();

  public BrokerConfig getBrokerConfig() {
    return brokerConfig;
  }

  public void setBrokerConfig(BrokerConfig brokerConfig) {
    this.brokerConfig = brokerConfig;
  }

  private SparkPlugConfig sparkplugConfig = new SparkPlugConfig();
  
  public SparkPlugConfig getSparkplugConfig() {
    return sparkplugConfig;
  }

  public void setSparkplugConfig(SparkPlugConfig sparkplugConfig) {
    this.sparkplugConfig = sparkplugConfig;
    try {
      updateDesignVariables();  
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }    
  }

  private PlainTextConfig plainTextConfig = new PlainTextConfig();

  public PlainTextConfig getPlainTextConfig() {
    return plainTextConfig;
  }

  public void setPlainTextConfig(PlainTextConfig plainTextConfig) {
    this.plainTextConfig = plainTextConfig;
    try {
      updateDesignVariables();  
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    } 
  }

  private JsonConfig jsonConfig = new JsonConfig();

  public JsonConfig getJsonConfig() {
    return jsonConfig;
  }

  public void setJsonConfig(JsonConfig jsonConfig) {
    this.jsonConfig = jsonConfig;
    try {
      updateDesignVariables();  
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    } 
  }
  
  /**
   * Name of the GAppThread that receives events; while it is empty, isConfigured returns false.
   */
  private String eventThreadName = "";

  public String getEventThreadName() {
    return eventThreadName;
  }

  public void setEventThreadName(String eventThreadName) {
    this.eventThreadName = eventThreadName;
  }

  /**
   * Needs a valid broker config and a thread name, and then checks only the config for the active
   * message type; the other two configs are ignored.
   */
  public boolean isConfigured() {
    if (!brokerConfig.isValid() || eventThreadName.isEmpty())
      return false;
    
    switch(messageType) {
    case SparkPlugB:
      return sparkplugConfig.isValid();
    case PlainText:
      return plainTextConfig.isValid();
    case JSON:
      return jsonConfig.isValid();
    default:
      return true;
    }
  }

  /**
   * Combines the parent's keywords, the broker's keywords and those of the active message type's
   * config only.
   */
  @Override
  public String[] getSearchKeywords() {
    ArrayList<String> keywords = new ArrayList<>();
    Collections.addAll(keywords, super.getSearchKeywords());
    keywords.addAll(brokerConfig.getKeywords());
    
    switch(messageType) {
    case SparkPlugB:
      keywords.addAll(sparkplugConfig.getKeywords());
      break;
    case PlainText:
      keywords.addAll(plainTextConfig.getKeywords());
      break;
    case JSON:
      keywords.addAll(jsonConfig.getKeywords());
      break;
    }
    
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
    startClient();
  }
  
  @Override
  public void applicationStarting() throws Exception {
    super.applicationStarting();
    startClient();
  }
  
  /**
   * Not serialized. It is assigned on a background task by makeConnectionToBroker and cleared by
   * closeClient.
   */
  private transient GriffinMqttClient client;
  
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
   * Disconnects any earlier client first, then connects on the background executor, so the
   * lifecycle hook returns without waiting for the broker.
   */
  private void startClient() {
    closeClient();
    BackgroundTaskExecutor.getInstance().execute(this::makeConnectionToBroker);
  }

  /**
   * Each call builds a new client with a freshly generated client id. The Sparkplug client
   * receives the configured device metrics and this bean as its listener, so updates arrive in
   * deviceMetricsUpdated.
   */
  private void makeConnectionToBroker() {
    if (messageType == SubscribeMessageType.SparkPlugB) {
      client = new SparkplugSubscriberClient(
          MqttClient.generateClientId(), 
          sparkplugConfig.getDeviceMetrics(),
          brokerConfig.getQos(), 
          sparkplugConfig.isCheckQualityProperty(),
          this);
    } else {
      client = new GriffinMqttClient(MqttClient.generateClientId());
      client.setClientListener(new MqttClientListener() {    
        @Override
        public void connectionEstablished() {
          // Subscribes once the connection is up, to a single topic taken from the JSON or
          // plain-text config depending on the type, at the broker config's QoS.
          String[] topics;
          if (messageType == SubscribeMessageType.JSON) {
            topics = new String[] { jsonConfig.getSubscribeTopic() };
          } else {
            topics = new String[] { plainTextConfig.getSubscribeTopic() };
          }
          
          try {
            client.subscribe(topics, new int [] { brokerConfig.getQos() });
          } catch (Exception ex) {
            GriffinLogger.error(name + ": Error subscribing to topic " + topics[0], ex);
          }
        }
        
        @Override
        public void connectionFailed(Throwable error) {
          GriffinLogger.error(name + ": Error connecting to MQTT broker ", error); 
        }
        
        @Override
        public void messageArrived(String topic, MqttMessage message) {
          // Any type other than PlainText is treated as JSON here; the payload bytes are decoded
          // with the platform default charset.
          if (messageType == SubscribeMessageType.PlainText)
            plainTextMessageArrived(new String(message.getPayload()));
          else
            jsonMessageArrived(new String(message.getPayload()));
        }
      });
    }
    
    // A failed connect is logged and not rethrown; the new client stays assigned in the field.
    try {
      client.connect(brokerConfig.getBrokerUrl(), 
          brokerConfig.getUsername(), 
          brokerConfig.getPassword(),
          CONNECT_TIMEOUT_MS, 
          brokerConfig.getSslCertificateInfo());
    } catch (Exception ex) {
      GriffinLogger.error(getName() + ": Unable to connect to MQTT broker", ex); 
    }
  }

  public void postPropertiesUpdate() {
    try {
      updateDesignVariables();  
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }  
  }
  
  /**
   * For PlainText, a single string variable is created; plainTextMessageArrived relies on it being
   * at index 0.
   */
  public void updateDesignVariables() {
    switch(messageType) {
    case SparkPlugB:
      updateSparkplugVariables();
      break;
    case PlainText:
      setDesignVariables(new DesignVariable[] {
        new StringVariable(this, "Message", "Message Received", "")
      });
      break;
    case JSON:
      updateJsonVariables();
      break;
    }    
  }
  
  public void updateVariables() {
    try {
      updateDesignVariables();  
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    } 
  }
  
  /**
   * Creates one variable per JSON field in the same order, so jsonMessageArrived can find a
   * field's variable by its index. A type code outside 1 to 4 leaves a null entry in the array.
   */
  private void updateJsonVariables() {
    JsonField [] fields = jsonConfig.getJsonFields();
    if (fields == null || fields.length == 0) {
      setDesignVariables(new DesignVariable[0]);
      return;
    }
    
    DesignVariable [] vars = new DesignVariable[fields.length];
    
    // variable types: 1 = number, 2 = string, 3 = number array, 4 = string array
    for (int i = 0; i < vars.length; i++) {
      switch(fields[i].variableType) {
      case 1:
        // Number variables start at -99999.0 with status 2, the same pair jsonMessageArrived
        // writes when a field is missing or fails.
        vars[i] = new NumberVariable(this, fields[i].variableName, fields[i].variableName, -99999.0);
        ((NumberVariable)vars[i]).setStatus(2);
        break;
      case 3:
        vars[i] = new NumberArrayVariable(this, fields[i].variableName, fields[i].variableName, new double [0]);
        break;
      case 2:
        vars[i] = new StringVariable(this, fields[i].variableName, fields[i].variableName, "");
        break;
      case 4:
        vars[i] = new StringArrayVariable(this, fields[i].variableName, fields[i].variableName, new String [0]);
        break;
      }
    }
    
    setDesignVariables(vars);
  }

  /**
   * Flattens the metrics of all devices into one list. Each variable is named by the metric's
   * variable name and labelled with the metric name; deviceMetricsUpdated later looks variables up
   * by that name.
   */
  private void updateSparkplugVariables() {
    if (sparkplugConfig.getDeviceMetrics() == null) {
      setDesignVariables(new DesignVariable[0]);
      return;
    }
    
    ArrayList<DesignVariable> vars = new ArrayList<>();

    for (DeviceMetrics dev : sparkplugConfig.getDeviceMetrics()) {
      for (Iterator<DeviceMetric> it = dev.getMetrics().iterator(); it.hasNext();) {
        DeviceMetric m = it.next();
        
        switch(m.getGriffinVariableType()) {
        case 1:
          NumberVariable numVar = new NumberVariable(this, m.getVariableName(), m.getName(), -99999.0D);
          numVar.setStatus(2);
          vars.add(numVar); 
          break;
        case 2:
          vars.add(new StringVariable(this, m.getVariableName(), m.getName(), (String)null));
          break;
        case 3:
          vars.add(new NumberArrayVariable(this, m.getVariableName(), m.getName(), new double[0]));
          break;
        case 4:
          vars.add(new StringArrayVariable(this, m.getVariableName(), m.getName(), new String[0]));
          break;
        }
      }
    }

    setDesignVariables(vars.toArray(new DesignVariable[vars.size()]));
  }

  /**
   * Not serialized. It is looked up once by eventThreadName on the first trigger and reused after
   * that.
   */
  transient GAppThread triggerThread;
  
  private GAppThread getTriggerThread() {
    if (triggerThread == null)
      triggerThread = getDesign().getGAppThread(eventThreadName);
    return triggerThread;
  }

  /**
   * Assumes the design variable at index 0 is the string variable that updateDesignVariables
   * creates for PlainText.
   */
  private void plainTextMessageArrived(String msg) {
    ((StringVariable)getDesignVariables(0)).setStringValue(msg);
    triggerEventThread();
  }
  
  /**
   * Copies the value of each configured JSON field into the design variable at the same index,
   * then fires the event thread.
   */
  private void jsonMessageArrived(String msg) {
    // If the payload is not valid JSON, the JSONObject constructor throws. The outer catch logs
    // it, and the event thread is not fired.
    try {
      JSONObject obj = new JSONObject(msg);
      
      JsonField [] fields = jsonConfig.getJsonFields();
      DesignVariable [] vars = getDesignVariables();
      
      long T = System.currentTimeMillis();
      for (int i = 0; i < fields.length; i++) {
        switch(fields[i].variableType) {
        case 1:
          NumberVariable numVar = (NumberVariable)vars[i];
          
          try {
            // A field path may match several values, but only the first is kept for scalar types.
            // For example, if the path matches [5, 7], 5 is stored with status 0.
            Object [] vals = JSONUtils.getValuesFromJSON(obj, fields[i].jsonField);
            if (vals == null || vals.length <= 0) {
              numVar.setDoubleValue(-99999.0D, 2);
            } else {
              numVar.setDoubleValue(ObjectToDouble.toDouble(vals[0]), 0);
            }
          } catch (Exception ex) {
            GriffinLogger.error(name + ": Error processing JSON message for variable " + numVar.getName() + ": " + ex.getMessage(), ex);
            numVar.setDoubleValue(-99999.0D, 2);
          }
          break;

        case 3:
          NumberArrayVariable numArrVar = (NumberArrayVariable)vars[i];
          
          try {
            Object [] vals = JSONUtils.getValuesFromJSON(obj, fields[i].jsonField);
            // A null result gives an empty array; an empty result also gives length 0 through the
            // loop below.
            if (vals == null) {
              numArrVar.setData(new Data[0]);
            } else {
              Data [] dblData = new Data[vals.length];
              for (int j = 0; j < dblData.length; j++) {
                dblData[j] = new Data(ObjectToDouble.toDouble(vals[j]));
              }
              
              numArrVar.setData(dblData);
            }
          } catch (Exception ex) {
            GriffinLogger.error(name + ": Error processing JSON message for variable " + numArrVar.getName() + ": " + ex.getMessage(), ex);
            numArrVar.setData(new Data[0]);
          }
          break;
          
        case 2:
          StringVariable strVar = (StringVariable)vars[i];
          
          try {
            Object [] vals = JSONUtils.getValuesFromJSON(obj, fields[i].jsonField);
            if (vals == null || vals.length <= 0) {
              strVar.setStringValue("");
            } else {
              // A found value is written with status 0, while a missing value is written as ""
              // through the overload without a status.
              strVar.setStringValue(vals[0].toString(), 0);
            }
          } catch (Exception ex) {
            GriffinLogger.error(name + ": Error processing JSON message for variable " + strVar.getName() + ": " + ex.getMessage(), ex);
            strVar.setStringValue("");            
          }          
          break;
          
        case 4:
          StringArrayVariable strArrVar = (StringArrayVariable)vars[i];
          
          try {
            Object [] vals = JSONUtils.getValuesFromJSON(obj, fields[i].jsonField);
            if (vals == null) {
              strArrVar.setStringValue(new String[0]);
            } else {
              String [] strArr = new String[vals.length];
              for (int j = 0; j < strArr.length; j++) {
                strArr[j] = vals[j].toString();
              }
              strArrVar.setStringValue(strArr);
            }
          } catch (Exception ex) {
            GriffinLogger.error(name + ": Error processing JSON message for variable " + strArrVar.getName() + ": " + ex.getMessage(), ex);
            strArrVar.setStringValue(new String[0]);           
          }                    
          break;
        }
      }
      
      // Fires after every field has been handled, even if some fields failed, because each field
      // catches its own errors.
      triggerEventThread();
    } catch (Exception ex) {
      GriffinLogger.error("Error processing JSON message: " + ex.getMessage(), ex); 
    }   
  }
  
  @Override
  public void deviceMetricsUpdated(DeviceMetrics metrics) {
    boolean valueChanged = false;
    boolean allGood = true;
    for (Iterator<DeviceMetric> it = metrics.getMetrics().iterator(); it.hasNext();) {
      DeviceMetric m = it.next();
      
      if (m.getErrorMessage() != null && !m.getErrorMessage().isEmpty()) {
        GriffinLogger.error(getName() + ": Error in getting metric value - " + m.getErrorMessage());
        continue;
      }
      
      try {
        switch(m.getGriffinVariableType()) {
        case 1:
          Data d = m.toData();
          NumberVariable var = (NumberVariable)getNumberVariable(m.getVariableName());
          // The old value is compared before it is overwritten, using exact double equality.
          valueChanged |= (var.getDoubleValue() != d.getDoubleValue());
          var.setDoubleValue(d.getDoubleValue(), d.getStatus());
          allGood &= !d.isBad();
          break;
        case 2:
          String newSt = m.toStringValue();
          StringVariable stVar = (StringVariable)getStringVariable(m.getVariableName());
          valueChanged |= !TextUtils.equals(newSt, stVar.getStringValue());
          stVar.setStringValue(newSt);
          // A null string counts as not good.
          allGood &= (newSt != null);
          break;
        case 3:
          Data [] newArrVal = m.toDataArray();
          NumberArrayVariable arrVar = (NumberArrayVariable)getNumberArrayVariable(m.getVariableName());
          Data [] oldArrVal = arrVar.getData();
          // Arrays of different length always count as changed; arrays of equal length are
          // compared element by element. For example, [1,2] then [1,2,3] is a change, while [1,2]
          // then [1,2] is not.
          if (newArrVal.length == oldArrVal.length) {
            for (int i = 0; i < newArrVal.length; i++)
              valueChanged |= (newArrVal[i].getDoubleValue() != oldArrVal[i].getDoubleValue());
          } else {
            valueChanged = true;
          }
          for (Data v : newArrVal)
            allGood &= !v.isBad();
          arrVar.setData(newArrVal);
          break;
        case 4:
          String [] strArrVal = m.toStringArrayValue();
          StringArrayVariable strArrVar = (StringArrayVariable)getStringArrayVariable(m.getVariableName());
          String [] oldStrArrVal = strArrVar.getStringValue();
          if (oldStrArrVal.length == strArrVal.length) {
            for (int i = 0; i < strArrVal.length; i++) {
              valueChanged |= !TextUtils.equals(strArrVal[i], oldStrArrVal[i]);
            }
          } else {
            valueChanged = true;
          }
          // An empty string array counts as not good.
          allGood &= (strArrVal.length > 0);
          strArrVar.setStringValue(strArrVal);
          break;
        }
      } catch (Exception ex) {
        // A failing metric is logged, and the flags keep whatever earlier metrics set.
        GriffinLogger.error(getName() + ": Error in processing value of type " + m.getRuntimeDataType() + " for metric " + m.getName(), ex);
      }
    }
    
    // The two options can each block the trigger. For example, with trigger-only-on-change set and
    // no value changed, nothing fires, even if all values were good.
    boolean trigger = true;
    if (sparkplugConfig.isTriggerOnlyOnChange() && !valueChanged)
      trigger = false;
    if (sparkplugConfig.isTriggerOnlyOnAllGood() && !allGood)
      trigger = false;
    
    if (trigger)
      triggerEventThread();
  }

  /**
   * Delivers the event on the background executor, so the MQTT callback thread is not held while
   * logic runs; this bean's name is passed as the event source.
   */
  private void triggerEventThread() {
    BackgroundTaskExecutor.getInstance().execute(() -> {
      try {
        GAppThread thread = getTriggerThread();
        thread.newEvent(name);
      } catch (Exception ex) {
        GriffinLogger.error(getName() + ": Error executing logic.", ex);
      }
    });
  }
}

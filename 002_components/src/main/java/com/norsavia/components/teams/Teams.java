/*
 * Posts a configured message as JSON to a webhook URL each time its "Post Message" input fires,
 * then fires its "Continue" output whether or not the post worked. The message may hold variable
 * placeholders, which getProcessedMessage resolves against the design once and caches in
 * messageWithVariables. getHttpClient creates the HTTP client on first use and keeps it for later
 * posts. closeClient discards it when the application ends, before a refresh and after any failed
 * post, so the next post builds a new one. Both cached objects are transient, so a deserialized
 * instance starts without them and rebuilds them when first needed.
 */
package com.norsavia.components.teams;

import com.norsavia.components.http.Http;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.IMessageWithVariables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONObject;

/**
 * Teams component
 */
public class Teams extends AbstractGAppBean implements Serializable {
      
    private static final long serialVersionUID = 1L;
    
    /**
     * Creates a new instance of Teams component
     */
    public Teams() {
        // The string "triggerIn" matches the handler method below, so renaming one means renaming
        // the other.
        TriggerInput inPort = new TriggerInput("Post Message", this, "triggerIn");
        TriggerOutput outPort = new TriggerOutput("Continue");

        // There is exactly one input and one output, and triggerIn fires index 0 of the outputs
        // array, so this output must stay first.
        setTriggerInputs(new TriggerInput[]{inPort});
        setTriggerOutputs(new TriggerOutput[]{outPort});
    }
    
    /**
     * Target URL for every post; the customizer refuses to store a blank value here.
     */
    private String webhook = "";

    public String getWebhook() {
        return webhook;
    }

    public void setWebhook(String webhook) {
        this.webhook = webhook;
    }
    
    /**
     * Raw message text with its placeholders still in place. designComponentNameChanged rewrites
     * it, and it is also what getSummary and getSearchKeywords return.
     */
    private String message = "";
    
    /**
     * Not serialized; it is null until the first post and is set back to null by closeClient.
     */
    transient CloseableHttpClient httpClient;
    /**
     * Parsed form of message, built and resolved on the first getProcessedMessage call and reused
     * by later calls.
     */
    transient IMessageWithVariables messageWithVariables;
    
    /**
     * @return the message (the one containing the variables placeholders)
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set (which may contains variable placeholders)
     */
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void designComponentNameChanged(String oldName, String newName){
        //if name of server component changes then message must be updated 
        //so that variables referencing that component retains the validity
        this.message = IMessageWithVariables.updateComponentName(message, oldName, newName);
    }
    
    /**
     * The client is built on demand with Http's default request configuration.
     */
    private CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient =
                    HttpClients.custom().setDefaultRequestConfig(Http.getDefaultRequestConfig()).build();
        }
        return httpClient;
    }

    @Override
    public void applicationEnding() throws Exception {
        // Closing the client first releases its connections before the base class runs its own
        // end-of-application handling.
        closeClient();
        super.applicationEnding();
    }

    @Override
    public void applicationPreRefresh() throws Exception {
        // The client is dropped before a refresh, so the first post afterwards builds a new one.
        closeClient();
        super.applicationPreRefresh();
    }

    private void closeClient() {
        if (httpClient != null) {
            // Close failures are swallowed so cleanup never throws, and the field is cleared
            // either way so getHttpClient will build a fresh client.
            try {
                httpClient.close();
            } catch (Exception ex) {
                // ignore
            }
            httpClient = null;
        }
    }

    /**
     * Trigger in method
     *
     * @param context TriggerContext
     * @throws Exception any unhandled exception thrown
     */
    public void triggerIn(TriggerContext context) throws Exception {
        // Any failure while building or sending the request is caught here, so the output below
        // still fires.
        try {
            JSONObject jsonObject = new JSONObject();
            // JSONObject escapes the resolved text; for example, a message of He said "hi" is sent
            // as {"text":"He said \"hi\""}.
            jsonObject.put("text", getProcessedMessage());

            String payload = jsonObject.toString();
            HttpPost request = new HttpPost(webhook);

            StringEntity entity = new StringEntity(payload, ContentType.APPLICATION_JSON);
            request.setEntity(entity);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            // try-with-resources closes the response afterwards, and consuming the entity first
            // lets the client reuse its connection.
            try (CloseableHttpResponse response = getHttpClient().execute(request)) {
                // Consume response to free connection.
                if (response.getEntity() != null) {
                    EntityUtils.consume(response.getEntity());
                }
            }

        } catch (Exception ex) {
            // After an error the client is discarded, so the next trigger starts with a new one.
            closeClient();
            context.getLogger().error(ex);
        }
        
        // This runs on both success and failure, and only after the request has completed or
        // failed.
        getTriggerOutputs()[0].processTrigger(this, context);
    }

    private String getProcessedMessage() {
        Design design = getDesign();
        // Resolution happens only once; later calls return the cached result without resolving
        // again.
        if (messageWithVariables == null) {
            messageWithVariables = IMessageWithVariables.create(message);
            messageWithVariables.resolve(design);
        }
        return messageWithVariables.getResolvedMessage();
    }

    /**
     * Has the component been successfully configured?
     *
     * @return true if the component has been successfully configured, else
     * false
     */
    public boolean isConfigured() {
        // Only the exact empty string is rejected here; any other text is checked by
        // validateMessage against the design's variables.
        if (message.equals("")) {
            return false;
        }
        
        //tests if all the referenced variables indeed exists
        IMessageWithVariables msgVars = IMessageWithVariables.create(message);
        return msgVars.validateMessage(getDesign());
    }

    public String[] getReferencedVariables() {
        // For a blank or whitespace-only message this returns null rather than an empty array, so
        // callers must check for null.
        if (message.trim().equals("")) {
            return null;
        }
        IMessageWithVariables msgVars = IMessageWithVariables.create(message);
        return msgVars.getVariableNames();
    }

    /**
     * @return the Summary to be used in the logs
     */
    public String getSummary() {
        // Logs show the unresolved text with its placeholders, not the values that were actually
        // sent.
        return message;
    }

    @Override
    public String[] getSearchKeywords(){
         // The base keywords are copied and the raw message is appended, so a search can find the
         // component by its message text.
         ArrayList<String> words = new ArrayList<String>();
         words.addAll(Arrays.asList(super.getSearchKeywords()));
         words.add(message);
         return words.toArray(new String[words.size()]);
    }
    
}

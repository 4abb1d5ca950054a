/*
 * Each "Read Mail" trigger runs one POP3 poll. getFolder opens the configured folder, connecting a
 * new store only when none is cached. triggerIn then searches the folder for messages not flagged
 * SEEN, copies each new message into the ten design variables and fires Message, and at the end
 * fires Continue or Failure. The Session and Store live in transient fields and are reused between
 * triggers until closeSession runs, which happens after a run when keepSessionAlive is false,
 * after an error, and when the application ends or refreshes. The bean properties are plain fields
 * that the customizer writes through the setters; isConfigured, hasSameConfiguration and
 * getSearchKeywords read them.
 */
package com.norsavia.components.readmail;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringArrayVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.utils.text.TextUtils;

import jakarta.mail.Address;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.search.FlagTerm;

import org.eclipse.angus.mail.pop3.POP3Folder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

/**
 * Reads unseen messages from one POP3 folder on each trigger. It copies each message's fields into
 * the design variables and fires "Message" once per message. It then fires "Continue" when the run
 * ends normally, or "Failure" if the folder could not be opened, searched or closed. POP3 keeps no
 * SEEN flag between sessions, so messages this bean has already fired are skipped by their UID.
 */
public class ReadMail extends AbstractGAppBean implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Positions in the array built by updateDesignVariables. triggerIn casts
     * getDesignVariables(index) to NumberVariable, StringVariable or StringArrayVariable, so each
     * index must keep the variable type it is given there.
     */
    private final static int SENT_DATE_VAR_INDEX = 0;
    private final static int RECEIVE_DATE_VAR_INDEX = 1;
    private final static int MESSAGE_SIZE_VAR_INDEX = 2;
    private final static int SUBJECT_VAR_INDEX = 3;
    private final static int FROM_VAR_INDEX = 4;
    private final static int TO_VAR_INDEX = 5;
    private final static int MESSAGE_BODY_VAR_INDEX = 6;
    private final static int ATTACH_NAMES_VAR_INDEX = 7;
    private final static int ATTACH_TYPES_VAR_INDEX = 8;
    private final static int ATTACH_CONTENTS_VAR_INDEX = 9;
    
    public ReadMail()
    {
        // The third argument matches the name of the triggerIn method below.
        TriggerInput inPort = new TriggerInput("Read Mail", this, "triggerIn");
        
        TriggerOutput messagePort = new TriggerOutput("Message");
        TriggerOutput continuePort = new TriggerOutput("Continue");
        TriggerOutput failurePort = new TriggerOutput("Failure");
        
        setTriggerInputs(new TriggerInput[] { inPort });
        // The output order fixes the indexes that triggerIn fires: 0 is Message, 1 is Continue, 2
        // is Failure.
        setTriggerOutputs(new TriggerOutput[] { messagePort, continuePort, failurePort });
                
        // Builds the variables here, so they exist before the first trigger writes to them.
        updateDesignVariables();
    }
    
    public void updateDesignVariables()
    {
    	// Size 10 is the highest index constant plus one.
    	DesignVariable[] vars = new DesignVariable[10];
        
        // Dates hold epoch milliseconds from Date.getTime, stored as doubles, and stay 0 until a
        // message supplies them.
        vars[SENT_DATE_VAR_INDEX] = new NumberVariable(this, "SentDate", "Message Sent Date Time",  0);
        vars[RECEIVE_DATE_VAR_INDEX] = new NumberVariable(this, "ReceivedDate", "Message Recieved Date Time",  0);
        vars[MESSAGE_SIZE_VAR_INDEX] = new NumberVariable(this, "MessageSize", "Message Size",  0);
        vars[SUBJECT_VAR_INDEX] = new StringVariable(this, "Subject", "Subject", "");
        vars[FROM_VAR_INDEX] = new StringVariable(this, "FromEmail", "From Email", "");
        vars[TO_VAR_INDEX] = new StringVariable(this, "ToEmail", "To Email", "");
        vars[MESSAGE_BODY_VAR_INDEX] = new StringVariable(this, "MessageBody", "Message Body", "");
        // The three attachment lists are parallel: entry i of names, types and contents describes
        // the same body part.
        vars[ATTACH_NAMES_VAR_INDEX] = new StringArrayVariable(this, "AttachmentNameList", "Attachment Name List", new String[0]);
        vars[ATTACH_TYPES_VAR_INDEX] = new StringArrayVariable(this, "AttachmentContentTypeList", "Attachment Content Type List", new String[0]);
        vars[ATTACH_CONTENTS_VAR_INDEX] = new StringArrayVariable(this, "AttachmentContentsList", "Attachment Content List", new String[0]);
        
        setDesignVariables(vars);
    }
    
    /*** BEGIN BEAN PROPERTIES ***/
    
    private String server = "";
    
    public String getServer()
    {
        return server;
    }
    
    public void setServer(String server)
    {
    	this.server = server;
    }
    
    /**
     * 995 is the standard POP3-over-TLS port, matching the enableTLS default. getFolder passes the
     * port to the mail session as a string.
     */
    private int port = 995;
    
    public int getPort()
    {
        return port;
    }
    
    public void setPort(int port)
    {
    	this.port = port;
    }
    
    /**
     * Becomes mail.pop3.ssl.enable. Like server, port and credentials, it is read only when
     * getFolder builds a new store, so a change reaches a cached store only after closeSession.
     */
    private boolean enableTLS = true;
    
    public boolean isEnableTLS()
    {
        return enableTLS;
    }
    
    public void setEnableTLS(boolean enableTLS)
    {
    	this.enableTLS = enableTLS;
    }
    
    private String username = "";
    
    public String getUsername()
    {
        return username;
    }
    
    public void setUsername(String username)
    {
    	this.username = username;
    }
    
    @GriffinSecret
    private String password = "";
    
    public String getPassword()
    {
        return password;
    }
    
    public void setPassword(String password)
    {
    	this.password = password;
    }

    /**
     * When true, each fired message is also flagged DELETED. The server removes it when triggerIn
     * closes the folder with expunge set.
     */
    private boolean deleteReadMessage = false;
    
    public boolean isDeleteReadMessage()
    {
        return deleteReadMessage;
    }
    
    public void setDeleteReadMessage(boolean deleteReadMessage)
    {
    	this.deleteReadMessage = deleteReadMessage;
    }
    
    /**
     * Looked up by name on every trigger, unlike the connection settings, which apply only when a
     * store is created.
     */
    private String folderName = "INBOX";
    
    public String getFolderName()
    {
        return folderName;
    }
    
    public void setFolderName(String folderName)
    {
    	this.folderName = folderName;
    }
    
    /**
     * When false, triggerIn calls closeSession after each run that reaches the end of its loop, so
     * every trigger reconnects.
     */
    private boolean keepSessionAlive = true;
    
    public boolean isKeepSessionAlive()
    {
        return keepSessionAlive;
    }
    
    public void setKeepSessionAlive(boolean keepSessionAlive)
    {
    	this.keepSessionAlive = keepSessionAlive;
    }
     
    /**
     * The cached connection reused across triggers. Both fields are transient, so a deserialized
     * bean starts without them and getFolder reconnects.
     */
    transient Session currentSession;
    transient Store currentStore;
    /**
     * The POP3 UIDs of the messages already fired, kept for the life of this bean. It is created
     * on the first trigger, as a deserialized bean has none.
     */
    transient HashSet<String> readUids;
    /**
     * Opens the folder READ_WRITE so that triggerIn can set the SEEN and DELETED flags. The caller
     * must close the returned folder.
     */
    private Folder getFolder() throws MessagingException
    {      
        if (currentStore == null)
        {
            Properties props = new Properties();
            props.setProperty("mail.store.protocol", "pop3");
            props.setProperty("mail.pop3.host", server);
            props.setProperty("mail.pop3.port", "" + port);
            props.setProperty("mail.pop3.ssl.enable", enableTLS ? "true" : "false");
            
            // Hands over username and password whenever the session asks for credentials.
            Authenticator auth = new Authenticator() 
            {
                @Override     
                protected PasswordAuthentication getPasswordAuthentication() 
                {
                    return new PasswordAuthentication(username, password);
                }
            };

            currentSession = Session.getInstance(props, auth);
            currentStore = currentSession.getStore();
            currentStore.connect();   
        }
        
        Folder folder = currentStore.getFolder(folderName);
        folder.open(Folder.READ_WRITE);
        return folder;
    }
    
    /**
     * Drops the cached store so that the next getFolder call reconnects. The session reference is
     * cleared even when no store was open.
     */
    private void closeSession() throws MessagingException
    {
        if (currentStore != null)
        {
            currentStore.close();
            currentStore = null;
        }
        
        currentSession = null;
    }
    
    /**
     * Matches on the extension only, ignoring case: "Report.CSV" is lowered to "report.csv" and
     * passes, while "data.pdf" or a name without an extension fails.
     */
    private boolean validAttachment(String attachName)
    {
        attachName = attachName.toLowerCase();        
        return attachName.endsWith(".csv")
            || attachName.endsWith(".txt")
            || attachName.endsWith(".json")
            || attachName.endsWith(".xml");
    }
    
    /**
     * Buffers the whole stream in memory, 1024 bytes at a time, and decodes it as UTF-8 whatever
     * charset the part declares.
     */
    private String streamToString(InputStream stream) throws UnsupportedEncodingException, IOException
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
 
        byte[] buffer = new byte[1024];
        int length; 
        while ((length = stream.read(buffer)) != -1) 
        {
            result.write(buffer, 0, length);
        }

        return result.toString("UTF-8");
    }
    
    /**
     * Finds body text by recursing through the MIME tree. A text part returns its content,
     * multipart/alternative picks one variant, and any other multipart returns the first part that
     * gives a non-null result.
     */
    private String getMessageText(Part msg) throws MessagingException, IOException
    {
        if (msg.isMimeType("text/*")) 
        {
            return (String)msg.getContent();
        } 
        
        if (msg.isMimeType("multipart/alternative")) 
        {
            // prefer html text over plain text
            Multipart mp = (Multipart)msg.getContent();
            String text = null;
            // Walks the variants in order. A plain part is kept only if nothing was kept yet, an
            // html part returns at once, and a part of any other type returns its own text
            // immediately. Example: parts plain then html give the html. Plain alone gives the
            // plain text.
            for (int i = 0; i < mp.getCount(); i++) 
            {
                Part bp = mp.getBodyPart(i);
                if (bp.isMimeType("text/plain")) 
                {
                    if (text == null)
                    {
                        text = getMessageText(bp);
                    }
                } 
                else if (bp.isMimeType("text/html")) 
                {
                    String s = getMessageText(bp);
                    if (s != null)
                    {
                        return s;
                    }
                } 
                else 
                {
                    return getMessageText(bp);
                }
            }
            return text;
        } 
        
        if (msg.isMimeType("multipart/*")) 
        {
            Multipart mp = (Multipart)msg.getContent();
            // A part that is neither text nor multipart gives the empty string, not null, so the
            // loop also stops at the first such part.
            for (int i=0; i < mp.getCount(); i++) 
            {
                String s = getMessageText(mp.getBodyPart(i));
                if (s != null)
                {
                    return s;
                }
            }
        }
        
        // Reached for a part that is neither text nor multipart, or for a multipart whose parts
        // all give null.
        return "";
    }
    
    /**
     * Runs one poll. An exception while handling one message is logged and only that message is
     * dropped. An exception elsewhere in the try reaches the outer catch, which closes the folder
     * and the session and logs the error.
     */
    public void triggerIn(TriggerContext context) throws Exception
    {
        // Set only once the message loop has finished. It chooses between Continue and Failure.
        boolean success = false;
        Folder inbox = null;
        
        try
        {
            inbox = getFolder();
            
            // Fetch unseen messages from inbox folder
            Flags seen = new Flags(Flags.Flag.SEEN);
            FlagTerm unseenFlagTerm = new FlagTerm(seen, false);
            // An empty result skips the loop and the run still ends in Continue.
            Message[] messages = inbox.search(unseenFlagTerm);
            if (readUids == null)
            {
                readUids = new HashSet<String>();
            }
            
            // Process messages one at a time
            for (Message message : messages)
            {
                // The UID lookup casts the folder to POP3Folder. The cast holds because getFolder
                // sets mail.store.protocol to pop3.
                try
                {
                    // A message already fired on an earlier trigger is skipped. One without a UID
                    // is never skipped.
                    String uid = ((POP3Folder)inbox).getUID(message);
                    if (uid != null && readUids.contains(uid))
                    {
                        continue;
                    }
                    
                    // When the message has no sent date, the variable keeps the previous message's
                    // value, or 0 on the first message.
                    if (message.getSentDate() != null)
                    {
                        ((NumberVariable)getDesignVariables(SENT_DATE_VAR_INDEX)).setDoubleValue(message.getSentDate().getTime());
                    }
                    
                    if (message.getReceivedDate() != null)
                    {
                        ((NumberVariable)getDesignVariables(RECEIVE_DATE_VAR_INDEX)).setDoubleValue(message.getReceivedDate().getTime());
                    }
                    
                    ((NumberVariable)getDesignVariables(MESSAGE_SIZE_VAR_INDEX)).setDoubleValue(message.getSize());
                    ((StringVariable)getDesignVariables(SUBJECT_VAR_INDEX)).setStringValue(message.getSubject());
                
                    // Only the first sender is kept, as its address without the personal name.
                    // With no From header, the previous value stays.
                    Address[] from = message.getFrom();
                    if (from != null && from.length > 0)
                    {
                        ((StringVariable)getDesignVariables(FROM_VAR_INDEX)).setStringValue(((InternetAddress)from[0]).getAddress());
                    }
                
                    // Only the first To recipient is read. Cc and Bcc are not.
                    Address[] to = message.getRecipients(Message.RecipientType.TO);
                    if (to != null && to.length > 0)
                    {
                        ((StringVariable)getDesignVariables(TO_VAR_INDEX)).setStringValue(((InternetAddress)to[0]).getAddress());
                    }
                
                    ((StringVariable)getDesignVariables(MESSAGE_BODY_VAR_INDEX)).setStringValue(getMessageText(message));
                    
                    // Extract attachments
                    ArrayList<String> attachmentNames = new ArrayList<String>();
                    ArrayList<String> attachmentContents = new ArrayList<String>();        
                    ArrayList<String> attachmentTypes = new ArrayList<String>(); 
                    
                    // Only top-level parts are examined. Parts inside a nested multipart are not
                    // visited.
                    if (message.getContent() instanceof Multipart)
                    {  
                        Multipart multipart = (Multipart)message.getContent();

                        for (int i = 0; i < multipart.getCount(); i++) 
                        {
                            BodyPart bodyPart = multipart.getBodyPart(i);
                            // The disposition is compared ignoring case, and inline parts are not
                            // collected.
                            if (Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition())) 
                            {     
                                String attachName = bodyPart.getFileName();                                
                                // A part with a missing or blank file name, or a name that
                                // validAttachment rejects, goes into none of the three lists,
                                // which keeps the lists aligned.
                                if (attachName != null && !attachName.trim().isEmpty() && validAttachment(attachName))
                                {
                                    attachmentNames.add(attachName);
                                    attachmentTypes.add(bodyPart.getContentType());
                                    attachmentContents.add(streamToString(bodyPart.getInputStream()));
                                }
                        
                            }             
                        }
                    }
                    
                    ((StringArrayVariable)getDesignVariables(ATTACH_NAMES_VAR_INDEX)).setStringValue(attachmentNames.toArray(new String[0]));
                    ((StringArrayVariable)getDesignVariables(ATTACH_TYPES_VAR_INDEX)).setStringValue(attachmentTypes.toArray(new String[0]));
                    ((StringArrayVariable)getDesignVariables(ATTACH_CONTENTS_VAR_INDEX)).setStringValue(attachmentContents.toArray(new String[0]));
            
                    // Message fires before the flags are set, so a message whose processing throws
                    // is not marked seen or deleted, nor remembered as read.
                    getTriggerOutputs(0).processTrigger(this, context);
                    
                    // Set this message to read
                    message.setFlag(Flags.Flag.SEEN, true);  
                    // A null UID is stored as null. The skip test above requires a non-null UID,
                    // so that entry never causes a skip.
                    readUids.add(uid);
                    
                    // Optionally delete the message
                    if (deleteReadMessage)
                    {
                        message.setFlag(Flags.Flag.DELETED, true);
                    }
                }
                catch (Exception ex)
                {
                    // Logs the error and moves on to the next message. The run can still end in
                    // Continue.
                    context.getLogger().error("{} : Error processing read mail", name, ex);
                }
            }
            
            success = true;
            
            // close(true) expunges, so messages flagged DELETED in the loop are removed from the
            // server here.
            inbox.close(true);
            
            if (!keepSessionAlive)
            {
                closeSession(); 
            }
        }
        catch (Exception ex)
        {
            // Each cleanup step swallows its own exception, so both steps run and the original
            // error is the one logged.
            try
            {
                if (inbox != null && inbox.isOpen())
                {
                    inbox.close(true);
                }
            }
            catch (Exception nex)
            {
                //Ignore
            }
            try
            {
                // The session is dropped on any error, so the next trigger reconnects even when
                // keepSessionAlive is true.
                closeSession();
            }
            catch (Exception nex)
            {
                //Ignore
            }
            
            context.getLogger().error("{} : Error reading mail", name, ex);
        }
        
        // Continue and Failure fire outside the try, so an exception from their handlers
        // propagates to the caller of triggerIn.
        if (success)
        {
            getTriggerOutputs(1).processTrigger(this, context);
        }
        else
        {
            getTriggerOutputs(2).processTrigger(this, context);
        }
    }
    
    /**
     * Requires only a non-blank server and username. Password and folder are not checked here.
     */
    public boolean isConfigured()
    {
        return !server.trim().equals("")
            && !username.trim().equals("");
    }
        
    /**
     * Compares all eight bean properties, the password included, plus the superclass settings. The
     * cast assumes that other is a ReadMail.
     */
    @Override
    public boolean hasSameConfiguration(GAppBean other)
    {
        ReadMail oth = (ReadMail)other;
        return TextUtils.equals(server, oth.server)
            && TextUtils.equals(username, oth.username)
            && TextUtils.equals(password, oth.password)
            && port == oth.port
            && enableTLS == oth.enableTLS
            && deleteReadMessage == oth.deleteReadMessage
            && keepSessionAlive == oth.keepSessionAlive
            && TextUtils.equals(folderName, oth.folderName)
            && super.hasSameConfiguration(other);
    }
    
    /**
     * Appends server, username and folder name to the superclass keywords. The password is not
     * added.
     */
    @Override
    public String[] getSearchKeywords()
    {
        ArrayList<String> retlist = new ArrayList<>();
        retlist.addAll(Arrays.asList(super.getSearchKeywords()));
        retlist.add(server);
        retlist.add(username);
        retlist.add(folderName);     
        return retlist.toArray(new String[retlist.size()]);
    }
    
    /**
     * Closes the cached POP3 store when the application stops.
     */
    @Override
    public void applicationEnding() throws Exception
    {
        super.applicationEnding();
        
        closeSession();
    }
    
    /**
     * Drops the cached store before a refresh, so connection settings changed since the last
     * connect apply on the next trigger.
     */
    @Override
    public void applicationPreRefresh() throws Exception
    {
        super.applicationPreRefresh();
        
        closeSession();
    }
}

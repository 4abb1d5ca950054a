/*
 * Sends an email when its trigger input fires, then fires the first trigger output on success and
 * the second on failure. Body, subject, sender, recipients and each attachment path are stored as
 * template strings. getProcessedString lazily builds a cache of IMessageWithVariables elements
 * resolved against the design, and every setter clears that cache so the next send rebuilds it.
 * triggerIn reads the design-wide SMTP settings, enforces an hourly send limit kept in memory, and
 * passes the resolved strings to the static Mail method, which builds a multipart MIME message and
 * sends it.
 */
package com.norsavia.components.sendmail;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.text.TextUtils;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

public class SendMail extends AbstractGAppBean implements Serializable {

	private static final long serialVersionUID = 2974626074779885732L;
	private static final String BODY_KEY = "body";
	private static final String SUBJECT_KEY = "subject";
	private static final String FROM_ADDR_KEY = "from";
	private static final String TO_ADDR_KEY = "to";
	private static final String ATTACHMENT_KEY = "attachment";
	/**
	 * Values for messageType; Mail sends plain text only for PLAIN_TEXT_TYPE and treats any other
	 * value as HTML, while template parsing uses HTML mode only for HTML_TYPE.
	 */
	private static final int PLAIN_TEXT_TYPE = 0;
	private static final int HTML_TYPE = 1;
	private int messageType = PLAIN_TEXT_TYPE;	

    public int getMessageType() {
		return this.messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
		// The cached body element was parsed with the old HTML flag, so the cache is dropped and
		// rebuilt on the next getProcessedString call.
		mailElements = null;
	}

	/**
	 * Output order matters: triggerIn fires index 0 on success and index 1 on failure; the input
	 * port calls triggerIn by name.
	 */
	public SendMail() {
        TriggerInput inPort = new TriggerInput("Send Mail", this, "triggerIn");
        TriggerOutput successPort = new TriggerOutput("Success");
        TriggerOutput failurePort = new TriggerOutput("Failure");
        setTriggerInputs(new TriggerInput[]{inPort});
        setTriggerOutputs(new TriggerOutput[]{successPort, failurePort});
    }
    protected String fromAddress = "";

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
        mailElements = null;
    }
    protected String toAddresses = "";

    public String getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(String toAddresses) {
        this.toAddresses = toAddresses;
        mailElements = null;
    }
    protected String subject = "";

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
        mailElements = null;
    }
    protected String message = "";
    /**
     * May be null; element i is cached and resolved under the key "attachment" + i.
     */
    protected String[] attachments;
    /**
     * Times of recent sends, oldest first because triggerIn appends with offer. Being transient,
     * it starts empty after deserialization, so the hourly limit counts only sends made since this
     * instance was loaded.
     */
    transient LinkedList<Date> sendTimes;
    /**
     * Cache of parsed templates keyed by the *_KEY constants; null means stale. Being transient,
     * it is rebuilt after deserialization.
     */
    transient HashMap<String, IMessageWithVariables> mailElements;

    public String getMessage() {
        return message;
    }

    public String[] getAttachments() {
        return attachments;
    }

    public void setAttachments(String[] attachments) {
        this.attachments = attachments;
        mailElements = null;
    }

    public String getAttachments(int index) {
        return attachments[index];
    }

    /**
     * Needs attachments to be non-null and index in range; the cache is cleared because it still
     * holds the element built from the old path.
     */
    public void setAttachments(int index, String newAttachments) {
        this.attachments[index] = newAttachments;
        mailElements = null;
    }

    public void setMessage(String message) {
        this.message = message;
        mailElements = null;
    }

    /**
     * The settings live on the design under SMTPInfo's canonical class name, so every SendMail
     * bean in a design shares one SMTPInfo; the result is null until one is set.
     */
    public SMTPInfo getSMTPInfo() {
        return (SMTPInfo) getDesign().getDesignProperty(SMTPInfo.class.getCanonicalName());
    }

    public void setSMTPInfo(SMTPInfo smtpInfo) {
        getDesign().setDesignProperty(SMTPInfo.class.getCanonicalName(), smtpInfo);
    }

    /**
     * All templates are resolved before any SMTP work, so a resolution error, a missing setting or
     * a Mail exception all end on the failure output. When email is disabled in the settings,
     * nothing is sent but the success output still fires.
     */
    public void triggerIn(TriggerContext context) throws Exception {
    	boolean success = false;
        try {
            String pBody = getProcessedString(BODY_KEY);
            String pFrom = getProcessedString(FROM_ADDR_KEY);
            String pTo = getProcessedString(TO_ADDR_KEY);
            String pSubject = getProcessedString(SUBJECT_KEY);
            // With no attachments an empty array is passed, so Mail adds only the body part.
            String[] pAtt = new String[0];
            if (attachments != null && attachments.length > 0) {
            	pAtt = new String[attachments.length];
            	for(int i = 0; i < pAtt.length; i++) {
            		pAtt[i] = getProcessedString(ATTACHMENT_KEY + i);
            	}
            }
            SMTPInfo smtpInfo = getSMTPInfo();
            if (smtpInfo == null) {
                context.getLogger().error("{} : Configure SMTP information for email to work", name);
            } else {
                if (smtpInfo.isEnableEmail()) {
                    if (sendTimes == null) {
                        sendTimes = new LinkedList<Date>();
                    }
                    // Forget sends older than one hour before checking the hourly limit
                    Date oneHourAgo = new Date(System.currentTimeMillis() - 3600000);
                    // Dropping from the head is enough because entries are in time order. Example:
                    // with a limit of 10 and 10 sends inside the last hour, the size check below
                    // sees 10 >= 10 and refuses, so the failure output fires.
                    while (!sendTimes.isEmpty() && sendTimes.peek().before(oneHourAgo)) {
                        sendTimes.remove();
                    }
                    if (sendTimes.size() >= smtpInfo.getMaxEmailsPerHour()) {
                        context.getLogger().error("{} : Max number of emails per hour ({}) exceeded. Not sending email.", name, smtpInfo.getMaxEmailsPerHour());
                    } else {
                        Mail(smtpInfo, pFrom, pTo, pSubject, pBody, pAtt, messageType);
                        // Recorded only after Mail returns; a send that throws skips this line and
                        // does not count against the limit.
                        sendTimes.offer(new Date());
                        success = true;
                    }
                } else {
                	success = true;
                }
            }
        } catch (Exception ex) {
            context.getLogger().error("{} : Error sending mail", name, ex);
        }
        if (success) {
        	this.getTriggerOutputs(0).processTrigger(this, context);
        } else {
        	this.getTriggerOutputs(1).processTrigger(this, context);
        }
    }

    /**
     * Builds a fresh Session from the settings on every call, so changed SMTP settings take effect
     * on the next send.
     */
    public static void Mail(SMTPInfo smtpInfo, String fromAddress, String toAddresses, String subject, String body, String[] attachments, int messageType) throws MessagingException {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", smtpInfo.getServer());
        props.setProperty("mail.smtp.port", Integer.toString(smtpInfo.getPort()));
        // STARTTLS is requested unless TLS is disabled; server identity checking can only be
        // switched off when TLS is on.
        if (!smtpInfo.isDisableTLS()) {
            props.setProperty("mail.smtp.starttls.enable", "true");
            if (smtpInfo.isDisableTLSVerification()) {
                props.setProperty("mail.smtp.ssl.checkserveridentity", "false");
            }
        }
        Authenticator auth = null;
        if (smtpInfo.isUseAuthentication()) {
            props.setProperty("mail.smtp.auth", "true");
            auth = new SMTPAuthenticator(smtpInfo.getAuthUserName(), smtpInfo.getAuthPassword());
        }
        Session session = Session.getInstance(props, auth);
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(fromAddress));
        // Parses a comma-separated recipient list in non-strict mode.
        InternetAddress[] address = InternetAddress.parse(toAddresses, false);
        msg.setRecipients(Message.RecipientType.TO, address);
        msg.setSubject(subject);
        MimeMultipart mime = new MimeMultipart();
        MimeBodyPart msgPart = new MimeBodyPart();
        // Plain text goes through setText; any other type is sent with the text/html content type.
        if (messageType == PLAIN_TEXT_TYPE) {
        	msgPart.setText(body);
    	} else {
    		msgPart.setContent(body, "text/html");
    	}
        mime.addBodyPart(msgPart);
        if (attachments != null) {
        	for(int i = 0; i < attachments.length; i++) {
        		MimeBodyPart attPart = new MimeBodyPart();
	        	// Each path is read as a file when the message is sent, and the attachment takes
	        	// the file's own name; an unreadable path makes the send throw.
	        	FileDataSource fds = new FileDataSource(attachments[i]);
	        	attPart.setDataHandler(new DataHandler(fds));
	        	attPart.setFileName(fds.getName());
	        	mime.addBodyPart(attPart);
        	}
        }
        msg.setContent(mime);
        msg.setSentDate(new Date());
        Transport.send(msg);
    }

    /**
     * Sender, recipients and body must be non-blank; subject and attachments may be blank but are
     * still checked by validateMessage.
     */
    public boolean isConfigured() {
        if (fromAddress.trim().equals("") || toAddresses.trim().equals("") || message.trim().equals("")) {
            return false;
        } else {
            return validateMessage();
        }
    }

    /**
     * Reports only the variables used in the body, parsed with the same HTML flag as when sending.
     */
    public String[] getReferencedVariables() {
        return IMessageWithVariables.create(message, messageType == HTML_TYPE).getVariableNames();
    }

    private boolean validateMessage() {
    	boolean messageValid = true;
        // &= does not short-circuit, so every template is validated even after an earlier one
        // fails.
        messageValid &= IMessageWithVariables.create(message, messageType == HTML_TYPE).validateMessage(getDesign());
        messageValid &= IMessageWithVariables.create(subject).validateMessage(getDesign());
        messageValid &= IMessageWithVariables.create(fromAddress).validateMessage(getDesign());
        messageValid &= IMessageWithVariables.create(toAddresses).validateMessage(getDesign());
        if (attachments != null) {
        	for(String attachment : attachments) {
        		messageValid &= IMessageWithVariables.create(attachment).validateMessage(getDesign());
        	}
        }
        return messageValid;
    }

    /**
     * Each element is created first and then resolved against the design, so getProcessedString
     * only reads already resolved text.
     */
    private void initializeMailElements() {
        mailElements = new HashMap<String, IMessageWithVariables>();
        mailElements.put(BODY_KEY, IMessageWithVariables.create(message, messageType == HTML_TYPE));
        mailElements.put(SUBJECT_KEY, IMessageWithVariables.create(subject));
        mailElements.put(FROM_ADDR_KEY, IMessageWithVariables.create(fromAddress));
        mailElements.put(TO_ADDR_KEY, IMessageWithVariables.create(toAddresses));
        if (attachments != null) {
        	for(int i = 0; i < attachments.length; i++) {
        		mailElements.put(ATTACHMENT_KEY + i, IMessageWithVariables.create(attachments[i]));		
        	}
        }
        for (IMessageWithVariables element : mailElements.values()) {
            element.resolve(getDesign());
        }
    }    

    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        // Rewrites references to a renamed component in every template string; attachment paths
        // are updated in place in the existing array.
        message = IMessageWithVariables.updateComponentName(message, oldName, newName);
        subject = IMessageWithVariables.updateComponentName(subject, oldName, newName);
        fromAddress = IMessageWithVariables.updateComponentName(fromAddress, oldName, newName);
        toAddresses = IMessageWithVariables.updateComponentName(toAddresses, oldName, newName);
        if (attachments != null) {
	        for(int i = 0; i < attachments.length; i++){
	        	attachments[i] = IMessageWithVariables.updateComponentName(attachments[i], oldName, newName);
	        }
        }
    }

    public String getProcessedString(String key) throws Exception {
        getDesign();
        if (mailElements == null) {
            initializeMailElements();
        }
        // Keys that were never cached give an empty string. Example: with two attachments,
        // "attachment2" is absent and yields "".
        if (!mailElements.containsKey(key)) {
            return "";
        }
        IMessageWithVariables element = mailElements.get(key);
        return element.getResolvedMessage();
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
    	// Expects other to be a SendMail; the bean's own fields must all match before the
    	// inherited comparison is consulted.
    	SendMail oth = (SendMail)other;
        
        if (   TextUtils.deepEquals(attachments, oth.attachments)
        	&& TextUtils.equals(fromAddress, oth.fromAddress)
        	&& TextUtils.equals(message, oth.message)
        	&& TextUtils.equals(subject, oth.subject)
        	&& TextUtils.equals(toAddresses, oth.toAddresses)) {
        	
        	return super.hasSameConfiguration(other);
        }
        return false;

    }
    
    @Override
    public String[] getSearchKeywords() {
    	ArrayList<String> retlist = new ArrayList<String>(); 
    	retlist.addAll(Arrays.asList(super.getSearchKeywords()));
        if (attachments != null) {
        	retlist.addAll(Arrays.asList(attachments));
        }
        if (fromAddress != null) {
        	retlist.add(fromAddress);
        }
        if (message != null) {
        	retlist.addAll(Arrays.asList(message.split("\\s+")));
        }
        if (subject != null) {
        	retlist.addAll(Arrays.asList(subject.split("\\s+")));
        }
        if (toAddresses != null) {
        	retlist.addAll(Arrays.asList(toAddresses.split(",")));
        }
        return retlist.toArray(new String[retlist.size()]);
    }
}

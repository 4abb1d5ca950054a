/*
 * Sends mail from a running app to an in-process GreenMail SMTP server and checks which outputs
 * fire and what arrives. The SMTP settings are a design property keyed by SMTPInfo's class name,
 * given either in the app JSON or set on the running design. Each call to fired runs one cycle,
 * then reads and resets the Sent and Failed markers, so each call reports only its own cycle.
 */
package com.norsavia.components.sendmail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

class SendMailTest extends AppTestSupport {
	/**
	 * dynamicPort makes the server bind a free port instead of 3025, and the app JSON gets the
	 * real port from getSmtp().getPort().
	 */
	private final GreenMail greenMail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	@AfterEach
	void stopServer() {
		// Stopping here also runs after the test that never starts the server.
		greenMail.stop();
	}

	/** Runs a cycle and tells which output fired. */
	private static String fired(GAppEngine engine) throws Exception {
		engine.runCycle("Main");
		String fired = "";
		for (String marker : new String[] { "Sent", "Failed" }) {
			// A DateTime marker's Year is nonzero only once the marker has been triggered.
			if (value(engine, marker + ".Year") != 0)
				fired += marker;
			// Resetting the Year to 0 keeps one cycle's output out of the next call's result.
			design(engine).setNumberVariableValue(marker + ".Year", 0, 0);
		}
		// The result is "Sent", "Failed", both names joined, or "" when neither output fired.
		return fired;
	}

	@Test
	void sendsAnHtmlMailWithItsAttachmentUpToTheHourlyLimit() throws Exception {
		greenMail.start();
		Path attachment = dir.resolve("report.csv");
		Files.writeString(attachment, "tag,value\na,1.5\n");
		// Holder is never triggered: the test writes the values the mail shows.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"properties": {"com.norsavia.components.sendmail.SMTPInfo": {"@class": "com.norsavia.components.sendmail.SMTPInfo",
				  "server": "127.0.0.1", "port": %d, "maxEmailsPerHour": 1}},
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.sendmail.SendMail", "name": "Mail", "properties": {
				    "fromAddress": "plant@localhost", "toAddresses": "ops@localhost, chief@localhost", "subject": "Reading {{Holder.Second}}",
				    "message": "<p>Tag <b>{{Holder.DateTimeString}}</b></p>", "messageType": 1, "attachments": ["%s"]}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Sent"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Mail", "input": 0},
				          {"from": "Mail", "output": 0, "to": "Sent", "input": 0},
				          {"from": "Mail", "output": 1, "to": "Failed", "input": 0}]}""".formatted(greenMail.getSmtp().getPort(), attachment));
		// The subject shows this number as 7, without a decimal part.
		design(engine).setNumberVariableValue("Holder.Second", 7, 0);
		// The value holds HTML special characters, to check escaping in an HTML message.
		design(engine).setStringVariableValue("Holder.DateTimeString", "<A&B>");
		assertEquals("Sent", fired(engine));
		// maxEmailsPerHour is 1, so a second send within the same hour fires Failed.
		assertEquals("Failed", fired(engine), "one mail an hour");

		MimeMessage[] received = greenMail.getReceivedMessages();
		// Both received messages come from the first cycle, since the second send was refused.
		assertEquals(2, received.length, "one copy for each addressee");
		assertEquals("Reading 7", received[0].getSubject());
		MimeMultipart parts = (MimeMultipart) received[0].getContent();
		// With messageType 1 the body is HTML and substituted values are escaped, so <A&B> becomes
		// &lt;A&amp;B&gt; while the template's own tags stay.
		assertEquals("<p>Tag <b>&lt;A&amp;B&gt;</b></p>", parts.getBodyPart(0).getContent());
		assertEquals(true, parts.getBodyPart(0).isMimeType("text/html"));
		assertEquals("report.csv", parts.getBodyPart(1).getFileName());
		// Line endings are normalised because mail transfer may turn them into CRLF.
		assertEquals("tag,value\na,1.5\n", new String(parts.getBodyPart(1).getInputStream().readAllBytes()).replace("\r\n", "\n"));
	}

	@Test
	void failsWhenTheServerCannotBeReachedOrIsNotSetUp() throws Exception {
		// No SMTPInfo property is given here, so the first cycle has no server to use.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.sendmail.SendMail", "name": "Mail", "properties": {
				    "fromAddress": "plant@localhost", "toAddresses": "ops@localhost", "message": "Hello"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Sent"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Mail", "input": 0},
				          {"from": "Mail", "output": 0, "to": "Sent", "input": 0},
				          {"from": "Mail", "output": 1, "to": "Failed", "input": 0}]}""");
		assertEquals("Failed", fired(engine), "no SMTPInfo");
		SMTPInfo info = new SMTPInfo();
		info.setServer("127.0.0.1");
		info.setPort(1);
		// The settings are put into the running design, keyed by the class's canonical name as in
		// the JSON.
		design(engine).setDesignProperty(SMTPInfo.class.getCanonicalName(), info);
		assertEquals("Failed", fired(engine), "nothing listens on port 1");
		// info is changed after it was stored and the next cycle sees the change, so the design
		// keeps this same object.
		info.setEnableEmail(false);
		// With email disabled nothing is sent, and the Sent output still fires.
		assertEquals("Sent", fired(engine), "with email disabled the flow goes on");
	}
}

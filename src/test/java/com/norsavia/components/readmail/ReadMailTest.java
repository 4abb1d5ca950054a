/*
 * Reads POP3 mail from a GreenMail server on the loopback address with the ReadMail component, and
 * reports what fired as one string. run() starts an app whose first output sends each message to a
 * Recorder as " | "-separated fields. Output 1 triggers Done, output 2 triggers Failed, and the
 * engine is shut down before returning. Tests deliver mail to the user ops, then compare that
 * string and the server's inbox count. Delete-on-read, a kept message, a wrong password and a
 * server that cannot be reached are each covered.
 */
package com.norsavia.components.readmail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;
import com.norsavia.rtengine.Recorder;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

class ReadMailTest extends AppTestSupport {
	/**
	 * With dynamicPort the 3110 is not used as given, so tests pass greenMail.getPop3().getPort()
	 * to run.
	 */
	private final GreenMail greenMail = new GreenMail(new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort());

	@AfterEach
	void stopServer() {
		// The server is stopped after every test, including the one that never starts it.
		greenMail.stop();
	}

	/** Runs a cycle of an app reading the mail of ops with that password, and tells which outputs fired; keep keeps the mail read and runs a second cycle. */
	private String run(int port, String password, boolean keep) throws Exception {
		// deleteReadMessage gets !keep, so read mail is deleted unless the test asks to keep it.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.readmail.ReadMail", "name": "Mail", "properties": {
				    "server": "127.0.0.1", "port": %d, "enableTLS": false, "username": "ops", "password": "%s",
				    "deleteReadMessage": %b, "keepSessionAlive": false}},
				  %s,
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Mail", "input": 0},
				          {"from": "Mail", "output": 0, "to": "Rec", "input": 0},
				          {"from": "Mail", "output": 1, "to": "Done", "input": 0},
				          {"from": "Mail", "output": 2, "to": "Failed", "input": 0}]}""".formatted(port, password, !keep,
				Recorder.json("Rec", "{{Mail.Subject}} | {{Mail.FromEmail}} | {{Mail.ToEmail}} | {{Mail.MessageBody}} | {{Mail.AttachmentNameList}} | {{Mail.AttachmentContentsList}}")));
		engine.runCycle("Main");
		if (keep)
			engine.runCycle("Main");
		// Each Recorder entry is one message, and the entries are joined with " / ". The outputs
		// that fired are then added: " Done" or " Failed".
		String fired = String.join(" / ", Recorder.seen(engine, "Rec"));
		fired += (value(engine, "Done.Year") != 0 ? " Done" : "") + (value(engine, "Failed.Year") != 0 ? " Failed" : "");
		engine.shutdown();
		return fired;
	}

	@Test
	void readsEachMessageWithItsHtmlBodyAndTextAttachmentThenDeletesIt() throws Exception {
		greenMail.start();
		GreenMailUser ops = greenMail.setUser("ops@localhost", "ops", "secret");
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
		mail.setFrom(new InternetAddress("plant@localhost"));
		mail.setRecipient(Message.RecipientType.TO, new InternetAddress("ops@localhost"));
		mail.setSubject("Shift report");
		// The body offers the same text as plain and as HTML alternatives.
		MimeMultipart alternative = new MimeMultipart("alternative");
		MimeBodyPart plain = new MimeBodyPart();
		plain.setText("all good");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<p>all <b>good</b></p>", "text/html");
		alternative.addBodyPart(plain);
		alternative.addBodyPart(html);
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(alternative);
		MimeBodyPart csv = new MimeBodyPart();
		csv.setText("a,1.5", "UTF-8");
		csv.setFileName("data.csv");
		csv.setDisposition(MimeBodyPart.ATTACHMENT);
		MimeBodyPart image = new MimeBodyPart();
		// A PNG attachment sits next to the CSV, but only the text attachment is expected in the
		// results.
		image.setContent(new byte[] { 1, 2 }, "image/png");
		image.setFileName("logo.png");
		image.setDisposition(MimeBodyPart.ATTACHMENT);
		MimeMultipart mixed = new MimeMultipart();
		mixed.addBodyPart(body);
		mixed.addBodyPart(csv);
		mixed.addBodyPart(image);
		mail.setContent(mixed);
		mail.saveChanges();
		ops.deliver(mail);

		// The HTML alternative is taken as the body, and only data.csv is listed, with its
		// contents "a,1.5".
		assertEquals("Shift report | plant@localhost | ops@localhost | <p>all <b>good</b></p> | data.csv | a,1.5 Done", run(greenMail.getPop3().getPort(), "secret", false));
		// The inbox is checked through GreenMail's store to confirm the POP3 read deleted the
		// message.
		assertEquals(0, greenMail.getManagers().getImapHostManager().getInbox(ops).getMessageCount(), "deleted on the server");
		// With the message deleted, a second run fires no Recorder entry, only Done.
		assertEquals(" Done", run(greenMail.getPop3().getPort(), "secret", false), "nothing left to read");
		// A wrong password fires only Failed.
		assertEquals(" Failed", run(greenMail.getPop3().getPort(), "wrong", false));
	}

	@Test
	void aKeptMessageIsNotFiredAgainOnTheNextTrigger() throws Exception {
		greenMail.start();
		GreenMailUser ops = greenMail.setUser("ops@localhost", "ops", "secret");
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
		mail.setFrom(new InternetAddress("plant@localhost"));
		mail.setRecipient(Message.RecipientType.TO, new InternetAddress("ops@localhost"));
		mail.setSubject("Alarm");
		mail.setText("pump off");
		ops.deliver(mail);

		// The plain text body comes back with a trailing CRLF, and the attachment fields are
		// empty. Two cycles ran, yet only one entry was recorded.
		assertEquals("Alarm | plant@localhost | ops@localhost | pump off\r\n |  |  Done", run(greenMail.getPop3().getPort(), "secret", true), "fired by the first trigger only");
		assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(ops).getMessageCount(), "kept on the server");
	}

	@Test
	void anUnreachableServerFiresFailure() throws Exception {
		// GreenMail is not started in this test, and port 1 has no listener, so the connection
		// fails.
		assertEquals(" Failed", run(1, "secret", false), "nothing listens on port 1");
	}
}

/*
 * Checks mail delivery against a GreenMail SMTP server on a free port, which setUp hands to the
 * sender through the mail.smtp.host and mail.smtp.port system properties. The queue test builds a
 * fresh database with the Insert2sendmailTest helpers and fills it through Insert2sendmail. It
 * then runs send_html_mail.main and polls, because sending carries on in other threads. The other
 * tests call sendData and SendEmailThread directly, without a database.
 */
package com.belvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

class send_html_mailTest {
	// The sender's login exists up front: GreenMail fails one of two parallel first logins.
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("webmaster@mailer.example", "any")
					.withDisabledAuthentication());

	@BeforeEach
	void setUp() {
		// Set before every test because the server's port is known only once it has started.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
	}

	@Test
	void mainSendsEachUnsentRowOnceAndRecordsTheResult() throws Exception {
		Insert2sendmailTest.newDatabase();
		Insert2sendmail queue = new Insert2sendmail();
		queue.insert("one@localhost", "First", "<b>one</b>", "", "");
		// Not a valid address, so this row is expected to end as false with no message delivered.
		queue.insert("not an address", "Bad", "<b>bad</b>", "", "");
		queue.insert("two@localhost", "Second", "<b>two</b>", "", "");
		queue.insert("done@localhost", "Done", "<b>done</b>", "", "");
		// Marks row 4 as already done so main must skip it; only two messages arriving below shows
		// it was not sent again.
		try (Connection ct = Insert2sendmailTest.connect();
				PreparedStatement stm = ct.prepareStatement("update email_info1 set send_ok=? where email_id=?")) {
			stm.setString(1, "true");
			stm.setInt(2, 4);
			stm.executeUpdate();
		}

		send_html_mail.main(new String[0]);

		// The sending threads outlive main: wait until no row is left 'sent'.
		for (int tries = 0; ; tries++) {
			try (Connection ct = Insert2sendmailTest.connect();
					ResultSet rs = ct.createStatement().executeQuery("select count(*) from email_info1 where send_ok='sent'")) {
				rs.next();
				if (rs.getInt(1) == 0) break;
			}
			assertTrue(tries < 100, "rows still marked 'sent'");
			Thread.sleep(100);
		}
		assertEquals("true", Insert2sendmailTest.column(1, "send_ok"));
		assertEquals("false", Insert2sendmailTest.column(2, "send_ok"));
		assertEquals("true", Insert2sendmailTest.column(3, "send_ok"));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		Set<String> subjects = new HashSet<>();
		for (MimeMessage message : received) {
			// The local part, one or two, is the text each body was queued with, so this pairs
			// every message with its own row.
			String name = message.getAllRecipients()[0].toString().replace("@localhost", "");
			assertTrue(GreenMailUtil.getBody(message).contains("<b>" + name + "</b>"), name);
			subjects.add(message.getSubject());
		}
		// Compared as a set because the threads may deliver in either order.
		assertEquals(Set.of("First", "Second"), subjects);
	}

	@Test
	void sendDataDeliversHtmlInGbkOrAnswersFalse() throws Exception {
		send_html_mail sender = new send_html_mail();
		assertTrue(sender.sendData("to@localhost", "Hi", "<i>hi</i>"));
		// An empty recipient makes sendData answer false instead of throwing, and nothing is sent,
		// as the count of one below shows.
		assertFalse(sender.sendData("", "Hi", "<i>hi</i>"));

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("webmaster@mailer.example", received[0].getFrom()[0].toString());
		assertEquals("Hi", received[0].getSubject());
		MimeMultipart body = (MimeMultipart) received[0].getContent();
		// Spaces are removed so the check holds whether or not the header is written as text/html;
		// charset=GBK.
		assertEquals("text/html;charset=GBK", body.getBodyPart(0).getContentType().replace(" ", ""));
		assertEquals("<i>hi</i>", body.getBodyPart(0).getContent());
	}

	@Test
	void sendEmailThreadDeliversOnItsThread() throws Exception {
		Thread thread = new Thread(new SendEmailThread("to@localhost", "Threaded", "<p>on a thread</p>"));
		thread.start();
		// join makes the delivery finish before the server's messages are read.
		thread.join();

		assertEquals("Threaded", greenMail.getReceivedMessages()[0].getSubject());
	}
}

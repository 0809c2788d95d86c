/*
 * Checks that Insert2sendmail queues a mail as one row of email_info1, appends the body in
 * thousand-character pieces and leaves no row when an append fails. Before each test, newDatabase
 * points the db.url system property at a fresh in-memory H2 database in Oracle mode built from
 * schema.sql. Row ids therefore start at 1, and the helpers read back what the code under test
 * wrote.
 */
package com.belvelor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Insert2sendmailTest {
	/**
	 * Counts the databases created so each one gets a new name; with DB_CLOSE_DELAY=-1 a named
	 * in-memory database outlives its connections, so reusing a name would keep earlier rows.
	 */
	private static int databases;

	/** Points db.url at a new in-memory H2 in Oracle mode holding the shipped schema. */
	static void newDatabase() throws Exception {
		System.setProperty("db.url", "jdbc:h2:mem:mail" + (++databases) + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		try (Connection ct = connect()) {
			RunScript.execute(ct, new InputStreamReader(Insert2sendmailTest.class.getResourceAsStream("/schema.sql")));
		}
	}

	static Connection connect() throws Exception {
		return DriverManager.getConnection(System.getProperty("db.url"), "boss", "<db-password>");
	}

	/**
	 * Reads one column of the row with the given id as a string and fails the test if that row is
	 * absent; the column name is spliced into the SQL text, so it must be a column name, not a
	 * value.
	 */
	static String column(long id, String column) throws Exception {
		try (Connection ct = connect();
				PreparedStatement stm = ct.prepareStatement("select " + column + " from email_info1 where email_id=?")) {
			stm.setLong(1, id);
			ResultSet rs = stm.executeQuery();
			assertTrue(rs.next(), "no row " + id);
			return rs.getString(1);
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		newDatabase();
	}

	@Test
	void mainQueuesOneRow() throws Exception {
		Insert2sendmail.main(new String[] {"to@localhost", "Hello", "<b>hi</b>"});

		assertEquals("to@localhost", column(1, "receive_user"));
		assertEquals("Hello", column(1, "subject"));
		assertEquals("<b>hi</b>", column(1, "email_content"));
		assertNotNull(column(1, "send_date"));
		assertNull(column(1, "send_ok"));
	}

	@Test
	void bodyIsAppendedWholeInThousandCharacterPieces() throws Exception {
		// Exactly one 1000-character piece, ending in b so that a lost or repeated last character
		// shows; the 2500-character body below splits as 1000, 1000 and 500.
		String exact = "a".repeat(999) + "b";
		StringBuilder longer = new StringBuilder();
		for (int i = 0; i < 2500; i++) longer.append((char) ('a' + i % 26));
		Insert2sendmail queue = new Insert2sendmail();
		queue.insert("to@localhost", "exact", exact, "", "");
		queue.insert("to@localhost", "longer", longer.toString(), "", "");
		queue.insert("to@localhost", "empty", "", "", "");

		assertEquals(exact, column(1, "email_content"));
		assertEquals(longer.toString(), column(2, "email_content"));
		// As in Oracle, an empty string is stored as null.
		assertNull(column(3, "email_content"));
	}

	@Test
	void aBodyThatFailsToAppendLeavesNoRowToSend() throws Exception {
		// A body column shorter than the body makes the second append fail.
		try (Connection ct = connect()) {
			ct.createStatement().execute("alter table email_info1 modify (email_content varchar2(1500))");
		}
		new Insert2sendmail().insert("to@localhost", "long", "a".repeat(2500), "", "");

		try (Connection ct = connect(); ResultSet rs = ct.createStatement().executeQuery("select count(*) from email_info1")) {
			rs.next();
			// Zero rows, rather than a row holding only the first 1000 characters of the body.
			assertEquals(0, rs.getInt(1));
		}
	}
}

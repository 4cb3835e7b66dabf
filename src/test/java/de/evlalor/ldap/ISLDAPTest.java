/*
 * Exercises ISLDAP against an in-memory directory loaded from an LDIF file and started once for
 * all tests. Each test binds its own instance through connected() and checks the pipe-joined
 * values and IDs, the failure messages, and the iteration state. An access-log handler records
 * server events, so the connect test can see whether an earlier connection was dropped.
 */
package de.evlalor.ldap;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.naming.directory.SearchControls;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/**
 * Tests gegen einen LDAP Server im selben Prozess, mit den Daten aus stubs/directory.ldif
 */
public class ISLDAPTest {

	private static final String ADMIN = "cn=admin,dc=example,dc=com";
	private static final String PEOPLE = "ou=people,dc=example,dc=com";
	private static final String SAMPLEUSER = "uid=sampleuser," + PEOPLE;
	/**
	 * Synchronized because the server's logging threads append while the tests read.
	 */
	private static final List<String> accessLog = Collections.synchronizedList(new ArrayList<String>());
	private static InMemoryDirectoryServer server;
	private static String url;

	@BeforeAll
	static void startServer() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials(ADMIN, "secret");
		config.setAccessLogHandler(new Handler() {
			// The trailing space keeps joined messages apart and lets " conn=N " match at the end
			// of a message.
			public void publish(LogRecord record) { accessLog.add(record.getMessage() + " "); }
			public void flush() { }
			public void close() { }
		});
		server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, "stubs/directory.ldif");
		server.startListening();
		url = "ldap://localhost:" + server.getListenPort();
	}

	@AfterAll
	static void stopServer() {
		server.shutDown(true);
	}

	/**
	 * Fails the test with the last message as its text if the admin bind does not succeed.
	 */
	private ISLDAP connected() {
		ISLDAP ldap = new ISLDAP();
		assertTrue(ldap.connect(url, "simple", ADMIN, "secret"), ldap.getLastLDAPMsg());
		return ldap;
	}

	@Test
	void connect() throws InterruptedException {
		ISLDAP ldap = connected();
		String conn = "";
		// Keeps the id of the latest CONNECT, with a trailing space so that conn=1 cannot match
		// conn=12.
		for (String message : accessLog.toArray(new String[0])) {
			if (message.contains(" CONNECT ")) conn = message.replaceAll(".* (conn=\\d+) .*", "$1 ");
		}
		assertTrue(ldap.connect(url, "simple", ADMIN, "secret"));
		// Polls for at most 5 seconds (50 × 100 ms), because the server logs the disconnect
		// asynchronously after the rebind.
		for (int i = 0; i < 50 && ! String.join("", accessLog).contains("DISCONNECT " + conn); i++) Thread.sleep(100);
		assertTrue(String.join("", accessLog).contains("DISCONNECT " + conn), conn + " still open");

		assertFalse(ldap.connect(url, "simple", ADMIN, "wrong"));
		assertTrue(ldap.getLastLDAPMsg().startsWith("authentication failed: "));
		// The "none" mechanism binds anonymously, so null credentials are accepted.
		assertTrue(ldap.connect(url, "none", null, null));
		assertFalse(ldap.connect("ldap://localhost:1", "simple", ADMIN, "secret"));
		assertTrue(ldap.getLastLDAPMsg().startsWith("problems while connecting to LDAP: "));
	}

	@Test
	void readEntryByDN() {
		ISLDAP ldap = connected();
		assertTrue(ldap.setRecordByKey(SAMPLEUSER) > 0);
		String ids = ldap.getRecordIDs();
		assertTrue(ids.contains("|uid") && ids.contains("|mail") && ids.contains("|cn"), ids);
		// Multiple values come back joined, each behind a leading pipe.
		assertEquals("|sampleuser@mail.example|sample.user@mail.example", ldap.getRecordValueByID("mail"));
		// An attribute the entry does not have yields "[-1]" rather than an empty string.
		assertEquals("[-1]", ldap.getRecordValueByID("telephoneNumber"));

		String unknown = "uid=nobody," + PEOPLE;
		assertEquals(0, ldap.setRecordByKey(unknown));
		assertTrue(ldap.getLastLDAPMsg().startsWith("Name not found " + unknown + " // "));
		// A failed lookup leaves the previously loaded record in place.
		assertEquals("|sampleuser", ldap.getRecordValueByID("uid"));
	}

	@Test
	void searchAndWalk() {
		ISLDAP ldap = connected();
		assertTrue(ldap.search(PEOPLE, SearchControls.SUBTREE_SCOPE, "(objectClass=inetOrgPerson)", 0, 0));
		String uids = "";
		while (ldap.hasNextRecord()) {
			assertTrue(ldap.nextRecord());
			uids += ldap.getRecordValueByID("uid");
		}
		assertFalse(ldap.nextRecord());
		// The server does not fix the result order, so both orders are accepted.
		assertTrue(uids.equals("|sampleuser|jdoe") || uids.equals("|jdoe|sampleuser"), uids);

		assertTrue(ldap.search(PEOPLE, SearchControls.SUBTREE_SCOPE, "(uid=*)", 1, 0));
		assertTrue(ldap.nextRecord());
		// With a count limit of 1, the second step fails and sets a message instead of throwing.
		assertFalse(ldap.nextRecord());
		assertTrue(ldap.getLastLDAPMsg().startsWith("dont call next result when countLimit is exceeded."));

		assertFalse(ldap.search(PEOPLE, SearchControls.SUBTREE_SCOPE, "(uid=", 0, 0));
		assertTrue(ldap.getLastLDAPMsg().startsWith("Invalid search filter: (uid= // "));
		// After a search fails, nothing can be walked, so no stale results from the earlier search
		// remain.
		assertFalse(ldap.hasNextRecord());
		assertFalse(ldap.nextRecord());
	}

	@Test
	void searchByAttributes() {
		ISLDAP ldap = connected();
		assertTrue(ldap.searchByAttributes(PEOPLE, SearchControls.ONELEVEL_SCOPE, new String[] { "cn" }));
		assertTrue(ldap.nextRecord());
		// Only the requested attribute is returned, and the test expects exactly one record one
		// level below people.
		assertEquals("|cn", ldap.getRecordIDs());
		assertEquals("|Sample User", ldap.getRecordValueByID("cn"));
		assertFalse(ldap.hasNextRecord());

		assertFalse(ldap.searchByAttributes("ou=nowhere,dc=example,dc=com", SearchControls.ONELEVEL_SCOPE, null));
		assertTrue(ldap.getLastLDAPMsg().contains("NameNotFoundException"));
	}

	@Test
	void closeKeepsConnection() {
		ISLDAP ldap = connected();
		assertTrue(ldap.search(PEOPLE, SearchControls.SUBTREE_SCOPE, "(uid=jdoe)", 0, 0));
		ldap.close();
		assertTrue(ldap.search(PEOPLE, SearchControls.SUBTREE_SCOPE, "(uid=jdoe)", 0, 0));
		assertTrue(ldap.nextRecord());
		assertEquals("|jdoe", ldap.getRecordValueByID("uid"));
	}

	@Test
	void readingMessagesClearsThem() {
		ISLDAP ldap = connected();
		ldap.setRecordByKey("uid=nobody," + PEOPLE);
		assertFalse(ldap.getLastLDAPMsg().isEmpty());
		// Reading the message clears it, so a second read returns an empty string.
		assertEquals("", ldap.getLastLDAPMsg());
	}

}

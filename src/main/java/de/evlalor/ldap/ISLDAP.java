/*
 * Wraps a JNDI LDAP directory context in a stateful, cursor-style API that reports failures
 * through return values and an accumulated message buffer instead of thrown checked exceptions. A
 * caller first connects, which stores the context in a shared field. The caller then either
 * fetches one entry by name, or runs a search whose enumeration is kept and stepped through with
 * hasNextRecord and nextRecord. Each successful fetch or step replaces the current record, which
 * the getters read as pipe-joined strings.
 */
package de.evlalor.ldap;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Wrapper fuer Java's LDAP Class der Bibliothek javax.naming.*
 */
public class ISLDAP  {

	/**
	 * Null until connect succeeds; setRecordByKey and search dereference it and throw
	 * NullPointerException if called before a connection exists.
	 */
	private DirContext ctx = null;
	/**
	 * Cleared at the start of each search, so a failed search leaves nothing stale for nextRecord
	 * to step through.
	 */
	private NamingEnumeration resultSet;
	/**
	 * Stays null until a key lookup or nextRecord succeeds; a failed lookup leaves the previous
	 * record in place.
	 */
	private Attributes record;
	/**
	 * Messages are appended without a separator, so several errors between reads run together in
	 * one string.
	 */
	private StringBuilder ldapMsg = new StringBuilder();

	public ISLDAP() {
	}

	public String getLastLDAPMsg() {
		String message = ldapMsg.toString();
		// Reading drains the buffer: a second call returns an empty string unless a new error was
		// recorded in between.
		ldapMsg = new StringBuilder();
		return message;
	}

	/**
	 * Einloggen in ein LDAP System
	 */
	public boolean connect (String url, String authType,String principal,String credentials) {

		Hashtable environment = new Hashtable();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		environment.put(Context.PROVIDER_URL, url);
		// Any other authType leaves the security properties unset, so principal and credentials
		// are ignored; a null authType throws NullPointerException.
		if (authType.equals("simple")) {
			environment.put(Context.SECURITY_AUTHENTICATION, "simple");
			environment.put(Context.SECURITY_PRINCIPAL, principal);
			environment.put(Context.SECURITY_CREDENTIALS, credentials);
		}

		try {
			// The old context is closed only after the new one is created, so a failed connect
			// keeps the previous connection usable.
			DirContext previous = ctx;
			ctx = new InitialDirContext( environment );
			if (previous != null) previous.close(); // die vorherige Verbindung schliessen
		} catch (AuthenticationNotSupportedException ex) {
			String msg = "authentication not supported: " + ex.getExplanation();
			ldapMsg.append(msg);
			return false;
		} catch (AuthenticationException ex) {
			String msg = "authentication failed: " + ex.getExplanation();
			ldapMsg.append(msg);
			return false;
		} catch (NamingException ex) {
			String msg = "problems while connecting to LDAP: "+ex.toString();
			ldapMsg.append(msg);
			ex.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * Liste der Attribute im aktuellen Record
	 * mehrere IDs werden mit "|" getrennt
	 * @return id der attribute, mit "|" getrennt
	 */
	public String getRecordIDs() {

		String ids = "";
		if (record == null) return "";

		try {
			NamingEnumeration idSet = record.getIDs();
			while ( idSet.hasMore() ) {
				// Every id gets a leading separator, so ids cn and mail yield "|cn|mail"; an entry
				// without attributes yields "".
				ids += "|"+idSet.next();
			}
		} catch ( NamingException ex ) {
			ldapMsg.append(ex.getExplanation());
		}

		return ids;
	}

	/**
	 * Holt einen einen "key record" aus dem LDAP
	 */
	public int setRecordByKey(String key) {

		try {
			record = ctx.getAttributes(key);
			// Returns the attribute count; failures also return 0, which an entry with no
			// attributes would return too.
			return record.size();

		} catch ( NameNotFoundException nnfe ) {
			String msg = "Name not found " + key + " // " + nnfe.getExplanation();
			ldapMsg.append(msg);
		} catch ( NamingException ex ) {
			ldapMsg.append(ex.getExplanation());
		}

		return 0;

	}

	/**
	 * Holt die Werte eines Attributes im aktuellen Record
	 * für multiple Values eines Attributes wird "|" als trenner benutzt
	 * @param fieldName Feldname als der LDAP Name
	 * @return Attribute Value mit Trenner "|"
	 */
	public String getRecordValueByID(String fieldName) {

		NamingEnumeration valueSet;
		String values = "";

		if (record == null) return "";

		try {
			Attribute attr = record.get(fieldName);
			if (attr != null) {
				valueSet = attr.getAll();
				while ( valueSet.hasMore() ) {
					// Values are pipe-prefixed like ids, e.g. "|a|b"; "[-1]" marks a missing
					// attribute, while "" means no current record.
					values += "|"+valueSet.next();
				}
			}else {
				values = "[-1]"; // signalisiert dass dieses Feld jetzt nicht exisitiert
			}
		} catch ( NamingException ex ) {
			ldapMsg.append(ex.getExplanation());
		}

		return values;

	}

	/**
	 * Suche nur mit Attributes
	 */
	public boolean searchByAttributes(String base, int searchScope, String[] returningAttributes ) {

		resultSet = null;
		SearchControls cons = new SearchControls();
		cons.setSearchScope(searchScope);

		Attributes matchAttrs = new BasicAttributes(true); // Attributes case-isensitive
		matchAttrs.put(new BasicAttribute("uid", "sampleuser"));
		matchAttrs.put(new BasicAttribute("mail", "sampleuser@mail.example"));

		try {
			// On success the enumeration is kept for nextRecord; any exception, including a
			// missing connection, is recorded and yields false.
			resultSet = ctx.search( base, matchAttrs, returningAttributes );
			return true;
		} catch ( Exception e ) {
			ldapMsg.append(e.toString());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Ruft die Suche auf
	 */
	public boolean search(String base, int searchScope, String filter, long countLimit, int timeLimit) {

		resultSet = null;

		try {
			SearchControls cons = new SearchControls();
			cons.setSearchScope( searchScope );
			// Per SearchControls, a count limit of 0 means no limit, and the time limit is in
			// milliseconds, with 0 meaning wait indefinitely.
			cons.setCountLimit(countLimit);
			cons.setTimeLimit(timeLimit);
			resultSet = ctx.search( base, filter, cons );
		}
		catch ( InvalidSearchFilterException isfe ) {
			String msg = "Invalid search filter: " + filter + " // " + isfe.getExplanation();
			ldapMsg.append(msg);
			return false;
		}
		catch ( InvalidSearchControlsException iscse ) {
			String msg = "Invalid search controls: " + iscse.getExplanation();
			ldapMsg.append(msg);
			return false;
		}
		catch ( NamingException ex ) {
			ldapMsg.append(ex.getExplanation());
			return false;
		}
		return true;

	}

	/** Prueft, ob noch ein Ergebnis existiert
	 * @return true, wenn noch ein Record existiert
	 */
	public boolean hasNextRecord() {

		try {
			// A NamingException while probing is recorded and treated as the end of results.
			if (resultSet == null || ! resultSet.hasMore()) {
				return false;
			}
			return true;
		} catch ( NamingException ex ) {
			ldapMsg.append(ex.getExplanation());
			return false;
		}


	}

	/**
	 * Setzt den Record auf das naechste ergebnis
	 * @return false, wenn kein record mehr vorhanden
	 */
	public boolean nextRecord() {

		try {
			if (resultSet == null || ! resultSet.hasMore() )
				return false;

			// The cast holds because both search methods fill resultSet from DirContext.search,
			// which enumerates SearchResult objects.
			record = ((SearchResult)resultSet.next()).getAttributes();
		} catch ( SizeLimitExceededException ex ) {
			String msg = "dont call next result when countLimit is exceeded." + ex.getExplanation();
			ldapMsg.append(msg);
			return false;
		} catch ( NamingException ex ) {
			ldapMsg.append(ex.getExplanation());
			return false;
		}
		return true;
	}

	private void buildResultSet(NamingEnumeration results) {

		Vector matches = new Vector();
		String entry;

		try {
			while ( results.hasMore() ) {
				SearchResult sr = (SearchResult)results.next();
				System.out.println(">>>" + sr.getName());
				Attributes attrs = sr.getAttributes();
				for ( NamingEnumeration ae = attrs.getAll(); ae.hasMore(); ) {
					Attribute attr = (Attribute)ae.next();
					// The update clause adds each value after the body reads it, so every value is
					// appended once; values are cast to String.
					for ( NamingEnumeration e = attr.getAll(); e.hasMore(); matches.addElement(entry) ) {
						entry = (String)e.next();
					}

				}

			}
		} catch ( NamingException ex ) {
			ex.printStackTrace();
		}

	}

	/**
	 * Schliesst das Suchergebnis
	 */
	public void close() {

		try {
			if (resultSet != null) {
				// Only the search enumeration is released; the context and the current record
				// remain usable.
				resultSet.close();
			}
		} catch ( NamingException ex ) {
			ldapMsg.append(ex.getExplanation());
		}

	}

} // end of ISLDAP

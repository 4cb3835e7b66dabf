/*
 * Binds to a directory with simple authentication and runs a subtree search with the given filter,
 * printing every hit. It then reads the search base entry by its DN. A failed step prints the last
 * message and exits with status 1.
 */
import javax.naming.directory.SearchControls;

import de.evlalor.ldap.ISLDAP;

/**
 * Beispiel: Einloggen, Suchen, Ergebnisse durchlaufen und einen Record ueber seinen DN holen
 * Aufruf: ISLDAPExample url bindDN password searchBase filter
 */
public class ISLDAPExample {

	public static void main(String[] args) {

		ISLDAP ldap = new ISLDAP();
		if (! ldap.connect(args[0], "simple", args[1], args[2])) {
			System.out.println(ldap.getLastLDAPMsg());
			System.exit(1);
		}

		if (! ldap.search(args[3], SearchControls.SUBTREE_SCOPE, args[4], 0, 0)) {
			System.out.println(ldap.getLastLDAPMsg());
			System.exit(1);
		}
		while (ldap.hasNextRecord()) {
			ldap.nextRecord();
			printRecord(ldap);
		}
		ldap.close();

		// close ends only the result set and leaves the bind open, so reading by DN still works.
		if (ldap.setRecordByKey(args[3]) == 0) {
			System.out.println(ldap.getLastLDAPMsg());
			System.exit(1);
		}
		System.out.println(args[3]);
		printRecord(ldap);
	}

	private static void printRecord(ISLDAP ldap) {

		String ids = ldap.getRecordIDs();
		System.out.println("record" + ids);
		// The ID list starts with a separator, so "|uid|cn" yields uid and cn.
		for (String id : ids.substring(1).split("\\|")) {
			System.out.println("  " + id + ": " + ldap.getRecordValueByID(id));
		}
	}

}

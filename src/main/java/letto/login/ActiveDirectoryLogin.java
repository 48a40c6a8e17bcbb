/*
 * Checks user credentials against a directory server in two ways, each returning true only on
 * success. checkLogin binds over JNDI with the principal user@domain at host server.domain and
 * treats any exception as a failed login. checkLDAPlogin connects with the LDAP client library on
 * its default port, binds with the user string as DN, then compares the userPassword attribute and
 * prints LDAP errors to standard error.
 */
package letto.login;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.sun.jndi.ldap.LdapCtxFactory;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;

public class ActiveDirectoryLogin {
	public static boolean checkLogin(String domain, String server, String user, String password) {
		// An empty password is refused before any network call, because an LDAP bind with an empty
		// password can succeed as an unauthenticated bind.
		if (password == null || password.isEmpty())
			return false;
		Hashtable props = new Hashtable();
		String principalName = user + "@" + domain;
		props.put(Context.SECURITY_PRINCIPAL, principalName);
		props.put(Context.SECURITY_CREDENTIALS, password);

		DirContext context;
		try {
			context = LdapCtxFactory.getLdapCtxInstance("ldap://" + server + "." + domain + '/', props);
			context.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	public static boolean checkLDAPlogin(String domain, String server, String user, String password) {
		if (password == null || password.isEmpty())
			return false;
		int ldapPort = LDAPConnection.DEFAULT_PORT;
		int ldapVersion = LDAPConnection.LDAP_V3;

		String ldapHost = server;
		String loginDN = user;
		String searchBase = domain;

		LDAPConnection lc = new LDAPConnection();

		try {
			// connect to the server
			lc.connect( ldapHost, ldapPort );
			// authenticate to the server
			lc.bind( ldapVersion, loginDN, password.getBytes("UTF8") );
			// compare the password attribute of the entry
			LDAPAttribute attr = new LDAPAttribute("userPassword", password);
			// The result depends on the stored attribute value; a missing entry or attribute
			// arrives as an LDAPException in the handler below, which falls through to false.
			boolean correct = lc.compare(loginDN, attr);					
			lc.disconnect();
			return correct;
		} catch (LDAPException e) {
			if (e.getResultCode() == LDAPException.NO_SUCH_OBJECT)
				System.err.println("Error: No such entry");
			else
				if (e.getResultCode() == LDAPException.NO_SUCH_ATTRIBUTE)
					System.err.println("Error: No such attribute");
				else
					System.err.println("Error: " + e.toString());
		} catch (UnsupportedEncodingException e) {
			// cannot happen
		} finally {
			try {
				lc.disconnect();
			} catch (LDAPException e) {
				// already closed
			}
		}
		return false;
	}
}

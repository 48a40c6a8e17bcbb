/*
 * Checks a password by binding to an Active Directory over LDAP; a constructed object means the
 * bind succeeded. The environment, credentials included, is kept so getUser can bind again and
 * search for the account.
 */
package letto.login;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Anmeldung an einem Active Directory: bindet als name@domain an ldap://server; ein falsches
 * Passwort wirft eine NamingException.
 */
public class AD {
	private Hashtable<String, String> env = new Hashtable<>();
	private String domain;
	private String name;

	public AD(String domain, String server, String name, String password) throws NamingException {
		// An LDAP simple bind with an empty password can succeed as an unauthenticated bind, which
		// would otherwise count as a login.
		if (password == null || password.isEmpty())
			throw new AuthenticationException("leeres Passwort");
		this.domain = domain;
		this.name = name;
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + server + "/");
		env.put(Context.SECURITY_PRINCIPAL, name + "@" + domain);
		env.put(Context.SECURITY_CREDENTIALS, password);
		// Opening the context performs the bind, and a rejected bind throws out of the
		// constructor.
		new InitialDirContext(env).close();
	}

	/** Attribute des Benutzereintrags (sAMAccountName) unter der Basis der Domain, oder null */
	public Attributes getUser() throws NamingException {
		DirContext ctx = new InitialDirContext(env);
		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// The domain becomes the base DN, e.g. "schule.local" gives "DC=schule,DC=local". The
			// name goes in as a filter argument, so JNDI escapes it. Only the first hit is used.
			NamingEnumeration<SearchResult> r = ctx.search("DC=" + domain.replace(".", ",DC="), "(sAMAccountName={0})", new Object[] { name }, sc);
			return r.hasMore() ? r.next().getAttributes() : null;
		} finally {
			ctx.close();
		}
	}
}

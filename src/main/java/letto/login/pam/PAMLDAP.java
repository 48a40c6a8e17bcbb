/*
 * Checks a password against an LDAP server in two steps. First it searches the whole tree for an
 * entry whose cn equals the user name; then it binds with that entry's full name and the password.
 * The constructor fills props with the URL, plus SSL and simple authentication for ldaps URLs, and
 * always sets initResult to OK. checkPassword returns USER_UNKNOWN, PASSWORD_FAIL or OK, and
 * PASSWORD_FAIL for any exception, including one thrown by the search.
 */
package letto.login.pam;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import letto.login.pam.AuthenticationResult.RESULT;

public class PAMLDAP implements PamConnector {
	Properties props = new Properties(); 
	
	private AuthenticationResult initResult = new AuthenticationResult();
	
	public PAMLDAP(String url) {	
		if(url==null) url="";
		url = url.trim();


		props = new Properties(); 
        props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        props.put(Context.PROVIDER_URL, url);
        if(url.toUpperCase().startsWith("LDAPS://")){  // Spezialbehandlung für SSL!
        	props.put(Context.SECURITY_PROTOCOL, "ssl");
        	props.put(Context.SECURITY_AUTHENTICATION, "simple");
        }

		// Installationsparameter an die Oberflaeche uebergeben
		initResult.info = "LDAP-Login(KS): server:" + props.getProperty(Context.PROVIDER_URL);
		initResult.result = RESULT.OK;
	}

	@Override
	public AuthenticationResult checkPassword(String user, String password) {
		AuthenticationResult result = new AuthenticationResult();	
		result.info = "LDAP-Login(KS): server:" + props.getProperty(Context.PROVIDER_URL)  + "  user:" + user;
		if(!initResult.ok()){
			result = initResult;
		}else{
			try {
				// null means no entry with this cn was found.
				String fullUserName = findUser(user);
				if(fullUserName == null)
				{
					result.msg = "User not found";
					result.result = RESULT.USER_UNKNOWN;
					return result;
				}
				// An empty password is rejected only after the user is found, so an unknown user
				// reports USER_UNKNOWN first.
				if(password == null || password.isEmpty())
				{
					result.msg = "Empty password";
					result.result = RESULT.PASSWORD_FAIL;
					return result;
				}
				//Setup the environment for binding to LDAP
				props.put(Context.SECURITY_PRINCIPAL, fullUserName);
				props.put(Context.SECURITY_CREDENTIALS, password);

				// Authenticate the user - may take a while in failure scenarios
				javax.naming.directory.InitialDirContext dc = new InitialDirContext(props);

				//success!
				dc.close();
				result.result = RESULT.OK;
			} catch (Exception e) {
				if(e instanceof NamingException){
					result.msg = "Login-failure :" + ((NamingException)e).getLocalizedMessage();
				}else{
					result.msg = "Login-exeption :" + e.toString();
				}
				result.result = RESULT.PASSWORD_FAIL;
			}
		}
		return result;
	}
	
	/**
	 * Searches the subtree under the base of the provider URL and returns the full name of the
	 * first match, or null. Only four attributes are requested, and only the name is used.
	 */
	private String findUser(String user) throws NamingException {
		if(initResult.ok()){
			InitialDirContext dc = new InitialDirContext(props);
			NamingEnumeration<?> results = null;
			try {
		    SearchControls controls = new SearchControls();
		    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		    String[] attributeFilter = { "givenName", "sn", "cn", "ou" };
		    controls.setReturningAttributes(attributeFilter);

		    // der Benutzername wird als Filterargument uebergeben und dadurch escaped
		    String filter = "(cn={0})";
		    results = (NamingEnumeration<?>) dc.search("", filter, new Object[]{ user }, controls);
		    if(results.hasMore()) {
		        SearchResult searchResult = (SearchResult) results.next();
		        return searchResult.getNameInNamespace();
		    }
			} finally {
				if(results != null) results.close();
				dc.close();
			}
		}
	    return null;
	}
}

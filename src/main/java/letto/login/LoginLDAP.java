/*
 * Checks a user name and password against an LDAP server through JNDI in two steps. First, a
 * search without credentials looks through the whole subtree for the first entry whose cn equals
 * the given name. Then a simple bind uses that entry's full DN and the password. Any exception in
 * either step makes checkLDAP return false.
 */
package letto.login;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LoginLDAP {

	  private static Properties prepareProperties(String url) throws Exception {
	    Properties props = new Properties();
	    props.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	    props.put( Context.PROVIDER_URL,url);

	    // für ssl verbindungen
	    if (url.toUpperCase().startsWith("LDAPS://")) {
		    props.put("java.naming.security.protocol", "ssl");
		    props.put(Context.SECURITY_AUTHENTICATION, "simple");
	    }
	    return props;
	  }
	  
	  public static boolean checkLDAP(String url, String user, String password){
		    try {
		    	String fullUser = findUser(url, user);
		    	return checkUser(url, fullUser, password);
		    } catch (Exception ex) {
		    	return false;
		    }
	  }
	  
	  public static boolean checkUser(String url, String user, String password) {

		  // Rejects an empty name, which includes the empty string findUser returns when nothing
		  // matched. Also rejects an empty password, since a bind with one is an unauthenticated
		  // bind that LDAP servers may accept.
		  if ("".equals(user) || "".equals(password)) return false;
		  try {
		      Properties props = prepareProperties(url);
			  props.put(Context.SECURITY_PRINCIPAL, user);
			  props.put(Context.SECURITY_CREDENTIALS, password);
			  // Creating the context performs the bind, so reaching close means the server
			  // accepted the credentials.
			  InitialDirContext context = new InitialDirContext( props );
			  context.close();
		      return true;
		  } catch (Exception e) {
		      return false;
		  }
	  }
	  
	  private static String findUser(String url,String user ) throws Exception {
			    Properties props = prepareProperties(url);
			    InitialDirContext context = new InitialDirContext (props );

			    NamingEnumeration<?> results = null;
			    try {
			    
			    SearchControls controls = new SearchControls();
			    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			    controls.setReturningAttributes(
			        new String[] {"givenName", "sn", "cn", "ou" });
			    // the user name is passed as filter argument so that it is escaped
			    results = context.search("", "(cn={0})", new Object[] {user}, controls);
			    // If several entries share the cn, only the first returned one is used.
			    if (results.hasMore()) {
			      SearchResult searchResult = (SearchResult) results.next();
			      return searchResult.getNameInNamespace();
			    } else {
			      return "";
			    }
			    } finally {
			      // Closes the enumeration and context on both return paths and when the search
			      // throws.
			      if (results != null) results.close();
			      context.close();
			    }
		  }	  	  	  

}

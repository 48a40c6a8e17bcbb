/*
 * Checks a user's password by a simple JNDI bind against an LDAP server. The constructor
 * normalizes the domain prefix and URL and records in initResult whether a URL was given;
 * checkPassword returns that result when it is not OK, and otherwise puts principal and
 * credentials into the shared env table and opens a context.
 */
package letto.login.pam;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import letto.login.pam.AuthenticationResult.RESULT;

public class PAMLDAPKL implements PamConnector {
	
	String domain = ""; 
	Hashtable<String, String> env =new Hashtable<String, String>();
    private AuthenticationResult initResult = new AuthenticationResult();
	
	public PAMLDAPKL(String domain, String url) {
		if (domain==null)
			domain = ""; 
		if (url==null)
			url=""; 
		domain = domain.trim(); 
		if (!(domain.endsWith("\\") || domain.endsWith("/")))
			this.domain = domain.length()>0?domain + "\\":domain;
		else 
			this.domain = domain;
		env = new Hashtable<String, String>();

        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");

        // the authentication
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        
        env.put("java.naming.provider.url", url);
        
        
        initResult.info = "LDAP-Login: url:" + env.get("java.naming.provider.url"); 
        
        // Only a URL that is non-blank after trimming counts as OK.
        if ((env.get("java.naming.provider.url")!=null) && (env.get("java.naming.provider.url").trim().length()>=1))
        	initResult.result = RESULT.OK; 
        else 
        	initResult.result = RESULT.SERVER_NOT_FOUND ; 
	}
	
	@Override
	public AuthenticationResult checkPassword(String user, String password) {
		AuthenticationResult result = new AuthenticationResult(); 
		
		result.info = "LDAP-Login: url:" + env.get("java.naming.provider.url") + "  principal:" + domain + user;
		// On a failed init the initResult object itself is returned, so its info names the URL but
		// not the principal.
		if (!initResult.ok())
			result = initResult; 
		else if (password != null && password.isEmpty()) {
			// an empty password would be an anonymous bind and succeed without checking anything
			result.msg = "Authentication error: empty password";
			result.result = RESULT.PASSWORD_FAIL;
		} else 
			try {
				env.put(Context.SECURITY_PRINCIPAL, domain + user);
				// Hashtable rejects a null value with NullPointerException, so a null password
				// ends in the catch below as PASSWORD_FAIL.
				env.put(Context.SECURITY_CREDENTIALS, password);
			
				// create the directory context
				DirContext ctx =		new InitialDirContext(env);
	
				// Login successful
				try {
					ctx.getAttributes("", null);
				} finally {
					ctx.close();
				}
				
				result.msg = "ACCEPTED"; 
				result.result = RESULT.OK; 
			} catch (Exception e) {
				// AuthenticationException is a subclass of NamingException, so it must be tested
				// first.
				if (e instanceof AuthenticationException)
					result.msg = "Authentication error: " + e.getLocalizedMessage(); 
				else if (e instanceof NamingException)
					result.msg = "Naming error :" + e.getLocalizedMessage(); 
				else 
					result.msg = "unknown Authentication error :" + e.toString(); 
				result.result = RESULT.PASSWORD_FAIL; 
				
			}
			return result; 
	}
	
}

/*
 * Checks a password against Active Directory by opening an LDAP context on port 389 with
 * DIGEST-MD5 authentication and followed referrals. The constructor only checks that a server name
 * was given. checkPassword binds with the given user and password and returns OK if the context
 * opens, and PASSWORD_FAIL for any exception. The env table is shared and overwritten on each
 * call.
 */
package letto.login.pam;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import letto.login.pam.AuthenticationResult.RESULT;

public class PAMActiveDirectory implements PamConnector {		
	Hashtable<String, String> env  = new Hashtable<String, String>();
	private AuthenticationResult initResult = new AuthenticationResult();

	public PAMActiveDirectory(String server) {
		if(server==null)server="";
		server = server.trim();

		env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.SECURITY_AUTHENTICATION, "DIGEST-MD5");
		env.put(Context.REFERRAL, "follow");
		env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid" );
		env.put(Context.PROVIDER_URL,   "LDAP://" + server + ":389");		

		// Installationsparameter an die Oberflaeche uebergeben
		initResult.info = "AD-Login: Server:" + env.get(Context.PROVIDER_URL);

		if(server.length()<1){
			initResult.result = RESULT.SERVER_NOT_FOUND;
		}else{
			initResult.result = RESULT.OK;
		}
	}

	@Override
	public AuthenticationResult checkPassword(String user, String password) {
		AuthenticationResult result = new AuthenticationResult();	
		result.info = "AD-Login: Server:" + env.get(Context.PROVIDER_URL)  + "  user:" + user;
		if(!initResult.ok()){
			result = initResult;
		}else{
			try {
			      // Setup the environment for binding to Active Directory
			      env.put(Context.SECURITY_PRINCIPAL, user);
			      // Hashtable rejects null, so a null user or password throws a
			      // NullPointerException that ends as PASSWORD_FAIL.
			      env.put(Context.SECURITY_CREDENTIALS, password);
		
			      // Authenticate the user - may take a while in failure scenarios
			      LdapContext dc = new InitialLdapContext(env, null);
			      
			      // success!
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

}

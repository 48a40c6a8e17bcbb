/*
 * Checks a password by binding to an LDAP server with the user name prefixed by a domain. The
 * constructor builds the JNDI environment from a URL and a semicolon-separated list of name=value
 * options, and records in initResult whether a URL was given. checkPassword returns initResult
 * when that check failed; otherwise it binds and reads the root attributes. The env table is
 * shared by all calls, and each call overwrites the principal and credentials.
 */
package letto.login.pam;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import letto.login.pam.AuthenticationResult.RESULT;

public class PAMAD implements PamConnector {
	
	/**
	 * Prefix put before each user name; unless empty, it ends with a backslash or slash.
	 */
	String domain = "";
	Hashtable<String, String> env  = new Hashtable<String, String>();
	//Installationsparameter an die Oberflaeche uebergeben
	private AuthenticationResult initResult = new AuthenticationResult();
	

	public PAMAD(String domain, String url, String parameters) {	
		if(domain==null) domain = "";
		if(url==null) url = "";
		if(parameters==null) parameters = "";
		
		domain = domain.trim();
		// Example: "SCHULE" becomes "SCHULE\", "SCHULE/" stays unchanged and a blank domain stays
		// empty.
		if(!domain.endsWith("\\") && !domain.endsWith("/")){
			if(domain.length()>0)this.domain = domain + "\\";
			else this.domain = domain;
		}
		else this.domain = domain;
		
		url = url.trim();
		parameters = parameters.trim();
		
		// Installationsparameter an die Oberflaeche uebergeben
		initResult.info = "PAM-LDAP: url:" + url;
		
		env  = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL,   url);

		//Bearbeiten der einzelnen Parameter
		for(String p: parameters.split(";")) {
			// Only entries with exactly one '=' are used, so a value that contains '=' is dropped.
			// Names are not case-sensitive, and unknown names are ignored. Example:
			// "auth=simple;referral=follow".
			String[] kv = p.split("=");
			if(kv.length==2) {
				String name  = kv[0].toUpperCase();
				String wert  = kv[1];
				switch(name) {
				   case "SECURITY_PROTOCOL": 
					   env.put(Context.SECURITY_PROTOCOL, wert);
					   initResult.info += " SECURITY_PROTOCOL:" + wert;
					   break;
				   case "AUTH":
				   case "SECURITY_AUTHENTICATION": 
					   env.put(Context.SECURITY_AUTHENTICATION, wert);
					   initResult.info += " SECURITY_AUTHENTICATION:" + wert;
					   break;
				   case "JAVA.NAMING.LDAP.ATTRIBUTES.BINARY":
				   case "ATTRIBUTES_BINARY":
				   case "BINARY": 
					   env.put("java.naming.ldap.attributes.binary", wert);
					   initResult.info += " ATTRIBUTES_BINARY:" + wert;
					   break;
				   case "JAVA.NAMING.LDAP.FACTORY.SOCKET":
				   case "FACTORY_SOCKET": 
				   case "SOCKET": 
					   env.put("java.naming.ldap.factory.socket", wert);
					   initResult.info += " FACTORY_SOCKET:" + wert;
					   break;
				   case "REFERRAL": 
					   env.put(Context.REFERRAL, wert);
					   initResult.info += " REFERRAL:" + wert;
					   break;
				}
			}
		}

		// Only a missing or blank URL sets SERVER_NOT_FOUND; no connection is tried here.
		if(env.get(Context.PROVIDER_URL) == null || env.get(Context.PROVIDER_URL).trim().length() < 1) {
			initResult.result = RESULT.SERVER_NOT_FOUND;
		}else{
			initResult.result = RESULT.OK;
		}
	}
	
	
	@Override
	public AuthenticationResult checkPassword(String user, String password) {
		AuthenticationResult result = new AuthenticationResult();
		result.info = initResult.info + " user:" + user;		
		// On a setup failure, initResult itself is returned, so its info does not name the user.
		if(!initResult.ok()){
			result = initResult;
		}else{
			try {
			      // An empty password ends as PASSWORD_FAIL before any bind is tried.
			      if(password==null || password.isEmpty()) throw new NamingException("empty password");
			      // Setup the environment for binding to Active Directory
			      env.put(Context.SECURITY_PRINCIPAL, domain + user);
			      env.put(Context.SECURITY_CREDENTIALS, password);
				  
			      // Authenticate the user - may take a while in failure scenarios
			      DirContext ctx = new InitialDirContext(env);
			      
			      // success!
			      try {
			    	  // Reading the root attributes makes the context send a request to the
			    	  // server. The context is closed even if that read fails, and any exception
			    	  // becomes PASSWORD_FAIL.
			    	  ctx.getAttributes("", null);
			      } finally {
			    	  ctx.close();
			      }
			      result.msg = "ACCEPTED" ;
			      result.result = RESULT.OK;
			} catch (Exception e) {
			      if(e instanceof NamingException){
			    	  result.msg = "Authentication error :" + ((NamingException)e).getLocalizedMessage();
			      }else{
			    	  result.msg = "unknown Authentication error :" + e.toString();
			      }
			      result.result = RESULT.PASSWORD_FAIL ;
			}
		}
		return result;
	}

}

package ldapstandin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * Stand-in for the school's directory server (LDAP / Active Directory), which is not rebuilt here:
 * an in-memory LDAP server of the UnboundID LDAP SDK on 127.0.0.1, filled from an LDIF file.
 * Like a directory server of a school, it also takes a bind with a plain user name, "DOMAIN\\user"
 * or "user@domain" and binds the entry whose uid or cn is that name.
 * Start: LdapStandIn [port [ldif-file]] (default 10389 and stubs/ldapstandin/users.ldif).
 */
public class LdapStandIn {

	public static final String BASE = "dc=schule,dc=example";

	public static InMemoryDirectoryServer start(int port, String ldif) throws LDAPException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), port, null));
		final InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				SimpleBindRequest r = request.getRequest();
				String name = r.getBindDN();
				if (name.isEmpty() || DN.isValidDN(name)) return;
				name = name.replaceAll("^.*[\\\\/]", "").replaceAll("@.*$", "");
				SearchResultEntry e = server[0].searchForEntry(BASE, SearchScope.SUB, Filter.createORFilter(Filter.createEqualityFilter("uid", name), Filter.createEqualityFilter("cn", name)));
				if (e != null) request.setRequest(new SimpleBindRequest(e.getDN(), r.getPassword().getValue()));
			}
		});
		server[0] = new InMemoryDirectoryServer(config);
		server[0].importFromLDIF(true, ldif);
		server[0].startListening();
		return server[0];
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
		String ldif = args.length > 1 ? args[1] : "stubs/ldapstandin/users.ldif";
		start(port, ldif);
		System.out.println("LDAP stand-in on ldap://127.0.0.1:" + port + " (" + BASE + ")");
	}
}

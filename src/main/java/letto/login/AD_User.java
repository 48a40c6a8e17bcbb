/*
 * Holds a user's name, password and login mode, where the mode is one of the int constants below.
 * The four-argument constructor sets the mode to ACTIVED and builds an AD object from the
 * credentials. checkPasswordIntern switches the mode to INTERN when the name and password match.
 */
package letto.login;

import javax.naming.NamingException;

public class AD_User {
	private String name;
	private String password;
	private int loginmode;
	private AD ad;
	
	/**
	 * Codes kept in loginmode; the three-argument constructor stores any int without checking it
	 * against these.
	 */
	public final static int NOLOGIN = 0;
	public final static int INTERN = 1;
	public final static int ACTIVED = 2;
	public final static int SQL = 3;
	public final static int FILE = 4;
	
	public AD_User(String name, String password, int loginmode) {
		this.name = name;
		this.password = password;
		this.loginmode = loginmode;
	}
	
	/**
	 * Login-Daten mit Active Directoy überprüfen
	 * @param domain
	 * @param server
	 * @param name
	 * @param password
	 */
	public AD_User(String domain, String server, String name, String password) throws NamingException {
		this.name = name;
		this.password = password;
		this.loginmode = ACTIVED;
		ad = new AD(domain, server, name, password);
		ad.getUser();    // TODO Rückgabeparameter
	}

	public String getName() {
		return name;
	}
	
	public boolean checkPasswordIntern() {
		switch (name) {
		case "intern_user": {
			// Only the name intern_user can pass, and only when its password equals the system
			// property letto.login.intern; a null stored password throws NullPointerException.
			if (password.equals(System.getProperty("letto.login.intern"))) {
				loginmode = INTERN;
				return true;
			}
		} break;
		}
		return false;
	}
	public int getLoginMode() {
		return loginmode;
	}

}

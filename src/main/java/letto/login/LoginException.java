/*
 * Checked exception carrying a numeric login error code; getFehler maps the code to a German
 * message through msg.
 */
package letto.login;

public class LoginException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public static final int NoLogin = 1;
	
	public static String msg[] = new String[] {"",
		"Sie sind nicht eingeloggt",
	};
	
	private int nr;
	
	public LoginException(int nr) {
		this.nr = nr;
	}
	
	
	public int getErrNr() {
		return nr;
	}
	
	public String getFehler() {
		// nr must be a valid msg index, here 0 or 1; any other value throws
		// ArrayIndexOutOfBoundsException.
		return msg[nr];	
	}
}

/*
 * Holds the outcome of one password check: a RESULT code, an info text naming the connector and
 * user, and a message; ok() is true only for OK.
 */
package letto.login.pam;

public class AuthenticationResult {
	public static enum RESULT{
		OK,
		SERVER_NOT_FOUND,
		USER_UNKNOWN,
		PASSWORD_FAIL,
		NO_AUTHENTIFICATION
	}
	
	
	public RESULT result;
	public String info;
	public String msg;
	
	public AuthenticationResult(){
		msg = "";
		info = "";
		result = RESULT.NO_AUTHENTIFICATION;
	}
	
	public AuthenticationResult(boolean ok, String info, String result){
		this.result = ok ? RESULT.OK : RESULT.NO_AUTHENTIFICATION;
		this.info = info;
		this.msg = result;
	}
	
	public String toString(){
		return info + " :: " + result + " :: " + msg;
	}
	
	public boolean ok(){
		if(result == RESULT.OK) return true;
		else return false;
	}
	

}

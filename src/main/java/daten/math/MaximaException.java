/*
 * Checked exception whose error number indexes the msg table of German message texts and may carry
 * an extra detail string. getFehler reads msg[nr], so nr must be a valid index into it.
 */
package daten.math;

public class MaximaException extends Exception {

	private static final long serialVersionUID = 1L;
	
	
	
	public static final int CalcError = 1;
	public static final int CalcErrorSubQuestion = 2;
	public static final int MaximaTimeout = 3;

	
	/**
	 * Index 0 is an empty placeholder, so the constants above index the table directly.
	 */
	public static String msg[] = {
			"",																	//00
			"Maxima-Berechnung konnte nicht ordnungsgemäß durchgeführt werden. Kontrollieren Sie bitte die Eingabe!",	//1 
			"Berechnungs-Fehler in folgenden Teilfragen: ",						//02
			"Maxima Timeout bei der Berechnung: ",								//03
	};
	
	
	private int nr;
	
	private String errMsg; 
		
	public MaximaException(int nr) {
    	this.nr = nr;
	}
	
	public MaximaException(int nr, String errMsg) {
    	this.nr = nr;
		this.errMsg = errMsg;
	}
	
	public int getErrNr() {
		return nr;
	}
	
	public String getFehler() {
		return msg[nr];
	}
	
	public String getErrMsg() {
		return errMsg;
	}
	
	public void setErrMsg(String s) {
		this.errMsg = s;
	}
	

}

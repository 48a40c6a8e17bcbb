/*
 * Parser error identified by a number and optional detail text: getFehlerMeldung looks up the
 * resource "Fehler-"+nr via Conf.Res and appends " : info" when info is non-empty, e.g. number 1
 * with info "x" gives the resource text plus " : x".
 */
package daten.math.parser;

import daten.math.parser.parse.ParseableClass;
import daten.tools.Conf;

import java.io.PrintStream;

public class FormelParserException extends RuntimeException{
	public static final int ParsingError = 0;
	public static final int WhiteSpaceError = 1;
	protected int nr;
	protected String info;
	protected ParseableClass ausdruck;
	
	public FormelParserException(ParseableClass ausdruck,
			int number) {
		this.nr = number;
		this.info = "";
	}
	public FormelParserException(ParseableClass ausdruck,int number, String info)  {
		this.nr = number;
		// Null info becomes "" so the length check in getFehlerMeldung cannot fail.
		this.info = (info==null?"":info);
	}

	public FormelParserException(ParseableClass ausdruck,String info)  {
		this.nr = ParsingError;
		this.info = (info==null?"":info);
	}
	public String getFehlerMeldung() {
		String meldung = Conf.Res("Fehler-"+nr);
		if (this.info.length() > 0)meldung += " : "+info;
		return meldung;
	}
	public void printStackTrace() {
		System.err.println(getFehlerMeldung());
		super.printStackTrace();
	}
	public void printStackTrace(PrintStream s) {
		s.print(getFehlerMeldung()+" ");
		super.printStackTrace(s);
	}
	public int getFehlerNummer() {
		return nr;
	}
	public String getInfo() {
		return info;
	}

	public String getMessage() {
		try{
			return getFehlerMeldung();
		}catch(Exception ex){
			// If the resource lookup throws, the message is built locally, e.g. "Fehler-0:abc".
			return "Fehler-"+nr+":"+info;
		}
	}
}

/*
 * Pairs a precision mode with a digit count and encodes the pair as a short code for display. The
 * enum also builds localized help text from resource keys formed from each mode's name.
 */
package daten.math.einheiten;

import daten.tools.Conf;

public class PrintPrecision {
	public static enum PRECISIONMODE {
		NONE,
		GANZ,
		BRUCH,

		NORMAL,
		ABS,
		ABSFIX,
		REL,
		RELFIX,
		EXP,
		EXPFIX,
		POT,
		POTFIX,
		DEZ,
		DEZFIX;
		
		/**
		 * Looks up the resource key PRECISIONMODE.<name>; getText uses PRECISIONMODE.TEXT.<name>
		 * instead.
		 */
		public String getHelp(){
			String resname = "PRECISIONMODE." + this.toString();
			return Conf.Res(resname);
			
		}
		
		public String getText(){
			String resname = "PRECISIONMODE.TEXT." + this.toString();
			return Conf.Res(resname);
			
		}
		
		/**
		 * Builds an HTML table with a header row and then one row per mode in declaration order,
		 * pairing getText with getHelp.
		 */
		public static String getGeneralHelp(){

			String resname = "PRECISIONMODE.GENERAL";
			String ret=Conf.Res(resname) + "<br>";

			ret+="<table>";
			ret+="<tr><td>"+Conf.Res("Modus")+"</td><td>"+Conf.Res("Beschreibung")+"</td></tr>";

			ret+="<hr><br><hr>";
			
			for (PRECISIONMODE o : PRECISIONMODE.values()){
				ret+="<tr><td>"+o.getText()+"</td><td>"+o.getHelp()+"</td></tr>";
			}
			
			ret+="</table>";
			
			return ret;
			
		}

	};

	public final PRECISIONMODE mode;
	public final int stellen;

	public PrintPrecision(PRECISIONMODE mode, int stellen) {
		this.mode = mode;
		this.stellen = stellen;
	}

	public PrintPrecision(int stellen) {
		mode = PRECISIONMODE.NORMAL;
		this.stellen = stellen;
	}

	/**
	 * The default is NONE with 0 digits, which toString renders as an empty code.
	 */
	public PrintPrecision() {
		this(PRECISIONMODE.NONE, 0);
	}

	/**
	 * Lowercase letters mark the plain modes and uppercase their FIX variants, followed by
	 * stellen; e.g. REL with 3 gives r3 and RELFIX with 3 gives R3, GANZ ignores stellen, and
	 * NORMAL prints only the digits, or nothing when stellen is 0.
	 */
	public String toString() {
		switch (mode) {
		case NONE:
			return "";
		case GANZ:
			return "Z";
		case BRUCH:
			return "Z" + stellen;

		case NORMAL:
			return "" + (stellen != 0 ? stellen : "");

		case ABS:
			return "a" + stellen;
		case ABSFIX:
			return "A" + stellen;

		case REL:
			return "r" + stellen;
		case RELFIX:
			return "R" + stellen;

		case EXP:
			return "e" + stellen;
		case EXPFIX:
			return "E" + stellen;

		case POT:
			return "f" + stellen;
		case POTFIX:
			return "F" + stellen;

		case DEZ:
			return "d" + stellen;
		case DEZFIX:
			return "D" + stellen;

		}
		return "";

	}

}

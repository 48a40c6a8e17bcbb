package daten.plugins.elektrotechnik;

import daten.math.complex.Transfer;
import daten.plugins.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface CalcableWS {

	public static enum ZEIGERDIAGRAMMMODE {

		UI, U, I;

		/**
		 * Enum constants are single shared instances, so changing these flags affects every user
		 * of that constant.
		 */
		public boolean underline = false;
		public boolean printnames = true;

	}

	public static Pattern ZnamePattern = Pattern.compile("(?<name>[^\\>_\\?/\\^\\-]+)(?<par>[\\>_\\?/\\^\\-].*)");
	/**
	 * E.g. "Ua_" gives name a and par _; the DS variant also allows an empty name, as in "U_".
	 */
	public static Pattern ZPnamePattern = Pattern.compile("^\\s*[UI](?<name>[^\\_\\?!/\\^\\-]+)(?<par>[_\\?!/\\^\\-]*)");
	public static Pattern ZPnamePatternDS = Pattern.compile("^\\s*[UI](?<name>[^\\_\\?!/\\^\\-]*)(?<par>[_\\?!/\\^\\-]*)");

	/**
	 * E.g. "Ux>y^" gives alt x, neu y and par ^.
	 */
	public static Pattern ZPrenamePattern = Pattern
			.compile("^\\s*[UI](?<alt>.*)>(?<neu>[^\\_\\?!/\\^\\-]*)(?<par>[_\\?!/\\^\\-]*)");

	public void calcZBR();

	public void calcZ(double frequency);

	public Transfer getTransferFunction(String name);

	public void calcOff();

	public Bounds getBoundsU();

	public Bounds getBoundsI();

	public void paintZeigerdiagramm(Graphics2D g, int x, int y, double uScale, double iScale, boolean printNames,
			ZEIGERDIAGRAMMMODE mode);

	// die Namen für das Zeigerdiagramm die sichtbar sein sollen - String {
	// "",">","^","_","?","!" }
	public void ZeigerdiagrammSichtbarkeit(Hashtable<String, String> sicht);

	/**
	 * Stores the trimmed name's base against its marker part, or the whole name against an empty
	 * string when Zweipol.ZnamePattern finds no match.
	 */
	static void putSichtbarkeit(String name, Hashtable<String, String> sicht) {

		name = name.trim();

		Pattern p;
		Matcher m;

		if ((m = (p = Zweipol.ZnamePattern).matcher(name)).find()) {
			String nam = m.group("name");
			String par = m.group("par");
			sicht.put(nam, par);
		} else
			sicht.put(name, "");

	}

}

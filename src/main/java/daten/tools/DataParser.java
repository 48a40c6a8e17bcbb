package daten.tools;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Liest Werte aus den Feldern importierter CSV-Dateien.
 */
public class DataParser {

	/**
	 * Datum im Format yyyy-MM-dd, null wenn es nicht lesbar ist.
	 */
	public static Date parseDate(String s) {
		if (s == null) return null;
		try {
			String t = s.trim();
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(t, pos);
			if (d == null || pos.getIndex() != t.length()) throw new ParseException(t, pos.getErrorIndex());
			return d;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Ganze Zahl, 0 wenn das Feld leer oder keine Zahl ist.
	 */
	public static Integer parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}

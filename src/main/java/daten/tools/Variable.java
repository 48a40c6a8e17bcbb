/*
 * Keeps per-prefix unit and dataset defaults read from semicolon-separated lines, and pulls "name
 * = value" assignments out of question text. The constructor parses lines of four fields into
 * EH_Erg entries, and a line containing KeineEinheiten turns units off; toString writes the same
 * format back. getDefaultEH and getDefaultDS look up the first entry whose key is a prefix of a
 * variable name. getMaxVars scans text with two regex forms and adds the parsed values to a
 * VarHash without overwriting existing names.
 */
package daten.tools;

import daten.math.VarHash;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcString;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.EinheitenParser;
import daten.math.einheiten.PhysicalDimension;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.ZielEinheit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Variable {

	protected String MaximaVariable = "";

	/**
	 * Insertion order matters because lookups return the first matching prefix; a repeated Bez
	 * replaces the value but keeps its first position.
	 */
	private LinkedHashMap<String, EH_Erg> ehErgaenzung = new LinkedHashMap<>();
	private boolean useEinheiten = true;

	public Variable(String text) {
		ehErgaenzung.clear();

		// Trim text
		text = text.trim();

		int i = 1;
		for (String line : text.split("\n")) {

			try {
				if (line.contains("KeineEinheiten"))
					useEinheiten = false;
				else {
					// split drops trailing empty parts, so "v;m;1;" would give only 3 parts; the
					// added space turns it into 4, with the last part " ".
					line += " ";
					// Prüfe auf 3 Semikolons
					String[] teil = line.split(";");

					// Lines with any other number of fields are silently ignored.
					if (teil.length == 4) {
						String Bez = teil[0];
						// Only the text "1", after trimming, turns replace on.
						boolean replace = teil[2].trim().equals("1");
						ehErgaenzung.put(Bez, new EH_Erg(Bez, teil[3], replace, teil[1]));
					}
				}

				i++;
			} catch (Exception e) {
				// A failing line is printed and skipped, and the lines after it are still parsed.
				System.out.println("Fehler in Zeile " + i + "\n" + line);
			}
		}
	}

	@Override
	public String toString() {
		String ret = "";

		if (!useEinheiten)
			ret = "KeineEinheiten\n";

		for (String bez : ehErgaenzung.keySet()) {
			EH_Erg x = ehErgaenzung.get(bez);
			// replace is written as 1 or 0, matching how the constructor reads it back.
			String line = x.getBez() + ";" + x.getEinheit() + ";" + (x.isReplace() ? 1 : 0) + ";" + x.getDatasetInit();
			ret += line + "\n";
		}

		return ret;
	}

	/**
	 * With entries "U" and then "Uab", the name "Uab1" gets the unit of "U"; if no prefix matches,
	 * the SI base unit derived from the name is used, or "" if there is none.
	 */
	public String getDefaultEH(String varBez) {
		// Verhält sich wie das Keyworld final
		// es wird nur ein Ergänzungsobjekt benötigt
		for (String bez : ehErgaenzung.keySet())
			if (varBez.startsWith(bez))
				return ehErgaenzung.get(bez).getEinheit();

		PhysicalDimension eh = EinheitenParser.getSIDimension(varBez);
		String einheit = "";
		if (eh != null)
			einheit = eh.getGrundEinheit().toString();
		return einheit;
	}

	public String getDefaultDS(String varBez) {

		for (String bez : ehErgaenzung.keySet())
			if (varBez.startsWith(bez))
				return ehErgaenzung.get(bez).getDatasetInit();

		return "";

	}

	/**
	 * Applies any entry whose key is a prefix of the literal name "default".
	 */
	public String getDefaultDS() {
		return getDefaultDS("default");
	}

	/**
	 * The braced form "U = {230, V}" can carry a unit, and the plain form "U = 230" cannot; the
	 * braced pass runs first, and getVars never overwrites, so the earliest match for a name wins.
	 */
	public static void getMaxVars(String questionText, VarHash vars) {
		// Baut die BuchstabenZahlen-Verknüpfung auf
		String pWert = "(?<hex>0x)?(?<val>(?<=0x)[0-9a-fA-F]+|[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?)\\s*(?<proz>\\%)?";
		String pWertKl = "\\{(?<hex>0x)?(?<val>(?<=0x)[0-9a-fA-F]+|[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?)\\s*(?<proz>\\%)?\\s*(,\\s*(?<EH>(([ \\w\\-\\°\\/\\\\\\^]|(\\{[^\\{\\}]+\\}))+))\\s*)?\\}?";

		// Bezeichner
		String pBez = "(?<Bez>[a-zA-Z][a-zA-Z0-9_{},äöüÄÖÜß\\\\]*)";

		// Zusammenzug
		String pattern = pBez + "\\s*=\\s*" + pWertKl;

		getVars(pattern, questionText, vars);

		pattern = pBez + "\\s*=\\s*" + pWert;

		getVars(pattern, questionText, vars);

	}

	private static void getVars(String pattern, String questionText, VarHash vars) {
		// Create a Pattern object
		Pattern p = Pattern.compile(pattern);

		// Now create matcher object.
		Matcher m = p.matcher(questionText);

		while (m.find()) {
			try {

				CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA);

				String bez = Tools.removeUmlaute(m.group("Bez"));

				// Accepts a decimal comma, turning "2,5" into "2.5".
				String val = m.group("val").replace(",", ".");

				// The hex pattern keeps only the digits in val, so "0x" is added back before
				// CalcString converts the value to a decimal long.
				if (m.group("hex") != null)
					val = new CalcString("0x" + val).toLong() + "";

				// A trailing % divides the value by 100, so "5 %" is stored as 5/100.
				if (m.group("proz") != null)
					val = new CalcDouble(val).div(cp, new CalcDouble(100.0)).toString(new PrintPrecision());

				CalcErgebnis wert;

				// If parsing with the unit fails, the value is parsed again without the unit,
				// which is dropped.
				try {
					if (m.group("EH") != null)
						wert = CalcErgebnis.parse(val + " " + m.group("EH"), cp);
					else
						wert = CalcErgebnis.parse(val, cp);
				} catch (Exception e1) {
					// Falls UBewuste Eingabe von Klammern
					wert = CalcErgebnis.parse(val, cp);
				}

				// Werte geklammerter Werte aufnehmen
				// Aber keine gleichnahmigen überschreiben
				if (!vars.containsKey(bez))
					vars.put(bez, wert);

			} catch (Exception e) {
				// A match that cannot be parsed is printed and skipped, and the scan goes on to
				// the next match.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns the internal map itself, so changes made by a caller affect later lookups.
	 */
	public LinkedHashMap<String, EH_Erg> getEhErgaenzung() {
		return ehErgaenzung;
	}

	public void setEhErgaenzung(LinkedHashMap<String, EH_Erg> ehErgaenzung) {
		this.ehErgaenzung = ehErgaenzung;
	}

	public boolean isUseEinheiten() {
		return useEinheiten;
	}

	public void setUseEinheiten(boolean useEinheiten) {
		this.useEinheiten = useEinheiten;
	}
}

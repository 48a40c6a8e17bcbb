package plugins.digigraph;

import daten.database.Question;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcString;

import java.util.Vector;

/**
 * Digitaldaten
 * <p>
 *
 */
public class DigitalDataBin {
	/**
	 * Datenmodus: Zahl, String, Variable
	 */
	public enum DATAMODE {
		NUMBER, CHARACTER, VARIABLE, STRING
	}

	private DATAMODE mode;
	/**
	 * Same layout as DigitalData, but each word is limited to 64 bits.
	 */
	public long[] data;
	private String var = null;

	/**
	 * Erzeuge ein Digitaldaten-Objekt mit Datenwert
	 * <p>
	 * @param data Wert
	 */
	public DigitalDataBin(long data) {
		mode = DATAMODE.NUMBER;
		this.data = new long[1];
		this.data[0] = data;
	}

	/**
	 * Erzeuge ein Digitaldaten-Objekt
	 * <p>
	 * @param p_dataname Datenwert oder Variablenname
	 * @param p_mode Modus
	 */
	public DigitalDataBin(String p_dataname, DATAMODE p_mode) {
		mode = p_mode;
		char[] c;
		switch (mode) {
		case NUMBER:
			data = new long[1];
			// Long.parseLong accepts only an optional sign and decimal digits; anything else
			// throws NumberFormatException.
			data[0] = Long.parseLong(p_dataname);
			break;
		case CHARACTER:
			data = new long[1];
			// Only the first character is used; an empty string throws here.
			data[0] = Character.valueOf(p_dataname.toCharArray()[0]);
			var = p_dataname.substring(0, 1);
			break;
		case VARIABLE:
			var = p_dataname;
			data = new long[1];
			data[0] = 0;
			break;
		case STRING:
			c = p_dataname.toCharArray();
			data = new long[c.length];
			for (int i = 0; i < c.length; i++)
				data[i] = Character.valueOf(c[i]);
			var = p_dataname;
			break;
		default:
			break;
		}
	}

	/**
	 * Erzeuge ein Digitaldaten-Objekt mit Datenwert
	 * <p>
	 * @param c Wert
	 */
	public DigitalDataBin(char c) {
		mode = DATAMODE.CHARACTER;
		data = new long[1];
		data[0] = Character.valueOf(c);
	}

	/**
	 * Liefert das Bit einem gesetzten Bitnummer
	 * @param wordnr Wordnummer
	 * @param bitNr Bitnummer
	 * @return Bit
	 */
	public boolean getBit(int wordnr,int bitNr) {
		// A shift on a long uses only the low six bits of bitNr, so bitNr 64 reads bit 0 again. >>
		// keeps the sign, so high bits of a negative word read as 1.
		if(((data[wordnr]>>bitNr)&1) == 1)
			return true;
		else
			return false;
	}

	/**
	 * Generiere F5-Datensaetze
	 * <p>
	 * @param p_q Fragenobjekt, damit Datensaetze zugefuegt werden koennen
	 */
	public void generateDatasets(Question p_q) {
		if ((mode == DATAMODE.VARIABLE) && (var != null)) {
			p_q.addDataset(var, "R1:.", "");
		}
	}

	/**
	 * Setzt den aktuellen Datenwert
	 * <p>
	 * @param vars VarHash aus der die Variablenwerte entnommen werden
	 */
	public void setWerte(VarHash vars) {
		// An unset variable keeps the previous data; non-numeric results give one word per
		// character.
		if ((mode == DATAMODE.VARIABLE) && (var != null) && (vars.getErgebnis(var) != null)) {
			CalcErgebnis d = vars.getErgebnis(var);
			char[] c;
			if (d instanceof CalcLong) {
				data = new long[1];
				data[0] = ((CalcLong) d).toLong();
			} else {
				if (d instanceof CalcString)
					c = ((CalcString) d).toStringUnquoted().toCharArray();
				else
					c = d.toString().toCharArray();
				data = new long[c.length];
				for (int i = 0; i < c.length; i++)
					data[i] = Character.valueOf(c[i]);
			}
		}
	}

	@Override
	public String toString() {
		switch (mode) {
		case NUMBER:
			return ("" + data[0]);
		case CHARACTER:
			char c = (char) data[0];
			return ("'" + c + "'");
		case STRING:
			return ("\"" + var + "\"");
		default:
			return (var);
		}
	}

	public Vector<String> getVars() {
		Vector<String> ret = new Vector<>();
		if ((mode == DATAMODE.VARIABLE) && (var != null) && (var.length() > 0))
			ret.add(var);
		return ret;
	}
}

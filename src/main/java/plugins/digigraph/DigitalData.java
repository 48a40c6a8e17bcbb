package plugins.digigraph;

import daten.database.Question;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcString;

import java.math.BigInteger;
import java.util.Vector;

/**
 * Digitaldaten
 * <p>
 *
 */
public class DigitalData {
	/**
	 * Datenmodus: Zahl, String, Variable
	 */
	public enum DATAMODE {
		NUMBER, CHARACTER, VARIABLE, STRING
	}

	/**
	 * data holds one word per value: a single entry for a number or character, one entry per
	 * character for a string.
	 */
	private DATAMODE mode;
	public BigInteger[] data;
	private String var = null;

	/**
	 * Erzeuge ein Digitaldaten-Objekt mit einem long-Wert
	 * <p>
	 * @param data long-Wert
	 */
	public DigitalData(long data) {
		mode = DATAMODE.NUMBER;
		this.data = new BigInteger[1];
		this.data[0] = BigInteger.valueOf(data);
	}

	/**
	 * Erzeuge ein Digitaldaten-Objekt mit einem BigInteger-Wert
	 * <p>
	 * @param data BigInteger-Wert
	 */
	public DigitalData(BigInteger data) {
		mode = DATAMODE.NUMBER;
		this.data = new BigInteger[1];
		this.data[0] = data;
	}

	/**
	 * Erzeuge ein Digitaldaten-Objekt
	 * <p>
	 * @param p_dataname Datenwert oder Variablenname
	 * @param p_mode Modus
	 */
	public DigitalData(String p_dataname, DATAMODE p_mode) {
		mode = p_mode;
		char[] c;
		switch (mode) {
		case NUMBER:
			data = new BigInteger[1];
			data[0] = CalcLong.parse(p_dataname).toBigInteger();
			break;
		case CHARACTER:
			data = new BigInteger[1];
			// Only the first character is used; an empty string throws here.
			data[0] = BigInteger.valueOf(Character.valueOf(p_dataname.toCharArray()[0]));
			var = p_dataname.substring(0, 1);
			break;
		case VARIABLE:
			var = p_dataname;
			data = new BigInteger[1];
			// Placeholder until setWerte finds a value for the variable.
			data[0] = BigInteger.ZERO;
			break;
		case STRING:
			c = p_dataname.toCharArray();
			data = new BigInteger[c.length];
			for (int i = 0; i < c.length; i++)
				data[i] = BigInteger.valueOf(Character.valueOf(c[i]));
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
	public DigitalData(char c) {
		mode = DATAMODE.CHARACTER;
		data = new BigInteger[1];
		data[0] = BigInteger.valueOf(Character.valueOf(c));
	}

	/**
	 * Liefert das Bit einem gesetzten Bitnummer
	 * @param wordnr Wordnummer
	 * @param bitNr Bitnummer
	 * @return Bit
	 */
	public boolean getBit(int wordnr,int bitNr) {
		// shiftRight on a negative BigInteger keeps the sign, so bits above the value's length
		// read as 1; for -1 every bitNr returns true.
		if(data[wordnr].shiftRight(bitNr).and(BigInteger.valueOf(1)).longValue() == 1)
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
		// Only variable data asks for a dataset; literal values need none.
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
		// An unknown or unset variable leaves the previous data in place.
		if ((mode == DATAMODE.VARIABLE) && (var != null) && (vars.getErgebnis(var) != null)) {
			CalcErgebnis d = vars.getErgebnis(var);
			char[] c;
			// A numeric result becomes one word; any other result is split into one word per
			// character, e.g. "AB" gives 65 and 66.
			if (d instanceof CalcLong) {
				data = new BigInteger[1];
				data[0] = ((CalcLong) d).toBigInteger();
			} else {
				if (d instanceof CalcString)
					c = ((CalcString) d).toStringUnquoted().toCharArray();
				else
					c = d.toString().toCharArray();
				data = new BigInteger[c.length];
				for (int i = 0; i < c.length; i++)
					data[i] = BigInteger.valueOf(Character.valueOf(c[i]));
			}
		}
	}

	@Override
	public String toString() {
		switch (mode) {
		case NUMBER:
			return ("" + data[0]);
		case CHARACTER:
			char c = (char) data[0].longValue();
			return ("'" + c + "'");
		case STRING:
			return ("\"" + var + "\"");
		default:
			return (var);
		}
	}

	/**
	 * Liefert die Variablen zurueck, die in der Angabe benutzt werden
	 * <p>
	 * @return Vector mit den Variablen
	 */
	public Vector<String> getVars() {
		Vector<String> ret = new Vector<>();
		if ((mode == DATAMODE.VARIABLE) && (var != null) && (var.length() > 0))
			ret.add(var);
		return ret;
	}
}

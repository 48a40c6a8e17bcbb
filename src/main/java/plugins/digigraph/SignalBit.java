/*
 * Turns a list of data values into a serial bit stream and draws it as a 0 or 5 level over time,
 * each bit lasting tBit seconds. The constructor reads the bit period as a number or variable
 * name, plus the data items. setWerte resolves the variables and expands each data word least
 * significant bit first into dataBits, which getTmax and getSignal read, so setWerte must be
 * called before them.
 */
package plugins.digigraph;

import daten.database.Question;
import daten.math.VarHash;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;

import java.math.BigInteger;
import java.util.Vector;

/**
 * Bitsignal. Ausgang für ein Bit
 * <p>
 *
 */
public class SignalBit extends Signal {
	/**
	 * Bit period in seconds, used when fTBit is null or its variable has no value.
	 */
	protected double tBit = 1E-6;
	/**
	 * Name of the variable holding the bit period; when that variable has a value, setWerte takes
	 * it over tBit.
	 */
	protected String fTBit = null;
	protected Vector<DigitalData> data;
	/**
	 * Konstruktor
	 */
	public SignalBit() {
		super();
		data = new Vector<>();
	}

	/**
	 * Datenbits
	 */
	public Vector<Boolean> dataBits;
	int nBits = 0;

	/**
	 * Konstruktor
	 * <p>
	 * @param name Name des Signals
	 * @param pars Parameter: 1. Takt 2. Daten
	 */
	public SignalBit(String name,Vector<Vector<String>> pars) {
		this();
		if (pars == null)
			pars = new Vector<>();

		this.name = name;

		// With no parameter groups, or an empty first one, the period comes from variable "T".
		if (pars.size() < 1)
			fTBit = "T";
		else {
			if (pars.get(0).size() > 0) {
				String p = pars.get(0).get(0);
				// A leading digit means a literal period and a leading word character means a
				// variable name. Anything else throws.
				if (p.matches("^\\d.*$"))
					tBit = CalcNumerical.parse(p).toDouble();
				else if ((p.length() > 0) && p.matches("^\\w.*$"))
					fTBit = p;
				else if (p.length() == 0)
					fTBit = "T";
				else
					throw new RuntimeException("Frequenz kann nicht gesetzt werden");
			} else
				fTBit = "T";
		}
		if (pars.size() > 1) {
			// Quoted text gives one word per character, decimal, 0b and 0x items give numbers, and
			// other words name variables. Without a data group, the variable "data" is used.
			for (String d : pars.get(1))
				if (d.matches("^\\'.+\\'"))
					data.add(new DigitalData(d.substring(1, d.length() - 1), DigitalData.DATAMODE.STRING));
				else if (d.matches("^\\d+$"))
					data.add(new DigitalData(new CalcLong(d).toBigInteger()));
				else if (d.matches("^0b[01]+$"))
					data.add(new DigitalData(new CalcLong(d).toBigInteger()));
				else if (d.matches("^0x[0-9a-fA-F]+$"))
					data.add(new DigitalData(new CalcLong(d).toBigInteger()));
				else if (d.matches("^\\w.*"))
					data.add(new DigitalData(d, DigitalData.DATAMODE.VARIABLE));
				else
					throw new RuntimeException("Daten k\u00f6nnen nicht gesetzt werden");
		} else
			data.add(new DigitalData("data", DigitalData.DATAMODE.VARIABLE));
	}

	@Override
	public double getTmax() {
		// Reads dataBits, which is null until setWerte has run.
		nBits = dataBits.size();
		return (nBits * tBit);
	}

	@Override
	public void setWerte(VarHash vars) {
		if (fTBit != null)
			if (vars.getErgebnis(fTBit) != null)
				tBit = vars.getErgebnis(fTBit).toDouble();
		dataBits = new Vector<>();
		for (DigitalData d : data) {
			d.setWerte(vars);
			for (BigInteger word : d.data) {
				// Each word emits only bitLength bits, so leading zeros vanish: 5 gives 1,0,1 and
				// 0 gives no bits. 'A' (65) gives seven bits, 1,0,0,0,0,0,1. A negative word gets
				// one extra true bit appended.
				int bits = word.bitLength();
				boolean neg = word.signum() == -1;
				for (int coeff = 0; coeff < bits; coeff++) {
					boolean bit = word.and(BigInteger.ONE).equals(BigInteger.ONE);
					dataBits.add(bit);
					word = word.shiftRight(1);
				}
				if (neg)
					dataBits.add(true);
			}
		}
	}

	@Override
	public Vector<String> getVars() {
		Vector<String> ret = new Vector<>();
		if (fTBit != null)
			ret.add(fTBit);
		for (DigitalData d : data)
			for (String v : d.getVars())
				ret.add(v);
		return (ret);
	}

	@Override
	public double getSignal(double t) {
		boolean b;
		// With tBit 1E-6 and t 2.5E-6, bitnr is 2. Times below 0 or past the last bit give level
		// 0.
		int bitnr = (int) (t / tBit);
		try {
			b = false;
			if (t >= 0 && bitnr < dataBits.size())
				b = dataBits.get(bitnr);
		} catch (Exception ex) {
			return 0.0;
		}
		return (b ? 5 : 0);
	}
	
	@Override
	public double[] getMinMax(double tmin,double tmax) {
		// Fixed range matching the only two levels getSignal returns.
		double[] ret = {0.0,5.0};
		return(ret);
	}

	@Override
	public void generateDatasets(Question q) {
		if (fTBit != null) {
			// Registers the period variable with unit "s" so a value is generated for it.
			q.addDataset(fTBit, "F2:1u-100u", "s");
		}
		for (DigitalData d : data)
			d.generateDatasets(q);
	}

	@Override
	public String getAngabe(String params) {
		String ret = "";
		// Shows the variable name if one is used, otherwise the numeric period. The leading comma
		// lets DigiGraph.getAngabe concatenate the texts of several signals.
		if (fTBit != null)
			ret += ", $T_{bit}={" + fTBit + "}$";
		else
			ret += ", $T_{bit}={" + tBit + ",s}$";
		return ret;
	}
}

/*
 * Draws either the clock or the data line of an I2C transfer as a 0 V or 5 V level over time. The
 * constructor reads a frequency (a number or a variable name) and a list of data items. setWerte
 * resolves the variables and flattens the data into byte words, getTmax sets the slot length and
 * the total duration, and getSignal samples the level at time t. getSignal reads TBit and
 * dataWords, so setWerte and getTmax must run before it.
 */
package plugins.digigraph;

import daten.database.Question;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;

import java.math.BigInteger;
import java.util.Vector;

public class SignalI2C extends Signal
{
	public enum SIGNAL { SCL, SDA };
	
	protected SIGNAL signal;
	protected double f = 100000;
	protected String fVar = null;
	protected Vector<DigitalData> data;
	public Vector<DigitalDataWord> dataWords;
	
	double TBit = 0;
	int nBytes = 0;

	public SignalI2C()
	{
		this.data = new Vector<DigitalData>();
	}
	
	public SignalI2C(SIGNAL signal, String name, Vector<Vector<String>> pars)
	{
		this();
		
		CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA).setSymbolicMode(false);
		
		this.signal = signal;
		
		if (pars == null)
		{
			pars = new Vector<Vector<String>>();
		}
		
		this.name = name;

		// Missing parameter lists and an empty first entry fall back to the variable f; a value
		// starting with a digit becomes a fixed frequency.
		if (pars.size() < 1)
		{
			fVar = "f";
		}
		else if (pars.get(0).size() > 0)
		{
			String p = pars.get(0).get(0);
			if (p.matches("^\\d.*$"))
			{
				f = CalcNumerical.parse(p).toDouble();
			}
			else if (p.length() > 0 && p.matches("^\\w.*$"))
			{
				fVar = p;
			}
			else if (p.length() == 0)
			{
				fVar = "f";
			}
			else
			{
				throw new RuntimeException("Frequenz kann nicht gesetzt werden");
			}
		}
		else
		{
			fVar = "f";
		}
		
		if (pars.size() < 2)
		{
			data.add(new DigitalData("sda", DigitalData.DATAMODE.VARIABLE));
		}
		else
		{
			for (String d : pars.get(1))
			{
				if (d.matches("^\\'.+\\'"))
				{
					data.add(new DigitalData(d.substring(1, d.length() - 1), DigitalData.DATAMODE.STRING));					
				}
				else if (d.matches("^\\d+$"))
				{
					data.add(new DigitalData(Long.parseLong(d)));
				}
				else if (d.matches("^0b[01]+$"))
				{
					data.add(new DigitalData(CalcErgebnis.parse(d, cp).toLong()));
				}
				else if (d.matches("^0x[0-9a-fA-F]+$"))
				{
					data.add(new DigitalData(CalcErgebnis.parse(d, cp).toLong()));
				}
				else if (d.matches("^\\w.*"))
				{
					data.add(new DigitalData(d, DigitalData.DATAMODE.VARIABLE));
				}
				else
				{
					throw new RuntimeException("Daten können nicht gesetzt werden");				
				}
			}
		}
	}
	
	@Override
	public double getTmax()
	{
		// each bit period is split into four time slots
		TBit = 1d / f / 4d;
		
		nBytes = dataWords.size();
		
		// The duration is one start period, ten periods per byte, one stop period and one idle
		// period. For 2 bytes at 100 kHz that is 23 / 100000 = 230 µs.
		return (double)(nBytes*10+3) / f;
	}

	@Override
	public void setWerte(VarHash vars)
	{
		if (fVar != null && vars.getErgebnis(fVar) != null)
		{
			f = vars.getErgebnis(fVar).toDouble();
		}

		// The list is rebuilt on every call, so it always follows the latest variable values.
		dataWords = new Vector<DigitalDataWord>();
		for (DigitalData d : data)
		{
			d.setWerte(vars);
			for (BigInteger dx : d.data)
			{
				dataWords.add(new DigitalDataWord(dx));
			}
		}
	}

	@Override
	public Vector<String> getVars()
	{
		Vector<String> ret = new Vector<String>();

		if (fVar != null)
		{
			ret.add(fVar);
		}
		
		for (DigitalData d : data)
		{
			for (String v : d.getVars())
			{
				ret.add(v);
			}
		}

		return ret;
	}

	@Override
	public double getSignal(double t)
	{
		boolean bit;
		// bitnr counts quarter-bit slots and databitnr counts whole bit periods, with -1 for the
		// start period. At 100 kHz, t = 27 µs gives slot 10, period 1, which is byte 0, bit 1.
		int bitnr = (int)(t / TBit);
		int databitnr = bitnr / 4 - 1;
		int bytenr = databitnr / 10;
		int bitfrombyte = databitnr % 10;
		
		try
		{
			switch (signal)
			{
				case SCL:
					if ((t < 0) || (databitnr > dataWords.size()*10))
					{
						return 5;
					}
					// In the start period SCL is high only in the first slot, while SDA is already
					// low.
					if (databitnr == -1)
					{
						return (bitnr == 0) ? 5 : 0;
					}
					// In the stop period SCL rises only in the last slot, before both lines return
					// to 5 V idle.
					if (databitnr == dataWords.size() * 10)
					{
						return (bitnr % 4 == 3) ? 5 : 0;
					}
					// Position 9 of each byte is a gap in which SCL stays low.
					if (bitfrombyte > 8)
					{
						return 0;
					}
					// For positions 0 to 8, SCL is high in slots 1 and 2 and low in slots 3 and 0.
					return ((bitnr+1) % 4 < 2) ? 0 : 5;

				case SDA:
					if ((t < 0) || (databitnr > dataWords.size()*10))
					{
						return 5;
					}
					if (databitnr == -1)
					{
						return 0;
					}
					if (databitnr == dataWords.size() * 10)
					{
						return 0;
					}
					if (databitnr < 0 || databitnr >= dataWords.size() * 10)
					{
						return 0;
					}
					// Data goes out most significant bit first, so position 0 sends bit 7.
					// Position 8 sends bit 8 of the word, and position 9 holds SDA high.
					if (bitfrombyte == 8)
					{
						bit = dataWords.get(bytenr).getBit(8);
					}
					else
					{
						if (bitfrombyte < 8)
						{
							bit = dataWords.get(bytenr).getBit(7-bitfrombyte);							
						}
						else
						{
							bit = true;
						}
					}
					return (bit ? 5 : 0);
			}
		}
		catch (Exception ex)
		{
			return 0;
		}
		
		return 0;
	}

	@Override
	public double[] getMinMax(double tmin, double tmax)
	{
		double[] ret = new double[] {0, 5};
		return ret;
	}

	@Override
	public void generateDatasets(Question q)
	{
		if (fVar != null)
		{
			q.addDataset(fVar, "F2:10k-500k", "Hz");
		}
		for (DigitalData d : data)
		{
			d.generateDatasets(q);
		}
	}

	@Override
	public String getAngabe(String params)
	{
		String ret = "";

		// Only the SCL line contributes text, which is the frequency as math markup; SDA yields an
		// empty string.
		if (signal == SIGNAL.SCL)
		{
			if (fVar != null)
			{
				ret += ", $f={" + fVar + "}$";
			}
			else
			{
				ret += ", $f={" + f + ",Hz}$";
			}
		}
		
		return ret;
	}
}

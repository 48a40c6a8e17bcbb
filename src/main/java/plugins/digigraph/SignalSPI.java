/*
 * Draws one SPI line (slave select, clock, MOSI or MISO) as a 0 V or 5 V level over time. The
 * first parameter list gives the frequency and mode, and the second and third give the MOSI and
 * MISO data items, each as a literal or a variable name. setWerte resolves the variables and
 * builds the byte words. getTmax derives the half period and takes the byte count from the longer
 * word list. Both must run before getSignal samples a line at time t.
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

public class SignalSPI extends Signal
{
	public enum SIGNAL { SS, SCK, MOSI, MISO };
	
	/**
	 * Bit 0 selects CPHA, bit 1 CPOL and bit 2 least-significant-bit-first, as decoded in
	 * getSignal.
	 */
	protected int mode = 0;
	protected String modeVar = null;
	protected SIGNAL signal;
	protected double f = 100000;
	protected String fVar = null;
	protected Vector<DigitalData> MOSIdata;
	public Vector<DigitalDataWord> MOSIdataWords;
	protected Vector<DigitalData> MISOdata;
	public Vector<DigitalDataWord> MISOdataWords;
	
	double TSCKBit = 0;
	int nBytes = 0;

	public SignalSPI()
	{
		this.MISOdata = new Vector<DigitalData>();
		this.MOSIdata = new Vector<DigitalData>();
	}
	
	public SignalSPI(SIGNAL signal, String name, Vector<Vector<String>> pars)
	{
		this();

		CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA).setSymbolicMode(false);
		
		this.signal = signal;
		
		if (pars == null)
		{
			pars = new Vector<Vector<String>>();
		}
		
		this.name = name;

		// With no parameters, or an empty entry, the frequency and mode come from the variables f
		// and mode.
		if (pars.size() < 1)
		{
			fVar = "f";
			modeVar = "mode";
		}
		else
		{
			if (pars.get(0).size() > 0)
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
			if (pars.get(0).size() > 1)
			{
				String p = pars.get(0).get(1);
				if (p.matches("^\\d+$"))
				{
					mode = Integer.parseInt(p);
				}
				else if (p.length() > 0 && p.matches("^\\w.*$"))
				{
					modeVar = p;
				}
				else if (p.length() == 0)
				{
					modeVar = "mode";
				}
				else
				{
					throw new RuntimeException("Mode kann nicht gesetzt werden");
				}
			}
			else
			{
				modeVar = "mode";
			}
		}

		// MOSI items come from the second list and MISO items from the third, defaulting to the
		// variables mosi and miso. As in the I2C case, 0b and 0x are tested before the word
		// pattern, which would also match them.
		if (pars.size() < 2)
		{
			MOSIdata.add(new DigitalData("mosi", DigitalData.DATAMODE.VARIABLE));
		}
		else
		{
			for (String d : pars.get(1))
			{
				if (d.matches("^\\'.+\\'"))
				{
					MOSIdata.add(new DigitalData(d.substring(1, d.length() - 1), DigitalData.DATAMODE.STRING));					
				}
				else if (d.matches("^\\d+$"))
				{
					MOSIdata.add(new DigitalData(Long.parseLong(d)));
				}
				else if (d.matches("^0b[01]+$"))
				{
					MOSIdata.add(new DigitalData(CalcErgebnis.parse(d, cp).toLong()));
				}
				else if (d.matches("^0x[0-9a-fA-F]+$"))
				{
					MOSIdata.add(new DigitalData(CalcErgebnis.parse(d, cp).toLong()));
				}
				else if (d.matches("^\\w.*"))
				{
					MOSIdata.add(new DigitalData(d, DigitalData.DATAMODE.VARIABLE));
				}
				else
				{
					throw new RuntimeException("Daten können nicht gesetzt werden");				
				}
			}
		}
		
		if (pars.size() < 3)
		{
			MISOdata.add(new DigitalData("miso", DigitalData.DATAMODE.VARIABLE));
		}
		else
		{
			for (String d : pars.get(2))
			{
				if (d.matches("^\\'.+\\'"))
				{
					MISOdata.add(new DigitalData(d.substring(1, d.length() - 1), DigitalData.DATAMODE.STRING));					
				}
				else if (d.matches("^\\d+$"))
				{
					MISOdata.add(new DigitalData(Long.parseLong(d)));
				}
				else if (d.matches("^0b[01]+$"))
				{
					MISOdata.add(new DigitalData(CalcErgebnis.parse(d, cp).toLong()));
				}
				else if (d.matches("^0x[0-9a-fA-F]+$"))
				{
					MISOdata.add(new DigitalData(CalcErgebnis.parse(d, cp).toLong()));
				}
				else if (d.matches("^\\w.*"))
				{
					MISOdata.add(new DigitalData(d, DigitalData.DATAMODE.VARIABLE));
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
		// one half clock period per SCK edge
		TSCKBit = 1d / f / 2d;
		
		// The longer word list sets the length, so the shorter line runs out of words early.
		nBytes = (MISOdataWords.size() > MOSIdataWords.size()) ? MISOdataWords.size() : MOSIdataWords.size();
		
		// Each byte takes eight clock periods, plus two more at the end. For 2 bytes at 100 kHz
		// the total is 18 / 100000 = 180 µs, of which the active window bitmax = 32 half periods
		// takes 160 µs.
		return (double)(nBytes*8+2) / f;
	}

	@Override
	public void setWerte(VarHash vars)
	{
		if (fVar != null && vars.getErgebnis(fVar) != null)
		{
			f = vars.getErgebnis(fVar).toDouble();
		}

		if (modeVar != null && vars.getErgebnis(modeVar) != null)
		{
			mode = (int) vars.getErgebnis(modeVar).toLong();
		}

		MOSIdataWords = new Vector<DigitalDataWord>();
		for (DigitalData d : MOSIdata)
		{
			d.setWerte(vars);
			for (BigInteger dx : d.data)
			{
				MOSIdataWords.add(new DigitalDataWord(dx));
			}
		}
		MISOdataWords = new Vector<DigitalDataWord>();
		for (DigitalData d : MISOdata)
		{
			d.setWerte(vars);
			for (BigInteger dx : d.data)
			{
				MISOdataWords.add(new DigitalDataWord(dx));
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

		if (modeVar != null)
		{
			ret.add(modeVar);
		}

		for (DigitalData d : MOSIdata)
		{
			for (String v : d.getVars())
			{
				ret.add(v);
			}
		}
		for (DigitalData d : MISOdata)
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
		int bitnr = (int)(t / TSCKBit);
		// bitnr counts SCK half periods, and the active window spans two half periods per data
		// bit.
		int bitmax = nBytes * 16;
		boolean CPHA = ((mode & 1) != 0) ? true : false;
		boolean CPOL = ((mode & 2) != 0) ? true : false;
		boolean LSBF = ((mode & 4) != 0) ? true : false;
		int databitnr = -1;
		// With CPHA set, data changes one half period later. Java division truncates toward zero,
		// so bitnr 0, 1 and 2 all map to bit 0 and bit 1 starts at bitnr 3. Without CPHA, half
		// periods 2k and 2k+1 carry bit k.
		if (CPHA)
		{
			databitnr = (bitnr - 1) / 2;
		}
		else
		{
			databitnr = bitnr / 2;
		}
		
		try
		{
			switch (signal)
			{
				case SS:
					// SS is low across the active window and high before and after it.
					if ((t < 0) || (bitnr > bitmax))
					{
						return 5;
					}
	
					return 0;
					
				case SCK:
					// Outside the window the clock is forced to its idle level, which is 5 V when
					// CPOL is set. Inside, even half periods sit at idle and odd ones at the
					// opposite level.
					if ((t < 0) || (bitnr > bitmax))
					{
						bitnr = 0;
					}
					
					if ((bitnr % 2) == 0)
					{
						return CPOL ? 5 : 0;
					}
					else
					{
						return CPOL ? 0 : 5;
					}
				case MOSI:
					if ((t < 0) || (bitnr > bitmax))
					{
						return 0;
					}
					// Words are indexed by databitnr / 8. LSB-first sends bit 0 first, otherwise
					// bit 7 goes first; for example, databitnr 10 sends bit 5 of the second word.
					if (LSBF)
					{
						bit = MOSIdataWords.get(databitnr / 8).getBit(databitnr % 8);
					}
					else
					{
						bit = MOSIdataWords.get(databitnr / 8).getBit(7 - databitnr % 8);
					}
					return (bit ? 5 : 0);

				case MISO:
					if ((t < 0) || (bitnr > bitmax))
					{
						return 0;
					}
					if (LSBF)
					{
						bit = MISOdataWords.get(databitnr / 8).getBit(databitnr % 8);
					}
					else
					{
						bit = MISOdataWords.get(databitnr / 8).getBit(7 - databitnr % 8);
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
		// The mode dataset is given as the integers 0 to 3, none of which sets bit 2.
		if (modeVar != null)
		{
			q.addDataset(modeVar, "I:0,1,2,3", "");
		}
		if (fVar != null)
		{
			q.addDataset(fVar, "F2:10k-500k", "Hz");
		}
		for (DigitalData d : MOSIdata)
		{
			d.generateDatasets(q);
		}
		for (DigitalData d : MISOdata)
		{
			d.generateDatasets(q);
		}
	}

	@Override
	public String getAngabe(String params)
	{
		String ret = "";

		// Only SCK contributes text. CPOL is bit 1 and CPHA is bit 0 of the mode, so mode 3 gives
		// CPOL=1, CPHA=1. With a mode variable, the same formulas are emitted as expressions on
		// it.
		if (signal == SIGNAL.SCK)
		{
			if (modeVar != null)
			{
				ret += "CPOL={=(" + modeVar + "%4)>>1}, CPHA={=" + modeVar + "%2}";
			}
			else
			{
				ret += "CPOL=" + ((mode%4)>>1) + ", CPHA=" + (mode%2);
			}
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

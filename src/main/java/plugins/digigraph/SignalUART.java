/*
 * Produces the voltage over time of an asynchronous serial transmission (UART or RS232 levels) as
 * a Signal. The constructor parses text parameters into literal line settings or variable names,
 * plus a list of data items. setWerte substitutes variable values and expands the data items into
 * words. getTmax derives bit and frame durations, and getSignal maps a time to idle lead-in, start
 * bit, data bits, optional parity and stop bits. Calls must run in the order setWerte, getTmax,
 * getSignal, because dataWords is null and TBit/TFrame are 0 until those calls set them.
 */
package plugins.digigraph;

import daten.database.Question;
import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;

import java.math.BigInteger;
import java.util.Vector;

public class SignalUART extends Signal {
	/**
	 * The mode only chooses the default low, high and idle levels in the constructor.
	 */
	public enum UARTMODE {
		UART,
		RS232;
	}
	/**
	 * Each setting pairs a literal value with an optional variable name. When the name is
	 * non-null, setWerte overwrites the literal from the VarHash, and getVars, generateDatasets
	 * and getAngabe use the name.
	 */
	protected int baudrate=9600; protected String baudrateVar=null;
	protected int datenbits=8; protected String datenbitsVar=null;
	protected int parity=0; protected String parityVar=null; //0=N, 1=O, 2=E
	protected double stopbits=1; protected String stopbitsVar=null;
	protected double lowPegel=0; protected String lowPegelVar=null;
	protected double highPegel=5; protected String highPegelVar=null;
	protected double idlePegel=5; protected String idlePegelVar=null;

	/**
	 * Counted in bit times before the first frame; it may be fractional.
	 */
	protected double startIdle=0; protected String startIdleVar=null;

	//TBit=1/baudrate
	//TFrame=TBit*(1+datenbits+(parity==0?0:1)+stopbits)
	protected double TBit=0;
	protected double TFrame=0;

	/**
	 * Each item may expand into several words in setWerte.
	 */
	protected Vector<DigitalData> data=new Vector<DigitalData>();
	
	//aus den DigitalData nach dem Einsetzen generierieren
	public Vector<DigitalDataWord> dataWords;
	
	public SignalUART() {
		
	}
	
	public SignalUART(UARTMODE mode, String name, Vector<Vector<String>> pars) {
		this();
		
		// Numeric, non-symbolic parameters used only to evaluate 0b and 0x data literals.
		CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA).setSymbolicMode(false);
		
		// A null pars is treated like an empty one, so every setting falls back to defaults.
		if (pars==null) pars=new Vector<Vector<String>>();
		
		///default-settings
		switch (mode) {
		case UART:
			lowPegel=0;
			highPegel=5;
			idlePegel=highPegel;
			break;
		case RS232:
			lowPegel=12;
			highPegel=-12;
			idlePegel=highPegel;
			break;
		}
		this.name=name;

		//pars: [baudrate,databits,parity,stopbit,lowpegel,highpegel,idlepegel,start-idlebits]
		if (pars.size()<1 || pars.get(0)==null || pars.get(0).size()==0 || (pars.get(0).size()==1 && pars.get(0).get(0).length()==0)) {
			baudrateVar="baud";
			datenbitsVar="databit";
			parityVar="parity";
			stopbitsVar="stop";
		} else {
			// The position selects the setting. Missing positions keep defaults and entries past
			// index 7 are ignored. A leading minus sign matches neither pattern and throws.
			for (int i=0; i<pars.get(0).size(); i++) {
				String p=pars.get(0).get(i);
				switch (i) {
				case 0:
					if (p.matches("^\\d+$")) baudrate=Integer.parseInt(p);
					else if (p.length()>0 && p.matches("^\\w.*$")) baudrateVar=p;
					else throw new RuntimeException("baudrate kann nicht gesetzt werden");
					break;
				case 1:
					if (p.matches("^\\d+$")) datenbits=Integer.parseInt(p);
					else if (p.length()>0 && p.matches("^\\w.*$")) datenbitsVar=p;
					else throw new RuntimeException("Datenbits können nicht gesetzt werden");
					break;
				case 2:
					// Numeric parity maps even numbers to 2 (E) and odd ones to 1 (O): 0 gives
					// (0+1)%2+1=2. The letters e, o and n are tested before the name pattern, so
					// they are never taken as variable names.
					if (p.matches("^\\d+$")) parity=(Integer.parseInt(p)+1)%2 +1;
					else if (p.equalsIgnoreCase("e")) parity=2;
					else if (p.equalsIgnoreCase("o")) parity=1;
					else if (p.equalsIgnoreCase("n")) parity=0;
					else if (p.length()>0 && p.matches("^\\w.*$")) parityVar=p;
					else throw new RuntimeException("Parität kann nicht gesetzt werden");
					break;
				case 3:
					// Accepts forms such as 1, 1.5 or 2.
					if (p.matches("^\\d+\\.?\\d*$")) stopbits=Double.parseDouble(p);
					else if (p.length()>0 && p.matches("^\\w.*$")) stopbitsVar=p;
					else throw new RuntimeException("Stopbit kann nicht gesetzt werden");
					break;
				case 4:
					if (p.matches("^\\d+\\.?\\d*$")) lowPegel=Double.parseDouble(p);
					else if (p.length()>0 && p.matches("^\\w.*$")) lowPegelVar=p;
					else throw new RuntimeException("Lowpegel kann nicht gesetzt werden");
					break;
				case 5:
					if (p.matches("^\\d+\\.?\\d*$")) highPegel=Double.parseDouble(p);
					else if (p.length()>0 && p.matches("^\\w.*$")) highPegelVar=p;
					else throw new RuntimeException("Highpegel kann nicht gesetzt werden");
					break;
				case 6:
					if (p.matches("^\\d+\\.?\\d*$")) idlePegel=Double.parseDouble(p);
					else if (p.length()>0 && p.matches("^\\w.*$")) idlePegelVar=p;
					else throw new RuntimeException("Idlepegel kann nicht gesetzt werden");
					break;
				case 7:
					if (p.matches("^\\d+\\.?\\d*$")) startIdle=Double.parseDouble(p);
					else if (p.length()>0 && p.matches("^\\w.*$")) startIdleVar=p;
					else throw new RuntimeException("führende Idle-Bits können nicht gesetzt werden");
					break;
				}
			}
		}
		if (pars.size()>=2) {
			for (String d:pars.get(1)) {
				// At least one character must sit between the quotes for a STRING item.
				if (d.matches("^\\'.+\\'")) {
					data.add(new DigitalData(d.substring(1, d.length()-1), DigitalData.DATAMODE.STRING));
				} else 	if (d.matches("^\\d+$")) {
					data.add(new DigitalData(Long.parseLong(d)));
				} else if (d.matches("^0b[01]+$")) {
					data.add(new DigitalData(CalcErgebnis.parse(d,cp).toLong()));
				} else if (d.matches("^0x[0-9a-fA-F]+$")) {
					data.add(new DigitalData(CalcErgebnis.parse(d,cp).toLong()));
				} else if (d.matches("^\\w.*")) {
					data.add(new DigitalData(d, DigitalData.DATAMODE.VARIABLE));
				} else {
					throw new RuntimeException("Daten können nicht gesetzt werden");
				}
			}
		} else {
			// Without a data group, one variable named data supplies the payload.
			data.add(new DigitalData("data", DigitalData.DATAMODE.VARIABLE));
		}
	}
	
	/******************************************************************************************
	 * Gibt die Zeit zurück, ab welcher dieses Signal nichts mehr macht (konstant auf Idlepegel)
	 */
	@Override
	public double getTmax() {
		// Example: 9600 Bd with 8 data bits, no parity and 1 stop bit gives TBit≈104.17µs and
		// TFrame=10·TBit≈1.0417ms.
		TBit=1.0/baudrate;
		TFrame=TBit*(1+datenbits+(parity==0?0:1)+stopbits);
		// With 3 words and startIdle=2 this returns 3·1.0417ms+2·0.10417ms≈3.333ms. dataWords is
		// null until setWerte has run.
		return TFrame*dataWords.size() + startIdle*TBit;
	}
	@Override
	public void setWerte(VarHash vars) {
		if (baudrateVar!=null && vars.getErgebnis(baudrateVar)!=null ) {
			baudrate=(int)vars.getErgebnis(baudrateVar).toLong();
		}
		if (datenbitsVar!=null && vars.getErgebnis(datenbitsVar)!=null ) {
			datenbits=(int)vars.getErgebnis(datenbitsVar).toLong();
		}
		if (parityVar!=null && vars.getErgebnis(parityVar)!=null ) {
			// The value is read as text, and anything other than e or o (any case) means no
			// parity.
			String p=vars.getErgebnis(parityVar).toStringUnquoted();
			if (p.equalsIgnoreCase("e")) parity=2;
			else if (p.equalsIgnoreCase("o")) parity=1;
			else parity=0;
		}
		if (stopbitsVar!=null && vars.getErgebnis(stopbitsVar)!=null ) {
			stopbits=vars.getErgebnis(stopbitsVar).toDouble();
		}
		if (lowPegelVar!=null && vars.getErgebnis(lowPegelVar)!=null ) {
			lowPegel=vars.getErgebnis(lowPegelVar).toDouble();
		}
		if (highPegelVar!=null && vars.getErgebnis(highPegelVar)!=null ) {
			highPegel=vars.getErgebnis(highPegelVar).toDouble();
		}
		if (idlePegelVar!=null && vars.getErgebnis(idlePegelVar)!=null ) {
			idlePegel=vars.getErgebnis(idlePegelVar).toDouble();
		}
		if (startIdleVar!=null && vars.getErgebnis(startIdleVar)!=null ) {
			startIdle=vars.getErgebnis(startIdleVar).toDouble();
		}

		// The word list is rebuilt on every call, so it reflects the latest values. Each
		// BigInteger of each item becomes one frame.
		dataWords=new Vector<DigitalDataWord>();
		for (DigitalData d:data) {
			d.setWerte(vars);
			for (BigInteger dx:d.data) {
				dataWords.add(new DigitalDataWord(dx));
			}
		}
	}
	
	/******************************************************************************************
	 * Gibt zurück, welche Variablen für das Signal benötigt werden
	 */
	@Override
	public Vector<String> getVars() {
		// Names appear in field order, then those of the data items. A name used twice is listed
		// twice.
		Vector<String> ret=new Vector<String>();
		if (baudrateVar!=null) ret.add(baudrateVar);
		if (datenbitsVar!=null) ret.add(datenbitsVar);
		if (parityVar!=null) ret.add(parityVar);
		if (stopbitsVar!=null) ret.add(stopbitsVar);
		
		if (lowPegelVar!=null) ret.add(lowPegelVar);
		if (highPegelVar!=null) ret.add(highPegelVar);
		if (idlePegelVar!=null) ret.add(idlePegelVar);
		if (startIdleVar!=null) ret.add(startIdleVar);

		for (DigitalData d:data) {
			for (String v:d.getVars()) {
				ret.add(v);
			}
		}
		return ret;
	}
	
	@Override
	public double getSignal(double t) {
		if (t<startIdle*TBit) return idlePegel;
		else t=t-startIdle*TBit;
		int nr=(int)((t)/TFrame);
		if (nr>=dataWords.size()) return idlePegel;
		DigitalDataWord d=dataWords.get(nr);
		// Example at 9600 Bd 8N1 with no lead-in: t=0.25ms gives nr=0 and bitnr=(int)2.4=2, so
		// data bit index 1.
		int bitnr=(int)((t - nr*TFrame)/TBit);
		
		// The start bit is always lowPegel.
		if (bitnr==0) {
			return lowPegel;
		} else
		if (bitnr<=datenbits) {
        	boolean b;
    		b=d.getBit(bitnr-1);
    		return b?highPegel:lowPegel;
		} else
		if (bitnr==datenbits+(parity==0?0:1)) {
			//Parity
			boolean par;
			// Odd parity seeds true and even seeds false, and each set data bit toggles it. For
			// even parity with three ones: false→true→false→true gives highPegel, making four ones
			// in total.
			par=(parity==1);
			for (int i=0; i<datenbits; i++) {
	        	boolean b=d.getBit(i);
	    		if (b) par=!par;
			}
			return par?highPegel:lowPegel;
		} else { //restlichen stopbits
			// Stop bits and any slot after parity are highPegel.
			return highPegel;
		}
		
	}
	
	
	@Override
	public double[] getMinMax(double tmin, double tmax) {
		double[] ret=new double[2];
		// Returns the levels as an ordered pair, so RS232 defaults give [-12, 12]. idlePegel and
		// the time range are not considered.
		if (highPegel>lowPegel) {
			ret[0]=lowPegel;
			ret[1]=highPegel;
		} else {
			ret[0]=highPegel;
			ret[1]=lowPegel;
		}
		return ret;
	}
	
	/******************************************************************************************
	 * Generiert Datensätze für alle benötigten Variablen
	 */
	@Override
	public void generateDatasets(Question q) {
		// Each variable gets a candidate value list and unit. The parity letters match what
		// setWerte reads.
		if (baudrateVar!=null) q.addDataset(baudrateVar, "I:1200,2400,4800,6000,7200,8400,9600,12000,13200,14400,15600,16800,18000,19200", "Bd");
		if (datenbitsVar!=null) q.addDataset(datenbitsVar, "7,8,9", "");
		if (highPegelVar!=null) q.addDataset(highPegelVar, "5,9,12,15", "V");
		if (idlePegelVar!=null) q.addDataset(idlePegelVar, "0", "V");
		if (lowPegelVar!=null) q.addDataset(lowPegelVar, "0", "V");
		if (parityVar!=null) q.addDataset(parityVar, "S:E,O,N", "");
		if (startIdleVar!=null) q.addDataset(startIdleVar, "I:1-10", "");
		if (stopbitsVar!=null) q.addDataset(stopbitsVar, "1,1.5,2", "");
		// The data items add datasets for their own variables.
		for (DigitalData d:data) d.generateDatasets(q);
	}
	
	@Override
	public String getAngabe(String params) {
		String ret="";
		if (baudrateVar!=null) ret+="{"+baudrateVar+"}";
		else ret+=baudrate+"Bd";
		if (datenbitsVar!=null) ret+=", {"+datenbitsVar+"}";
		else ret+=", "+datenbits;
		// The parity letter is appended with no separator, so 9600 Bd, 8 bits, no parity reads
		// "9600Bd, 8N" followed by the stop-bit text.
		if (parityVar!=null) ret+="{"+parityVar+"}";
		else ret+=parity==0?"N":parity%2==0?"E":"O";
		if (stopbitsVar!=null) ret+="{"+stopbitsVar+"}";
		else ret+=Werte.doubleToString(stopbits);
		return ret;
	}
}

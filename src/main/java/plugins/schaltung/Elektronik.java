package plugins.schaltung;

import daten.database.Question;
import daten.math.CalcMaxima;
import daten.math.VarHash;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcString;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.Complex;
import daten.math.complex.Transfer;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.ZielEinheit;
import daten.plugins.QuestionPlugin;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektronik.ELParser;
import daten.plugins.elektronik.ELSchaltung;
import daten.plugins.zweipol.ZPParser;
import daten.plugins.zweipol.Zweipol;
import daten.tools.RegExp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

public class Elektronik extends QuestionPlugin {
	/**
	 * Shared by all instances and created by the first constructor; if creation fails it stays
	 * null, the following parse fails and is caught, and circuit ends up null.
	 */
	protected static ELParser elparser = null;
	protected ELSchaltung circuit;
	private enum PRINTMODE {UNKNOWN,SCHALTUNG};
	protected PRINTMODE mode=PRINTMODE.UNKNOWN;
	/**
	 * Grid size in pixels; paint draws with twice this value per grid unit, and parseDrawParams
	 * sizes the image to match.
	 */
	protected int SM=20;
	protected boolean printwerte=false;	
	private double f;
	private Complex I;
	private Complex U;
	SchaltungsPrintMode printmode = new SchaltungsPrintMode(false,false,false,false);
	private static Pattern patternU  = Pattern.compile("^U(?<name>.*)$");
	private static Pattern patternI  = Pattern.compile("^I(?<name>.*)$");
	public Elektronik(String name, String params) {
		super(name,params);
		// All double quotes are removed from the configuration before it is parsed.
		config=config.replaceAll("\\\"","");
		if (elparser==null) try {
			elparser=new ELParser();
		} catch (Exception e) {
			System.out.println("Parser kann nicht initialisiert werden!!");
			e.printStackTrace();
		}
		try {
			// Any parse error leaves circuit null, which getAngabe, paint, parseDrawParams and
			// getMaxima treat as no circuit.
			circuit = elparser.parseELSchaltung(config);
		} catch (Exception e) {
			circuit=null;
		}
	}

	@Override
	public String getAngabe(String params) {
		if (circuit==null) return "";
		String ret="";
		ret=circuit.getAngabe(params);
		return ret;
	}
	@Override
	public void generateDatasets(Question q) {
		if (circuit!=null)
			circuit.generateDatasets(q);
	}
	@Override
	public Vector<String> getVars() {
		// A null circuit throws here, and the catch turns it into an empty list.
		try {
			Vector<String> ret = circuit.getVars();
			return ret;}
		catch (Exception ex) {
		}
		return new Vector<String>();
	}
	@Override
	public String getHTML(String params, Question q) {
		return "HTML wird von Elektronik <b>nicht</b> unterstützt!<br>";
	}
	@Override
	public String getHelp() {
		// The help is put together from a first resource page, the parser's own help and a second
		// resource page, with resource paths built from the plugin class name, dots becoming
		// slashes.
		String ret =  getHelpMessageFromResource(getPluginClassName(getTempTyp()).replaceAll("\\.", "/") +"1.html")+"\n";
		ret=ret+elparser.getHelp();
		ret=ret+getHelpMessageFromResource(getPluginClassName(getTempTyp()).replaceAll("\\.", "/") +"2.html")+"\n";
		return ret;
	}
	@Override
	public void paint(Graphics2D g) {
		if (circuit==null) {
			paintFehler(g, "Schaltung konnte nicht interpretiert werden!");
			return;
		}
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		// mode only becomes SCHALTUNG in parseDrawParams, so painting before that call, or after
		// unrecognised parameters, shows the error text.
		switch (mode) {
		case SCHALTUNG:{
			g.setStroke(new BasicStroke(2));
			circuit.paintS(g, 0, 0,SM*2,printmode,0);
			break;
			}
		
		default:
			paintFehler(g, "PIG-Parameter konnten nicht verarbeitet werden!");
		}
	}
	@Override
	public void parseDrawParams(String params,Question q) {
		VarHash vars = q.getMVars();
		// Reset on each call so a parameter string that is not recognised leaves the error mode
		// for paint.
		mode = PRINTMODE.UNKNOWN;
		if (circuit==null) return;
		String pa[] = null;
		// Component values from the question are applied before the layout and the calculation use
		// them.
		setWerte(vars,q);
		if (	params==null || params.length()<1 || 
				params.toLowerCase().startsWith("s") ||
				params.toLowerCase().startsWith("schaltung")
			) {
			Zweipol ZpC = circuit.getZpRed();
			mode = PRINTMODE.SCHALTUNG;
			printwerte=false;
			if (params != null && params.length()>0) {
				// For example "S w,w50" matches the short form and gives the options w and w50;
				// "Schaltung w" only matches the long form.
				for (MatchResult m : RegExp.findMatches("^[sS]\\s+([^\\s]+.*)", params))
					pa = m.group(1).split(",");
				for (MatchResult m : RegExp.findMatches("^[sS][cC][hH][aA][lL][tT][uU][nN][gG]\\s+([^\\s]+.*)", params))
					pa = m.group(1).split(",");				
			}
			if (pa!=null && pa.length>0)  {
				for (String p:pa) 
					switch (p.toLowerCase()) {
					case "werte":
					case "w":
						printwerte=true;
						break;
					}
			}
			printmode = new SchaltungsPrintMode(printwerte,false,false,circuit.UIunderline);
			circuit.calcS(printmode);
			// The size follows the layout plus one grid margin, doubled to match the doubled grid
			// in paint: with getSb() of 5 and SM of 20 the width is (100+20)*2 = 240.
			width=(circuit.getSb()*SM+SM)*2;
			height=(circuit.getSh()*SM+SM)*2;
			try {
			// Calculation errors are ignored so the schematic can still be drawn.
			calculateCircuit(ZpC,vars);
			} catch (Exception ex) {}

		}
		// An option such as w50 sets the image width percentage, clamped to 1..100.
		if (pa!=null && pa.length>0) 
			for (String p:pa) 
				for (MatchResult m : RegExp.findMatches("^[wW](\\d+)\\s*$", p)) {
					ImageWidthProzent= Integer.parseInt(m.group(1));
					if (ImageWidthProzent<1) ImageWidthProzent=1;
					if (ImageWidthProzent>100) ImageWidthProzent=100;
				}
	}
	private void calculateCircuit(Zweipol Zp,VarHash vars) {
		// The impedance has to be computed at the frequency before the voltage and current are set
		// on it.
		Zp.calcZ(f);
		Zp.setU(U);
		if (I!=null)
			Zp.setI(I);
	}
	protected void setWerte(VarHash vars,Question q) {
		for (Zweipol zx:circuit.getBauteilListe()) {
			if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") ||
				zx.getName().startsWith("L") || zx.getName().startsWith("Q") || 
				zx.getName().startsWith("C")) {
				// A component whose value is zero first gets 1e-12, so it keeps that tiny value if
				// the question supplies nothing for it.
				if (zx.getBTwert() == 0)
					zx.setBTWert(new CalcDouble(1e-12));
				try {
					String name=zx.getOriginName();
					CalcErgebnis x = getWert(name, q);
					// A value found in the question under the component's origin name overrides
					// it; lookup errors are ignored, leaving the previous value.
					if (x!=null) zx.setBTWert(x);
				} catch (Exception e) {}

			}
		}
	}	
	protected String getMaximaAngabe(VarHash vars) {
		// Builds a Maxima list of known values, for example "A:[R1=100.0,C1=1.0E-6]", or "A:[]"
		// when no R, L or C has a value in vars.
		String m = "A:";
		String sp="[";
		for (Zweipol zx:circuit.getBauteilListe()) 
			if (zx.getName().startsWith("R") || zx.getName().startsWith("L") ||
				zx.getName().startsWith("C")) {
				CalcErgebnis e = vars.getErgebnis(zx.getName());
				Double x = e==null ? null : e.toDouble();
				if (x!=null) {
					m=m+sp+zx.getName()+"="+x;
					sp=",";
				}
			}
		if (sp.equals("["))
			m=m+"[]";
		else
			m=m+"]";
		return m;
	}
	private String getTransferString(String params,Question q, String ges,VarHash vars) {
		String m = getMaxima(params, q);
		m=m+"$" + getMaximaAngabe(vars) + "$";
		// Voltages are divided by Ue and currents by Ie, so ges "UR1" gives "Ges:UR1/Ue$" and the
		// result is a transfer ratio.
		if (ges.startsWith("U"))
			m=m+"Ges:"+ges+"/Ue$";
		else if (ges.startsWith("I"))
			m=m+"Ges:"+ges+"/Ie$";
		else
			m=m+"Ges:"+ges+"$";
		m=m+"standard_form(ratsimp(ev(Ges,A)),3)";
		System.out.println("Maxima:"+m);
		CalcMaxima maxima = new CalcMaxima(CalcMaxima.PARSER.MAXIMA,false,q);
		try {
			// A timeout yields an empty string.
			m=maxima.execute(m).getOut();
		} catch (MaximaTimeoutException e) {
			m="";
		}
		maxima.close();
		System.out.println("liefert:"+m);
		return m;
	}
	public Transfer getTransfer(String params,Question q, String ges,VarHash vars) {
		return Transfer.parseString("s", getTransferString(params, q, ges, vars));	
	}
	public ELSchaltung getCircuit() {
		return circuit;
	}

	public void setCircuit(ELSchaltung circuit) {
		this.circuit = circuit;
	}
	@Override
	public Vector<String[]> getImageTemplates() {
		Vector<String[]> ret=new Vector<String[]>();
		String gs = "[PIG "+getName()+" \"";
		String ge = "\"/]";
		ret.add(new String[]{"Schaltung",gs+"S w50"+ge,"Params: W..mit Werten"});
		try {
		// The Bode and locus templates are offered only for four-terminal circuits, the phasor
		// templates only for two-terminal ones; if circuit is null the exception is caught,
		// leaving just the schematic entry.
		if (circuit.isVierpol()) 
			ret.add(new String[]{"Bodediagramm",gs+"Bode F,w70"+ge,"Params:F..Frequenzskala,O..Kreisfrequenzskala,W..Winkel,B..Betrag"});		
		if (circuit.isVierpol()) 
			ret.add(new String[]{"Ortskurve",gs+"OK w70"+ge,"Frequenzgangs-Ortskurve von Strom oder Spannung bezogen auf Eingangs-Strom oder Spannung"});
		if (circuit.isZweipol()) {
			ret.add(new String[]{"Zeigerdiagramm",gs+"ZD w70"+ge,"Params: U..nur Spannungen,I..nur Ströme,U5,f40,P(Ue,UR1)"});
			ret.add(new String[]{"Zeigerdiagramm Ue,Ie",gs+"ZD w70,P(Ue,Ie)"+ge,"Params: U..nur Spannungen,I..nur Ströme,U5,f40,P(Ue,UR1)"});
		}
		} catch (Exception ex) {}
		return ret;
	}
	@Override
	public String getMaxima(String params, Question q) {
		if (circuit==null) return "";
		String ret="";
		ret=circuit.getMaxima();
		return ret;
	}
	@Override
	public CalcErgebnis parserPlugin(VarHash vars,CalcParams cp,CalcErgebnis ... p) {
		// Returns null in Maxima mode; numeric evaluation is done only in the other modes.
		if (cp.calcmode==CalcParams.CALCMODE.MAXIMA) return null;
		if (p.length==1 && p[0] instanceof CalcString) {
			String pName = ((CalcString)p[0]).toStringUnquoted().trim();
			Matcher m;
			String mode="";
			String btName = "";
			// For "UR1", btName becomes "R1" and mode "U"; the anchored patterns cannot both match
			// the same name.
			if ((m = patternU.matcher(pName)).find()) {
				btName=m.group("name");
				mode="U";
			}
			if ((m = patternI.matcher(pName)).find()) {
				btName=m.group("name");
				mode="I";
			}
			if (circuit==null || btName.length()<1 || mode.length()<1) 
				throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
			// Only passive circuits are evaluated.
			if (!circuit.isPassiv())
				throw new RuntimeException("Plugin WSR : Schaltung mit aktiven Komponenten kann nicht berechnet werden!");
			setWerte(vars,cp.q);
			// The reduced network replaces the stored one, so later calls start from the reduced
			// form.
			circuit.setZp(circuit.getZp().reduceDraht().reduceSerPar());
			Complex U;
			double I = 0;
			// The total voltage is taken from a variable named U plus the network's name; without
			// it the network is driven with 1.
			if (vars.getErgebnis("U"+circuit.getZp().getName())!=null) {
				CalcErgebnis Ucalc = vars.getErgebnis("U"+circuit.getZp().getName());
				Ucalc=Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
				U = Ucalc.toComplex();
			} else
				U = new Complex(1);
			// A source in the circuit overrides that voltage: voltage sources set it, their
			// reversed variants negate it, and current sources set the current instead.
			if (circuit.getQuelle()!=null) {
				Zweipol Q = circuit.getQuelle();
				if (Q instanceof ZPParser.ZPU || Q instanceof ZPParser.ZPUw)
					U=new Complex(Q.getBTwert());
				if (Q instanceof ZPParser.ZPUR || Q instanceof ZPParser.ZPUwR)
					U=new Complex(-Q.getBTwert());
				if (Q instanceof ZPParser.ZPI)
					I=Q.getBTwert();   
				if (Q instanceof ZPParser.ZPIR)
					I=-Q.getBTwert();   
			}
			double f;
			// The frequency comes from the variable f, or defaults to 50.
			if (vars.getErgebnis("f")!=null)
				f=vars.getErgebnis("f").toDouble(); else
				f=50;
			circuit.getZp().calcZ(f);
			circuit.getZp().setU(U);
			// A current is only applied when a current source gave a nonzero value.
			if (I!=0)
				circuit.getZp().setI(I);
			Zweipol Zx = circuit.getZweipol(btName);
			if (Zx==null)
				throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
			CalcErgebnis ret=null;
			switch (mode) {
			// The result carries its unit, amperes for a current and volts for a voltage.
			case "I":{ret = new CalcComplexEinheit(Zx.getI(),Einheit.parseEinheit("A"));break;}
			case "U":{ret = new CalcComplexEinheit(Zx.getU(),Einheit.parseEinheit("V"));break;}
			}
			if (ret!=null)
				return  ret;
		}
		throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");

	}
}

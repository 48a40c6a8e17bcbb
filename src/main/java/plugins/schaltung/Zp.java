/*
 * Wraps a two-terminal network parsed from the plugin's config string and renders it as a circuit
 * diagram, Bode plot, locus curve or phasor diagram. The constructor parses the config once
 * through a parser shared by all instances. parseDrawParams reads the leading keyword of its
 * parameter string, runs the needed calculations on zp and fills the view state (mode, G,
 * bodeMode, MU, MI, Ox, Oy, width, height), and paint draws from that state, so it must run before
 * paint shows anything. The other methods turn the network's free component values into question
 * datasets, problem text and Maxima input, and getTransfer evaluates a Maxima script to obtain a
 * transfer function.
 */
package plugins.schaltung;

import daten.database.Question;
import daten.math.CalcMaxima;
import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.complex.Transfer;
import daten.plugins.QuestionPlugin;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.Bounds;
import daten.plugins.elektrotechnik.CalcableEL;
import daten.plugins.elektrotechnik.CalcableWS;
import daten.plugins.elektrotechnik.CalcableWS.ZEIGERDIAGRAMMMODE;
import daten.plugins.zweipol.ZPObjektVariable;
import daten.plugins.zweipol.ZPParser;
import daten.plugins.zweipol.Zweipol;
import daten.plugins.zweipol.Zweipol.ZPType;
import daten.tools.RegExp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Vector;
import java.util.regex.MatchResult;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

public class Zp extends QuestionPlugin {
	/**
	 * Created by the first constructor call; if creation throws it stays null and each later
	 * constructor tries again.
	 */
	protected static ZPParser zpparser=null;

	/**
	 * Null when parsing failed; most methods then return early with an empty result.
	 */
	protected Zweipol zp;
	/**
	 * Values for mode; paint switches on them.
	 */
	public static final int UNKNOWN=0;
	public static final int SCHALTUNG=1;
	public static final int BODE=2;
	public static final int ZEIGERDIAGRAMM=3;
	public static final int ORTSKURVE=4;
	public static final int ON=5;
	public static final int OFF=6;
	// -- Schaltung --
	protected int mode=UNKNOWN;
	/**
	 * Grid step in pixels for the circuit view; it scales the layout's grid size into the image
	 * size and serves as the drawing offset.
	 */
	protected int SM=20;
	protected boolean printwerte=false;

	// -- Bode --
	private daten.math.complex.Transfer G;
	private int bodeMode=Transfer.KF_F;
	// -- ZD --
	private ZEIGERDIAGRAMMMODE ZDMode=ZEIGERDIAGRAMMMODE.UI;
	/**
	 * Pixels per volt; MI below is pixels per ampere, and Ox/Oy are the pixel origin of the phasor
	 * diagram.
	 */
	private double MU;
	private double MI;
	private int Ox;
	private int Oy;
	private boolean legend=true;
	private boolean scale=true;
	SchaltungsPrintMode printmode=new SchaltungsPrintMode(false,false, false, false);

	/**
	 * The supply voltage is named "U" followed by the network name, the same name used in getVars
	 * and the datasets.
	 */
	public String getMaxima(String params, Question q) {
		if (zp==null) return "";
		return zp.getMaxima(CalcableEL.GSMODE.LAPLACE, "U"+zp.getName());
	}

	public String getHTML(String params, Question q) {
		return null;
	}

	public String getHelp() {
		// Help is the class's first HTML resource, then the parser's help, then the second
		// resource; dots in the class name become slashes to form the resource path.
		String ret=getHelpMessageFromResource(getPluginClassName(getTempTyp()).replaceAll("\\.","/")+"1.html")+"\n";
		ret+=zpparser.getHelp();
		ret+=getHelpMessageFromResource(getPluginClassName(getTempTyp()).replaceAll("\\.","/")+"2.html")+"\n";
		return ret;
	}

	public String getAngabe(String params) {
		if (zp==null) return "";
		String ret="";
		ret+="$U_{ges}={U"+zp.getName()+"}$, ";
		ret+="$f={f}$";
		for (Zweipol zx: zp.getBauteilListe()) {
			if (zx instanceof ZPObjektVariable) {
				ZPObjektVariable zo=(ZPObjektVariable)zx; 
				// Only free variables not marked as sought appear, each as its index and origin
				// name, e.g. ", $R_{2}={...}$" after the supply voltage and frequency.
				if (zo.getFixwert()==null) {// mit dieser Variable wird gerechnet
					if (zx.getType()==ZPType.R && zo.isGesucht()==false) ret+=", $R_{"+zo.getIndex()+"}={"+zx.getOriginName()+"}$";
					if (zx.getType()==ZPType.C && zo.isGesucht()==false) ret+=", $C_{"+zo.getIndex()+"}={"+zx.getOriginName()+"}$";
					if (zx.getType()==ZPType.L && zo.isGesucht()==false) ret+=", $L_{"+zo.getIndex()+"}={"+zx.getOriginName()+"}$";
				}
			}
		}
		return ret;
	}


	/**
	 * Erzeugt die zu rechnenden Datensätze in der übergebenen Question
	 * @param q
	 */
	public void generateDatasets(Question q) {
		// Adds datasets for every free R, C and L, including sought ones, plus the supply voltage
		// and f, matching the names from getVars; range and unit strings go to addDataset
		// unchanged.
		if (zp==null) return;
		if (q==null) return;
		for (Zweipol zx: zp.getBauteilListe()) {
			if (zx instanceof ZPObjektVariable) {
				ZPObjektVariable zo=(ZPObjektVariable)zx; 
				if (zo.getFixwert()==null) {// mit dieser Variable wird gerechnet
					if (zx.getType()==ZPType.R) q.addDataset(zx.getOriginName(), "E12:1k-5k", "Ohm"); 
					if (zx.getType()==ZPType.C) q.addDataset(zx.getOriginName(), "E12:0.6u-3u", "F");
					if (zx.getType()==ZPType.L) q.addDataset(zx.getOriginName(), "E12:1m-10m", "H");
				}
			}
		}
		q.addDataset("U"+zp.getName(), "5-30", "V");
		q.addDataset("f", "30-300", "Hz");
	}
	
	/**
	 * Liefert die internen Variablenlisten inkl. der externen Variablen
	 */
	public Vector<String> getVars() {
		// Same filter and order as generateDatasets: free components in list order, then "U"+name,
		// then "f".
		Vector<String> ret=new Vector<String>();
		if (zp==null) return ret;
		for (Zweipol zx: zp.getBauteilListe()) {
			if (zx instanceof ZPObjektVariable) {
				ZPObjektVariable zo=(ZPObjektVariable)zx; 
				if (zo.getFixwert()==null) {// mit dieser Variable wird gerechnet
					if (zx.getType()==ZPType.R) ret.add(zx.getOriginName());
					if (zx.getType()==ZPType.C) ret.add(zx.getOriginName());
					if (zx.getType()==ZPType.L) ret.add(zx.getOriginName());
				}
			}
		}
		ret.add("U"+zp.getName());
		ret.add("f");
		return ret;
	}

	/**
	 * Clears the full width×height area white before drawing the view chosen in parseDrawParams.
	 */
	public void paint(Graphics2D g) {
		if (zp==null) return;
		Stroke sa=g.getStroke();
		g.setColor(Color.white);
		g.fillRect(0,0,width,height);
		switch (mode) {
		case UNKNOWN:
			break;
		case SCHALTUNG:
			g.setStroke(new BasicStroke(2f));
			zp.paintS(g, SM, height/2, SM*2, printmode,0);
			break;
		case BODE:
			if (G!=null) G.paintBode(g, width, height-1, bodeMode);
			break;
		case ORTSKURVE:
			if (G!=null) G.paintOrtskurve(g, width-1, height-1);
			break;
		case ZEIGERDIAGRAMM: {
			g.setStroke(new BasicStroke(2f));
			g.setFont(new Font(g.getFont().getFamily(), g.getFont().getStyle(), 15));
			zp.paintZeigerdiagramm(g, Ox, Oy, MU, MI, legend, ZDMode);
			// Scale bar: a power of ten from 50/MU, doubled once if the bar is under 100 px.
			// Example MU=3: 50/3≈16.7, log10≈1.22, truncated to 1, UE=10, 10·3=30<100 so UE=20, a
			// 60 px bar labelled 20V. For MU>50 the log is negative and truncation toward zero
			// gives UE=1.
			double UE=Math.pow(10, (int)Math.log10(50/MU));
			if (UE*MU<100) UE=UE*2;
			double IE=Math.pow(10, (int)Math.log10(50/MI));
			if (IE*MI<100) IE=IE*2;
			if (scale) {
				g.setColor(Color.blue);
				g.setStroke(new BasicStroke(5f));
				g.drawLine(10,10,10+(int)(UE*MU),10);
				g.drawString(Werte.w2s(UE)+"V", 10+(int)(UE*MU) +5, 15);
				g.setColor(Color.red);
				g.drawLine(10,30,10+(int)(IE*MI),30);
				g.drawString(Werte.w2s(IE)+"A", 10+(int)(IE*MI)+5, 35);
			}
			// Restores the stroke saved at the start of paint.
			g.setStroke(sa);
			break;
		}
		case ON:
			break;
		case OFF:
			break;
		default:
			break;
		}
	}

	/**
	 * Component values from the question are applied before any view is set up, so q must be
	 * non-null; the keyword is matched case-insensitively.
	 */
	public void parseDrawParams(String params, Question q) {
		if (zp==null) return;
		String[] pa=null;
		setWerte(q.getVars());
		// Null or empty params, or any text starting with "s", selects the circuit view.
		if (params==null||params.length()<1||params.toLowerCase().startsWith("s")||params.toLowerCase().startsWith("schaltung")) {
			mode=Zp.SCHALTUNG; // Schaltung
			printwerte =false;
			if (params!=null&&params.length()>0) {
				// Options follow the keyword after whitespace, split by commas. Example "S W,w50"
				// gives ["W","w50"]: "W" turns on values, and "w50" sets the image width at the
				// end.
				for (MatchResult m:RegExp.findMatches("^[sS]\\s+([^\\s]+.*)", params)) {
					pa=m.group(1).split(",");
				}
				for (MatchResult m:RegExp.findMatches("^[sS][cC][hH][aA][lL][tT][uU][nN][gG]\\s+([^\\s]+.*)", params)) {
					pa=m.group(1).split(",");
				}
			}
			if (pa!=null&&pa.length>0) {
				for (String p:pa) {
					switch (p.toLowerCase()) {
					case "werte":
					case "w":
						printwerte=true;break;
					}
				}
			}
			printmode = new SchaltungsPrintMode(printwerte, false, false, false);
			zp.calcS(printmode);
			// Example: getSh()=10 with SM=20 gives width (200+20)*2=440; height uses getSb() the
			// same way.
			width=(zp.getSh()*SM+SM)*2;
			height=(zp.getSb()*SM+SM)*2;
		} else if (params.toLowerCase().startsWith("bode")||params.toLowerCase().startsWith("bodediagramm")) {
			mode=Zp.BODE;
			width=2000;
			height=1000;
			zp.calcZBR();
			for (MatchResult m:RegExp.findMatches("^[bB][oO][dD][eE]\\s+([^\\s]+.*)", params)) {
				pa=m.group(1).split(",");
			}
			for (MatchResult m:RegExp.findMatches("^[bB][oO][dD][eE][dD][iI][aA][gG][rR][aA][mM][mM]\\s+([^\\s]+.*)", params)) {
				pa=m.group(1).split(",");
			}
			// The first option names the plotted quantity as "U" or "I" plus a component name; a
			// match calls setUBR(1) or setIBR(1) and builds G from that component. Mode letters
			// are matched case-sensitively, e.g. "Bode UR1,F,w70" plots R1's voltage with mode
			// KF_F.
			if (pa!=null&&pa.length>0) {
				for (Zweipol zx:zp.getBauteilListe()) {
					if (pa[0].startsWith("U")) {
						if (pa[0].equals("U"+zx.getName())) {
							zp.setUBR(1);
							G= new daten.math.complex.Transfer(zx.getBRU());
						}
					} else if (pa[0].startsWith("I")) {
						if (pa[0].equals("I"+zx.getName())) {
							zp.setIBR(1);
							G= new daten.math.complex.Transfer(zx.getBRI());
						}
					}
				}
				for (String p:pa) {
					switch (p) {
					case "B":
					case "BF": bodeMode=Transfer.BF_F;break;
					case "F": bodeMode=Transfer.KF_F;break;
					case "W":
					case "WF": bodeMode=Transfer.WF_F;break;
					case "O": bodeMode=Transfer.KF_W;break;
					case "BO": bodeMode=Transfer.BF_W;break;
					case "WO": bodeMode=Transfer.WF_W;break;
					}
				}
			}
			if (G!=null) {
				G.calcFrequ();
			}
		} else if (params.toLowerCase().startsWith("zd")||params.toLowerCase().startsWith("zeigerdiagramm")) {
			// Phasor options are reset on every call; rand is the margin in pixels and size is the
			// target extent of the diagram.
			mode=Zp.ZEIGERDIAGRAMM;
			ZDMode=ZEIGERDIAGRAMMMODE.UI;
			legend=true;
			scale=true;
			int rand=10;
			int size=500;
			for (MatchResult m:RegExp.findMatches("^[zZ][dD]\\s+([^\\s]+.*)", params)) {
				pa=m.group(1).split(",");
			}
			for (MatchResult m:RegExp.findMatches("^[zZ][eE][iI][gG][eE][rR][dD][iI][aA][gG][rR][aA][mM][mM]\\s+([^\\s]+.*)", params)) {
				pa=m.group(1).split(",");
			}
			java.util.Hashtable<String, String> sichtbarkeit=new java.util.Hashtable<String, String>();
			boolean sichtmode=false;
			Double w;
			boolean fParam=false;
			double U,I=0,f;
			VarHash vars=q.getVars();
			// U defaults to 1 and f to 50 when the question lacks those variables.
			if (vars.getErgebnis("U"+zp.getName())!=null) {
				U=vars.getErgebnis("U"+zp.getName()).toDouble();
			} else U=1;
			if (vars.getErgebnis("f")!=null) {
				f=vars.getErgebnis("f").toDouble();
			} else f=50;
			if (pa!=null&&pa.length>0) {
				for (String p:pa) {
					// A visibility list "P(a,b,c)" is split by the comma split into "P(a", "b",
					// "c)": the first token starts sichtmode and the token ending in ")" ends it.
					// Other options are not recognised while sichtmode is on.
					if (sichtmode) {// wir sind in der Parameterliste für die Sichtbarkeit
						if (p.matches("^.*\\)$")) { // Ende erreicht
							sichtmode=false;
							CalcableWS.putSichtbarkeit(p.substring(0, p.length()-1), sichtbarkeit);
						} else {
							CalcableWS.putSichtbarkeit(p, sichtbarkeit);
						}
					} else {
						if (p.equalsIgnoreCase("nolegend")) {
							legend=false;
						} else if (p.equalsIgnoreCase("noscale")) {
							scale=false;
						} else {
							switch (p) {
							case "U": ZDMode=ZEIGERDIAGRAMMMODE.U;break;
							case "I": ZDMode=ZEIGERDIAGRAMMMODE.I;break;
							}
							w=parameterWert(p,"U");
							if (w!=null) U=w;
							w=parameterWert(p,"I");
							if (w!=null) I=w;
							w=parameterWert(p,"f");
							if (w!=null) {f=w; fParam=true;}
							w=parameterWert(p,"S");
							if (w!=null) {
								int sz=w.intValue();
								// The requested size is clamped to 100..10000 pixels.
								if (sz<100) sz=100;
								if (sz>10000) sz=10000;
								size=sz;
							}
							// "P(a" opens a multi-item list, while a one-item "P(a)" matches the
							// second pattern; "P(" and ")" are stripped before the name is stored.
							if (p.matches("^P\\([^\\)]+$")) { // Beginne mit P(
								// LEERZEICHEN AM ENDE NICHT MÖGLICH!!!
								sichtmode=true;
								CalcableWS.putSichtbarkeit(p.substring(2,p.length()), sichtbarkeit);
							} else if (p.matches("^P\\([^\\)]+\\)$")) { // beginnt mit P(
								// LEERZEICHEN AM ENDE NICHT MÖGLICH!!!
								CalcableWS.putSichtbarkeit(p.substring(2,p.length()-1), sichtbarkeit);
							}
						}
					}
				}
			}
			if (!fParam&&vars.getErgebnis("f")!=null) f=vars.getErgebnis("f").toDouble();
			zp.calcZ(f);
			zp.setU(U);
			if (I!=0) zp.setI(I);
			zp.calcOff();
			// An empty visibility table is passed as null.
			if (sichtbarkeit.keySet().size()==0) sichtbarkeit=null;
			zp.ZeigerdiagrammSichtbarkeit(sichtbarkeit);
			Bounds bU=zp.getBoundsU();
			Bounds bI=zp.getBoundsI();
			// Each scale is size divided by the data span; the smaller axis scale wins so the plot
			// fits in size×size. Example: x from -2 to 8, y from -1 to 4, size 500 gives MUx=50,
			// MUy=100, MU=50 px/V.
			double MUx=size/(bU.maxx-bU.minx);
			double MUy=size/(bU.maxy-bU.miny);
			if (MUx<MUy) MU=MUx; else MU=MUy;
			double MIx=size/(bI.maxx-bI.minx);
			double MIy=size/(bI.maxy-bI.miny);
			if (MIx<MIy) MI=MIx; else MI=MIy;
			int mi;
			// The origin puts the minimum x at the left margin and the maximum y at the top
			// margin, since screen y grows downward. Example: MU=50, minx=-2, maxy=4 gives Ox=110,
			// Oy=210.
			if (ZDMode==ZEIGERDIAGRAMMMODE.I) {
				Ox=(int)(rand-bI.minx*MI);
				Oy=(int)(rand+bI.maxy*MI);
			} else {
				Ox=(int)(rand-bU.minx*MU);
				Oy=(int)(rand+bU.maxy*MU);
			}
			// Keeps the origin below the scale bars that paint draws at y=10 and y=30.
			if (Oy<50) Oy=50; // das sollte getestet werden!!!
			// The canvas starts at 100×100 and only grows in the checks below.
			width=100;
			height=100;
			// -- U überprüfen --
			if (ZDMode==ZEIGERDIAGRAMMMODE.U||ZDMode==ZEIGERDIAGRAMMMODE.UI) {
				mi=Ox+(int)(bU.minx*MU);
				if (mi<rand) Ox=Ox-mi+rand;
				mi=Oy-(int)(bU.maxy*MU);
				if (mi<rand+35) Oy=Oy-mi+rand+35;  // hier 35 wegen word-wrap
			}
			if (ZDMode==ZEIGERDIAGRAMMMODE.I||ZDMode==ZEIGERDIAGRAMMMODE.UI) {
				mi=Ox+(int)(bI.minx*MI);
				if (mi<rand) Ox=Ox-mi+rand;
				mi=Oy-(int)(bI.maxy*MI);
				if (mi<rand+35) Oy=Oy-mi+rand+35; // hier 35 wegen word-wrap
			}
			// Width and height grow to the right and bottom extents plus rand. Continuing the
			// example, maxx=8 gives 110+400=510, so width becomes 520.
			if (ZDMode==ZEIGERDIAGRAMMMODE.U||ZDMode==ZEIGERDIAGRAMMMODE.UI) {
				mi=Ox+(int)(bU.maxx*MU);
				if (mi>width-rand) width=mi+rand;
				mi=Oy-(int)(bU.miny*MU);
				if (mi>height-rand) height=mi+rand;
			}
			if (ZDMode==ZEIGERDIAGRAMMMODE.I||ZDMode==ZEIGERDIAGRAMMMODE.UI) {
				mi=Ox+(int)(bI.maxx*MI);
				if (mi>width-rand) width=mi+rand;
				mi=Oy-(int)(bI.miny*MI);
				if (mi>height-rand) height=mi+rand;
			}
		} else if (params.toLowerCase().startsWith("ok")||params.toLowerCase().startsWith("ortskurve")) {
			// The locus view uses the same quantity selection as Bode but has no mode letters, and
			// it calls calcBode after calcFrequ.
			mode=Zp.ORTSKURVE;
			width=2000;
			height=1000;
			zp.calcZBR();
			for (MatchResult m:RegExp.findMatches("^[oO][kK]\\s+([^\\s]+.*)", params)) {
				pa=m.group(1).split(",");
			}
			for (MatchResult m:RegExp.findMatches("^[oO][rR][tT][sS][kK][uU][rR][vV][eE]\\s+([^\\s]+.*)", params)) {
				pa=m.group(1).split(",");
			}
			if (pa!=null&&pa.length>0) {
				for (Zweipol zx:zp.getBauteilListe()) {
					if (pa[0].startsWith("U")) {
						if (pa[0].equals("U"+zx.getName())) {
							zp.setUBR(1);
							G= new daten.math.complex.Transfer(zx.getBRU());
						}
					} else if (pa[0].startsWith("I")) {
						if (pa[0].equals("I"+zx.getName())) {
							zp.setIBR(1);
							G= new daten.math.complex.Transfer(zx.getBRI());
						}
					}
				}
			}
			if (G!=null) {
				G.calcFrequ();
				G.calcBode();
			}
		} else {
			mode=Zp.UNKNOWN;
		}
		// In every view a token "w<digits>" sets the image width percentage, clamped to 1..100; a
		// bare "w" does not match here.
		if (pa!=null&&pa.length>0) for (String p: pa) {
			for (MatchResult m:RegExp.findMatches("^[wW](\\d+)\\s*$",p)) {
				ImageWidthProzent=Integer.parseInt(m.group(1));
				if (ImageWidthProzent<1) ImageWidthProzent=1;
				if (ImageWidthProzent>100) ImageWidthProzent=100;
			}
		}
	}

	public Zp(String name, String params) {
		super(name, params);
		// Double quotes are removed from the config before parsing; a parse failure leaves zp null
		// without any message.
		config=config.replaceAll("\\\"", "");
		if (zpparser==null) {
			try {
				zpparser=new ZPParser();
			} catch (Exception e1) {
				System.out.println("Parser kann nicht initialisiert werden!!");
				e1.printStackTrace();
			}
		}
		try {
			zp=zpparser.parseZweipol(config);
		} catch (Exception e) {
		}
	}

	/**
	 * R, Z, L and C components with value 0 first get 1e-12, then the question variable under
	 * their origin name if one exists, so none is left at zero; lookup errors are ignored.
	 */
	protected void setWerte(VarHash vars) {
		for (Zweipol zx: zp.getBauteilListe()) {
			if (zx.getName().startsWith("R")||
					zx.getName().startsWith("Z")|| // Impedanz
					zx.getName().startsWith("L")||
					zx.getName().startsWith("C") ) { // Kapazität
				if (zx.getBTwert()==0) zx.setBTWert(new CalcDouble(1e-12));
				try {
					CalcErgebnis x=vars.getErgebnis(zx.getOriginName());
					if (x!=null) zx.setBTWert(x);
				} catch (Exception e) {}			}
		}
	}

	/**
	 * Ermittelt die Maxima-Datensätze für eine numerische Berechnung der exakten Darstellung
	 */
	protected String getMaximaAngabe(VarHash vars) {
		// Looks values up by component name, not origin name, and skips components without a
		// value. Example: "A:[R1=1000.0,C1=1.0E-6]", or "A:[]" when none match.
		String m="A:";
		String sp="[";
		for (Zweipol zx: zp.getBauteilListe()) {
			if (!zx.getName().startsWith("R")&&
					!zx.getName().startsWith("L") &&
					!zx.getName().startsWith("C")) {
				continue;
			}
			CalcErgebnis e=vars.getErgebnis(zx.getName());
			Double x=e!=null?e.toDouble():null;
			if (x!=null) {
				m+=sp+zx.getName()+"="+x;
				sp=",";
			}
		}
		if (sp.equals("[")) {
			m+="[]";
		} else {
			m+="]";
		}
		return m;
	}

	/**
	 * The script is the network description, the value list A, and Ges divided by the supply
	 * voltage or current (e.g. "Ges:UR1/U1$"), then evaluated with A and simplified. A timeout
	 * yields an empty string, and the session is closed in both cases.
	 */
	private String getTransferString(String params, Question q, String ges, VarHash vars) {
		String m;
		m=getMaxima(params,q);
		m+="$"+getMaximaAngabe(vars)+"$";
		if (ges.startsWith("U")) {
			m+="Ges:"+ges+"/U"+zp.getName()+"$"; // Abrufen des Spannungsteilers
		} else if (ges.startsWith("I")) {
			m+="Ges:"+ges+"/I"+zp.getName()+"$"; // Abrufen des Stromteilers
		} else {
			m+="Ges:"+ges+"$";		
		}
		m+="standard_form(ratsimp(ev(Ges,A)),3)";
		System.out.println("Maxima:"+m);
		CalcMaxima maxima=new CalcMaxima(CalcMaxima.PARSER.MAXIMA,false, q);
		try {
			m=maxima.execute(m).getOut();
		} catch (MaximaTimeoutException e) {
			m="";
		}
		maxima.close();
		System.out.println("liefert:"+m);
		return m;
	}

	public Transfer getTransfer(String params, Question q, String ges, VarHash vars) {
		// The Maxima result is parsed as a transfer function in the variable s.
		return daten.math.complex.Transfer.parseString("s",getTransferString(params,q,ges,vars));
	}

	public Zweipol getZp() {
		return zp;
	}

	public void setZp(Zweipol zp) {
		this.zp = zp;
	}

	@Override
	public Vector<String[]> getImageTemplates() {
		Vector<String[]> ret=new Vector<String[]>();
		String gs="[PIG "+getName()+" \"";
		String ge="\"/]";	
		ret.add(new String[] { "Schaltung",  gs + "S W,w50" + ge , "Params: W..mit Werten"});
		// Bode and locus templates use the first component's name; an empty component list throws,
		// and the empty catch skips only those two, so the phasor template is still added.
		if (zp!=null&&zp.isLinear()) {
			try {
				String bt=zp.getBauteilListe().get(0).getName();
				ret.add(new String[] { "Bodediagramm",  gs + "Bode U"+bt+",F,w70" + ge , "Params:F..Frequenzskala,O..Kreisfrequenzskala,W..Winkel,B..Betrag"});
				ret.add(new String[] { "Ortskurve",  gs + "OK U"+bt+",w70" + ge , "Frequenzgangs-Ortskurve von Strom oder Spannung bezogen auf Eingangs-Strom oder Spannung"});
			} catch (Exception e) {}
			ret.add(new String[] { "Zeigerdiagramm",  gs + "ZD w70" + ge , "Params: U..nur Spannungen,I..nur Ströme"});
		}
		return ret;
	}

}

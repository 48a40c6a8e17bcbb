/*
 * Parses the plugin's configuration text into a DSSchaltung through one parser shared by all
 * instances, then serves that circuit as question text, datasets, variable names, Maxima input, a
 * drawing of the circuit or a Zeigerdiagramm, and single voltages or currents for formulas.
 * parseDrawParams must run before paint: it sets the mode, scale factors, origin and image size
 * that paint reads, and paint shows an error while the mode is UNKNOWN. The renaming of the
 * reduced two-pole to "e" and of a trailing LL element to "a" is shared state, saved in SUe and
 * SUa and undone by paint after drawing.
 */
package plugins.schaltung;

import daten.database.Question;
import daten.math.CalcMaxima;
import daten.math.VarHash;
import daten.math.Werte;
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
import daten.plugins.drehstrom.DSParser;
import daten.plugins.drehstrom.DSSchaltung;
import daten.plugins.elektrotechnik.Bounds;
import daten.plugins.elektrotechnik.CalcableWS;
import daten.plugins.zweipol.ZPParser;
import daten.plugins.zweipol.Zweipol;
import daten.tools.RegExp;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

public class Dsr extends QuestionPlugin
{
	/**
	 * Chosen by parseDrawParams from the parameter prefix; UNKNOWN makes paint draw only an error
	 * message.
	 */
	private enum PRINTMODE {UNKNOWN,SCHALTUNG,ZEIGERDIAGRAMM};

	/**
	 * Static, so it is created once by the first constructor call and reused by every later
	 * instance.
	 */
	protected static DSParser dsparser=null;
	protected DSSchaltung circuit;
	protected PRINTMODE mode=PRINTMODE.UNKNOWN;
	/**
	 * Grid unit in pixels: the circuit image is (getSb()*SM+SM)*2 wide, so with getSb()=10 it is
	 * (200+20)*2 = 440 px.
	 */
	protected int SM=20;
	protected boolean printwerte=false;
 	private CalcableWS.ZEIGERDIAGRAMMMODE ZDMode=CalcableWS.ZEIGERDIAGRAMMMODE.UI;

 	/**
 	 * Pixels per volt and per ampere, recomputed by parseDrawParams as the diagram size divided by
 	 * the wider extent of the voltage or current bounds.
 	 */
 	private double MU;
 	private double MI;
 	/**
 	 * Pixel position of the diagram origin, kept at least a margin away from the image edges.
 	 */
 	private int Ox;
 	private int Oy;
 	private boolean legend=true;
 	private boolean scale=true;

 	/**
 	 * Names held before the reduced two-pole and the trailing LL element are renamed to "e" and
 	 * "a", so paint can restore them.
 	 */
 	private String SUe="";
 	private String SUa="";

 	/**
 	 * Overrides taken from diagram parameters; f equal to 0 means the frequency comes from the
 	 * question or defaults to 50.
 	 */
 	private double f;
 	private Complex I;
 	private Complex U;

 	 SchaltungsPrintMode printmode = new SchaltungsPrintMode(false,false,false,false);

	/**
	 * A parse failure leaves circuit null, and every other method checks for that or catches the
	 * resulting exception.
	 */
	public Dsr(String name,String params)
	{
		super(name,params);

		// Removes every double quote from the configuration before parsing.
		this.config=this.config.replaceAll("\\\"", "");

		if(dsparser==null)
		{
			try {dsparser=new DSParser();} catch (Exception e1) {System.out.println("Parser kann nicht initialisiert werden!!");e1.printStackTrace();}
		}
		try {
			circuit=dsparser.parseDSSchaltung(this.config);
		} catch (Exception e) {circuit=null;}
	}

	@Override
	public String getAngabe(String params)
	{
		if(circuit==null)	return "";

		String ret="";
		ret=circuit.getAngabe(params);
		// Appends a placeholder for the frequency dataset that generateDatasets adds.
		ret+=", $f={f}$";
		return ret;
	}

	@Override
	public void generateDatasets(Question q)
	{
		if(circuit!=null)
		{
			circuit.generateDatasets(q);
			// The frequency is always added as a fixed dataset of 50 Hz next to the circuit's own
			// datasets.
			q.addDataset("f","50","Hz");
		}
	}

	@Override
	public Vector<String> getVars()
	{
		// Any exception, including a null circuit, yields an empty list; otherwise "f" is appended
		// to the circuit's variables.
		try
		{
			Vector<String> ret=circuit.getVars();
			ret.add("f");
			return ret;
		}
		catch(Exception ex){return new Vector<String>();}
	}

	@Override
	public String getHTML(String params,Question q) {return "HTML wird von DSR <b>nicht</b> unterst\u00fctzt!<br>";}

	@Override
	public String getHelp()
	{
		// Help is two HTML resources, named from the plugin class path with dots turned into
		// slashes plus "1.html" and "2.html", around the parser's own help.
		String ret=getHelpMessageFromResource(QuestionPlugin.getPluginClassName(getTempTyp()).replaceAll("\\.", "/")+"1.html")+"\n";
		ret+=dsparser.getHelp();
		ret+=getHelpMessageFromResource(QuestionPlugin.getPluginClassName(getTempTyp()).replaceAll("\\.", "/")+"2.html")+"\n";
		return ret;
	}

	@Override
	public void paint(Graphics2D g)
	{
		if(circuit==null) {this.paintFehler(g,"Schaltung konnte nicht interpretiert werden!");return;}

		// Kept so the thinner original stroke can be restored after the thick scale bars.
		java.awt.Stroke sa=g.getStroke();

		g.setColor(Color.white);
		g.fillRect(0,0,width,height);

		switch (mode)
		{
			case SCHALTUNG:
		        g.setStroke(new java.awt.BasicStroke(2.0f));
				circuit.paintS(g,0,0,SM*2,printmode,0);
				break;
			case ZEIGERDIAGRAMM:
		        g.setStroke(new java.awt.BasicStroke(2.0f));
		        g.setFont(new Font(g.getFont().getFamily(), g.getFont().getStyle(), 15));

		        if(circuit.isPassivRechts())
		        {
					Zweipol Zp=circuit.getZpRed();
					Zp.paintZeigerdiagramm(g,Ox,Oy,MU,MI,legend,ZDMode);

					// Scale bar length is a power of ten from the truncated log10 of 50/MU,
					// doubled once if the bar would be under 100 px; for MU=3: 50/3=16.7, log
					// 1.22, so 10, 30 px is short, so 20 V over 60 px.
					double UE=Math.pow(10, (int)Math.log10(50/MU));
					if(UE*MU<100) UE=UE*2;
					double IE=Math.pow(10, (int)Math.log10(50/MI));
					if(IE*MI<100) IE=IE*2;

			        //Skale
					if(scale)
					{
						g.setColor(Color.blue);
						g.setStroke(new java.awt.BasicStroke((float)5));
						g.drawLine(10, 10, 10+(int)(UE*MU), 10);
						g.drawString(Werte.w2s(UE)+"V",10+(int)(UE*MU)+5, 15);
						g.setColor(Color.red);
						g.drawLine(10, 30, 10+(int)(IE*MI), 30);
						g.drawString(Werte.w2s(IE)+"A",10+(int)(IE*MI)+5, 35);
					}


					g.setStroke(sa);

					// Restores the names replaced in parseDrawParams, after the diagram has been
					// drawn with "e" and "a".
					if(circuit.isZweipol()) circuit.getZpRed().setName(SUe);
					if (circuit.getZ().size() > 1)
	                {
	                    Zweipol zz1 = circuit.getZ(circuit.getZ().size() - 2);
	                    if (zz1.getType() == Zweipol.ZPType.LL)
	                    	zz1.setName(SUa);
	                }
		        }
				else paintFehler(g,"Zeigerdiagramm ist nur bei passiven Zweipolen m\u00f6glich!!");

				break;
			default: paintFehler(g,"PIG-Parameter konnten nicht verarbeitet werden!");break;

		}

	}

	/**
	 * A null or empty parameter, or one starting with "s", selects the circuit drawing; "zd" or
	 * "zeigerdiagramm" selects the diagram; anything else leaves the mode UNKNOWN.
	 */
	@Override
	public void parseDrawParams(String params,Question q)
	{
		VarHash vars=q.getMVars();
		mode=PRINTMODE.UNKNOWN;

		if(circuit==null) return;

		String pa[]=null;

		// Component values are loaded from the question before either mode calculates the circuit.
		setWerte(q);

		if(params!=null && params.length()>=1 && params.toLowerCase().startsWith("s")==false && params.toLowerCase().startsWith("schaltung")==false)
		{
			if(params.toLowerCase().startsWith("zd") || params.toLowerCase().startsWith("zeigerdiagramm"))
			{
				//Es muss das Zeigerdioagramm berechnet werden!!!!!!
				mode=PRINTMODE.ZEIGERDIAGRAMM;

				if(circuit.isZweipol())
				{
					Zweipol ZpC=null;

					ZpC=circuit.getZpRed();
					boolean underline=false;

					legend=true;
					scale=true;

					ZDMode=CalcableWS.ZEIGERDIAGRAMMMODE.UI;

					// Margin in pixels and default target extent of the diagram, the latter
					// changeable with the S parameter.
					int rand=40;

					int size=500;

					if(circuit.isZweipol())
					{
						// The input voltage is labelled "e", or with the source's name if there is
						// a source; the old name goes into SUe.
						SUe=ZpC.getName();
						ZpC.setName("e"); 										//Spannung an Zweipol zuweisen
						if(circuit.getQuelle()!=null)ZpC.setName(circuit.getQuelle().getName()); //Quelle hat Priorit\u00e4t
					}
				   	if (circuit.getZ().size() > 1)
				   	{
						Zweipol zz1 = circuit.getZ(circuit.getZ().size() - 2);
		                if (zz1.getType() == Zweipol.ZPType.LL)
		                {
		                	SUa=zz1.getName();
		                	zz1.setName("a");
		                }
				   	}

					// Takes the comma list after "ZD " or "Zeigerdiagramm "; "ZD w70,U,P(Ue,Ie)"
					// gives ["w70","U","P(Ue","Ie)"].
					for (MatchResult m : RegExp.findMatches("^[zZ][dD]\\s+([^\\s]+.*)", params))
			    		pa=m.group(1).split(",");
					for (MatchResult m : RegExp.findMatches("^[zZ][eE][iI][gG][eE][rR][dD][iI][aA][gG][rR][aA][mM][mM]\\s+([^\\s]+.*)", params))
			    		pa=m.group(1).split(",");
					Hashtable<String, String> sichtbarkeit = new Hashtable<String, String>();
					Hashtable<String, String> einzelSichtbarkeit = new Hashtable<String, String>();

					// Splitting at commas breaks a P(...) group apart; sichtmode collects the
					// following items until one ends in ")", so "P(Ue" adds "Ue" and "Ie)" adds
					// "Ie".
					boolean sichtmode=false;
					boolean printnames=true;
					if(pa!=null && pa.length>0)
						for(String p:pa)
						{
							if(sichtmode)
							{
								if(p.matches("^.*\\)$")==true)
									{sichtmode=false; CalcableWS.putSichtbarkeit(p.substring(0,p.length()-1), sichtbarkeit);}
								else
									{CalcableWS.putSichtbarkeit(p, sichtbarkeit);}
							}
							else
							{
								if(p.equalsIgnoreCase("nolegend")) {legend=false;continue;}
								if(p.equalsIgnoreCase("noscale")) {scale=false;continue;}

								// Items matching a component name pattern go to the per-element
								// visibility map and skip all further checks.
								if(Zweipol.ZPnamePattern.matcher(p).find()) {CalcableWS.putSichtbarkeit(p, einzelSichtbarkeit);continue;}

								// Case sensitive; "c" and "u" both turn on underlining.
								switch(p)
								{
									case "U":ZDMode=CalcableWS.ZEIGERDIAGRAMMMODE.U;break;
									case "I":ZDMode=CalcableWS.ZEIGERDIAGRAMMMODE.I;break;
									case "n":printnames=false;break;
									case "c": underline=true;break;
									case "u": underline=true;break;
								}

								Double w;
								if( (w=this.parameterWert(p, "U"))!=null)U=new Complex(w);
								if( (w=this.parameterWert(p, "I"))!=null)I=new Complex(w);
								if( (w=this.parameterWert(p, "f"))!=null)f=w;
								// Size is clamped to 100..10000, so S50 becomes 100.
								if( (w=this.parameterWert(p, "S"))!=null) {int sz=w.intValue();if(sz<100) sz=100;if(sz>10000) sz=10000;size=sz;}
								if(p.matches("^P\\([^\\)]+$")==true) {sichtmode=true; 					CalcableWS.putSichtbarkeit(p.substring(2,p.length()), sichtbarkeit);}
								if(p.matches("^P\\([^\\)]+\\)$")==true) {CalcableWS.putSichtbarkeit(p.substring(2,p.length()-1), sichtbarkeit);}
							}
						}
					// Stored on the enum constant itself, so these flags stay on that constant
					// until set again.
					ZDMode.underline=underline;
					ZDMode.printnames=printnames;
			        this.calculateCircuit(ZpC,vars);
			        ZpC.calcOff();

			        // An empty visibility map is passed as null.
			        if(sichtbarkeit.keySet().size()==0) sichtbarkeit=null;
			        circuit.ZeigerdiagrammSichtbarkeit(sichtbarkeit);
			        circuit.ZeigerdiagrammSetSichtbarkeit(einzelSichtbarkeit);

			        Bounds bU=ZpC.getBoundsU();
			        Bounds bI=ZpC.getBoundsI();

			        //Skalierung errechenen
			        double MUx=size/(bU.maxx-bU.minx);
			        double MUy=size/(bU.maxy-bU.miny);

			        if(MUx<MUy) this.MU=MUx; else this.MU=MUy;

			        double MIx=size/(bI.maxx-bI.minx);
			        double MIy=size/(bI.maxy-bI.miny);

			        if(MIx<MIy) this.MI=MIx; else this.MI=MIy;

			        // The origin puts minx at the margin and maxy at the margin from the top,
			        // since y grows downward; the example gives Ox=40+25=65 and Oy=40+125=165.
			        if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I)
			        {
				        Ox=(int)(rand-bI.minx*MI);
				        Oy=(int)(rand+bI.maxy*MI);
			        }
			        else
			        {
				        Ox=(int)(rand-bU.minx*MU);
				        Oy=(int)(rand+bU.maxy*MU);
			        }

			        // Keeps the origin at least 50 px below the top edge.
			        if(Oy<50) Oy=50;


			        // The image starts at 100x100 and only grows below to fit the shown
			        // quantities.
			        width=100;
			        height=100;

			        int mi;
			        // Shifts Ox right until the leftmost shown point sits at least rand from the
			        // left edge.
			        if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI)
				    {mi=Ox+(int)(bU.minx*MU); if(mi<rand)							{Ox=Ox-mi+rand;}}
			        if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI)
				    {mi=Ox+(int)(bI.minx*MI); if(mi<rand)							{Ox=Ox-mi+rand;}}

			        // Shifts Oy down so the topmost point keeps rand+35 px, leaving room for the
			        // scale bars drawn at y 10 and 30.
			        if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI)
					{mi=Oy-(int)(bU.maxy*MU); if(mi<rand+35)						{Oy=Oy-mi+rand+35;}}
			        if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI)
					{mi=Oy-(int)(bI.maxy*MI); if(mi<rand+35)						{Oy=Oy-mi+rand+35;}}

			        // Widens the image to the rightmost point plus rand; in the example
			        // 65+190*2.5=540, so width 580.
			        if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI)
			        	{mi=Ox+(int)(bU.maxx*MU); if(mi>width-rand)						{width=mi+rand;}}
			        if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI)
			    		{mi=Ox+(int)(bI.maxx*MI); if(mi>width-rand)						{width=mi+rand;}}

			        // Grows the height to the lowest point plus rand; in the example
			        // 165+50*2.5=290, so height 330.
			        if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI)
					{mi=Oy-(int)(bU.miny*MU); if(mi>height-rand)					{height=mi+rand;}}
			        if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI)
					{mi=Oy-(int)(bI.miny*MI); if(mi>height-rand)					{height=mi+rand;}}
				}
			}
		}
		else
		{
			Zweipol ZpC=null;

			mode=PRINTMODE.SCHALTUNG;
			ZpC=circuit.getZpRed();
			printwerte=false;
			// "S w50" or "Schaltung w,w50" gives the comma list; only "w" or "werte" switches on
			// printed values.
			if(params!=null && params.length()>0)
			{
				for (MatchResult m : RegExp.findMatches("^[sS]\\s+([^\\s]+.*)", params))
		    		pa=m.group(1).split(",");
				for (MatchResult m : RegExp.findMatches("^[sS][cC][hH][aA][lL][tT][uU][nN][gG]\\s+([^\\s]+.*)", params))
		    		pa=m.group(1).split(",");
			}
			if(pa!=null && pa.length>0 )
				for(String p:pa)
					switch (p.toLowerCase())
					{
					    case "w":printwerte=true;break;
					    case "werte":printwerte=true;break;
					}

			// calcS runs with the final print mode before the grid size is read for width and
			// height.
			printmode= new SchaltungsPrintMode(printwerte,false,false,circuit.UIunderline);
			circuit.calcS(printmode);
			width=(circuit.getSb()*SM+SM)*2;
			height=(circuit.getSh()*SM+SM)*2;

			// Calculation errors are ignored so the circuit can still be drawn.
			try {this.calculateCircuit(ZpC, vars);} catch (Exception ex) {}
		}

		// An item "w<digits>" in either mode sets the image width percentage, clamped to 1..100,
		// so w150 becomes 100; the last match wins.
		if(pa!=null && pa.length>0)
			for(String p:pa)
				for (MatchResult m : RegExp.findMatches("^[wW](\\d+)\\s*$", p))
				{
					ImageWidthProzent=Integer.parseInt(m.group(1));
					if(ImageWidthProzent<1)ImageWidthProzent=1;
					if(ImageWidthProzent>100)ImageWidthProzent=100;
				}
	}

	private void calculateCircuit(Zweipol Zp,VarHash vars)
	{
		// Frequency precedence: the f parameter if nonzero, else the question variable f, else 50.
		double fz=f;
		if(fz==0) fz=(vars.getErgebnis("f")!=null) ? vars.getErgebnis("f").toDouble() : 50;
		Zp.calcZ(fz);
		Zp.setU(U);
		// A current is imposed only when one was given as a parameter.
		if(I!=null)
			Zp.setI(I);
	}

    protected void setWerte(Question q)
    {
		// Only components whose names start with R, Z, L, Q or C are given values.
		for(Zweipol zx:circuit.getBauteilListe())
			if(zx.getName().startsWith("R") || zx.getName().startsWith("Z") || zx.getName().startsWith("L") || zx.getName().startsWith("Q") || zx.getName().startsWith("C"))
			{
				// A zero value becomes 1e-12 first, and stays so if the question has no value or
				// the lookup throws.
				if(zx.getBTwert()==0)  zx.setBTWert(new CalcDouble(0.000000000001));
				try
				{
					String name= zx.getOriginName();
					CalcErgebnis x=getWert(name,q);
					if(x!=null) zx.setBTWert(x);
				}
				catch(Exception e1){}
			}
    }


	//s.g. Maxima erzeugen!!!
	protected String getMaximaAngabe(VarHash vars)
	{
		// Builds a Maxima substitution list such as "A:[R1=100.0,L1=0.02]" from R, L and C
		// components with known values, or "A:[]" when there are none.
		String m="A:";
		String sp="[";
		for(Zweipol zx:circuit.getBauteilListe())
			if(zx.getName().startsWith("R") || zx.getName().startsWith("L") || zx.getName().startsWith("C"))
			{
				CalcErgebnis ex=vars.getErgebnis(zx.getName());
				Double x=(ex!=null) ? ex.toDouble() : null;
				if(x!=null)
				{

						m+=sp+zx.getName()+"="+x;
						sp=",";
				}
			}

		if(sp.equals("[")) m+="[]";
		else m+="]";

		return m;
	}

	private String getTransferString(String params,Question q,String ges,VarHash vars)
	{
		//Ausfuehren der Prog aus q:
		String m = getMaxima(params,q);

		//TODO verbessern und Vereinheitlichen!!!!
		//TODO Vorausberechnen von R,L,Z,...
		// Variablen Rxy durch Zahlen ersetzen

		m+="$"+getMaximaAngabe(vars)+"$";

		// Voltages are divided by Ue and currents by Ie, so "UR1" gives "Ges:UR1/Ue$"; other names
		// stay absolute.
		if(ges.startsWith("U")) m+="Ges:"+ges+"/Ue$";
		else if(ges.startsWith("I")) m+="Ges:"+ges+"/Ie$";
		else m+="Ges:"+ges+"$";

		// Substitutes the values into Ges, simplifies the rational expression and formats it.
		m+="standard_form(ratsimp(ev(Ges,A)),3)";

        System.out.println("Maxima:"+m);

        CalcMaxima maxima = new CalcMaxima(CalcMaxima.PARSER.MAXIMA, false, q);
        // A timeout yields an empty result; the Maxima session is closed in both cases.
        try	{m = maxima.execute(m).getOut();} catch (MaximaTimeoutException e) {m="";}
        maxima.close();

        System.out.println("liefert:"+m);
		return m;
	}


	public Transfer getTransfer(String params,Question q,String ges,VarHash vars)
	{
		// Reads the Maxima result as a transfer function in the variable s.
		return Transfer.parseString("s", getTransferString(params,q,ges,vars));
	}

	//TODO hier ist nicht aufger\u00e4umt:
	public DSSchaltung getCircuit() {return circuit;}
	public void setCircuit(DSSchaltung circuit) {this.circuit = circuit;}

	@Override
	public Vector<String[]> getImageTemplates()
	{
		// The circuit template is always present; a null circuit throws inside the try, leaving
		// only that entry.
		Vector<String[]> ret = new Vector<>();
		String gs="[PIG "+this.getName()+" \"";
		String ge="\"/]";
		ret.add(new String[] {"Schaltung", gs+"S w50"+ge, "Params: W..mit Werten"});
		try
		{
			// Bode and Ortskurve templates are offered only for a Vierpol, Zeigerdiagramm
			// templates only for a Zweipol.
			if(circuit.isVierpol())
				ret.add(new String[] {"Bodediagramm", gs+"Bode F,w70"+ge, "Params:F..Frequenzskala,O..Kreisfrequenzskala,W..Winkel,B..Betrag"});
			if(circuit.isVierpol())
				ret.add(new String[] {"Ortskurve", gs+"OK w70"+ge, "Frequenzgangs-Ortskurve von Strom oder Spannung bezogen auf Eingangs-Strom oder Spannung"});
			if(circuit.isZweipol())
			{
				ret.add(new String[] {"Zeigerdiagramm", gs+"ZD w70"+ge, "Params: U..nur Spannungen,I..nur Str\u00f6me,U5,f40,P(Ue,UR1)"});
				ret.add(new String[] {"Zeigerdiagramm Ue,Ie", gs+"ZD w70,P(Ue,Ie)"+ge, "Params: U..nur Spannungen,I..nur Str\u00f6me,U5,f40,P(Ue,UR1)"});
			}
		}
		catch (Exception e) {}

		return ret;
	}

	@Override
	public String getMaxima(String params,Question q)
	{
		if(circuit==null) return "";

		String ret="";
		// Returns the circuit's own Maxima text, or an empty string without a circuit.
		ret=circuit.getMaxima();
		return ret;
	}

    @Override
    public CalcErgebnis parserPlugin(VarHash vars,CalcParams cp,CalcErgebnis ... p)
    {
    	// In Maxima mode nothing is computed and null is returned.
    	if(cp.calcmode==CalcParams.CALCMODE.MAXIMA) return null;

    	// Expects exactly one string argument: "UR1" asks for the voltage and "IR1" for the
    	// current of component R1; all else throws.
    	if(p.length==1 && p[0] instanceof CalcString)
    	{
    		String pName=((CalcString) p[0]).toStringUnquoted().trim();

			String mode="";
			String btName="";
			Matcher m;

			if((m = patternU.matcher(pName)).find()) {btName = m.group("name"); mode="U";}
			if((m = patternI.matcher(pName)).find()) {btName = m.group("name"); mode="I";}

			// An empty component name, as in a bare "U", is rejected like a missing circuit.
			if(circuit==null || btName.length()<1 || mode.length()<1) throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
			if(circuit.isPassiv()==false)  throw new RuntimeException("Plugin WSR : Schaltung mit aktiven Komponenten kann nicht berechnet werden!");

			// Loads values and renames the input and output exactly as parseDrawParams does.
			setWerte(cp.q);

			if(circuit.isZweipol())
			{
				SUe=circuit.getZp().getName();
				circuit.getZp().setName("e"); 										//Spannung an Zweipol zuweisen
				if(circuit.getQuelle()!=null)circuit.getZp().setName(circuit.getQuelle().getName()); //Quelle hat Priorit\u00e4t
			}
		   	if (circuit.getZ().size() > 1)
		   	{
				Zweipol zz1 = circuit.getZ(circuit.getZ().size() - 2);
                if (zz1.getType() == Zweipol.ZPType.LL)
                {
                	SUa=zz1.getName();
                	zz1.setName("a");
                }
		   	}

		   	// Replaces the circuit's two-pole with its reduced form, so the change stays on the
		   	// circuit for later calls.
		   	circuit.setZp(circuit.getZp().reduceDraht().reduceSerPar());
    		Complex U;
			double I=0;
			// The input voltage comes from a variable "U" plus the two-pole's name if present,
			// else 1.
			if(vars.getErgebnis("U"+circuit.getZp().getName())!=null) {CalcErgebnis Ucalc=vars.getErgebnis("U"+circuit.getZp().getName());	Ucalc=Ucalc.optimize(vars,new CalcParams(ZielEinheit.OPTMODE.FULL)); U = Ucalc.toComplex();}
			else U = new Complex(1);

			if(circuit.getQuelle()!=null) //Spannungsquelle oder Stromquelle suchen
			{
				Zweipol Q=circuit.getQuelle();
				if(Q instanceof ZPParser.ZPU || Q instanceof ZPParser.ZPUw)  U = new Complex(Q.getBTwert());
				if(Q instanceof ZPParser.ZPUR || Q instanceof ZPParser.ZPUwR)  U = new Complex(-Q.getBTwert());
				if(Q instanceof ZPParser.ZPI) I = Q.getBTwert();
				if(Q instanceof ZPParser.ZPIR) I = -Q.getBTwert();
			}

			double f;
			if(vars.getErgebnis("f")!=null) f = vars.getErgebnis("f").toDouble();
			else f = 50;
			circuit.getZp().calcZ(f);
			circuit.getZp().setU(U);
			if(I!=0)
				circuit.getZp().setI(I);

			// The requested component is looked up by name after the whole circuit has been
			// calculated.
			Zweipol Zx= circuit.getZweipol(btName);
			if(Zx==null)  throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");

			CalcErgebnis ret=null;
			switch(mode)
			{
				// Current is returned with unit A, voltage with unit V.
				case "I":ret=new CalcComplexEinheit(Zx.getI(),Einheit.parseEinheit("A"));break;
				case "U":ret=new CalcComplexEinheit(Zx.getU(),Einheit.parseEinheit("V"));break;
			}
			if(ret!=null)return ret;
		}
		throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
    }

    /**
     * Each pattern keeps everything after the first letter as the component name, so "UR1" gives
     * "R1".
     */
    private static Pattern patternU  = Pattern.compile("^U(?<name>.*)$");
    private static Pattern patternI = Pattern.compile("^I(?<name>.*)$");
}

/*
 * Models an electronic circuit as a left-to-right chain of ELElement stages, built from a parsed
 * expression whose Separator arguments each become one stage. The constructor simplifies the
 * stages, gives their components unique names and wires each stage's input connectors to the
 * previous stage's outputs. The circuit then supplies random value ranges for free quantities,
 * writes a Maxima script that solves the circuit's equation systems, and lays out and paints the
 * chain. setSchaltungsParameter fills the per-stage paintU/paintI flags that calcS reads by index,
 * so it must run before calcS, and calcS must run before paintS because paintS uses the sizes and
 * rail positions calcS computes.
 */
package daten.plugins.elektronik;

import daten.database.Question;
import daten.math.parser.Element;
import daten.math.parser.Separator;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.CalcableEL;
import daten.plugins.elektrotechnik.Schaltung;
import daten.plugins.zweipol.ZPObjektVariable;
import daten.plugins.zweipol.Zweipol;
import daten.plugins.zweipol.Zweipol.PaintPfeil;

import static daten.plugins.SchaltungsPrintMode.POSITION.LINKS;
import static daten.plugins.SchaltungsPrintMode.POSITION.MITTE;
import static daten.plugins.SchaltungsPrintMode.POSITION.RECHTS;

import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stage 0 is treated as the input side (LINKS), the last stage as the output side (RECHTS) and all
 * others as MITTE when computing equations and layout.
 */
public class ELSchaltung extends Schaltung
{
	/**
	 * Height of the tallest stage in grid units; calcS recomputes it as the maximum of every
	 * stage's getSh().
	 */
	public int eSh=1;
	/**
	 * Number of grid rows above the stages taken by the Upos rail and the power rails; calcS
	 * resets and recounts it.
	 */
	public int pY=0;
	private double f;
	public Vector<ELElement> elElements;
	/**
	 * One flag per stage; a true entry at index i makes calcS reserve one extra column after stage
	 * i for a voltage label.
	 */
	Vector<Boolean> paintU;
	Vector<Boolean> paintI;
	/**
	 * After optimize this is the output connector set of the last stage; its gnd, Uneg, Upos and
	 * power rails are drawn across the whole circuit.
	 */
	public ELConnector connector;
	public boolean DIN=false;

	public ELSchaltung(Element e) throws Exception
	{
		paintU=new Vector<Boolean>();
		paintI=new Vector<Boolean>();
		elElements=new Vector<ELElement>();
		// Null arguments in a Separator are skipped, so empty slots in the expression do not
		// create stages.
		if(e instanceof Separator)
			for(Element arg:((Separator)e).getArguments())
			{
				if(arg!=null)
					elElements.add((ELElement)arg.getParseableObject());
			}
		else
			elElements.add((ELElement)e.getParseableObject());
		// This placeholder is replaced by optimize with the last stage's output connectors.
		connector=new ELConnector();
		optimize();
	}

	private void optimize()
	{
        // Bracket removal runs on every stage before any series/parallel reduction, so reduction
        // sees the flattened structure.
        for(int i = 0; i< elElements.size(); i++)
            elElements.get(i).delKlammern();
        for(int i = 0; i< elElements.size(); i++)
            elElements.get(i).reduceSerPar();
        HashSet<String> names=new HashSet<String>();
        HashSet<String> Vnames=new HashSet<String>();
        // All stages are scanned for names first, so that setNames in the next loop sees the
        // complete set and the shared names set keeps names unique across stages.
        for(int i = 0; i< elElements.size(); i++)
        	for(int j = 0; j < elElements.get(i).Z.size(); j++)
                    elElements.get(i).Z.get(j).getNames(Vnames);
        for(int i = 0; i< elElements.size(); i++)
        	for(int j = 0; j < elElements.get(i).Z.size(); j++)
                    elElements.get(i).Z.get(j).setNames(names,Vnames);
        ELConnector out=null;
        int nr=0;
        // Each stage receives the previous stage's output connectors (null for the first stage)
        // and returns its own. Inter-stage signal lines are numbered consecutively across the
        // chain, e.g. two lines after stage 0 and two after stage 1 become "1","2" and "3","4";
        // the last stage's outputs keep their names.
        for(int i = 0; i < elElements.size(); i++)
        {
        	out=elElements.get(i).calcConnectors(out);
        	if(i<elElements.size()-1)
        		for(Connector c:out.signal)
        		{
        			nr++;
        			c.name=""+nr;
        		}
        }
        connector=out;
	}

	public double getF()
	{
		return f;
	}

	@Override
	public void calcBauteilListe(Vector<Zweipol> ZP)
	{
		for(ELElement el:elElements)
			el.calcBauteilListe(ZP);
	}

	@Override
	public void generateDatasets(Question q)
	{
		for(Zweipol zx:getBauteilListe())
			if(zx instanceof ZPObjektVariable)
			{
				ZPObjektVariable zo=(ZPObjektVariable)zx;
				if(zo.getFixwert()==null)
					switch(zx.getType())
					{
						case R: q.addDataset(zx.getOriginName(), "E12:1k-5k","Ohm"); break;
						case L: q.addDataset(zx.getOriginName(), "E12:1m-10m","H"); break;
						case C: q.addDataset(zx.getOriginName(), "E12:0.6u-3u","F"); break;
						case UQ: q.addDataset("U"+zx.getName(), "3-15","V"); break;
						case IQ: q.addDataset("I"+zx.getName(), "0.005-0.1","A"); break;
					}
			}
		// Used input signals get 3–10 V; in circuits with L or C a separate DC part dcU<name> is
		// added, matching the names getMaxima solves with.
		for(Connector c:elElements.get(0).in.signal)
		{
			if(c.used)
			{
				q.addDataset("U"+c.name, "3-10","V");
				if(isLC())
					q.addDataset("dcU"+c.name, "3-10","V");
			}
		}
		for(Connector c:connector.power)
		{
			if(c.used)
				q.addDataset("U"+c.name, "3-10","V");
		}
		// The supply rails default to -15 V and +15 V; a nonzero Udc on the connector replaces the
		// default with that fixed value.
		if(connector.Uneg.used)
			if(connector.Uneg.Udc==0)
				q.addDataset("U"+connector.Uneg.name, "-15","V");
			else
				q.addDataset("U"+connector.Uneg.name, connector.Uneg.Udc+"","V");
		if(connector.Upos.used)
			if(connector.Upos.Udc==0)
				q.addDataset("U"+connector.Upos.name, "15","V");
			else
				q.addDataset("U"+connector.Upos.name, connector.Upos.Udc+"","V");
		if(isLC())
		{
			q.addDataset("f", "100-2000","Hz");
		}
	}
	
	@Override
	public String getMaxima()
	{
		// Builds up to five equation systems in parallel: Laplace (plain names), DC (prefix dc),
		// and, only when switches exist, the switching modes with prefixes np, inf and s. GS lists
		// hold equations and LV lists the unknowns.
		boolean isLC=isLC();
		int numberSwitches=numberSwitches();
		Vector<String> GS=new Vector<String>();
		Vector<String> LV=new Vector<String>();
		Vector<String> GSAP=new Vector<String>();
		Vector<String> LVAP=new Vector<String>();
		Vector<String> GSNP=new Vector<String>();
		Vector<String> LVNP=new Vector<String>();
		Vector<String> GSINF=new Vector<String>();
		Vector<String> LVINF=new Vector<String>();
		Vector<String> GSS=new Vector<String>();
		Vector<String> LVS=new Vector<String>();
		SchaltungsPrintMode mode=new SchaltungsPrintMode(true,true,true,true);
		for(int i=0;i<elElements.size();i++)
		{
			mode=mode.setIndex(i);
			SchaltungsPrintMode.POSITION position;
			if(i==0)
				position=SchaltungsPrintMode.POSITION.LINKS;
			else if(i==elElements.size()-1)
				position=SchaltungsPrintMode.POSITION.RECHTS;
			else
				position=SchaltungsPrintMode.POSITION.MITTE;
			mode.setPosition(position);
			ELElement el=elElements.get(i);
			GS.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.LAPLACE));
			GSAP.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.DC));
			if(numberSwitches>0)
			{
				GSNP.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.SWITCH_NULL_PLUS));
				GSINF.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.SWITCH_INF));
				GSS.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.SWITCH_LAPLACE));
			}
			LV.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.LAPLACE));
			LVAP.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.DC));
			if(numberSwitches>0)
			{
				LVNP.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.SWITCH_NULL_PLUS));
				LVINF.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.SWITCH_INF));
				LVS.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.SWITCH_LAPLACE));
			}
			// Every output signal of every stage adds a voltage and a current unknown in each
			// mode, e.g. connector "3" adds U3 and I3 to LV and dcU3 and dcI3 to LVAP.
			for(Connector c:el.out.signal)
			{
				LV.add("U"+c.name);
				LVAP.add("dcU"+c.name);
				if(numberSwitches>0)
				{
					LVNP.add("npU"+c.name);
					LVINF.add("infU"+c.name);
					LVS.add("sU"+c.name);
				}
				LV.add("I"+c.name);
				LVAP.add("dcI"+c.name);
				if(numberSwitches>0)
				{
					LVNP.add("npI"+c.name);
					LVINF.add("infI"+c.name);
					LVS.add("sI"+c.name);
				}
			}
		}
		// Input signal currents of the first stage are unknowns too; their voltages are not, since
		// they are given datasets.
		for(Connector c:elElements.get(0).in.signal)
		{
			LV.add("I"+c.name);
			LVAP.add("dcI"+c.name);
			if(numberSwitches>0)
			{
				LVNP.add("npI"+c.name);
				LVINF.add("infI"+c.name);
				LVS.add("sI"+c.name);
			}
		}
		// The last stage's output currents are fixed to zero, so the equation count matches the
		// added unknowns.
		for(Connector c:elElements.get(elElements.size()-1).out.signal)
		{
			GS.add("I"+c.name+"=0");
			GSAP.add("dcI"+c.name+"=0");
			if(numberSwitches>0)
			{
				GSNP.add("npI"+c.name+"=0");
				GSINF.add("infI"+c.name+"=0");
				GSS.add("sI"+c.name+"=0");
			}
		}
		// The script declares s complex, clears old values of each mode's unknowns, then solves
		// and assigns them; the steps are joined with "$" as Maxima statement separators.
		String ret="declare(s,complex)$";
		ret+="kill("+killLV(LV)+")";
		ret+="$GS:"+maximaGS(GS);
		ret+="$LV:"+maximaLV(LV);
		ret+="$L:solve(GS,LV)";
		ret+=maximaLoesung(LV, "L");
		// Without L or C the DC input voltages are set equal to the Laplace input voltages,
		// because generateDatasets only creates dcU inputs for LC circuits.
		if(isLC==false)
			for(Connector c:elElements.get(0).in.signal)
				ret+="$dcU"+c.name+":U"+c.name;
		ret+="$kill("+killLV(LVAP)+")";
		ret+="$GSAP:"+maximaGS(GSAP);
		ret+="$LVAP:"+maximaLV(LVAP);
		ret+="$LAP:solve(GSAP,LVAP)";
		ret+=maximaLoesung(LVAP, "LAP");
		if(numberSwitches>0)
		{
			// All three switching modes take their input voltages from the DC values.
			for(Connector c:elElements.get(0).in.signal)
			{
				ret+="$npU"+c.name+":dcU"+c.name;
				ret+="$infU"+c.name+":dcU"+c.name;
				ret+="$sU"+c.name+":dcU"+c.name;
			}
			ret+="$kill("+killLV(LVNP)+")";
			ret+="$GSNP:"+maximaGS(GSNP);
			ret+="$LVNP:"+maximaLV(LVNP);
			ret+="$LNP:solve(GSNP,LVNP)";
			ret+=maximaLoesung(LVNP, "LNP");
			ret+="$kill("+killLV(LVINF)+")";
			ret+="$GSINF:"+maximaGS(GSINF);
			ret+="$LVINF:"+maximaLV(LVINF);
			ret+="$LINF:solve(GSINF,LVINF)";
			ret+=maximaLoesung(LVINF, "LINF");
			ret+="$kill("+killLV(LVS)+")";
			ret+="$GSS:"+maximaGS(GSS);
			ret+="$LVS:"+maximaLV(LVS);
			ret+="$LS:solve(GSS,LVS)";
			ret+=maximaLoesung(LVS,"LS");
		}
		// A transfer ratio G is defined only for exactly one input and one output signal.
		if(elElements.get(0).in.signal.size()==1 && elElements.get(elElements.size()-1).out.signal.size()==1)
		{
			ret+="$G:";
			ret+="U"+elElements.get(elElements.size()-1).out.signal.get(0).name+"/U"+elElements.get(0).in.signal.get(0).name;
		}
		// For LC circuits each unknown is evaluated at s = i·2π·f and simplified, then its
		// magnitude, angle, real and imaginary parts are stored under the prefixes abs, arg, re
		// and im.
		String s="s=%i*2*%pi*f";
		if(isLC)
			for(String l:LV)
			{
				ret+="$c"+l+":ratsimp(ev("+l+","+s+"))";
				ret+="$abs"+l+":cAbs(c"+l+")$arg"+l+":cArg(c"+l+")";
				ret+="$re"+l+":cRe(c"+l+")$im"+l+":cIm(c"+l+")";
			}
		System.out.println("Gleichungssystem mit "+GS.size()+" Gleichungen und "+LV.size()+" unbekannten");
		System.out.println("Gleichungssystem DC mit "+GSAP.size()+" Gleichungen und "+LVAP.size()+" unbekannten");
		if(numberSwitches>0)
		{
			System.out.println("Gleichungssystem NP mit "+GSNP.size()+" Gleichungen und "+LVNP.size()+" unbekannten");
			System.out.println("Gleichungssystem INF mit "+GSINF.size()+" Gleichungen und "+LVINF.size()+" unbekannten");
			System.out.println("Gleichungssystem Schalt mit "+GSS.size()+" Gleichungen und "+LVS.size()+" unbekannten");	
		}
		return ret;
	}

	@Override
	public String toString()
	{
		String ret="";
		for(ELElement el:elElements)
		{
			String s=el.toString();
			if(ret.length()==0)
				ret="ELSchaltung("+s;
			else
				ret+=","+s;
		}
		ret+=")";
		return ret;
	}

	@Override
	public void calcS(SchaltungsPrintMode printmode)
	{
		// Width starts at 3 units for the margins, and rails are placed at row centres. Example: a
		// viewed Upos and two power rails give positions 0.5, 1.5, 2.5 and pY=3; with eSh=4, Sh
		// becomes 7, a viewed gnd sits at 7.5 and Sh ends at 8.
		Sb=3;
		pY=0;
		if(connector.Upos.view)
		{
			connector.Upos.position=pY+0.5;
			pY++;
		}
		for(Connector c:connector.power)
		{
			c.position=pY+0.5;
			pY++;
		}
		eSh=0;
		for(int i=0;i<elElements.size();i++)
		{
			ELElement el=elElements.get(i);
			// Each stage gets a back reference to this circuit before its own layout runs.
			el.circuit=this;
			printmode=printmode.setIndex(i);
			printmode=printmode.setPosition(i==0?LINKS:i==elElements.size()-1?RECHTS:MITTE);
			el.calcS(printmode);
			eSh=Integer.max(eSh,el.getSh());
			Sb+=el.getSb();
			// paintI and paintU must hold at least as many entries as there are stages, or get(i)
			// throws.
			if(paintI.get(i))
				Sb++;
			if(paintU.get(i))
				Sb++;
		}
		Sh=pY+eSh;
		if(connector.gnd.view)
		{
			connector.gnd.position=Sh+0.5;
			Sh++;
		}
		if(connector.Uneg.view)
		{
			connector.Uneg.position=Sh+0.5;
			Sh++;
		}
		printmode=printmode.setSh(eSh);
		// Connector layout runs in a second pass because it needs the final eSh and pY from the
		// first pass.
		for(int i=0;i<elElements.size();i++)
		{
			ELElement el=elElements.get(i);
			printmode=printmode.setIndex(i);
			printmode=printmode.setPosition(i==0?LINKS:i==elElements.size()-1?RECHTS:MITTE);
			el.calcConnectorsS(printmode,pY);
		}
	}

	@Override
	public void paintS(Graphics2D g,int x, int y, int M, SchaltungsPrintMode printmode,int w)
	{
		Font font=g.getFont();
		// The passed x and y are ignored; drawing always starts at the origin, and the font is
		// half the grid unit M (M=20 gives size 10) and is restored at the end.
		x=0;y=0;
		printmode=printmode.setSh(eSh);
		g.setFont(new Font(font.getFamily(),font.getStyle(),M*5/10));
		// Rails span Sb-2 units, the width between the margins.
		connector.Upos.paintLine(g, Sb-2, M);
		connector.gnd.paintLine(g, Sb-2, M);
		connector.Uneg.paintLine(g, Sb-2, M);
		for(Connector c:connector.power)
			c.paintLine(g, Sb-2, M);
		// Stages are drawn from x=2M, each one shifting the next by its own width in units times
		// M.
		x=2*M;
		for(int i=0;i<elElements.size();i++)
		{
			printmode=printmode.setIndex(i);
			g.setFont(new Font(font.getFamily(),font.getStyle(),M*5/10));
			ELElement el=elElements.get(i);
			SchaltungsPrintMode.POSITION position=MITTE;
			if(i==0)
				position=LINKS;
			if(i==elElements.size()-1)
				position=RECHTS;
			el.setSh(Sh);
			// A last stage that carries an extra voltage or current label column is drawn as a
			// middle stage.
			if(position==RECHTS && (paintI.get(i) || paintU.get(i)))
				position=MITTE;
			printmode=printmode.setPosition(position);
			if(i==0)
				for(Connector c:el.in.signal)
					c.paintSignalInput(g,x,M);
			if(i==elElements.size()-1)
				for(Connector c:el.out.signal)
					c.paintSignalOutput(g,x+el.Sb*M,M);
			el.paintS(g,x,y,M,printmode.setPosition(position),w);
			x+=el.Sb*M;
		}
		g.setFont(font);
	}

	@Override
	public Zweipol getZweipol(String name)
	{
		// Returns the first component with that name in stage order, or null if no stage has it.
		for(int i=0;i<elElements.size();i++)
		{
			ELElement el=elElements.get(i);
			Zweipol zy=el.getZweipol(name);
			if(zy!=null)
				return zy;
		}
		return null;		
	}
	
	@Override
	public void setSchaltungsParameter(String[] params)
	{
		// Connectors that voltage/current labels can address: the rails plus the last stage's
		// output signals.
		Vector<Connector> cc=new Vector<Connector>();
		cc.add(connector.gnd);
		cc.add(connector.Uneg);
		cc.add(connector.Upos);
		for(Connector c:connector.power)
			cc.add(c);
		for(Connector c:connector.signal)
			cc.add(c);
		paintU=new Vector<Boolean>();
		paintI=new Vector<Boolean>();
		// Flags are reset to false, with one entry per stage and at least one entry even without
		// stages.
		for(int i=0;i<elElements.size() || i==0;i++)
		{
			paintU.add(false);
			paintI.add(false);			
		}
		// params[0] is skipped; each later parameter is a comma-separated list of tokens.
		for(int i=1;i<params.length;i++)
		{
			String param=params[i];
			String[] werte=param.split(",");
			for(String wert:werte)
			{
				// A token "old:new" renames components. If old ends in a digit, only that one
				// component is renamed; otherwise old is a prefix, e.g. "R:X" turns R1 and R2 into
				// X1 and X2. Tokens with a colon never reach the other forms, even when they have
				// more than one colon.
				if(wert.matches("^.+:.+$"))
				{
					String[] pair=wert.split(":");
					if(pair.length==2)
						if(pair[0].length()>0 && pair[1].length()>0)
							if(pair[0].matches("^.*\\d+$"))
							{
								Zweipol zx=getZweipol(pair[0]);
								if(zx!=null)
									zx.setName(pair[1]);
							}
							else
							{
								for(Zweipol zp:getBauteilListe())
									if(zp.getName().startsWith(pair[0]))
										zp.setName(pair[1]+zp.getName().substring(pair[0].length()));
							}
					continue;
				}
				if(wert.startsWith("U") || wert.startsWith("I"))
				{
					Pattern p=Zweipol.ZPrenamePattern;
					Matcher m=null;
					if((m=p.matcher(wert)).find())
					{
						String namealt=m.group("alt");
						String nameneu=m.group("neu");
						String pars=m.group("par");
						if(pars==null)
							pars="";
						// Parameter characters: "?" hides the name, "_" underlines, "!" prints the
						// value, "/" sets ZDflip and "-" hides the arrow.
						PaintPfeil show=new PaintPfeil(true);
						if(pars.contains("?"))
							show.printname=false;
						if(pars.contains("_"))
							show.underline=true;
						if(pars.contains("!"))
							show.printwert=true;
						if(pars.contains("/"))
							show.ZDflip=true;
						if(pars.contains("-"))
							show.printPfeil=false;
						boolean found=false;
						// A matching connector name sets the connector's label flag and
						// alternative name; only when none matches is the name looked up as a
						// component, in this circuit and in the reduced circuit ZpRed.
						for(Connector c:cc)
						{
							if(namealt.equals(c.name))
							{
								if(wert.startsWith("U"))
								{
									c.paintU=true;
									c.alternativNameU=nameneu;
									found=true;
								}
								if(wert.startsWith("I"))
								{
									c.paintI=true;
									c.alternativNameI=nameneu;
									found=true;
								}
							}
						}
						if(found==false)
						{
							Zweipol zx=getZweipol(namealt);
							Zweipol zxRed=null;
							if(ZpRed!=null)
								zxRed=ZpRed.getZweipol(namealt);
							if(zx!=null)
							{
								if(wert.startsWith("U"))
								{
									zx.PaintUPfeil=show;
									zx.alternativNameU=nameneu;
								}
								if(wert.startsWith("I"))
								{
									zx.PaintIPfeil=show;
									zx.alternativNameI=nameneu;
								}
							}
							if(zxRed!=null)
							{
								if(wert.startsWith("U"))
								{
									zxRed.PaintUPfeil=show;
									zxRed.alternativNameU=nameneu;
								}
								if(wert.startsWith("I"))
								{
									zxRed.PaintIPfeil=show;
									zxRed.alternativNameI=nameneu;
								}
								continue;
							}
						}
						continue;
					}
					p=Zweipol.ZPnamePatternDS;
					if((m=p.matcher(wert)).find())
					{
						String nam=m.group("name");
						String pars=m.group("par");
						PaintPfeil show=new PaintPfeil(true);
						if(pars.contains("?"))
							show.printname=false;
						if(pars.contains("_"))
							show.underline=true;
						if(pars.contains("!"))
							show.printwert=true;
						if(pars.contains("/"))
							show.ZDflip=true;
						if(pars.contains("-"))
							show.printPfeil=false;
						Zweipol zx=getZweipol(nam);
						if(zx!=null)
						{
							if(wert.startsWith("U"))
								zx.PaintUPfeil=show;
							if(wert.startsWith("I"))
								zx.PaintIPfeil=show;
							continue;
						}
						if(nam.length()==0)
						{
							if(wert.startsWith("U"))
								paintU.set(0, true);
							if(wert.startsWith("I"))
								paintI.set(0, true);
							continue;
						}
						if(nam.length()==1)
						{
							// 'a' refers to the second element, 'b' to the third, ...
							char c=nam.charAt(0);
							// Example: "a" gives index 1 and "b" gives 2; letters beyond the
							// number of stages are ignored.
							int ci=c-'a'+1;
							if(ci>0 && ci<paintU.size())
							{
								if(wert.startsWith("U"))
									paintU.set(ci, true);
								if(wert.startsWith("I"))
									paintI.set(ci, true);
							}
							continue;
						}
					}
				}					
				// Tokens that match no earlier form still reach these checks: "u" sets underlining
				// and "din" in any letter case sets DIN.
				if(wert.equals("u"))
					UIunderline=true;
				if(wert.equalsIgnoreCase("din"))
					DIN=true;
			}
		}
	}

	@Override
	public String getAngabe(String params)
	{
		String ret="";
		String komma="";
		// The braced placeholders use the same dataset names that generateDatasets creates, so
		// each given value is filled in from its dataset; components marked as sought are left
		// out.
		for(Zweipol zx:getBauteilListe())
		{
			if(zx instanceof ZPObjektVariable)
			{
				ZPObjektVariable zo=(ZPObjektVariable)zx;
				if(zo.getFixwert()==null)
					switch(zx.getType())
					{
					case R: if(zo.isGesucht()==false) {ret+=komma+"$"+zo.getTexBezeichner()+"={"+zx.getOriginName()+"}$"; komma=KOMMA;} break;
					case L: if(zo.isGesucht()==false) {ret+=komma+"$"+zo.getTexBezeichner()+"={"+zx.getOriginName()+"}$"; komma=KOMMA;} break;
					case C: if(zo.isGesucht()==false) {ret+=komma+"$"+zo.getTexBezeichner()+"={"+zx.getOriginName()+"}$"; komma=KOMMA;} break;
					case UQ: if(zo.isGesucht()==false) {ret+=komma+"$U_{"+zo.getName()+"}={U"+zx.getName()+"}$"; komma=KOMMA;} break;
					case IQ: if(zo.isGesucht()==false) {ret+=komma+"$I_{"+zo.getName()+"}={I"+zx.getName()+"}$"; komma=KOMMA;} break;
					}
			}
		}
		for(Connector c:elElements.get(0).in.signal)
		{
			if(c.used)
			{
				ret+=", $U_{"+c.name+"}={U"+c.name+"}$";
				if(isLC())
					ret+=", $U_{"+c.name+",DC}={dcU"+c.name+"}$";
			}
		}
		for(Connector c:connector.power)
		{
			if(c.used)
				ret+=", $U_{"+c.name+"}={U"+c.name+"}$";
		}
		if(connector.Upos.used)
			ret+=", $U_{"+connector.Upos.name+"}={U"+connector.Upos.name+"}$";
		if(connector.Uneg.used)
			ret+=", $U_{"+connector.Uneg.name+"}={U"+connector.Uneg.name+"}$";
		if(isLC())
			ret+=", $f={f}$";
		return ret;
	}

	@Override
	public boolean isLinear()
	{
		// The circuit is linear only if every stage is linear; with no stages the result is true.
		for(ELElement el:elElements)
			if(el.isLinear()==false)
				return false;
		return true;
	}
	
	@Override
	public int numberSwitches()
	{
		// Sums the switch counts of all stages; getMaxima builds the three switching systems only
		// when this is above zero.
		int ret=0;
		for(ELElement el:elElements)
			ret+=el.numberSwitches();
		return ret;
	}
	
	@Override
	public boolean isLC()
	{
		// One stage with L or C makes the whole circuit frequency dependent, which adds f and the
		// DC input datasets.
		for(ELElement el:elElements)
			if(el.isLC())
				return true;
		return false;
	}
}

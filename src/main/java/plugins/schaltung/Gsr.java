/*
 * Builds an electrical circuit from the plugin's config text with a parser shared by all
 * instances. Maxima, statement, dataset and variable requests are passed to that circuit, with
 * empty results when parsing failed. Drawing needs parseDrawParams before paint: it copies
 * component values from the question, chooses the mode, lays the circuit out, and sets the size
 * and print flags that paint reads.
 */
package plugins.schaltung;

import daten.database.Question;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.plugins.QuestionPlugin;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.Schaltung;
import daten.plugins.zweipol.GSParser;
import daten.plugins.zweipol.Zweipol;
import daten.tools.RegExp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Vector;
import java.util.regex.MatchResult;

public class Gsr extends QuestionPlugin {
	
	
	
	/**
	 * Created only on the first construction and kept for every later instance; if its creation
	 * throws it stays null and the next constructor tries again.
	 */
	protected static GSParser gsparser=null;
	
	protected Schaltung circuit;
	
	public static final int UNKNOWN=0;
	public static final int SCHALTUNG=1;
	public static final int ON=5;
	public static final int OFF=6;
	
	protected int mode=UNKNOWN;
	/**
	 * Grid step in pixels: with SM=20 and a layout size of 5, parseDrawParams sets that image side
	 * to (5*20+20)*2 = 240, and paint draws with a step of 40.
	 */
	protected int SM=20;
	public SchaltungsPrintMode printmode=new SchaltungsPrintMode(false, false, false, false);
	
	public Gsr(String name,String params) 
	{
		super(name,params);
		config=config.replaceAll("\\\"", "");
		
		if (gsparser==null)
		{
			try {
				gsparser=new GSParser();
			} 
			catch (Exception e1) 
			{
				System.out.println("Parser kann nicht initialisiert werden!!");
				e1.printStackTrace();
			}
		}
		
		// Any exception here, including one from a parser that could not be built, leaves circuit
		// null, which the delegating methods and paint check first.
		try {
			circuit=gsparser.parseSchaltung(config);
		} 
		catch (Exception e) 
		{
			
		}
	}

	
	@Override
	public String getMaxima(String params,  Question q) 
	{
		if (circuit==null) return "";
		return circuit.getMaxima();
	}
	
	@Override
	public String getAngabe(String params) 
	{
		if (circuit==null) return "";
		String ret="";
		ret=circuit.getAngabe(params);
		return ret;

	}
	
	
	@Override
	public void generateDatasets(Question q) 
	{
		if (circuit!=null) circuit.generateDatasets(q);
    }

	
	@Override
	public Vector<String> getVars() 
	{
		if (circuit==null) return new Vector<String>();
		return circuit.getVars();	
	}
	
	
	@Override
	public String getHTML(String params,  Question q)  {
		return null;
	}
	
	
	
	@Override
	public String getHelp() {
		
		String pit=QuestionPlugin.getPluginClassName(getTempTyp()).replaceAll("\\.", "/");
		String ret=getHelpMessageFromResource(pit+"1.html")+"\n";
		ret=ret+getHelpMessageFromResource(pit.replace("Gsr", "Schaltung.html"))+"\n";
		ret=ret+gsparser.getHelp();
		ret=ret+getHelpMessageFromResource(pit+"2.html") +"\n";
		return ret;
	}


	@Override
	public void paint(Graphics2D g) 
	{
		if (circuit==null) 
		{
			paintFehler(g,"Schaltung konnte nicht interpretiert werden!");
			return;
		}
		
		// Saved so the width-2 stroke set for the circuit is undone at the end and does not carry
		// over to later drawing on this Graphics2D.
		Stroke sa=g.getStroke();
		
		
		

		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		
		switch (mode) 
		{
		default:
			paintFehler(g,"PIG-Parameter konnten nicht verarbeitet werden!");
			break;
		case SCHALTUNG:			
			
			g.setStroke(new BasicStroke(2));
			circuit.paintS(g, 0, 0, SM*2, printmode, 0);
			
			break;	
		}
		
		g.setStroke(sa);
		
	}



	@Override
	public void parseDrawParams(String params, Question q) 
	{
		if (circuit==null) return;
		String[] pa=null;
		
		setWerte(q);
		
		// Null, empty or any text starting with s or S selects circuit mode; calcS must run before
		// getSh and getSb give the layout size.
		if (params==null || params.length()<1 || params.toLowerCase().startsWith("s") || params.toLowerCase().startsWith("schaltung"))
		{
			mode=SCHALTUNG;
			printmode=printmode.setPrintWerte(false);
			circuit.calcS(printmode);
			
			width=(circuit.getSh()*SM+SM)*2;
			height=(circuit.getSb()*SM+SM)*2;			
			
			if (params!=null && params.length()>0)
			{
				// For "S W,w50" the first pattern captures "W,w50", split into W and w50; the
				// second needs the full word Schaltung plus whitespace, so at most one matches a
				// string.
				for(MatchResult m : RegExp.findMatches("^[sS]\\s+([^\\s]+.*)", params))
				{
					pa=m.group(1).split(",");
				}		
				
				for(MatchResult m : RegExp.findMatches("^[sS][cC][hH][aA][lL][tT][uU][nN][gG]\\s+([^\\s]+.*)", params))
				{
					pa=m.group(1).split(",");
				}							
			}
			if (pa!=null && pa.length>0)
			{
				for (String p:pa)
				{
					switch(p.toLowerCase()) 
					{			    	  
					case "werte":
					case "w":
						printmode=printmode.setPrintWerte(true);
						break;
					}
				}
			}
		}
		else mode=UNKNOWN;
		
		
		// A part like w50 sets the image width to 50 percent, clamped so w0 gives 1 and w250 gives
		// 100; pa is filled only in circuit mode.
		if (pa!=null && pa.length>0)
		{
			for (String p:pa)
			{
				for(MatchResult m : RegExp.findMatches("^[wW](\\d+)\\s*$", p))
				{
					ImageWidthProzent=Integer.parseInt(m.group(1));
					if (ImageWidthProzent<1) ImageWidthProzent=1;
					if (ImageWidthProzent>100) ImageWidthProzent=100;
				}
			}
		}

	}
	
	public Schaltung getCircuit() 
	{
		return circuit;
	}


	public void setCircuit(Schaltung circuit) 
	{
		this.circuit = circuit;
	}
	
	
	/**
	 * Only components named from R, Z, L, Q or C get a value, looked up by origin name; a null
	 * result or any exception keeps the current value.
	 */
	protected void setWerte(Question q)
	{
		for (Zweipol zx : circuit.getBauteilListe()) 
		{
			if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") || zx.getName().startsWith("L") || zx.getName().startsWith("Q") || zx.getName().startsWith("C"))
			{
				try  {
					String name = zx.getOriginName();
					CalcErgebnis x = getWert(name,q);
					if (x==null) continue;
					zx.setBTWert(x);
				}
				catch (Exception e) 
				{
					
				}
			}
			
		}
	}


	/**
	 * Builds a Maxima list from the R, L and C values, e.g. A:[R1=100.0,L1=0.5], or A:[] when none
	 * exist; sp turns from "[" to "," after the first entry.
	 */
	protected String getMaximaAngabe(VarHash vars) 
	{
		String m="A:";
		String sp="[";
		for (Zweipol zx : circuit.getBauteilListe()) 
		{
			if (zx.getName().startsWith("R") || zx.getName().startsWith("L") || zx.getName().startsWith("C"))
			{
				
				Double x=vars.getErgebnis((zx.getName())).toDouble();
				if (x==null) continue;
				m=m+sp+zx.getName()+"="+x;
				sp=",";
			}
			
		}
		if (sp.equals("[")) m=m+"[]";
		else m=m+"]";
		return m;
	}
	

	
	
	@Override
	public Vector<String[]> getImageTemplates() 
	{
		Vector<String[]> ret=new Vector<String[]>();
		String gs="[PIG "+this.getName()+" \"";
		String ge="\"/]";
				
		ret.add(new String[] {"Schaltung",gs+"S W,w50"+ge,"Params: W..mit Werten"});

		
		return ret;
	}
	
	
 

}

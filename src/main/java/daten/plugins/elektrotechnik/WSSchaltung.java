/*
 * Wraps a parsed AC circuit and hands impedance, operating-value, bounds, transfer-function and
 * phasor-diagram work to its top-level two-terminals in the inherited list Z, or to ZpRed for
 * drawing and visibility. Most single-result methods act only when isZweipol() holds, and then
 * they use the first entry of Z. Otherwise they do nothing, return Bounds(0,0) or null, or only
 * call isVierpolAbgeschlossen when the circuit is not a four-pole. getMaxima assembles one Maxima
 * script from the components' equations and unknowns.
 */
package daten.plugins.elektrotechnik;

import daten.math.Werte;
import daten.math.complex.Transfer;
import daten.math.parser.Element;
import daten.plugins.zweipol.ZPObjektVariable;
import daten.plugins.zweipol.ZPSerie;
import daten.plugins.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Vector;

public class WSSchaltung extends Schaltung implements  CalcableWS
{
	
	/**
	*<p>Zeigerdiagramm Schaltung. Enthält den Parser für 
	*Wechselstromschaltungen. Über die Methode 
	*<code> calcZges() </code> kann der Ersatzzweipol berechnet werden
	*</p>
	 */
	
private double f;


  /**
 * Konstruktor.
 * <p> Hier wird der Parser gestartet.
 * 
 * @param e Wurzelelement des Parsers.
 * @throws Exception Fehler vom Parser.
 */
  public WSSchaltung(final daten.math.parser.Element e) throws Exception
  	{
  	super(e);
  	}
   
   
   /**
 * Liefert die Betriebsfrequenz.
 * 
 * @return Frequenz.
 */
  public double getF()
  	{
  	return this.f;
  	}
  
  
  /**
 * Schreibt U in den Ersatzzweipol.
 * Ist die Schaltung kein Zweipol so wird nichts gemacht.
 * 
 * @param U Spannung.
 */
  public void setU(double U)
  	{
  	if(this.isZweipol()) this.Z.get(0).setU(U);
    } 
    
    
  /**
 * Schreibt I in den Ersatzzweipol.
 * Ist die Schaltung kein Zweipol so wird nichts gemacht.
 * 
 * @param I Strom.
 */
  public void setI(double I)
  	{
  	if(this.isZweipol()) this.Z.get(0).setI(I);
    }	   
   

   	public void calcBauteilListe(Vector<Zweipol> ZP)
   		{
   		// Passes the same vector to every top-level two-terminal so each can add its components to
   		// it; ZP is filled in place, not returned.
   		for(Zweipol zx:this.Z)
  	  		{
      			zx.calcBauteilListe(ZP);
      		}
    		}	   


   	public void calcZBR()
  	  {
   		for(Zweipol zx:this.Z)
  	  	{
         		zx.calcZBR();
       		}
    	  }
   
          
  public void calcZ(double f)
  	{
  	// f is stored before delegating so that getF reports the frequency the impedances were last
  	// computed for.
  	this.f=f;
 	for(Zweipol zx:this.Z)
	  	{
	  	zx.calcZ(f); 
 	  	}
    	}
    	
    	
   /**
 * Leitet calcOff an den Ersatzzweipol weiter.
 * Ist die Schaltung kein Zweipol so wird nichts gemacht.
 */
  public void calcOff()
  	{
  	if(this.isZweipol()) this.Z.get(0).calcOff();
  	}


  public Bounds getBoundsU()
	{
	// A circuit that is not a two-terminal yields Bounds(0,0) rather than null.
	if(this.isZweipol())return this.Z.get(0).getBoundsU();
        else return new Bounds(0,0);
        }
        
        
  public Bounds getBoundsI()
  	{
  	if(this.isZweipol())return this.Z.get(0).getBoundsI();
  	else return new Bounds(0,0);
        }	
        
        
   public Transfer getTransferFunction(String param)
   	{
   	if(this.isZweipol())
   		{
   		return this.Z.get(0).getTransferFunction(param);
   		}
   	else
   		{
   		// For a non-two-terminal that is not a four-pole, isVierpolAbgeschlossen is called and its
   		// result discarded; null is returned in every non-two-terminal case.
   		if(!this.isVierpol())this.isVierpolAbgeschlossen();
   		}
   	return null;
   	}
   	
   	
  public void paintZeigerdiagramm(Graphics2D g, int x, int y, double MU, double MI, boolean text, ZEIGERDIAGRAMMMODE mode)
  	{
  	if(this.isZweipol())
  		{
  		// Drawing goes through ZpRed, not through Z.get(0) as the calculation methods do.
  		this.ZpRed.paintZeigerdiagramm(g, x, y, MU, MI, text, mode);
  		}
  	else 
  		{
  		if(!this.isVierpol())this.isVierpolAbgeschlossen();
  		}
  	}
  	
  	
  public void ZeigerdiagrammSichtbarkeit(Hashtable<String,String> sicht)
	{
	if(this.isZweipol())
  		{


  		// Visibility is applied first so the current-display transfer below overrides what it set;
  		// a ZPSerie here needs at least one sub-two-terminal, or get(0) throws.
  		this.ZpRed.ZeigerdiagrammSichtbarkeit(sicht);
  		//bei Standardansicht, ohne Sichtbarkeitstabelle, bei Serienschaltung
  		//die Stromanzeige des ersten Teilzweipols auf den Ersatzzweipol
  		//uebertragen und beim Teilzweipol abschalten.
  		if(sicht==null && this.ZpRed instanceof ZPSerie)
  			{
  			this.ZpRed.PrintI=this.ZpRed.getZVect().get(0).PrintI;
  			this.ZpRed.PaintIPfeil=this.ZpRed.getZVect().get(0).PaintIPfeil;
			this.ZpRed.getZVect().get(0).PrintI=false;
  			}
  		}
  	else 
  		{
  		if(!this.isVierpol())this.isVierpolAbgeschlossen();
  		}
	}
	
  public void ZeigerdiagrammSetSichtbarkeit(Hashtable<String,String> sicht)
	{
	if(this.isZweipol())
  		{
  		this.ZpRed.ZeigerdiagrammSetSichtbarkeit(sicht);
  		}
  	else 
  		{
  		if(!this.isVierpol())this.isVierpolAbgeschlossen();
  		}
	}
	
	
	public String getMaxima()
			{
			// Statements are joined with Maxima's $ terminator, and the script starts by declaring
			// the Laplace variable s complex.
			String ret="declare(s,complex)$";
			
			final GSMODE gsmode=GSMODE.LAPLACE;
			Vector<String> GS=new Vector<String>();
			Vector<String> LV=new Vector<String>();
			
			// Each top-level two-terminal contributes its equations to GS and its unknowns to LV
			// in Laplace form.
			for(final Zweipol zp:this.Z)
				{
				GS.addAll(zp.getMaximaGSVect(GSMODE.LAPLACE));
				LV.addAll(zp.getLoesungsVektor(GSMODE.LAPLACE,""));
				}
			// Object variables with a fixed value become assignments name:value, emitted before
			// the equation system is set up.
			for(final Zweipol zx:this.getBauteilListe())
				{
				if(!(zx instanceof ZPObjektVariable))continue;
				ZPObjektVariable zo=(ZPObjektVariable)zx;
				if(zo.getFixwert()!=null)
					{
					ret+=zx.getName()+":"+Werte.parseWert(zo.getFixwert());
					ret+="$";
					}
				}
			
			this.getMaximaVect(GS,LV,gsmode);
			
			
			// Order matters: the unknowns are cleared with kill, then GS and LV are defined and
			// solved into L, and maximaLoesung appends its part for the name L.
			ret+="kill("+this.killLV(LV)+")";
			ret+="$GS:"+this.maximaGS(GS);
			ret+="$LV:"+this.maximaLV(LV);
			ret+="$L:solve(GS,LV)";
			ret+=this.maximaLoesung(LV,"L");
		
			// The substitution s = i·2·π·f turns each Laplace expression into its complex value at
			// frequency f; f stays symbolic in the script, not this.f.
			String s="s=%i*2*%pi*f";
			
			if(this.isZweipol())
				{
				// For a two-terminal, the total impedance is the quotient of the unknowns Ue and
				// Ie, then put in rectangular form with magnitude, argument, real and imaginary
				// parts.
				ret+="$Zges:Ue/Ie";
				ret+="$cZges:cRectform(ratsimp(ev(Zges,"+s+")))";
				ret+="$absZges:cAbs(cZges)$argZges:cArg(cZges)$reZges:cRe(cZges)$imZges:cIm(cZges)";
				if(!this.isLC())
					{
					// Outside the isLC case, the same quotient is also bound to Rges.
					ret+="$Rges:Ue/Ie";
					}
				}
			
			
			
			
			
			// Every unknown l gets cl, the complex value at f, plus absl, argl, rel and iml; for l
			// = UR1 this yields cUR1, absUR1, argUR1, reUR1 and imUR1.
			for(final String l:LV)
				{
				ret+="$c"+l+":ratsimp(ev("+l+","+s+"))";
				ret+="$abs"+l+":cAbs(c"+l+")$arg"+l+":cArg(c"+l+")";
				ret+="$re"+l+":cRe(c"+l+")$im"+l+":cIm(c"+l+")";
				
				}
			
			
			// Maps a component name (the unknown minus its first letter) to {has voltage, has
			// current}; UR1 and IR1 both map to R1 and end as {true,true}, while one-letter
			// unknowns are skipped.
			final Hashtable<String,boolean[]> parts=new Hashtable<String,boolean[]>();
			
			for(final String l:LV)
				{
				if(l.length()>1)
					{
					String name=l.substring(1);
					if(l.startsWith("U"))
						{
						final boolean[] zs={true,false};
						boolean[] b=zs;
						if(parts.containsKey(name))
							{
							b=parts.get(name);
							}
						b[0]=true;
						parts.put(name,b);
						}
					
					
					if(l.startsWith("I"))
						{
						final boolean[] zs={false,true};
						boolean[] b=zs;
						if(parts.containsKey(name))
							{
							b=parts.get(name);
							}
						b[1]=true;
						parts.put(name,b);
						}
					}
				}
				
			
			
			for(final String name:parts.keySet())
				{
				// Names beginning with LL, KS or Br get no power terms.
				if(name.startsWith("LL") || name.startsWith("KS") ||name.startsWith("Br"))continue;
				
				
				
				
				// With both quantities, apparent power cS = cU·conj(cI) is split into S
				// (magnitude), argS, P (real part) and Q (imaginary part); for R1 this gives
				// cSR1:cUR1*cConjugate(cIR1).
				if(parts.get(name)[0] && parts.get(name)[1])
					{
					ret+="$cS"+name+":cU"+name+"*cConjugate(cI"+name+")";
					ret+="$S"+name+":cAbs(cS"+name+")";
					ret+="$argS"+name+":cArg(cS"+name+")";
					ret+="$P"+name+":cRe(cS"+name+")";
					ret+="$Q"+name+":cIm(cS"+name+")";
					
					
					continue;
					}
				else if(name.startsWith("Q"))
					{
					if(parts.get(name)[0])
						{
						ret+="$cS"+name+":cU"+name+"*cConjugate(I"+name+")";
						ret+="$S"+name+":cAbs(cS"+name+")";
						ret+="$argS"+name+":cArg(cS"+name+")";
						ret+="$P"+name+":cRe(cS"+name+")";
						ret+="$Q"+name+":cIm(cS"+name+")";
						}
					else if(parts.get(name)[1])
						{
						ret+="$cS"+name+":U"+name+"*cConjugate(cI"+name+")";
						ret+="$S"+name+":cAbs(cS"+name+")";
						ret+="$argS"+name+":cArg(cS"+name+")";
						ret+="$P"+name+":cRe(cS"+name+")";
						ret+="$Q"+name+":cIm(cS"+name+")";
						}
					}
					
				}
			
			return ret;
			}
        	
        	
 }

/*
 * Abstract base for circuit elements built from a parsed function call. setParserElement takes the
 * call's non-null arguments as the two-terminal parts in Z, and most tree operations then loop
 * over Z and hand the work to each part. Painting reads the layout fields x1 to x4 and y1 to y3,
 * which this class never assigns, so they must already hold the element's coordinates before
 * paintNetz or drawOPV runs. Sb is the width in grid units used for the right edge x+Sb*M. When
 * circuit is set, it supplies the supply rails and the DIN flag for the op-amp symbol.
 */
package daten.plugins.elektronik;

import daten.math.parser.Element;
import daten.math.parser.Function;
import daten.math.parser.Operator;
import daten.math.parser.parse.ParseableClass;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.CalcableEL;
import daten.plugins.elektrotechnik.PaintableSchaltung;
import daten.plugins.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.Vector;

public abstract class ELElement  extends ParseableClass implements PaintableSchaltung, CalcableEL {
	protected Element parserElement=null;
	protected Vector<Zweipol> Z;
	protected ELConnector in, out;
	protected int Sb=5, Sh=3, x1,x2,x3,x4, y1,y2,y3,y4,yS;
        public ELSchaltung circuit;

	@Override
    public Element getParserElement(){
        return parserElement;
    }

    @Override
    public ELElement clone(){
        try {
            // super.clone copies the fields shallowly, so Z, the connectors and circuit stay
            // shared; only the parser element is copied, and a null parserElement throws a
            // NullPointerException here.
            ELElement ret=(ELElement)super.clone();
            ret.parserElement=parserElement.copy();
            return ret;
        } catch (CloneNotSupportedException e) {
            throw(new RuntimeException("Zweipol kann nicht geklont werden!"));
        }
    }

	@Override
	  public void checkElement(Element e) {
	        if(e instanceof Function) {
	            return;
	        }
	        if(e instanceof Operator) {
	            return;
	        }
	        throw(new RuntimeException("Element-Typ passt nicht zu ParserFunction!"));
	    }

        @Override
        public void setParserElement(Element e) {
            if(e instanceof Function) {
                parserElement=e;
                Z=new Vector();
                for(Element element: ((Function)parserElement).getArguments()) {
                    // Null arguments are skipped, so Z can be shorter than the argument list and
                    // an index into Z need not match the argument's position.
                    if(element!=null) {
                    	// Each argument's parseable object is cast to Zweipol; any other type
                    	// throws ClassCastException.
                    	Zweipol Zx=(Zweipol)(element.getParseableObject());
                    	Z.add(Zx);
                    }
                }
            } else {
                throw(new RuntimeException("Klasse der Funktion passt nicht"));
            }
        }
        
       public int getSb(){
          return(Sb);
       }

        public int getSh(){
          return(Sh);
       }
        public void setSh(int Sh){
            this.Sh=Sh;
        }

        public abstract ELConnector calcConnectors(ELConnector in);
   
    @Override
    public String toString() {
        return(getParserString());
    }

	 /**
	  * Draws a filled junction dot of radius M/10, at least 1 pixel; with M=20 the dot is a 5 by 5
	  * oval at x-2, y-2.
	  */
	 protected static void point(Graphics2D g, int x, int y, int M) {
        int s=M/10;
        if(s<1) s=1;
        g.fillOval(x-s,y-s,2*s+1,2*s+1);
    }


	 
   public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
        paintNetz(g, x, y, M, mode, w);
    }

   /**
    * Draws the three supply rails at y, y+M/2 and y+M (a fourth at y+3M/2 in four-wire mode) and
    * the taps from them to the element. LINKS runs each rail from its tap x1 to x4 out to the
    * right edge x+Sb*M, RECHTS runs from x to the tap, and MITTE runs across the full width with
    * junction dots at the taps; with M=20 and Sb=5 the width is 100 pixels.
    */
   public void paintNetz(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
         switch(mode.position) {
            case LINKS:
				g.drawLine(x1,y,x+Sb*M,y);
                g.drawLine(x2,y+M/2,x+Sb*M,y+M/2);
                g.drawLine(x3,y+M,x+Sb*M,y+M);
                if(mode.vierleiter) {
                	g.drawLine(x4,y+3*M/2,x+Sb*M,y+3*M/2);
                }
            break;
            case MITTE:
				g.drawLine(x,y,x+Sb*M,y);
                g.drawLine(x,y+M/2,x+Sb*M,y+M/2);
                g.drawLine(x,y+M,x+Sb*M,y+M);
                if(mode.vierleiter) {
                	g.drawLine(x,y+3*M/2,x+Sb*M,y+3*M/2);
                }

                point(g,x1,y,M);
                point(g,x2,y+M/2,M);
                point(g,x3,y+M,M);
            break;
            case RECHTS:
                g.drawLine(x,y,x1,y);
                g.drawLine(x,y+M/2,x2,y+M/2);
                g.drawLine(x,y+M,x3,y+M);
               if(mode.vierleiter) {
                	g.drawLine(x,y+3*M/2,x4,y+3*M/2);
                }
            break;
        }

		// The vertical taps run from each rail to y1, y2 and y3 in every mode; the fourth rail
		// gets no tap.
		g.drawLine(x1,y, x1,y1);
        g.drawLine(x2,y+M/2, x2,y2);
        g.drawLine(x3,y+M, x3,y3);
     }

    /**
     * Each part is replaced by the object its call returns, so the reduced result is kept in place
     * of the old part.
     */
    public void delKlammern() {
        for(int i=0; i<Z.size(); i++) {
        	Z.set(i,Z.get(i).delKlammern());
        }
    }
    
    public void reduceSerPar() {
        for(int i=0; i<Z.size(); i++) {
        	Z.set(i,Z.get(i).reduceSerPar());
        }
    }
    
  
    /**
     * Appends the components of every part, in order, to the caller's list ZP.
     */
    public void calcBauteilListe(Vector<Zweipol> ZP) {
        for(int i=0; i<Z.size(); i++) {
        	Z.get(i).calcBauteilListe(ZP);
        }
    }

	public void calcS(SchaltungsPrintMode printmode) {
    	for(int i=0; i<Z.size(); i++) {
        	Z.get(i).calcS(printmode);
        }
    }
  
    public abstract void calcConnectorsS(SchaltungsPrintMode printmode, int width);

    /**
     * An index past the end returns the last part, so getZ(7) on three parts gives the third one.
     * An empty Z gives null, and a negative index goes to Vector.get unchanged.
     */
    public Zweipol getZ(int i) {
        if(Z.size()==0) return(null);
        else {
            if(i>=Z.size()) {
                return(Z.get(Z.size()-1));
            } else {
                return(Z.get(i));
            }
        }
    }
    
    /**
     * Searches the parts in order and returns the first match any part reports, or null if none
     * does.
     */
    public Zweipol getZweipol(String name) {
    	for(Zweipol zx: Z) {
    		Zweipol zy=zx.getZweipol(name);
    		if(zy!=null) return(zy);
    	}
    	return(null);
    }
    
    /**
     * Both return empty lists here; getMaximaVect calls these overridable methods, so an override
     * decides what gets appended.
     */
    public Vector<String> getMaximaGSVect(SchaltungsPrintMode mode, GSMODE gsmode) {
    	Vector<String> ret=new Vector();
    	return(ret);
    }

    public Vector<String> getLoesungsVektor(SchaltungsPrintMode mode, GSMODE gsmode) {
    	Vector<String> ret=new Vector();
    	return(ret);
    }
    
    /**
     * Being final, it fills both lists together, each time with a print mode whose four flags are
     * false, and appends after whatever GS and LV already hold.
     */
    public final void getMaximaVect(Vector<String> GS, Vector<String> LV, GSMODE gsmode) {
    	GS.addAll(getMaximaGSVect(new SchaltungsPrintMode(false, false, false,false), gsmode));
    	LV.addAll(getLoesungsVektor(new SchaltungsPrintMode(false, false, false,false), gsmode));
    }
    
    // Operationsverstaerker
    public void drawOPV(Graphics2D g, int M) {
        g.drawLine(x2, y1, x2+M/2, y1);
        g.drawLine(x2, y1 + 2*M,  x2+M/2, y1 + 2*M);
        
        // A rail pixel position of 0 means no supply line is drawn; hidden rails or a missing
        // circuit leave it at 0, and so does a visible rail at position 0.
        int yp=0, yn=0;
        if(circuit!=null && circuit.connector.Upos.view) {
        	yp=(int)(circuit.connector.Upos.position*M);
        }
        if(circuit!=null && circuit.connector.Uneg.view) {
        	yn=(int)(circuit.connector.Uneg.position*M);
        }
        // DIN style draws a 2M by 4M box starting at y1-M, with the output at y1. Otherwise a
        // triangle is drawn whose apex xa sits at x2+3M+3M/4 (75 pixels right of x2 for M=20) at
        // height y1+M, and the output runs from there to x3 and up to y1.
        if(circuit!=null && circuit.DIN) {
            g.drawRect(x2+M/2, y1-M,2*M,4*M);
            g.drawLine(x2+5*M/2, y1, x3, y1);
            g.drawLine(x2+2*M,y1-M/8,x2+2*M,y1+M/8);
            g.drawLine(x2+2*M,y1-M/8, x2+2*M + M/4,y1);
            g.drawLine(x2+2*M,y1+M/8, x2+2*M + M/4,y1);
            
            if(yp!=0) {
            	g.drawLine(x2+3*M/2, y1-M, x2+3*M/2, yp);
            	point(g, x2+3*M/2, yp, M);
            }
            
            if(yn!=0) {
            	g.drawLine(x2+3*M/2, y1+3*M, x2+3*M/2, yn);
            	point(g, x2+3*M/2, yn, M);
            }
        } else {
            int xa=x2 + 3*M + 3*M/4;
            g.drawLine(x2+M/2, y1-M, x2 + M/2,y1+ 3*M);
            g.drawLine(x2+M/2, y1-M, xa, y1+M);
            g.drawLine(x2+ M/2, y1 + 3*M, xa, y1+ M);
            g.drawLine(xa, y1 + M, x3, y1 + M);
            g.drawLine(x3, y1 + M,  x3, y1);

            if(yp!=0) {
            	g.drawLine(x2+3*M/2, y1-3*M/8, x2+3*M/2, yp);
            	point(g, x2+3*M/2, yp, M);
            }
            
            if(yn!=0) {
            	g.drawLine(x2+3*M/2, y1+2*M+3*M/8, x2+3*M/2, yn);
            	point(g, x2+3*M/2, yn, M);
            }
        }
            
        g.drawLine(x2 + 6*M/8, y1,  x2 + 8*M/8,  y1); //Minus- und Pluszeichen an den Eingaengen
        g.drawLine(x2 + 6*M/8, y1 + 2*M,  x2 + 8*M/8, y1 + 2*M);
        g.drawLine(x2 + 7*M/8, y1 + 2*M - M/8,  x2 + 7*M/8, y1 + 2*M + M/8);
    }
    
    
     /**
      * True only if every part is linear, so an empty Z counts as linear.
      */
     public boolean isLinear() {
         for(Zweipol zx: Z) {
        	 if(!zx.isLinear()) {
        		 return(false);
        	 }
         }
         return(true);
    }
     
     public int numberSwitches() {
    	 int ret=0;
         for(Zweipol zx: Z) {
        	 ret+=zx.numberSwitches();
         }
         return(ret);
    }
      
     /**
      * True as soon as one part reports LC, and false for an empty Z.
      */
     public boolean isLC() {
         for(Zweipol zx: Z) {
        	 if(zx.isLC()) {
        		 return(true);
        	 }
         }
         return(false);
    }
}

package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcString;
import daten.math.calculate.Calculate;
import daten.math.calculate.ParserCache;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Repräsentiert ein Objekt zum Berechnen und Darstellen eines Ergebnisses
 */
public class HTMLcalculate extends HTMLnode {
	

	/**
	 * Die Formel
	 */
	private String formel;
	
	/** 
	 * Erzeugt eine HTML-Komponente, die das Ergebnis einer Berechnung angibt 
	 * 
	 * @param formel die Formel
	 */
	public HTMLcalculate(HTMLparent parent, String formel) {
		super(parent);
		this.formel=formel;		
	}
	
	/** 
	 * Erzeugt eine Kopie dieser HTML-Komponente mit einem neuen Parent
	 * @param parent
	 * @return Kopie des Objekts
	 */
	protected HTMLcalculate clone(HTMLparent parent ) {
		HTMLcalculate ret=new HTMLcalculate(parent,formel);
		return ret;
	}

 	/**
 	 * Liefert das HTML-Objekt in geforderter Form            
 	 * @param modus TEXT falls nur Text benötigt wird, XML wenn XML, GUI wenn im Editor dargestellt XHTML für das XHTML HTML für das HTML (nur für Editor)
 	 * @param files Liste der zugehörigen Dateien (nicht verwendet)
 	 * @param q Objekt zu der aktuellen Aufgabe (notwendig fürs Zusammensuchen der zugehörigen Maxima-Zusatzformeln)
 	 * @param vars Variablenspeicher (notwendig fürs Berechnen der Formel)
 	 * @param newline Soll bei XHTML an Zeilenumbrüchen ein <br/> gesetzt werden (nicht verwendet)
 	 * @return entsprechendes HTML-Text
 	 */
 	public String toString(HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars, boolean newline) {
 		String ret="";
 		CalcErgebnis wert=null;
 		ZielEinheit ze=new ZielEinheit();
 		boolean isCalculatedOK=false;
 		
 		// Berechen des Ergebnisses (für alle außer für die Modi GUI, XML und TEXT)
 		if (modus!=HTMLMODE.GUI && modus!=HTMLMODE.XML && modus!=HTMLMODE.TEXT) {
 			// This local copy shadows the field only inside this block. Every "{=...}" fallback
 			// below reads the field, so it shows the stored text with any unit suffix and prefix
 			// still attached.
 			String formel=HTMLParser.XMLToString(this.formel);
	 		try { 
	 			Matcher m;
	 			// Text before the first semicolon is the expression and the rest is the target
	 			// unit, e.g. "v*t;km" gives "v*t" and "km". The comma form is tried only when no
	 			// semicolon split matches. A failure here is ignored, which leaves the default
	 			// unit and the whole text as the expression.
	 			if ((m=Pattern.compile("^(?<ausdruck>[^;]+);(?<einheit>.*)$",Pattern.DOTALL|Pattern.MULTILINE).matcher(formel)).find()) {
	 				ze=new ZielEinheit(m.group("einheit"));
	 				formel=m.group("ausdruck");
	 			}
	 			else {
	 				if ((m=Pattern.compile("^(?<ausdruck>[^\\,]+)\\,(?<einheit>.*)$",Pattern.DOTALL|Pattern.MULTILINE).matcher(formel)).find()) {
	 	 				ze=new ZielEinheit(m.group("einheit"));
	 	 				formel=m.group("ausdruck");
	 				}		 				
	 			}
	 		} catch(Exception e) { }
	 		try { 
		 			// A leading ":" computes without optimization.
		 			if (formel.startsWith(":")) {
		 				// Optimieren und direkte Berechnung ohne vorige Werte
		 				CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NONE,CalcParams.CALCMODE.MAXIMA,q);
		 				VarHash dsN=new VarHash();
		 				VarHash Cv=Calculate.getConstants(Calculate.CONST.PHYSIC);
		 				for (String v:vars.keySet()) {
		 					try {	
		 						// A variable whose value equals the physical constant of the same
		 						// name is left out, so that name is evaluated as the constant. A
		 						// variable that cannot be read is skipped instead of aborting the
		 						// calculation.
		 						if (Cv.containsKey(v) && Cv.getString(v).equals(vars.getString(v))) continue;
		 						dsN.put(v, vars.getErgebnis(v));
		 					} catch(Exception e) { }	 					
		 				}
				 		// substring(1) strips the ":" marker before parsing.
				 		CalcErgebnis wert1=ParserCache.getCache().calculate(formel.substring(1), dsN,cp);
				 		wert=wert1.optimize(dsN,cp.setCalcMode(CalcParams.CALCMODE.VIEW));
		 			} else {
		 				if (formel.startsWith("opt:")) {	
		 					// Vorsorgliche Optimierung und Berechnung
		 					CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.FULL,CalcParams.CALCMODE.MAXIMA,q);
		 					// substring(4) strips the "opt:" prefix. Here the full variable store
		 					// is passed unfiltered.
		 					CalcErgebnis wert1=ParserCache.getCache().calculate(formel.substring(4), vars,cp);
		 					wert=wert1.optimize(vars,cp.setCalcMode(CalcParams.CALCMODE.VIEW));						
		 				} else {
		 					// Bei reinen Variablennamen ohne Formel wird geschaut, ob evt. eine noopt-Zeile steht, dann soll dies auch nicht optimiert werden!
		 					boolean noopt=false;
		 					// Only a bare variable name triggers this search. Maxima lines are
		 					// scanned from the last one upward. The first line that declares the
		 					// name with noopt, in either form, sets i=0 to stop the loop and turns
		 					// optimization off.
		 					if (vars.containsKey(formel)) {
		 						String[] ms=q.getMaxima().replaceAll("\\r","").split("\\n");
		 						for(int i=ms.length-1;i>=0;i--) {
		 	 						String ml=ms[i];
		 	 						Pattern p=Pattern.compile("^((\\s*noopt\\s*\\(\\s*"+formel+"\\s*:.*)|(\\s*"+formel+"\\s*:\\s*noopt\\s*\\(.*))$");
		 	 						if (p.matcher(ml).find()) {i=0; noopt=true;}
		 	 					}	 						
		 					}
		 					
		 					// Berechnung mit dynamischer Optimierung
			 				CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC,CalcParams.CALCMODE.MAXIMA,q);
			 				if (noopt) { cp=new CalcParams(ZielEinheit.OPTMODE.NONE,CalcParams.CALCMODE.MAXIMA,q); }
			 				// Sollen symbolische Vereinfachungen durchgeführt werden?
			 				cp=cp.setSymbolicMode(q.isUseSymbolicMode());
			 				cp=cp.setVars(vars);
			 				CalcErgebnis wert1=Calculate.calculate(formel, vars,cp);
			 				wert=wert1.optimize(vars, cp.setCalcMode(CalcParams.CALCMODE.VIEW));
		 				}
		 			}
		 			// This is reached only after wert was assigned. After any exception wert may
		 			// still be null, so each case below uses it only when this flag is set.
		 			isCalculatedOK=true;
   				} catch(Exception ex) { isCalculatedOK=false; }
 		}
 		// Modes without a case here return the empty string.
 		switch(modus) {
 			// Ausgabe im TEXT/XML oder GUI Modus unberechnet
			case XML:
			case GUI:
			case TEXT:
				ret="{="+formel+"}";
				break;
			// Ausgabe im HTML/XHTML Modus
			case HTML:
			case XHTML:
				if (isCalculatedOK) {
					if (wert instanceof CalcString) ret=HTMLParser.StringToXML(((CalcString)wert).toStringUnquoted(ze));
						else ret="$"+HTMLParser.StringToXML(wert.toTex(ze))+"$";						
				} else ret="{="+HTMLParser.StringToXML(formel)+"}";
				break;
			// Ausgabe im TeX Aufgabenmodus
			case TEXN:
			case TEXA:
			case TEXF:
			case TEXI:
			case TEXD:
				if (isCalculatedOK) {
					if (wert instanceof CalcString) ret=wert.toStringUnquoted(ze); else ret="$"+wert.toTex(ze)+"$";						
				} else ret="{="+formel+"}";
				break;
	 		// Ausgabe im XML/TEX/XHTML Listenmodus
			case XMLLIST:
			case TEXLIST:
			case XHTMLLIST:
				if (isCalculatedOK) ret=wert.toStringUnquoted(ze); else ret="{="+formel+"}";
 				break;
			// Ausgabe im TeX-Formelmodus
			case FORMEL:
				if (isCalculatedOK) ret=wert.toTex(ze); else ret="{="+formel+"}";
				break;
			// Ausgabe im XML-Formelmodus
			case FORMELXML:
				if (isCalculatedOK) ret=HTMLParser.StringToXML(wert.toTex(ze)); else ret="{="+formel+"}";
				break;
			// Ausgabe im reinen Berechnungsmodus
			case CALC:
				if (isCalculatedOK) ret=wert.toString(ze); else ret="{="+formel+"}";
				break;
			// Ausgabe von Text	
			case PLAINTEXT:
				if (isCalculatedOK) {
					if (wert instanceof CalcString) ret=HTMLParser.StringToXML(((CalcString)wert).toStringUnquoted(ze));
						else ret=HTMLParser.StringToXML(wert.toString(ze));
				} else ret="{="+HTMLParser.StringToXML(formel)+"}";
		}
 		return ret;
 	}

}

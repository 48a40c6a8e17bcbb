/*
 * Turns a Moodle-style range description and a unit string into public fields that callers read
 * after construction. The constructor first reads the unit string into einheit and cm. It then
 * tries the prefix patterns in a fixed order; the first match sets modi, strips the prefix from zb
 * and fills the size or digit fields. Text that matches no prefix is treated as DOUBLE with zb
 * unchanged.
 */
package daten.moodle;

import daten.database.MoodleDatasetDefinition.DATASETTYPE;
import daten.math.Werte;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.EinheitenParser;
import daten.math.einheiten.ZielEinheit.COMPLEXMODE;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zahlenbereich anhand Moodle-Syntaxbeschreibung.
 */
public class ZahlenBereich {

	/**
	 * Complex branches replace cm only while it is still standard, so a mode named in the unit
	 * string takes precedence.
	 */
	public COMPLEXMODE cm = COMPLEXMODE.standard;
	public Einheit einheit=null;
	public String zb, zbw;
	public DATASETTYPE modi;
	/**
	 * m1 and m2 hold the dimensions for MATRIX and VECTOR, or the length bounds for REGEXP;
	 * ziffern defaults to Werte.PRINTPREC and ziffernGen to 4 unless a digit count is given.
	 */
	public int ziffern, m1, m2, ziffernGen;

	public ZahlenBereich(String zahlenbereich, String einheit) {
		// = Einheit, Komplex-Modus
		try{
			// A leading "=" is dropped and the rest is split at commas. A token that equals a
			// COMPLEXMODE name sets cm; any other token is parsed as an SI unit, and the last such
			// token wins. For example "=m,kartj" gives unit m and mode kartj. An exception leaves
			// the fields as they were at that point.
			String ehs=einheit;
			if (ehs.startsWith("=")) ehs=ehs.substring(1);
			String[] ex=ehs.split(",");
			for (String exx:ex) {
				boolean ok=false;
				for (COMPLEXMODE cx:COMPLEXMODE.values()) {if (cx.toString().equals(exx.trim())) {ok=true;cm=cx;}}
				if (!ok) this.einheit=EinheitenParser.parseSIEinheit(exx);
			}
			// If no token parsed as a unit, the dimensionless unit is used.
			if (this.einheit==null) this.einheit=Einheit.EINS;
		}catch(Exception e){
		}
		// An empty unit string overrides this and means no unit at all.
		if (einheit.length()==0) this.einheit=null;
		zb=zahlenbereich;
		zbw="";
		// Whitespace is kept only for the S, R and sS forms, whose content may contain spaces.
		if (!zb.startsWith("S") && !zb.startsWith("R") && !zb.startsWith("sS")) zb=zb.replaceAll("\\s", "");
		m1=0;m2=0;
		ziffern=Werte.PRINTPREC;
		ziffernGen=4;
		Matcher m;
		// "I:" must be tested before the later "I" pattern, which would also match it.
		if ((m=Pattern.compile("^I:(.*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.INT;
			zb=m.group(1);
		}else if ((m=Pattern.compile("^M(\\d+)x(\\d+):(.*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.MATRIX;
			m1=Integer.parseInt(m.group(1));
			m2=Integer.parseInt(m.group(2));
			zb=m.group(3);
		}else if ((m=Pattern.compile("^V(\\d+):(.*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.VECTOR;
			m1=Integer.parseInt(m.group(1));
			zb=m.group(2);
		}else if ((m=Pattern.compile("^F(\\d*):(.*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.DOUBLE;
			try{
				// With no digits after F, parseInt throws and both digit counts keep their
				// defaults.
				ziffern=Integer.parseInt(m.group(1));
				ziffernGen=ziffern;
			}catch(Exception e){
			}
			zb=m.group(2);
		}else if ((m=Pattern.compile("^[cC](\\d*):([^r]*)arg([^r].*°?)$").matcher(zb)).find()) {
			modi=DATASETTYPE.COMPLEXPOL;
			try{
				ziffern=Integer.parseInt(m.group(1));
				ziffernGen=ziffern;
			}catch(Exception e){
			}
			zb=m.group(2);
			zbw=m.group(3);
			if (cm==COMPLEXMODE.standard) {
				if (zbw.contains("°")) {cm=COMPLEXMODE.pol;} else {cm=COMPLEXMODE.pol;}
			}
		}else if ((m=Pattern.compile("^[cC](\\d*):([^ij]*)[ij]([^ij].*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.COMPLEXKAR;
			try{
				ziffern=Integer.parseInt(m.group(1));
				ziffernGen=ziffern;
			}catch(Exception e){
			}
			zb=m.group(2);
			zbw=m.group(3);
			if (cm==COMPLEXMODE.standard) {
				if (zahlenbereich.contains("j")) {cm=COMPLEXMODE.kartj;} else {cm=COMPLEXMODE.karti;}
			}
		}else if ((m=Pattern.compile("^[cC](\\d*):([^ijr]*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.COMPLEX;
			try{
				ziffern=Integer.parseInt(m.group(1));
				ziffernGen=ziffern;
			}catch(Exception e){
			}
			zb=m.group(2);
			if (cm==COMPLEXMODE.standard) {cm=COMPLEXMODE.pol;}
		}else if ((m=Pattern.compile("^I(.*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.INT;
		}else if ((m=Pattern.compile("^S:(.*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.STRING;
			zb=m.group(1);
		}else if ((m=Pattern.compile("^R:(.*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.REGEXP;
			zb=m.group(1);
			// Without a count the length runs from 1 to the pattern length plus 5; for example
			// "R:ab+" gives m1 1 and m2 8.
			m1=1;m2=zb.length()+5;
		}else if ((m=Pattern.compile("^R(\\d+):(.*)$").matcher(zb)).find()) {
			// "R3:" fixes both bounds to 3. "R2-5:" fails this pattern because of the dash and is
			// handled by the next one.
			modi=DATASETTYPE.REGEXP;
			m1=Integer.parseInt(m.group(1));
			m2=Integer.parseInt(m.group(1));
			zb=m.group(2);
		}else if ((m=Pattern.compile("^R(\\d+)\\-(\\d+):(.*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.REGEXP;
			m1=Integer.parseInt(m.group(1));
			m2=Integer.parseInt(m.group(2));
			zb=m.group(3);
		}else if ((m=Pattern.compile("^sI:(.*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.SORTEDINT;
			zb=m.group(1);
		}else if ((m=Pattern.compile("^sF:(.*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.SORTEDFLOAT;
			zb=m.group(1);
		}else if ((m=Pattern.compile("^sS:(.*)$").matcher(zb)).find()) {
			modi=DATASETTYPE.SORTEDSTRING;
			zb=m.group(1);
		}else{
			// Fallback: any text that matches no prefix is read as a DOUBLE range.
			modi=DATASETTYPE.DOUBLE;
		}
	}

}

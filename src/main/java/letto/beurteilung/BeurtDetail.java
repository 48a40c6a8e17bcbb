/*
 * Sums achieved (ist) and target (soll) values for one Kompetenz. The totals are split into four
 * kinds (Schularbeit and Test share one, then SMÜ, Hausübung and Rechenübung) and into basic and
 * extended parts. The getters return percentages, with -1 meaning the target is under 0.1.
 * Individual assessments are collected separately as a short note string and an HTML tooltip per
 * level.
 */
package letto.beurteilung;

import daten.database.BeurteilungsartGlobal;
import daten.database.Kompetenz;

import static org.apache.commons.lang.StringEscapeUtils.escapeHtml;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BeurtDetail {
	private Kompetenz kompetenz;

	/**
	 * Running totals for one bucket; proz is recomputed after every add. Example: add(3,4) then
	 * add(1,4) gives ist 4, soll 8 and proz 50. Dividing doubles by a zero soll does not throw: it
	 * gives NaN for 0/0 and Infinity otherwise.
	 */
	class Ergebnis {
		private double proz=0;
		private double soll=0;
		private double ist=0;
		
		public void add(double ist, double soll) {
			this.ist+=ist;
			this.soll+=soll;
			try {
				proz=this.ist/this.soll*100d;
			} catch (Exception e) {
				proz=0d;
			}
		}
	}
	
	private Ergebnis prozTest=new Ergebnis();
	private Ergebnis prozTestErw=new Ergebnis();
	private Ergebnis prozSmue=new Ergebnis();
	private Ergebnis prozSmueErw=new Ergebnis();
	private Ergebnis prozHue=new Ergebnis();
	private Ergebnis prozHueErw=new Ergebnis();
	private Ergebnis prozRue=new Ergebnis();
	private Ergebnis prozRueErw=new Ergebnis();

	private String sonstigeBasis="";
	private String tooltipSonstigeBasis="";
	private String sonstigeErweitert="";
	private String tooltipSonstigeErweitert="";	
	
	/**
	 * Konstruktor zur Gliederung von erbrachten Leistungen in Test,Rechenübungen etc
	 * @param kompetenz Bezieht sich auf diese Kompetenz
	 */
	public BeurtDetail(Kompetenz kompetenz) {
		setKompetenz(kompetenz);
		// The basic buckets start with proz -1 and the extended ones with 0, but every getter
		// checks soll first anyway.
		prozHue.proz=-1d;
		prozSmue.proz=-1d;
		prozRue.proz=-1d;
		prozTest.proz=-1d;
	}

	/**
	 * 
	 * @param ist internes Maß für den Kompetenzzuwachs
	 * @param soll zum Ist gehörige Soll-Wert
	 * @param testMode BeurteilungsartGlobal (Test,SMÜ,Rechenübung,Hausübung,...)
	 * @param erweitert ob dies die erweiterte Note ergeben hat
	 */
	public void add(double ist,double soll,BeurteilungsartGlobal testMode,boolean erweitert) {
		// Names that match no case are ignored; a null testMode or name throws
		// NullPointerException.
		switch (testMode.getName()) {
		case "Schularbeit":
			if(erweitert) prozTestErw.add(ist, soll);
			else prozTest.add(ist, soll);
			break;
		case "Test":
			if(erweitert) prozTestErw.add(ist, soll);
			else prozTest.add(ist, soll);
			break;
		case "SMÜ":
			if(erweitert) prozSmueErw.add(ist, soll);
			else prozSmue.add(ist, soll);
			break;
		case "Hausübung":
			if(erweitert) prozHueErw.add(ist, soll);
			else prozHue.add(ist, soll);
			break;
		case "Rechenübung":
			if(erweitert) prozRueErw.add(ist, soll);
			else prozRue.add(ist, soll);
			break;
		}
	}
	
	/**
	 * One formatter is shared by all instances and SimpleDateFormat keeps mutable state, hence the
	 * synchronized blocks around each use.
	 */
	private static SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * A level of null or 0 counts as basic, and any other level counts as extended. The note is
	 * appended to the short text and an HTML entry, with type, note and text escaped, to the
	 * tooltip. A null datum makes df.format throw.
	 */
	public void addIndividualBeurteilung(String note,Integer level,Date datum,String text,String typ) {
		if(level!=null && level!=0) {
			// Each note is prefixed with a space, so notes "2" then "1" give " 2 1".
			sonstigeErweitert+=" "+note;
			synchronized (df) { tooltipSonstigeErweitert+=escapeHtml(typ)+"<br/>"+df.format(datum)+": <b>"+escapeHtml(note)+"</b><br/>"+escapeHtml(text)+"<br/>"; }
		}
		else {
			sonstigeBasis+=" "+note;
			synchronized (df) { tooltipSonstigeBasis+=escapeHtml(typ)+"<br/>"+df.format(datum)+": <b>"+escapeHtml(note)+"</b><br/>"+escapeHtml(text)+"<br/>"; }
		}
	}
	
	public String getSonstigeBasis() {
		return sonstigeBasis;
	}
	public void setSonstigeBasis(String sonstigeBasis) {
		this.sonstigeBasis = sonstigeBasis;
	}
	public String getSonstigeErweitert() {
		return sonstigeErweitert;
	}
	public void setSonstigeErweitert(String sonstigeErweitert) {
		this.sonstigeErweitert = sonstigeErweitert;
	}
	public Kompetenz getKompetenz() {
		return kompetenz;
	}
	public void setKompetenz(Kompetenz kompetenz) {
		this.kompetenz = kompetenz;
	}
	
	/**
	 * Combines the basic and extended totals before dividing: basic 6/10 plus extended 2/5 gives
	 * 8/15, about 53.3. A combined soll under 0.1 returns -1.
	 */
	private double getProz(Ergebnis basis,Ergebnis erweitert) {
		double soll=basis.soll+erweitert.soll;
		double ist=basis.ist+erweitert.ist;
		if(soll<0.1) return -1d;
		double proz;
		try {
			proz=ist/soll*100d;
		} catch (Exception e) {
			proz=0d;
		}
		return proz;
	}
	
	public double getProzTest() {
		return getProz(prozTest, prozTestErw);
	}

	public double getProzTestBasis() {
			// The basic-only and extended-only getters return the cached proz of one bucket, or -1
			// when that bucket's soll is under 0.1.
			if(prozTest.soll<0.1) {
			return -1d;
			}
			return prozTest.proz;
	}
	
	public double getProzTestErw() {
			if(prozTestErw.soll<0.1) return -1d;
		return prozTestErw.proz;
	}
	

	public double getProzSmue() {
		return getProz(prozSmue, prozSmueErw);
	}

	public double getProzSmueBasis() {
		if(prozSmue.soll<0.1) return -1.0;
		return prozSmue.proz;
	}
	
	public double getProzSmueErw() {
			if(prozSmueErw.soll<0.1) return -1d;
		return prozSmueErw.proz;
	}
	
	public double getProzHue() {
		return getProz(prozHue, prozHueErw);
	}	
	
	public double getProzHueBasis() {
		if(prozHue.soll<0.1) return -1d;
			return prozHue.proz;
	}
	
	public double getProzHueErw() {
			if(prozHueErw.soll<0.1) return -1d;
		return prozHueErw.proz;
	}

	public double getProzRue() {
		return getProz(prozRue, prozRueErw);
	}
	
	public double getProzRueBasis() {
		if(prozRue.soll<0.1) return -1d;
		return prozRue.proz;
	}
	
	public double getProzRueErw() {
		if(prozRueErw.soll<0.1) return -1d;
		return prozRueErw.proz;
	}
	public String getTooltipSonstigeBasis() {
		return tooltipSonstigeBasis;
	}
	public void setTooltipSonstigeBasis(String tooltipSonstigeBasis) {
		this.tooltipSonstigeBasis = tooltipSonstigeBasis;
	}
	public String getTooltipSonstigeErweitert() {
		return tooltipSonstigeErweitert;
	}
	public void setTooltipSonstigeErweitert(String tooltipSonstigeErweitert) {
		this.tooltipSonstigeErweitert = tooltipSonstigeErweitert;
	}


}

/*
 * Holds one row of a student's group listing, built from either a test attempt or an assessment,
 * with name, date, two weights, percent and grade symbol. Rows sort by date.
 */
package letto.beurteilung;

import daten.database.Beurteilung;
import daten.database.BeurteilungsConfig;
import daten.database.InterfaceBeurteilung;
import daten.database.TestVersuch;

import java.util.Date;
import java.util.regex.Pattern;

public class UserDetailsBeurteilung implements Comparable<UserDetailsBeurteilung>{

	private String bezeichnung;
	private Date datum;
	private double gew1;
	private double gew2;
	private double prozent;
	private double calcProzent; //bei Tests wird kein Prozent unter dem Mindestprozent eingerechnet
	private String symbol;
	private InterfaceBeurteilung b;   //Interface um Test und Beurteilung parallel behandeln zu können
	
	public UserDetailsBeurteilung(TestVersuch v,BeurteilungsConfig conf) {
		bezeichnung = v.getName();
		datum = v.getDatum();
		gew1= v.getGewichtungBeurteilungsart(conf);
		gew2 =  v.getGewichtung();
		prozent = v.getProzent();
		// Example: with a minimum of 30, a test at 12 % gets calcProzent 30 while prozent stays
		// 12.
		calcProzent = prozent<conf.getMinProzent()?conf.getMinProzent():prozent;
		symbol = v.getNoteZiffer();
	}
	
	public UserDetailsBeurteilung(Beurteilung b,BeurteilungsConfig conf) {
		// When a class-wide assessment is linked, its name is used instead of the entry's own
		// name.
		bezeichnung = b.getKlassenBeurteilung() != null?b.getKlassenBeurteilung().getName():b.getName();
		datum = b.getDatum();
		gew1= b.getGewichtungBeurteilungsart(conf);
		gew2 = b.getGewichtung();
		prozent = b.getProzent();
		calcProzent = prozent;
		symbol = b.getNoteZiffer();
		
		// Only assessment rows keep their source object; test rows leave b null.
		setB(b);
		
	}
	
	@Override
	public int compareTo(UserDetailsBeurteilung o) {
		// Both rows need a non-null date, since Date.compareTo is called directly.
		return datum.compareTo(o.datum);
	}

	private static Pattern p = Pattern.compile("^[1-5]$");
	//Ist es eine Ziffernnote?
	public boolean isZiffernNote(){
		try{
			// True only when the whole symbol is a single digit from 1 to 5. A null symbol ends in
			// the caught exception and gives false.
			return p.matcher(symbol).find();
		} catch(Exception e){
			return false;
		}
	}
	public Double getZiffernNote(){
		try{
			// Returns null for any symbol, null included, that does not parse as a number.
			return Double.parseDouble(symbol);
		} catch(Exception e){
			return null;
		}
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public Date getDatum() {
		return datum;
	}

	public void setDatum(Date datum) {
		this.datum = datum;
	}

	public double getGew1() {
		return gew1;
	}

	public void setGew1(double gew1) {
		this.gew1 = gew1;
	}

	public double getGew2() {
		return gew2;
	}

	public void setGew2(double gew2) {
		this.gew2 = gew2;
	}

	public double getProzent() {
		return prozent;
	}

	public void setProzent(double prozent) {
		this.prozent = prozent;
	}

	public double getCalcProzent() {
		return calcProzent;
	}

	public void setCalcProzent(double calcProzent) {
		this.calcProzent = calcProzent;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public InterfaceBeurteilung getB() {
		return b;
	}

	public void setB(InterfaceBeurteilung b) {
		this.b = b;
	}

	
	
}

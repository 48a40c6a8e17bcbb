package plugins.codecheck.bewertungSprachen;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper Klasse für Bewertungsergebnis
 * Information wird als Baumstruktur angeordnet
 */
public class Bewertung {
	/**
	 * Beschreibt was bewertet wurde
	 */
	private String name;
	
	/**
	 * Enthält die Punkte, die vergeben wurden
	 */
	private double ergebnis;
	
	/**
	 * Enthält Angaben zur Begründung des Ergebnisses
	 */
	private List<String> begruendung;
	
	/**
	 * Enthält die Anzahl an Punkten, die für die Lösung erreichbar waren
	 */
	private double gesamtpunkte;
	
	/**
	 * Enthält Unterkategorien der Bewertung, falls es Gliederungen gibt
	 */
	private List<Bewertung> subbewertungen;
	
	/**

	 * Enthält den Outputstring des Plugins
	 */
	private String output = "";
	
	/**
	 * Konstruktor mit allen Werten
	 */
	public Bewertung(String name, double ergebnis, List<String> begruendung, double gesamtpunkte) {
		// The given list is stored as is, not copied. CodeCheck clears and refills the same list
		// object it passed in.
		this.name = name;
		this.ergebnis = ergebnis;
		this.begruendung = begruendung;
		this.gesamtpunkte = gesamtpunkte;
		subbewertungen = new ArrayList<Bewertung>();
	}
	
	/**
	 * Starts with empty lists so that addBewertungAndUpdate can append without a null check. name
	 * stays null.
	 */
	public Bewertung() {
		subbewertungen = new ArrayList<Bewertung>();
		begruendung = new ArrayList<String>();
	}
	
	/**
	 * Ausgelesene Begründung für die Richtigkeit der Lösung
	 */
	public List<String> getBegruendung() {
		return begruendung;
	}
	
	/**
	 * Setzt die Begründung für die Richtigkeit der Lösung
	 */
	public void setBegruendung(List<String> begründung) {
		// Stores the reference. Later changes through either side affect both.
		this.begruendung = begründung;
	}



	/**
	 * @return the ergebnis
	 */
	public double getErgebnis() {
		return ergebnis;
	}



	/**
	 * @param ergebnis the ergebnis to set
	 */
	public void setErgebnis(double ergebnis) {
		this.ergebnis = ergebnis;
	}



	/**
	 * @return the gesamtpunkte
	 */
	public double getGesamtpunkte() {
		return gesamtpunkte;
	}



	/**
	 * @param gesamtpunkte the gesamtpunkte to set
	 */
	public void setGesamtpunkte(double gesamtpunkte) {
		this.gesamtpunkte = gesamtpunkte;
	}



	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}



	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}



	/**
	 * @return the subbewertungen
	 */
	public List<Bewertung> getSubbewertungen() {
		return subbewertungen;
	}



	/**
	 * @param subbewertungen the subbewertungen to set
	 */
	public void setSubbewertungen(List<Bewertung> subbewertungen) {
		this.subbewertungen = subbewertungen;
	}
	/**
	 * Attaches the child only. This node's points and reasons are unchanged.
	 */
	public void addBewertung(Bewertung bewertung) {
		this.subbewertungen.add(bewertung);
	}
	/**
	 * Attaches the child and adds its points and reasons into this node. A node at 2/3 with a
	 * child at 1/2 becomes 3/5. Reasons are appended to this node's own list, which may be shared
	 * with whoever supplied it.
	 */
	public void addBewertungAndUpdate(Bewertung bewertung) {
		this.addBewertung(bewertung);
		gesamtpunkte+= bewertung.getGesamtpunkte();
		ergebnis+= bewertung.getErgebnis();
		begruendung.addAll(bewertung.getBegruendung());
	}
	/**
	 * @return the output
	 */
	public String getOutput() {
		return output;
	}
	/**
	 * @param output the output to set
	 */
	public void setOutput(String output) {
		this.output = output;
	}
}

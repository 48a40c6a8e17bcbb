/*
 * Base for language-specific static checks: subclasses supply the import and style checks, while
 * keyword scoring is shared and works only on the program text given at construction.
 * checkKeywords counts each configured regular expression with countRegexInProgram. It turns each
 * count into points, a deduction or partial points according to the keyword's kind and range, and
 * returns one result whose children are the per-keyword results.
 */
package plugins.codecheck.bewertungSprachen.checkModule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import plugins.codecheck.bewertungSprachen.Bewertung;
import plugins.codecheck.konfiguration.BewertungConfiguration;
import plugins.codecheck.konfiguration.Schluesselwort;

/**
 * Klasse, welche statische Codeprüfung der spezifischen
 * Programmiersprache durchführt.
 */
public abstract class StaticCodeChecker {
	
	/**
	 * String, welcher den Programmiercode beinhaltet.
	 */
	protected String programm;
	
	/**
	 * Konfiguration für die Codeprüfung.
	 */
	protected BewertungConfiguration bewertungConf;
	
	/**
	 * Constructor.
	 * @param program
	 * @param bewertungConf
	 */
	public StaticCodeChecker(String program, BewertungConfiguration bewertungConf) {
		this.programm = program;
		this.bewertungConf = bewertungConf;
	}
	
	/**
	 * Prüft ob die Imports erlaubt sind.
	 * @return {@link Boolean}, ob die Imports erlaubt sind
	 */
	public abstract boolean checkImports();
	
	/**
	 * Prüft den Stil des Programms, ob dieser den Konventionen entspricht.
	 * @return {@link Bewertung}
	 */
	public abstract Bewertung checkStyle();
	
	/**
	 * Prueft den Programmcode unabhaengig von der spezifischen Programmiersprache
	 * nach den vorgegebenen Schluesselwoertern.
	 * @return {@link Bewertung}
	 */
	public Bewertung checkKeywords() {
		ArrayList<Schluesselwort> keywords = this.bewertungConf.getKeywords();
		Bewertung bewertung = new Bewertung();
		double endergebnisMoeglich = 0;
		double endergebnis = 0;
		List<String> endBegruendung = new ArrayList<>();
		
		for (Schluesselwort keyword : keywords) {
			double zwischenergebnis = 0;
			String zwischenBegruendung = "";
			try {
				
				// A keyword's range runs from von to bis; a bis below von means there is no upper
				// limit.
				int von = keyword.getVon();
				int bis = keyword.getBis();
				int ergebnisSchluesselwort = countRegexInProgram(this.programm, keyword.getAusdruck());
				
				// Possible points are added only after the regex has compiled, so an invalid
				// expression adds nothing to the possible total.
				endergebnisMoeglich += keyword.getPunkte();
				
				if (keyword.getArt() == Schluesselwort.SchluesselwortArt.RELEVANT) {
					// A required expression fails when its count is below von or above an active
					// upper limit. On failure the size of abzug is subtracted and, with partial
					// points, the share reached is added: von 4, count 2, punkte 6 and abzug 1
					// give -1 + 6*2/4 = 2. A count above bis gives min(von, count) = von, so full
					// points minus the deduction.
					if (!(ergebnisSchluesselwort >= von) || !(ergebnisSchluesselwort <= bis || bis < von)) {
						zwischenBegruendung += "Der Ausdruck: " + keyword.getAusdruck() + " wird nicht vollständig erfüllt. ";
						double teilergebnis = -Math.abs(keyword.getAbzug());
						if (keyword.isTeilpunkte()) {
							teilergebnis += keyword.getPunkte() * (von == 0 ? 1.0 : ((double)Math.min(von, ergebnisSchluesselwort) / (double)von));
							zwischenBegruendung += "Es werden Teilpunkte gegeben. ";
						}
						
						if (teilergebnis < 0) zwischenBegruendung += "Aufgrund des Verstoßes werden " + Math.abs(teilergebnis) + " Punkte abgezogen.";
						zwischenergebnis += teilergebnis;	
					}
					else {
						zwischenergebnis += keyword.getPunkte();
						zwischenBegruendung += "OK";
					} 
				}
				
				else {
					// For the other kind the range marks forbidden use: a count outside it earns
					// full points. A count inside it is deducted, per occurrence with partial
					// points (count 3 and abzug 0.5 give -1.5), or once otherwise.
					if (!(ergebnisSchluesselwort >= von) || !(bis < von || ergebnisSchluesselwort <= bis)) {
						zwischenBegruendung += "Der Ausdruck: " + keyword.getAusdruck()
								+ " wird nicht, oder nicht wie vorgeschrieben verwendet.";
						zwischenergebnis += keyword.getPunkte();
					}
					else {
						double abzug;
						if (keyword.isTeilpunkte())
							abzug = ergebnisSchluesselwort * keyword.getAbzug();
						else abzug = keyword.getAbzug();
						
						zwischenBegruendung += "Der Ausdruck: " + keyword.getAusdruck() + " wird " + ergebnisSchluesselwort + " Mal verwendet."
								+ " Daher werden " + Math.abs(abzug) + " Punkte abgezogen.";
						zwischenergebnis -= Math.abs(abzug);
					} 
				}
				
				List<String> zwischenBegruendungList = new ArrayList<>();
				zwischenBegruendungList.add(zwischenBegruendung);
				bewertung.addBewertung(new Bewertung(keyword.getAusdruck(), zwischenergebnis, zwischenBegruendungList, keyword.getPunkte()));
			}
			catch(PatternSyntaxException ex) {
				// An invalid regex yields a child result of 0 of 0 points, and the other keywords
				// are still scored.
				zwischenBegruendung += "Der Ausdruck: " + keyword.getAusdruck() + " ist kein gültiger Regex, deshalb werden diese Punkte nicht gewertet.";
				List<String> zwischenBegruendungList = new ArrayList<>();
				zwischenBegruendungList.add(zwischenBegruendung);
				bewertung.addBewertung(new Bewertung(keyword.getAusdruck(), 0, zwischenBegruendungList, 0));
			}
			endBegruendung.add(zwischenBegruendung);
			endergebnis += zwischenergebnis;
		}
		
		bewertung.setName("Schlüsselwörter");
		bewertung.setBegruendung(endBegruendung);
		bewertung.setErgebnis(endergebnis);
		bewertung.setGesamtpunkte(endergebnisMoeglich);
		
		return bewertung;
	}
	
	/**
	 * Durchsucht den Programmcode und zählt die Vorkommen des regulären Ausdrucks.
	 * @param program
	 * @param regex
	 * @return Vorkommen des regulären Ausdrucks in das Programm
	 * @throws PatternSyntaxException 
	 */
	public static int countRegexInProgram(String program, String regex) throws PatternSyntaxException {
		// Counts the non-overlapping matches found by successive find calls, so "aa" in "aaa"
		// counts 1. A compile error propagates as PatternSyntaxException, which checkKeywords
		// catches for each keyword.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(program);
		int count = 0;
		while (matcher.find())
		     count++;
		
		return count;
	}
}

/*
 * Grades a submitted Java program against a configuration: StaticCodeCheckerJava runs the keyword
 * and style checks, and, when the dynamic check is enabled, DynamicCodeCheckerJava compiles and
 * executes the program alongside the reference code. Each partial result is folded by
 * aktualisiereBewertung into shared instance fields (points reached, points possible, reasons,
 * combined result), and setEndbewertung copies them into the final result. Both public entry
 * points reset that state with initVariables first, so one instance may be reused, but calls must
 * not overlap on the same instance. testMustercode runs the same pipeline on the reference code
 * alone, which checks the configuration itself.
 */
package plugins.codecheck.bewertungSprachen;

import java.security.Policy;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plugins.codecheck.bewertungSprachen.checkModule.DynamicCodeCheckerJava;
import plugins.codecheck.bewertungSprachen.checkModule.StaticCodeCheckerJava;
import plugins.codecheck.exceptions.KonfigurationValidationException;
import plugins.codecheck.konfiguration.BewerterInputValidierung;
import plugins.codecheck.konfiguration.BewertungConfiguration;
import plugins.codecheck.konfiguration.CheckMethode;
import plugins.codecheck.konfiguration.TestSet;

/**
 * Bewerter für Java-Code.
 */
public class JavaBewerter implements Bewerter {
	
	/**
	 * Erreichbare {@link Punkte}.
	 */
	private double gesamtpunkte;
	
	/**
	 * Erreichte {@link Punkte}.
	 */
	private double punkteErreicht;
	
	/**
	 * Liste von {@link String}s, welche eine erlaeuternde Begründung darstellen.
	 */
	private List<String> bewertungBegründung;
	
	/**
	 * Erstellte {@link Bewertung}
	 */
	private Bewertung endbewertung;
	
	/**
	 * Bestimmt, ob {@link DynamicCodeCheckerJava} ausgeführt werden soll.
	 */
	private boolean dynamicCodeCheck;
	
	/**
	 * Initialisiert die lokalen Variablen.
	 */
	private void initVariables() {
		// Resets all accumulated state; without this call a second grading on the same instance
		// would add onto the previous totals and reasons.
		gesamtpunkte = 0;
		punkteErreicht = 0;
		bewertungBegründung = new ArrayList<>();
		endbewertung = new Bewertung();
		// dynamicCodeCheck starts true and is lowered only by the import check in testMustercode.
		dynamicCodeCheck = true;
	}
	
	@Override
	public Bewertung macheBewertung(String programm, BewertungConfiguration bewertungConf) throws KonfigurationValidationException {
		// Validation runs before any state is reset, so an invalid configuration throws before
		// anything is graded.
		BewerterInputValidierung.validateConfiguration(bewertungConf);
		initVariables();
		// Both the submission and the reference code are reduced to their non-blank lines; the
		// reference code is written back into the configuration, so grading changes the caller's
		// configuration object.
		programm = compressCode(programm);
		bewertungConf.setMustercode(compressCode(bewertungConf.getMustercode()));
		
		boolean musterCodeCompiles = false;
		boolean programmCompiles = false;
		// importsOk stays true when import checking is disabled, so only an enabled and failed
		// import check blocks execution; it earns or costs no points by itself here.
		boolean importsOk = true;
		
		StaticCodeCheckerJava staticChecker = new StaticCodeCheckerJava(programm, bewertungConf);
		
		if (bewertungConf.isCheckImports())
			importsOk = staticChecker.checkImports();
		
		// Keyword scoring runs only when at least one keyword is configured; a null or empty list
		// adds nothing to either total.
		if (bewertungConf.getKeywords() != null && bewertungConf.getKeywords().size() > 0) {
			Bewertung schluesselwortBewertung = staticChecker.checkKeywords();
			aktualisiereBewertung(schluesselwortBewertung);
		}
	
		// Style checking is skipped when the documentation and naming points sum to zero, so it
		// cannot add to the possible points.
		if (bewertungConf.getDokumentationConfig().getPunkte() + bewertungConf.getNameConvConfiguration().getPunkte() > 0) {
			Bewertung styleBewertung = staticChecker.checkStyle();
			aktualisiereBewertung(styleBewertung);
		}
		
		if (bewertungConf.isDynamicCodecheckActivated()) {
			// Package declarations are stripped from both sources before the dynamic checker gets
			// them, and the stripped reference code is again stored in the configuration.
			programm = this.removePackage(programm);
			bewertungConf.setMustercode(this.removePackage(bewertungConf.getMustercode()));
			
			// The class name comes from the static checker, which was built on the compressed
			// program before its package declaration was removed.
			DynamicCodeCheckerJava dynamicCodeChecker = new DynamicCodeCheckerJava(programm, staticChecker.getProgramName(), bewertungConf);
			Class<?> compiledCode = dynamicCodeChecker.compileCode();
			Class<?> compiledMustercode = dynamicCodeChecker.compileMustercode();
			
			// A null class from either compile call means compilation failed; the two flags choose
			// which zero-score branch below is used.
			if (compiledMustercode != null) musterCodeCompiles = true;
			if (compiledCode != null) programmCompiles = true;
			
			Bewertung bewertung = new Bewertung();
			// methodenPunkte sums the points of every configured method check; the zero-score
			// branches need it to still charge the full possible dynamic points.
			int methodenPunkte = 0;
			for (CheckMethode met : bewertungConf.getDynamicCheckMethoden()) {
				methodenPunkte += met.getPunkte();
			}
			// This default result is zero points, with the name as its first reason; it is
			// replaced by the checker's own result whenever the program is actually run.
			bewertung.setErgebnis(0);
			bewertung.setName("Dynamische Codeprüfung");
			bewertung.getBegruendung().add(bewertung.getName());

			if (musterCodeCompiles) {
				int gesPunkte = 0;
				
				// For every type except INTERNE_VARIABLEN, the dynamic points are the sum of the
				// test set points, and that sum is written back into the configuration; for
				// example, sets of 2 and 3 points give 5. INTERNE_VARIABLEN uses the configured
				// value as it is.
				if (bewertungConf.getDynamicCheckType() != BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN) {
					for (TestSet set : bewertungConf.getDynamicCheckTestsets())
						gesPunkte += set.getPunkte();
					bewertungConf.setDynamicCheckPunkte(gesPunkte);
				}
					
				else gesPunkte += bewertungConf.getDynamicCheckPunkte();
				
				if (programmCompiles) {
					if (importsOk) {			
						boolean eigenerSecurityManager = false;
						try {	
							// When the security check is requested and no manager is installed,
							// one is installed for the run and the policy is refreshed; a manager
							// that already exists is left in place.
							if(bewertungConf.isActivateSecurityCheck()) {
								if (System.getSecurityManager() == null) {
									System.setSecurityManager(new SecurityManager());
									eigenerSecurityManager = true;
									Policy.getPolicy().refresh();
								}
								
								bewertung = dynamicCodeChecker.macheBewertung();
								// The manager is removed only if this method installed it, so a
								// manager set by the host stays active.
								if (eigenerSecurityManager) System.setSecurityManager(null);
							}
							else bewertung = dynamicCodeChecker.macheBewertung();	
						} catch (SecurityException e){
							// A SecurityException becomes a configuration error after this
							// method's own manager is uninstalled, so the caller sees an invalid
							// configuration rather than a score.
							if (eigenerSecurityManager) System.setSecurityManager(null);
							throw new KonfigurationValidationException(e.getMessage());
						}
					}
					else {
						// The submission gets 0 of all dynamic points: for example, test sets
						// worth 5 plus methods worth 3 give 0 of 8.
						bewertung.setGesamtpunkte(gesPunkte + methodenPunkte);
						bewertung.getBegruendung().add("Die dynamische Codeprüfung konnte nicht durchgeführt werden, da verbotene Import verwendet wurden. Deshalb werden hierfür 0 Punkte gegeben.");
					}
				}
				else {
					bewertung.setGesamtpunkte(gesPunkte + methodenPunkte);
					bewertung.getBegruendung().add("Die dynamische Codeprüfung konnte nicht durchgeführt werden, da der Programmcode nicht kompilierbar ist. Deshalb werden hierfür 0 Punkte gegeben.");
				}
			}
			else {
				// If the reference code does not compile, the dynamic part counts 0 of 0, so it
				// adds nothing to the possible points.
				bewertung.setGesamtpunkte(0);
				bewertung.getBegruendung().add("Der Mustercode konnte nicht kompiliert werden, deshalb wird die dynamische Codeprüfung nicht gewertet.");
			}
			
			// This result is folded in last, so its output also becomes the output of the final
			// result.
			aktualisiereBewertung(bewertung);
		}

		// setEndbewertung clamps a negative point sum to zero before storing it.
		setEndbewertung();	
		checkEndbewertungForWrongMustercode(bewertungConf);
		
		return this.endbewertung;
	}
	
	/**
	 * Komprimiert den Code in der Form, dass alle leeren Bereiche gelöscht werden.
	 * @param code
	 * @return {@link String} ohne leere Bereiche.
	 */
	private String compressCode(String code) {
		// Scanner.nextLine strips line terminators, so each non-blank line is kept and ended with
		// a single "\n", and blank or whitespace-only lines vanish; for example, "a\r\n\r\n  \nb"
		// becomes "a\nb\n", and an empty input yields "".
		Scanner sc = new Scanner(code);
		String newCode = "";
		while (sc.hasNextLine()) {
			String next = sc.nextLine();
			if (!next.equals("\r\n") && next.trim().length() > 0 && !next.trim().equals("\r"))
				newCode += next + "\n";
		}
		sc.close();
		
		return newCode;
	}
	
	/**
	 * Entfernt im übergebenen String den Package-Teil.  
	 * @param programm
	 * @return {@link String} ohne Package-Teil.
	 */
	private String removePackage(String programm) {
		// The pattern runs in multiline mode with Unicode classes, so ^ matches at any line start
		// and \w includes non-ASCII letters; only the first package declaration found is removed.
		String regex = "(?mU)^\\s*package\\s+[\\w.]+\\s*;";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(programm);

		String newProgramm = programm;
		// The text before and after the match is joined, so "package a.b;\nclass X{}" becomes
		// "\nclass X{}"; input without a declaration is returned unchanged.
		if (matcher.find()) {
			newProgramm = programm.substring(0, matcher.start());
			newProgramm += programm.substring(matcher.end());
		}

		return newProgramm;
	}
	
	/**
	 * Aggregiert alle gegebenen Bewertungen in einer.
	 * @param subbewertung
	 */
	private void aktualisiereBewertung(Bewertung subbewertung) {
		// Each partial result is kept as a child, its points are added to the reached and possible
		// totals, and its name followed by its reasons is appended to the shared reason list.
		this.endbewertung.addBewertung(subbewertung);
		this.punkteErreicht += subbewertung.getErgebnis();
		this.gesamtpunkte += subbewertung.getGesamtpunkte();
		this.bewertungBegründung.add(subbewertung.getName());
		this.bewertungBegründung.addAll(subbewertung.getBegruendung());
		// Output is overwritten, not merged, so the final output is that of the last partial
		// result folded in.
		this.endbewertung.setOutput(subbewertung.getOutput());
	}
	
	/**
	 * Setzt die einzelnen Attribute der Endbewertung.
	 */
	private void setEndbewertung() {
		this.endbewertung.setName("Gesamtbewertung");
		// Keyword deductions can push the sum below zero; the reached points are clamped at zero,
		// while the possible points stay unchanged.
		if (punkteErreicht < 0) punkteErreicht = 0;
		this.endbewertung.setErgebnis(this.punkteErreicht);
		this.endbewertung.setBegruendung(this.bewertungBegründung);
		this.endbewertung.setGesamtpunkte(this.gesamtpunkte);
	}

	@Override
	public Bewertung testMustercode(BewertungConfiguration bewertungConf) throws KonfigurationValidationException {
		BewerterInputValidierung.validateConfiguration(bewertungConf);
		initVariables();
		
		bewertungConf.setMustercode(compressCode(bewertungConf.getMustercode()));
	
		StaticCodeCheckerJava staticChecker = new StaticCodeCheckerJava(bewertungConf.getMustercode(), bewertungConf);
		
		// Here the import result is stored in dynamicCodeCheck and decides whether the reference
		// code is executed at all.
		if (bewertungConf.isCheckImports())
			this.dynamicCodeCheck = staticChecker.checkImports();
		
		if (bewertungConf.getKeywords() != null && bewertungConf.getKeywords().size() > 0) {
			Bewertung schluesselwortBewertung = staticChecker.checkKeywords();
			this.aktualisiereBewertung(schluesselwortBewertung);
		}
		
		if (bewertungConf.getDokumentationConfig().getPunkte() + bewertungConf.getNameConvConfiguration().getPunkte() > 0) {
			Bewertung styleBewertung = staticChecker.checkStyle();
			aktualisiereBewertung(styleBewertung);
		}
		
		boolean musterCodeCompiles = false;
		if (this.dynamicCodeCheck && bewertungConf.isDynamicCodecheckActivated()) {
			bewertungConf.setMustercode(this.removePackage(bewertungConf.getMustercode()));
			
			// The dynamic points are recomputed only when the code is run; the zero-score branches
			// below read dynamicCheckPunkte from the configuration as it stands.
			int gesPunkte = 0;
			
			if (bewertungConf.getDynamicCheckType() != BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN) {
				for (TestSet set : bewertungConf.getDynamicCheckTestsets())
					gesPunkte += set.getPunkte();
				bewertungConf.setDynamicCheckPunkte(gesPunkte);
			}
				
			else gesPunkte += bewertungConf.getDynamicCheckPunkte();
			
			// An empty program is passed because only the reference code is compiled and tested
			// here.
			DynamicCodeCheckerJava dynamicCodeChecker = new DynamicCodeCheckerJava("", staticChecker.getProgramName(), bewertungConf);
			Class<?> compiledMustercode = dynamicCodeChecker.compileMustercode();
			
			if (compiledMustercode != null) musterCodeCompiles = true;
			
			if (musterCodeCompiles) {
				try {
					Bewertung b = dynamicCodeChecker.testeMustercode();
					aktualisiereBewertung(b);
				}
				catch (Throwable e){
					// Any Throwable from running the reference code, errors included, becomes a
					// configuration error.
					throw new KonfigurationValidationException(e.getMessage());
				}
			}
		}
		
		// Forbidden imports take priority, and the else-if ensures that only one zero-score result
		// is added, even though the code was then never compiled.
		if (bewertungConf.isDynamicCodecheckActivated() && !this.dynamicCodeCheck) {
			Bewertung bewertung = new Bewertung();
			
			int methodenPunkte = 0;
			for (CheckMethode met : bewertungConf.getDynamicCheckMethoden()) {
				methodenPunkte += met.getPunkte();
			}
			
			bewertung.setErgebnis(0);
			bewertung.setName("Dynamische Codeprüfung");
			bewertung.getBegruendung().add(bewertung.getName());
			bewertung.setGesamtpunkte(bewertungConf.getDynamicCheckPunkte() + methodenPunkte);
			bewertung.getBegruendung().add("Es wurden verbotene Imports verwendet.");
			bewertung.getBegruendung().add("Deshalb wird die gesamte dynamische Codeprüfung mit 0 Punkte bewertet.");
			this.aktualisiereBewertung(bewertung);
		}
		else if (bewertungConf.isDynamicCodecheckActivated() && !musterCodeCompiles) {
			Bewertung bewertung = new Bewertung();
			
			int methodenPunkte = 0;
			for (CheckMethode met : bewertungConf.getDynamicCheckMethoden()) {
				methodenPunkte += met.getPunkte();
			}
			
			bewertung.setErgebnis(0);
			bewertung.setName("Dynamische Codeprüfung");
			bewertung.getBegruendung().add(bewertung.getName());
			// Unlike macheBewertung, where uncompilable reference code counts 0 of 0, this path
			// charges the full dynamic and method points as possible points.
			bewertung.setGesamtpunkte(bewertungConf.getDynamicCheckPunkte() + methodenPunkte);
			bewertung.getBegruendung().add("Der Mustercode konnte nicht kompiliert werden, deshalb wird die dynamische Codeprüfung nicht gewertet.");
			this.aktualisiereBewertung(bewertung);
		}
		
		setEndbewertung();
		return endbewertung;
	}

	private void checkEndbewertungForWrongMustercode(BewertungConfiguration bewertungConf)
			throws KonfigurationValidationException {
		if (bewertungConf.isDynamicCodecheckActivated()) {
			int sollPunkte = 0;
			if (bewertungConf.getDynamicCheckType() != BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN) {
				for (TestSet set : bewertungConf.getDynamicCheckTestsets())
					sollPunkte += set.getPunkte();
			}
				
			else sollPunkte += bewertungConf.getDynamicCheckPunkte();
			
			for (CheckMethode met : bewertungConf.getDynamicCheckMethoden()) {
				sollPunkte += met.getPunkte();
			}
		}
		
	}	
}

/*
 * Compiles a submitted Java program and a reference solution (Mustercode) at runtime, runs both,
 * and scores the submission by comparing their printed output or method return values. compileCode
 * and compileMustercode give each main class a fresh numeric suffix, load it through the cached
 * compiler of CompilerUtils, and keep the loaded classes in fields. The check methods only read
 * those fields and never compile by themselves. Each run goes through runProgramm or runMethod,
 * which redirect System.out (and System.in for input tests), invoke on a separate thread with a
 * one-second limit, and hand back results through shared volatile fields. compareErgebnisse and
 * the Bewertung factories turn outcomes into a tree of scored results, and testeMustercode checks
 * the reference alone against stored solutions.
 */
package plugins.codecheck.bewertungSprachen.checkModule;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;

import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.CalcToleranz;

import obriZa.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.openhft.compiler.CompilerUtils;

import org.apache.commons.beanutils.ConvertUtils;

import plugins.codecheck.bewertungSprachen.Bewertung;
import plugins.codecheck.konfiguration.BewertungConfiguration;
import plugins.codecheck.konfiguration.BewertungConfiguration.DynamicCheckType;
import plugins.codecheck.konfiguration.CheckMethode;
import plugins.codecheck.konfiguration.RegexTeilergebnis;
import plugins.codecheck.konfiguration.TestSet;

public class DynamicCodeCheckerJava extends DynamicCodeChecker {
	/**
	 * Counter shared by all instances that supplies the suffix appended to compiled class names,
	 * so each compile in this JVM asks the cached compiler for a class name not requested before.
	 */
	private static volatile int CLASS_ID = 0;

	/**
	 * Returns the current value and then increments it, so successive calls yield 0, 1, 2 and so
	 * on.
	 */
	public static int getCLASS_ID() {
		return CLASS_ID++;
	}

	public DynamicCodeCheckerJava(String programm, String programmName, BewertungConfiguration bewertungConf) {
		super(programm, programmName, bewertungConf);
	}

	/**
	 * Appends id to the first "class oldName" declaration, then renames every whole-word use of
	 * oldName in the rest of the source, leaving string literals untouched. For example, with id
	 * 3, "class Foo" becomes "class Foo3" and the line Foo f = new Foo("Foo"); becomes Foo3 f =
	 * new Foo3("Foo");. If the source has no such declaration, matcher.end() throws
	 * IllegalStateException, which both compile methods catch and turn into a null result.
	 */
	private String replaceClassName(String programm, String oldName, int id) {
		// nicht in Strings suchen !
		Matcher matcher = Pattern.compile("class\\s+" + oldName).matcher(programm);
		matcher.find();
		String newProgramm = programm.substring(0, matcher.end());
		newProgramm += id;
		String lastProgrammpart = programm.substring(matcher.end());
		String newProgrammName = oldName + id;
		// Each line is handled on its own and rejoined with "\n", so the result always ends in a
		// newline and contains no carriage returns.
		String[] lines = lastProgrammpart.split("\\n");
		for (int i = 0; i < lines.length; i++) {
			// Carriage Returns entfernen, da '.' in den Mustern von
			// replaceAllClassName() sie nicht erfasst
			lines[i] = lines[i].replaceAll("\\r", "");
			String s = lines[i];
			lines[i] = "";
			Matcher stringMatcher;
			// Each pass renames only the text before the first literal on the line, copies the
			// literal unchanged and continues with the remainder; the code after the last literal
			// is renamed after the loop.
			while ((stringMatcher = pStringFinder.matcher(s)).find()) {
				String pre = stringMatcher.group("pre");
				String string = stringMatcher.group("string");
				String suf = stringMatcher.group("suf");
				pre = replaceAllClassName(pre, oldName, newProgrammName);
				lines[i] += pre + string;
				s = suf;
			}
			lines[i] += replaceAllClassName(s, oldName, newProgrammName);
		}
		lastProgrammpart = "";
		for (String line : lines) {
			lastProgrammpart += line + "\n";
		}
		newProgramm += lastProgrammpart;
		programm = newProgramm;
		return programm;
	}

	/**
	 * Splits a line into "pre" (text without double quotes), "string" (the first double-quoted
	 * literal, which may contain escaped quotes) and "suf" (everything after it).
	 */
	private static Pattern pStringFinder = Pattern.compile("^(?<pre>[^\"]*)(?<string>\"(\"|((((\\\\\")|([^\\\\\"]))*[^\\\\])\")))(?<suf>.*)$");

	/**
	 * Replaces every occurrence of oldname that is bounded by separators or by the string ends,
	 * and works recursively. The greedy "pre" group picks the last occurrence, and then pre and
	 * suf are processed again. Trace for "Foo.bar(Foo x)" with newname Foo1: pre "Foo.bar(", suf "
	 * x)", and the recursion on pre gives "Foo1.bar(", so the result is "Foo1.bar(Foo1 x)".
	 */
	public static String replaceAllClassName(String s, String oldname, String newname) {
		if (oldname.equals(newname)) {
			return s;
		}
		// Word characters, German umlauts, ß and underscore count as part of an identifier, so
		// with oldname Foo the name FooBar is left alone.
		String separatorPattern = "[^\\wüöäÜÖÄß_]";
		Pattern pattern = Pattern.compile("^(?<pre>(.*" + separatorPattern + ")?)" + oldname + "(?<suf>(" + separatorPattern + ".*)?)$");
		Matcher matcher;
		if ((matcher = pattern.matcher(s)).find()) {
			String pre = matcher.group("pre");
			pre = replaceAllClassName(pre, oldname, newname);
			String suf = matcher.group("suf");
			suf = replaceAllClassName(suf, oldname, newname);
			s = pre + newname + suf;
		}
		return s;

	}

	/**
	 * Compiled submission class; it stays null until compileCode succeeds, and once set later
	 * calls reuse it.
	 */
	private Class<?> compiledProgramm;

	/**
	 * Renames the submission's class and stores the new source and name back into the inherited
	 * fields before compiling. Any Throwable, such as a compile error or a missing class
	 * declaration, is swallowed and reported as null.
	 */
	public Class<?> compileCode() {
		if (compiledProgramm != null) {
			return compiledProgramm;
		}
		try {
			int ID = getCLASS_ID();
			programm = replaceClassName(programm, programmName, ID);
			programmName = programmName + ID;
			compiledProgramm = CompilerUtils.CACHED_COMPILER.loadFromJava(programmName, programm);
			return compiledProgramm;
		} catch (Throwable e) {
		}
		return null;
	}

	private Class<?> compiledMustercode;

	public Class<?> compileMustercode() {
		if (compiledMustercode != null) {
			return compiledMustercode;
		}
		try {
			substituteMustercode();
			replaceDatasets();
			String mustercode = bewertungConf.getMustercode();
			CompilationUnit compilationUnit = JavaParser.parse(mustercode);
			String mustercodeName = compilationUnit.getType(0).getNameAsString();
			int ID = getCLASS_ID();
			mustercode = replaceClassName(mustercode, mustercodeName, ID);
			bewertungConf.setMustercode(mustercode);
			mustercodeName = mustercodeName + ID;
			compiledMustercode = CompilerUtils.CACHED_COMPILER.loadFromJava(mustercodeName, mustercode);
			return compiledMustercode;
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Replaces each "{key}" in the Mustercode with that variable's string value; for vars {n ->
	 * "5"}, "int x = {n};" becomes "int x = 5;". quoteReplacement stops "$" or "\" in a value from
	 * being read as regex group references.
	 */
	private void replaceDatasets() {
		String programm = bewertungConf.getMustercode();
		VarHash vars = bewertungConf.getVars();
		Iterator<String> iter = vars.keySet().iterator();
		while (iter.hasNext()) {
			String v = iter.next();
			programm = programm.replaceAll("\\{" + v + "\\}", Matcher.quoteReplacement(vars.getString(v)));
		}
		bewertungConf.setMustercode(programm);
	}

	private void substituteMustercode() {
		if (bewertungConf.getDynamicCheckType() == DynamicCheckType.INTERNE_VARIABLEN) {
			if (bewertungConf.getDynamicCheckEingabewerte() != null) {
				for (int i = 1; i <= bewertungConf.getDynamicCheckEingabewerte().length; i++) {
					String wert = bewertungConf.getDynamicCheckEingabewerte()[i - 1];
					String regex = "@ReplaceVariable\\s*\\(\\s*" + i + "\\s*\\)[^;=]*=(?<x>[^;]*)";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(bewertungConf.getMustercode());
					while (matcher.find()) {
						String foundString = bewertungConf.getMustercode().substring(matcher.start(), matcher.end());
						Pattern subPattern = Pattern.compile("=");
						Matcher subMatcher = subPattern.matcher(foundString);
						String newProgramm = "";
						if (subMatcher.find()) {
							newProgramm = bewertungConf.getMustercode().substring(0, matcher.start() + subMatcher.end());
						} else {
							newProgramm = bewertungConf.getMustercode().substring(0, matcher.end());
							newProgramm += "=";
						}
						newProgramm += wert;
						newProgramm += bewertungConf.getMustercode().substring(matcher.end());
						bewertungConf.setMustercode(newProgramm);
					}
				}
				bewertungConf.setMustercode(bewertungConf.getMustercode().replaceAll("@ReplaceVariable\\s*\\(\\s*[0-9]+\\s*\\)", ""));
			}
		}
	}

	/**
	 * Adds the output check only when it carries points, then the method check when methods are
	 * configured, and sums both into one result. For example, output 4 of 5 plus methods 2 of 3
	 * gives an ergebnis of 6 out of 8 gesamtpunkte.
	 */
	@Override
	public Bewertung macheBewertung() {
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamischer CodeCheck");
		bewertung.getBegruendung().add(bewertung.getName());
		// The run helpers point System.out at a buffer and leave it that way, so the original
		// stream is saved here and restored before returning.
		PrintStream stdout = System.out;
		if (bewertungConf.getDynamicCheckPunkte() > 0) {
			Bewertung dynamicOutputBewertung = dynamicOutputCheck();
			bewertung.addBewertung(dynamicOutputBewertung);
			bewertung.getBegruendung().addAll(dynamicOutputBewertung.getBegruendung());
			// A plain set rather than an add is enough, since the output check is the first
			// contribution to the fresh result.
			bewertung.setErgebnis(dynamicOutputBewertung.getErgebnis());
			bewertung.setGesamtpunkte(dynamicOutputBewertung.getGesamtpunkte());
		}
		if (bewertungConf.getDynamicCheckMethoden() != null && bewertungConf.getDynamicCheckMethoden().size() > 0) {
			Bewertung dynamicMethodenBewertung = dynamicMethodCheck();
			bewertung.addBewertung(dynamicMethodenBewertung);
			bewertung.getBegruendung().addAll(dynamicMethodenBewertung.getBegruendung());
			bewertung.setErgebnis(bewertung.getErgebnis() + dynamicMethodenBewertung.getErgebnis());
			bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + dynamicMethodenBewertung.getGesamtpunkte());
		}
		System.setOut(stdout);
		return bewertung;
	}

	/**
	 * Runs reference and submission and maps the pair of outcomes to a score. A reference that
	 * fails to run at all gives a 0-of-0 result that is not graded. Otherwise, both OK compares
	 * outputs, and both throwing compares the exception texts. Every other submission outcome
	 * scores 0 of the available points. INTERNE_VARIABLEN runs once and returns that single
	 * result. The input and argument modes repeat this for each test set and sum the results into
	 * the returned bewertung.
	 */
	private Bewertung dynamicOutputCheck() {
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamische Codeprüfung - Programmoutput");
		bewertung.getBegruendung().add(bewertung.getName());
		RunResult resultMuster, resultProgramm;
		Bewertung subbewertung;
		DynamicCheckType mode = bewertungConf.getDynamicCheckType();
		switch (mode) {
		case INTERNE_VARIABLEN:
			resultMuster = runProgramm(compiledMustercode, mode, null);
			resultProgramm = new RunResult();
			try {
				// Only the submission's source is scanned, and before it runs. A hit skips its
				// execution and marks the outcome SECURITY.
				checkProgrammForSecurityManager();
				resultProgramm = runProgramm(compiledProgramm, mode, null);
			} catch (SecurityException e) {
				resultProgramm.result = RESULT.SECURITY;
			}
			switch (resultMuster.result) {
			case OK:
			case EXCEPTION:
				switch (resultProgramm.result) {
				case OK:
					if (resultMuster.result == RESULT.OK) {
						return compareErgebnisse(resultProgramm.output, resultMuster.output, bewertungConf.getDynamicCheckPunkte(), null);
					} else {
						return dynamicCheckNullPunkte("Der Programmcode sollte eine Exception werfen.", bewertungConf.getDynamicCheckPunkte());
					}
				case COMPILERERROR:
				case UNKNOWN:
					return dynamicCheckNullPunkte("Der Programmcode kann nicht ausgeführt werden.", bewertungConf.getDynamicCheckPunkte());
				case TIMEOUT:
					return dynamicCheckNullPunkte("Der Programmcode liefert ein Timeout.", bewertungConf.getDynamicCheckPunkte());
				case EXCEPTION:
					if (resultMuster.result == RESULT.EXCEPTION) {
						return compareErgebnisse(resultProgramm.Exception, resultMuster.Exception, bewertungConf.getDynamicCheckPunkte(), null);
					} else {
						return dynamicCheckNullPunkte("Der Programmcode kann nicht ausgeführt werden.", bewertungConf.getDynamicCheckPunkte());
					}
				case SECURITY:
					return dynamicCheckNullPunkte("Der Programmcode enthält schadhaften Code.", bewertungConf.getDynamicCheckPunkte());
				}
				break;
			case COMPILERERROR:
			case UNKNOWN:
				return dynamicCheckNichtGewertet("Der Mustercode ist nicht korrekt ausfuehrbar.");
			case TIMEOUT:
				return dynamicCheckNichtGewertet("Der Mustercode liefert ein Timeout");
			case SECURITY:
				return dynamicCheckNichtGewertet("Der Mustercode wirft eine Security-Exception");
			}
			break;
		case SYSTEM_INPUT:
		case PROGRAMMARGUMENTE:
			// Reference and submission run with the same test set, so both see identical stdin
			// lines or arguments.
			for (TestSet testset : bewertungConf.getDynamicCheckTestsets()) {
				resultMuster = runProgramm(compiledMustercode, mode, testset);
				resultProgramm = new RunResult();
				try {
					checkProgrammForSecurityManager();
					resultProgramm = runProgramm(compiledProgramm, mode, testset);
				} catch (SecurityException e) {
					resultProgramm.result = RESULT.SECURITY;
				}
				switch (resultMuster.result) {
				case OK:
				case EXCEPTION:
					switch (resultProgramm.result) {
					// Zero-point branches add only gesamtpunkte, so a failed test set lowers the
					// ratio achieved; a passing comparison adds both values.
					case OK:
						if (resultMuster.result == RESULT.OK) {
							subbewertung = compareErgebnisse(resultProgramm.output, resultMuster.output, testset.getPunkte(), testset.werteArray());
							bewertung.addBewertung(subbewertung);
							bewertung.setErgebnis(bewertung.getErgebnis() + subbewertung.getErgebnis());
							bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + subbewertung.getGesamtpunkte());
							bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
						} else {
							subbewertung = dynamicCheckNullPunkte("Der Programmcode sollte eine Exception liefern!!", testset.getPunkte());
							bewertung.addBewertung(subbewertung);
							bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + subbewertung.getGesamtpunkte());
							bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
						}
						break;
					case COMPILERERROR:
					case UNKNOWN:
						subbewertung = dynamicCheckNullPunkte("Der Programmcode kann nicht ausgefuehrt werden.", testset.getPunkte());
						bewertung.addBewertung(subbewertung);
						bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + subbewertung.getGesamtpunkte());
						bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
						break;
					case TIMEOUT:
						subbewertung = dynamicCheckNullPunkte("Timeout bei der Programmausführung.", testset.getPunkte());
						bewertung.addBewertung(subbewertung);
						bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + subbewertung.getGesamtpunkte());
						bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
						break;
					case EXCEPTION:
						if (resultMuster.result == RESULT.EXCEPTION) {
							subbewertung = compareErgebnisse(resultProgramm.Exception, resultMuster.Exception, testset.getPunkte(), testset.werteArray());
							bewertung.addBewertung(subbewertung);
							bewertung.setErgebnis(bewertung.getErgebnis() + subbewertung.getErgebnis());
							bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + subbewertung.getGesamtpunkte());
							bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
						} else {
							subbewertung = dynamicCheckNullPunkte("Der Programmcode kann nicht ausgeführt werden.", testset.getPunkte());
							bewertung.addBewertung(subbewertung);
							bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + subbewertung.getGesamtpunkte());
							bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
						}
						break;
					case SECURITY:
						subbewertung = dynamicCheckNullPunkte("Der Programmcode enthält schadhaften Code.", testset.getPunkte());
						bewertung.addBewertung(subbewertung);
						bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + subbewertung.getGesamtpunkte());
						bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
						break;
					}
					break;
				// When the reference itself fails, nothing is added to gesamtpunkte, so this test
				// set's points drop out of the total instead of counting against the submission.
				case COMPILERERROR:
				case TIMEOUT:
				case SECURITY:
				case UNKNOWN:
					subbewertung = dynamicCheckNichtGewertet("Der Mustercode ist nicht korrekt ausfuehrbar.");
					bewertung.addBewertung(subbewertung);
					bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
					break;
				}
			}
			break;
		}
		return bewertung;
	}

	/**
	 * Lowercases the whole submission source and throws SecurityException if it contains
	 * "securitymanager", or "system" and "setproperty" separated by any one character, or
	 * "security" and "policy" separated by any one character. The '.' in the patterns is a regex
	 * wildcard. Comments and string literals are scanned too, so a mention there also triggers it.
	 */
	private void checkProgrammForSecurityManager() throws SecurityException {
		Pattern securityManagerPattern = Pattern.compile("[a-z]*" + "securitymanager" + "[a-z]*");
		Pattern setPropertyPattern = Pattern.compile("system" + ".setproperty");
		Pattern securityPolicyPattern = Pattern.compile("security" + ".policy");
		Pattern[] patArray = { securityManagerPattern, setPropertyPattern, securityPolicyPattern };
		for (Pattern pat : patArray) {
			Matcher m = pat.matcher(programm.toLowerCase());
			if (m.find()) {
				throw new SecurityException();
			}
		}
	}

	/**
	 * Scores one output against the reference output. Exact mode is all or nothing. Without
	 * regexes the part is left ungraded. Otherwise each RegexTeilergebnis becomes a sub-result,
	 * and the sum is rescaled to punkte. When the sub-results reach all of their points, the ratio
	 * is forced to 1, so for example punkte 4 yields exactly 4 of 4.
	 */
	private Bewertung compareErgebnisse(String outputProgramm, String outputMuster, int punkte, String[] input) {
		// A missing reference output counts as empty, which in non-score regex mode means every
		// match in the program output is accepted without comparison.
		if (outputMuster == null) {
			outputMuster = "";
		}
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Testset");
		bewertung.setOutput(outputProgramm);
		// The comparison is plain String.equals, with none of the whitespace or numeric leniency
		// that compareErgebnisStrings applies.
		if (bewertungConf.isErgebnisExakt()) {
			bewertung.setGesamtpunkte(punkte);
			if (outputProgramm.equals(outputMuster)) {
				bewertung.setErgebnis(punkte);
				bewertung.getBegruendung().add("Das Ergebnis stimmt exakt überein, deshalb werden alle Punkte für diesen Teil gegeben.");
			} else {
				bewertung.setErgebnis(0);
				bewertung.getBegruendung()
						.add("Das Ergebnis stimmt nicht exakt überein, deshalb werden 0 Punkte für diesen Teil gegeben.");
			}
		} else if (bewertungConf.getRegexErgebnisse() == null) {
			bewertung.getBegruendung().add("Die Konfiguration des Beispiels ist inkonsistent, deshalb wird dieser Teil nicht gewertet");
			bewertung.setErgebnis(0);
			bewertung.setGesamtpunkte(0);
		} else {
			for (RegexTeilergebnis regex : bewertungConf.getRegexErgebnisse()) {
				boolean bewertet = true;
				Bewertung subbewertung = new Bewertung();
				subbewertung.setName("Regex: " + regex.getRegex());
				subbewertung.setGesamtpunkte(regex.getPunkte());
				Pattern pattern = Pattern.compile(regex.getRegex());
				// The named groups decide whether whole matches are compared or only the listed
				// groups.
				Set<String> groupNames = getNamedGroupCandidates(regex.getRegex());
				if (bewertungConf.isScore()) {
					// runProgramm prefixes failures with "Exception", so any two failed runs count
					// as equal here, whatever exception was thrown.
					if (outputProgramm.startsWith("Exception")) {
						if (outputMuster.startsWith("Exception")) {
							subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
							subbewertung.getBegruendung().add("Exception - OK");
						} else {
							subbewertung.setErgebnis(0);
							subbewertung.getBegruendung().add("Exception statt " + outputMuster);
							bewertet = false;
						}
					} else {
						Matcher matcherProgramm = pattern.matcher(outputProgramm);
						Matcher matcherMuster = pattern.matcher(outputMuster);
						String musterErgebnis;
						String programmErgebnis;
						// The k-th reference match is paired with the k-th program match, because
						// the program matcher advances once per reference match. Missing program
						// matches score 0, while extra program matches are ignored.
						while (matcherMuster.find()) {
							if (matcherProgramm.find()) {
								musterErgebnis = "";
								programmErgebnis = "";
								if (groupNames.size() == 0) {
									musterErgebnis = matcherMuster.group();
									programmErgebnis = matcherProgramm.group();
									if (!compareErgebnisStrings(musterErgebnis, programmErgebnis)) {
										subbewertung.setErgebnis(0);
										subbewertung.getBegruendung().add(programmErgebnis + " statt " + musterErgebnis);
										subbewertung.setName("");
										bewertet = false;
										break;
									} else {
										subbewertung.getBegruendung().add(programmErgebnis);
									}
								} else {
									// A named group that took part in no match yields null, the
									// string comparison then throws, and the catch below uses
									// musterErgebnis to tell which side lacked the value.
									for (String group : groupNames) {
										try {
											musterErgebnis = matcherMuster.group(group);
											programmErgebnis = matcherProgramm.group(group);
											if (!compareErgebnisStrings(musterErgebnis, programmErgebnis)) {
												subbewertung.setErgebnis(0);
												subbewertung.getBegruendung()
														.add(matcherProgramm.group() + " statt " + matcherMuster.group());
												subbewertung.setName("");
												bewertet = false;
												break;
											} else {
												subbewertung.getBegruendung().add(matcherProgramm.group());
											}
										} catch (Exception e) {
											// With a non-empty reference value the submission
											// lacks the part and gets 0. Otherwise the reference
											// lacks it, and gesamtpunkte is zeroed so the part is
											// not graded.
											if (musterErgebnis != null && musterErgebnis.length() > 0) {
												subbewertung.getBegruendung().add("Teilergebnis ist nicht vorhanden");
												subbewertung.setErgebnis(0);
												bewertet = false;
											} else {
												subbewertung.setGesamtpunkte(0);
												subbewertung.setErgebnis(0);
												subbewertung.getBegruendung().add(
														"Ein Teilergebnis ist im Mustercode nicht vorhanden, deshalb wird dieses nicht gewertet.");
												bewertet = false;
											}
											break;
										}
									}
									// A failed group ends the scan of further matches for this
									// regex.
									if (!bewertet) {
										break;
									}
								}
							} else {
								subbewertung.getBegruendung().add("Teilergebnis ist nicht vorhanden");
								subbewertung.setErgebnis(0);
								bewertet = false;
								break;
							}
						}
						// Reached with bewertet still true also when the reference output has no
						// match at all, which awards full points for this regex.
						if (bewertet) {
							subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
							subbewertung.getBegruendung().add(" OK ");
							subbewertung.setName("");
						}
					}
				} else {
					if (outputProgramm.startsWith("Exception")) {
						if (outputMuster.startsWith("Exception")) {
							subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
							subbewertung.getBegruendung().add("Exception - OK");
							// continue skips the addBewertungAndUpdate call, so when both runs
							// threw this sub-result adds nothing to the totals.
							continue;
						} else {
							subbewertung.setErgebnis(0);
							subbewertung.getBegruendung().add("Exception statt " + outputMuster);
							bewertet = false;
						}
					} else {
						// Despite its name, this matcher scans the program output, and each match
						// is compared with the whole reference output string.
						Matcher matcherMuster = pattern.matcher(outputProgramm);
						// Test inputs are shown joined with ';' in brackets, so ["3","4"] produces
						// "[3;4]".
						if (input != null) {
							String in = "";
							for (String s : input) {
								if (in.length() == 0) {
									in = s;
								} else {
									in += ";" + s;
								}
							}
							if (in.length() > 0) {
								subbewertung.getBegruendung().add("[" + in + "]");
							}

						}
						subbewertung.getBegruendung().add(" OUT:");
						String musterErgebnis;
						while (matcherMuster.find()) {
							musterErgebnis = "";
							if (groupNames.size() == 0) {
								musterErgebnis = matcherMuster.group();
								// With an empty reference output the matches are only listed and
								// accepted.
								if (outputMuster.length() > 0) {
									if (!compareErgebnisStrings(musterErgebnis, outputMuster)) {
										subbewertung.setErgebnis(0);
										subbewertung.getBegruendung().add(musterErgebnis + " statt " + outputMuster);
										bewertet = false;
										break;
									} else {
										subbewertung.getBegruendung().add(musterErgebnis);
									}
								} else {
									subbewertung.getBegruendung().add(musterErgebnis);
								}
							} else {
								for (String group : groupNames) {
									try {
										musterErgebnis = matcherMuster.group(group);
										if (outputMuster.length() > 0) {
											if (!compareErgebnisStrings(musterErgebnis, outputMuster)) {
												subbewertung.setErgebnis(0);
												subbewertung.getBegruendung().add(musterErgebnis + " statt " + outputMuster);
												bewertet = false;
												break;
											} else {
												subbewertung.getBegruendung().add(musterErgebnis);
											}
										} else {
											subbewertung.getBegruendung().add(musterErgebnis);
										}
									} catch (Exception e) {
										if (musterErgebnis != null && musterErgebnis.length() > 0) {
											subbewertung.getBegruendung().add(
													"Ein Teilergebnis ist nicht vorhanden, deshalb werden 0 Punkte für diesen Teil gegeben.");
											subbewertung.setErgebnis(0);
											bewertet = false;
										} else {
											subbewertung.setGesamtpunkte(0);
											subbewertung.setErgebnis(0);
											subbewertung.getBegruendung().add(
													"Ein Teilergebnis ist im Mustercode nicht vorhanden, deshalb wird dieses nicht gewertet.");
											bewertet = false;
										}
										break;
									}
								}
								if (!bewertet) {
									break;
								}
							}
						}
						if (bewertet) {
							subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
							subbewertung.getBegruendung().add(" OK ");
							subbewertung.setName("");
						}
					}
				}
				bewertung.addBewertungAndUpdate(subbewertung);
			}
		}
		// The ratio of points reached over all sub-results, later multiplied by the points
		// available for this comparison.
		double punkteVerhaeltnis = bewertung.getErgebnis() / bewertung.getGesamtpunkte();
		if (bewertung.getErgebnis() == bewertung.getGesamtpunkte()) {
			punkteVerhaeltnis = 1;
		}
		bewertung.setGesamtpunkte(punkte);
		bewertung.setErgebnis(punkteVerhaeltnis * bewertung.getGesamtpunkte());
		return bewertung;
	}

	/**
	 * Tries both strings as numbers first, with a comma accepted as the decimal mark, and compares
	 * them within the configured tolerance, so "3,50" and "3.5" count as equal. If either fails to
	 * parse, it falls back to the normalised text comparison of equalsString.
	 */
	private boolean compareErgebnisStrings(String programm, String muster) {
		Double musterErgebnisWert, programmErgebnisWert;
		try {
			musterErgebnisWert = Double.parseDouble(programm.replaceAll(",", "."));
			programmErgebnisWert = Double.parseDouble(muster.replaceAll(",", "."));
			return compareDouble(musterErgebnisWert, programmErgebnisWert);
		} catch (Exception e) {
			if (!equalsString(programm, muster)) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Compares with the tolerance from the configuration, or with a default CalcToleranz when none
	 * is configured.
	 */
	private boolean compareDouble(Double x1, Double x2) {
		CalcToleranz tol = bewertungConf.getToleranz();
		if (tol == null) {
			tol = new CalcToleranz("1%");
		}
		return (bewertungConf.getToleranz() != null ? bewertungConf.getToleranz() : new CalcToleranz()).equals(x1.doubleValue(), x2.doubleValue());
	}

	/**
	 * For each configured method, looks up the public method by name and parameter types in both
	 * classes and runs every test set on the reference and then on the submission. It compares the
	 * results by type and awards points only if every test set matches. mustercodeCorrect records
	 * whether the reference run of the current test set finished. An exception before that point
	 * leaves the method ungraded, while one after it gives 0 points.
	 */
	private Bewertung dynamicMethodCheck() {
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamische Codeprüfung - Methode");
		Bewertung subbewertung;
		for (CheckMethode checkMethode : bewertungConf.getDynamicCheckMethoden()) {
			boolean mustercodeCorrect = false;
			Method methodeMustercode = null;
			Method methodeProgramm = null;
			try {
				// If the reference lacks the method, methodeMustercode stays null and the method
				// is not graded. If only the submission lacks it, the submission gets 0 points.
				methodeMustercode = compiledMustercode.getMethod(checkMethode.getName(), checkMethode.getParameterTypes());
				methodeProgramm = compiledProgramm.getMethod(checkMethode.getName(), checkMethode.getParameterTypes());
				boolean methodCorrect = true;
				int anzGes = 0;
				int anzOk = 0;
				for (TestSet testset : checkMethode.getTestSets()) {
					mustercodeCorrect = false;
					Object outputMustercode = runMethod(checkMethode.getParameterTypes(), testset, methodeMustercode, checkMethode.isVoid(),
							compiledMustercode);
					mustercodeCorrect = true;
					Object outputProgramm = runMethod(checkMethode.getParameterTypes(), testset, methodeProgramm, checkMethode.isVoid(), compiledProgramm);
					boolean equal = false;
					// A null result matches only another null result.
					if (outputMustercode == null || outputProgramm == null) {
						equal = outputMustercode == outputProgramm;
					} else if (outputMustercode.getClass().equals(outputProgramm.getClass())) {
						if (outputMustercode instanceof Double) {
							if (compareDouble((Double) outputMustercode, (Double) outputProgramm)) {
								equal = true;
							}
						} else if (outputMustercode instanceof Double[]) {
							Double[] x1 = (Double[]) outputMustercode;
							Double[] x2 = (Double[]) outputProgramm;
							if (x1.length == x2.length) {
								equal = true;
								for (int i = 0; i < x1.length; i++) {
									if (!compareDouble(x1[i], x2[i])) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof double[]) {
							double[] x1 = (double[]) outputMustercode;
							double[] x2 = (double[]) outputProgramm;
							if (x1.length == x2.length) {
								equal = true;
								for (int i = 0; i < x1.length; i++) {
									if (!compareDouble(x1[i], x2[i])) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof int[]) {
							int[] x1 = (int[]) outputMustercode;
							int[] x2 = (int[]) outputProgramm;
							if (x1.length == x2.length) {
								equal = true;
								for (int i = 0; i < x1.length; i++) {
									if (x1[i] != x2[i]) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof boolean[]) {
							boolean[] x1 = (boolean[]) outputMustercode;
							boolean[] x2 = (boolean[]) outputProgramm;
							if (x1.length == x2.length) {
								equal = true;
								for (int i = 0; i < x1.length; i++) {
									if (x1[i] != x2[i]) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof char[]) {
							char[] x1 = (char[]) outputMustercode;
							char[] x2 = (char[]) outputProgramm;
							if (x1.length == x2.length) {
								equal = true;
								for (int i = 0; i < x1.length; i++) {
									if (x1[i] != x2[i]) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof Object[]) {
							if (compareErgebnisStrings(Arrays.toString((Object[]) outputMustercode), Arrays.toString((Object[]) outputProgramm))) {
								equal = true;
							}
						} else if (outputMustercode.getClass().isPrimitive()) {
							if (outputMustercode == outputProgramm) {
								equal = true;
							}
						} else if (compareErgebnisStrings(outputMustercode.toString(), outputProgramm.toString())) {
							equal = true;
						}
					}
					if (!equal) {
						methodCorrect = false;
					}
					if (equal) {
						anzOk++;
					}
					anzGes++;
				}
				// All or nothing: three test sets with two passing give 0 points and the reason "
				// 1 von 3 Tests FALSCH".
				subbewertung = new Bewertung();
				subbewertung.setGesamtpunkte(checkMethode.getPunkte());
				subbewertung.setName("Methode: " + checkMethode.getName());
				if (methodCorrect) {
					subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
					subbewertung.getBegruendung().add("Die Methode wurde korrekt implementiert.");
				} else {
					subbewertung.setErgebnis(0);
					// With no test passing, both the "alle" line and the count line are added.
					if (anzOk == 0) {
						subbewertung.getBegruendung().add(" alle " + anzGes + " Tests FALSCH");
					}
					subbewertung.getBegruendung().add(" " + (anzGes - anzOk) + " von " + anzGes + " Tests FALSCH");
				}
				bewertung.addBewertungAndUpdate(subbewertung);
			} catch (SecurityException e) {
				if (methodeProgramm != null && mustercodeCorrect == false) {
					bewertung.addBewertungAndUpdate(methodCheckNichtGewertet(checkMethode,
							"Der Mustercode wirft beim Ausführen der Methode eine Security-Exception."));
				} else {
					bewertung.addBewertungAndUpdate(methodCheckNullPunkte(checkMethode, "Das Programm enthält möglicherweise schadhaften Code."));
				}
			} catch (ClassNotFoundException e) {
				bewertung.addBewertungAndUpdate(methodCheckNichtGewertet(checkMethode,
						"Die Parameter konnten nicht korrekt konvertiert werden, daher kann die Methode nicht bewertet werden."));
			} catch (Throwable e) {
				// A SecurityException wrapped by reflection, for example as the cause of an
				// InvocationTargetException, is attributed the same way as a direct one.
				if (e.getCause() instanceof SecurityException) {
					if (methodeProgramm != null && mustercodeCorrect == false) {
						bewertung.addBewertungAndUpdate(methodCheckNichtGewertet(checkMethode,
								"Der Mustercode wirft beim Ausführen der Methode eine Security-Exception."));
					} else {
						bewertung.addBewertungAndUpdate(methodCheckNullPunkte(checkMethode, "Das Programm enthält möglicherweise schadhaften Code."));
					}
				} else {
					if (methodeMustercode == null || (methodeProgramm != null && mustercodeCorrect == false)) {
						bewertung.addBewertungAndUpdate(methodCheckNichtGewertet(checkMethode, "Die Methode wurde im Mustercode nicht korrekt implementiert."));
					} else {
						bewertung.addBewertungAndUpdate(methodCheckNullPunkte(checkMethode,
								"Die Methode des Programmes konnte nicht korrekt ausgeführt werden."));
					}
				}
			}
		}
		return bewertung;
	}

	/**
	 * Prepares the input for the mode and maps how the run ends to a RESULT. In SYSTEM_INPUT,
	 * stdin holds the test values one per line and the same values are also passed as arguments.
	 * PROGRAMMARGUMENTE passes them only as arguments, and INTERNE_VARIABLEN passes the configured
	 * input values. If main throws ArithmeticException, the result is EXCEPTION with the text
	 * "Exception java.lang.ArithmeticException".
	 */
	private RunResult runProgramm(Class<?> programm, DynamicCheckType mode, TestSet testset) {
		RunResult result = new RunResult();
		InputStream stdin = System.in;
		// Starts with an empty stream so the finally block has something to close in every mode.
		ByteArrayInputStream stream = new ByteArrayInputStream("".getBytes());
		try {
			switch (mode) {
			case SYSTEM_INPUT:
				String eingabewerte = "";
				for (String testwert : testset.getTestwerte()) {
					eingabewerte += testwert + "\n";
				}
				stream = new ByteArrayInputStream(eingabewerte.getBytes());
				System.setIn(stream);
				result.output = runProgramm(programm, testset.werteArray());
				break;
			case PROGRAMMARGUMENTE:
				result.output = runProgramm(programm, testset.werteArray());
				break;
			case INTERNE_VARIABLEN:
				result.output = runProgramm(programm, bewertungConf.getDynamicCheckEingabewerte());
				break;
			}
			// Reached only when the inner run returned normally.
			result.result = RESULT.OK;
		} catch (SecurityException e) {
			result.result = RESULT.SECURITY;
		} catch (Throwable e) {
			if (e.getCause() instanceof SecurityException) {
				result.result = RESULT.SECURITY;
			} else {
				result.result = RESULT.EXCEPTION;
			}
			try {
				// Reflection wraps the program's own exception, so the wrapped exception's class
				// name is recorded. For other errors, the first non-empty text among the localized
				// message, the message and toString is used.
				if (e instanceof InvocationTargetException) {
					InvocationTargetException te = (InvocationTargetException) e;
					result.Exception = te.getTargetException().getClass().getName();
				} else if (e instanceof TimeoutException) {
					// A timeout overrides the EXCEPTION set just above.
					result.result = RESULT.TIMEOUT;
				} else {
					result.Exception = e.getLocalizedMessage();
					if (result.Exception == null || result.Exception.length() == 0) {
						result.Exception = e.getMessage();
					}
					if (result.Exception == null || result.Exception.length() == 0) {
						result.Exception = e.toString();
					}
				}
			} catch (Exception ex) {
				result.Exception = e.toString();
			}
			// Every failure, including timeouts and security hits, gets the "Exception " prefix
			// that compareErgebnisse checks for.
			result.Exception = "Exception " + result.Exception;
		} finally {
			// stdin is always restored, but System.out stays redirected for the caller to restore.
			System.setIn(stdin);
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * These fields are shared between the caller and the tester thread, and volatile makes the
	 * tester's writes visible after the join. Being instance fields, they allow only one run at a
	 * time per checker.
	 */
	private volatile boolean timeout;
	private volatile Throwable invokeException;
	private volatile Object output;

	/**
	 * Redirects System.out to a buffer, creates an instance through the no-argument constructor
	 * and calls main with the given arguments on a new thread. After up to 1000 ms it interrupts a
	 * thread still running, waits 100 ms more and then forcibly stops it. It throws
	 * TimeoutException if the run did not finish in time, rethrows whatever invoke threw, and
	 * otherwise returns the captured output.
	 */
	private String runProgramm(Class<?> programm, String[] eingabewerte) throws Throwable {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(byteStream);
		System.setOut(stream);

		final Method main = programm.getMethod("main", new Class[] { String[].class });
		final Object instanz = programm.newInstance();
		Thread killthread = null;
		main.setAccessible(true);
		invokeException = null;
		// Must be set before the thread starts; only a finished invoke clears it, so a value still
		// true after the join means the time ran out.
		timeout = true;
		try {
			Thread testerthread = new Thread() {

				public void run() {
					try {
						main.invoke(instanz, new Object[] { eingabewerte });
					} catch (Throwable e) {
						invokeException = e;
					}
					timeout = false;
				}
			};
			killthread = testerthread;
			testerthread.start();
			testerthread.join(1000);

		} catch (InterruptedException e1) {
		}
		// Ein abgebrochener Thread setzt timeout selbst zurück
		boolean zeitUeberschritten = timeout;
		// Errors raised while interrupting or stopping the thread are swallowed, so the timeout
		// result decided above is still reported.
		try {
			if (timeout && killthread != null) {
				if (killthread.isAlive()) {
					killthread.interrupt();
					killthread.join(100);
					if (killthread.isAlive()) {
						Log.Msg1("Thread eines Source-Code-Plugins wurde nach einem Timeout brutal abgeschossen!");
						killthread.stop();
					}
				}
			}
		} catch (Error | Exception e) {
		} catch (Throwable e1) {
		}

		if (zeitUeberschritten) {
			throw new TimeoutException("Die Ausführung des Programmes dauert zu lange.");
		} else if (invokeException != null) {
			throw invokeException;
		}
		// The buffer holds everything main printed, decoded with the platform's default charset.
		return byteStream.toString();
	}

	/**
	 * Converts each test value by position to the declared parameter type with BeanUtils
	 * ConvertUtils. Parameters without a value stay null, and a test set with more values than
	 * parameters throws ArrayIndexOutOfBoundsException, which callers treat as a failed run. The
	 * method is then invoked on a fresh instance with the same thread and timeout scheme as
	 * runProgramm.
	 */
	private Object runMethod(Class<?>[] parameterTypes, TestSet testSet, Method methode, boolean isVoid, Class<?> clazz) throws Throwable {
		PrintStream stdout = System.out;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(byteStream);
		System.setOut(stream);
		final Object instanz = clazz.newInstance();
		methode.setAccessible(true);
		final Object[] parameterValues = new Object[parameterTypes.length];
		int i = 0;
		for (String testwert : testSet.getTestwerte()) {
			parameterValues[i] = ConvertUtils.convert(testwert, parameterTypes[i]);
			i++;
		}
		output = null;
		Thread killthread = null;
		invokeException = null;
		timeout = true;
		try {
			Thread testerthread = new Thread() {

				public void run() {
					try {
						output = methode.invoke(instanz, parameterValues);
					} catch (Throwable e) {
						invokeException = e;
					}
					timeout = false;
				}
			};
			killthread = testerthread;
			testerthread.start();
			testerthread.join(1000);

		} catch (InterruptedException e1) {
		}
		// Ein abgebrochener Thread setzt timeout selbst zurück
		boolean zeitUeberschritten = timeout;
		try {
			if (timeout && killthread != null) {
				if (killthread.isAlive()) {
					killthread.interrupt();
					killthread.join(100);
					if (killthread.isAlive()) {
						Log.Msg1("Thread eines Source-Code-Plugins wurde nach einem Timeout brutal abgeschossen!");
						killthread.stop();
					}
				}
			}
		} catch (Error | Exception e) {
		}
		if (zeitUeberschritten) {
			throw new TimeoutException("Die Ausführung des Programmes dauert zu lange.");
		} else if (invokeException != null) {
			throw invokeException;
		}
		// System.out is restored only on this success path; after a timeout or exception,
		// macheBewertung or testeMustercode restore it.
		System.setOut(stdout);
		// For void methods the printed text is returned instead, so they are compared by their
		// output.
		if (isVoid) {
			return byteStream.toString();
		} else {
			return output;
		}
	}

	/**
	 * Zero of zero points, so the part has no effect on the totals.
	 */
	private Bewertung dynamicCheckNichtGewertet(String grund) {
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamische Codeprüfung - Programmoutput");
		bewertung.getBegruendung().add(grund);
		bewertung.getBegruendung().add("Deshalb wird die dynamische Codeprüfung des erzeugten Programmoutputs nicht gewertet.");
		bewertung.setGesamtpunkte(0);
		bewertung.setErgebnis(0);
		return bewertung;
	}

	/**
	 * Keeps the full available points as gesamtpunkte with an ergebnis of 0, so the failure counts
	 * against the total.
	 */
	private Bewertung dynamicCheckNullPunkte(String grund, double punkte) {
		Bewertung bewertung = new Bewertung();
		bewertung.setGesamtpunkte(punkte);
		bewertung.setErgebnis(0);
		bewertung.setName("Dynamische Codeprüfung - Programmoutput");
		bewertung.getBegruendung().add(grund);
		bewertung.getBegruendung().add("Deshalb werden 0 Punkte für diesen Teil gegeben.");
		return bewertung;
	}

	/**
	 * Zero of zero points, so an ungraded method does not affect the totals.
	 */
	private Bewertung methodCheckNichtGewertet(CheckMethode checkMethod, String grund) {
		Bewertung bewertung = new Bewertung();
		bewertung.setGesamtpunkte(0);
		bewertung.setErgebnis(0);
		bewertung.setName("Methode: " + checkMethod.getName());
		bewertung.getBegruendung().add(grund);
		bewertung.getBegruendung().add("Deshalb wird diese Methode nicht gewertet");
		return bewertung;
	}

	/**
	 * Charges the method's full points with an ergebnis of 0.
	 */
	private Bewertung methodCheckNullPunkte(CheckMethode checkMethod, String grund) {
		Bewertung bewertung = new Bewertung();
		bewertung.setGesamtpunkte(checkMethod.getPunkte());
		bewertung.setErgebnis(0);
		bewertung.setName("Methode: " + checkMethod.getName());
		bewertung.getBegruendung().add(grund);
		bewertung.getBegruendung().add("Deshalb wird diese Methode mit 0 Punkte bewertet.");
		return bewertung;
	}

	/**
	 * Collects names written as "(?<name>" in the regex text, where names start with a letter
	 * followed by letters or digits. The TreeSet sorts them and drops duplicates, so
	 * "(?<b>\d)(?<a>\d)(?<a>x)" gives {a, b}. Lookbehinds such as "(?<=" are not picked up,
	 * because '=' is not a letter.
	 */
	private static Set<String> getNamedGroupCandidates(String regex) {
		Set<String> namedGroups = new TreeSet<String>();

		Matcher m = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>").matcher(regex);

		while (m.find()) {
			namedGroups.add(m.group(1));
		}

		return namedGroups;
	}

	/**
	 * Checks the reference solution on its own against the stored solutions, following the
	 * structure of macheBewertung and also carrying the produced output.
	 */
	@Override
	public Bewertung testeMustercode() {
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamischer CodeCheck");
		bewertung.getBegruendung().add(bewertung.getName());
		PrintStream stdout = System.out;
		if (bewertungConf.getDynamicCheckPunkte() > 0) {
			Bewertung dynamicOutputBewertung = dynamicMusterOutputCheck();
			bewertung.addBewertung(dynamicOutputBewertung);
			bewertung.getBegruendung().addAll(dynamicOutputBewertung.getBegruendung());
			bewertung.setErgebnis(dynamicOutputBewertung.getErgebnis());
			bewertung.setGesamtpunkte(dynamicOutputBewertung.getGesamtpunkte());
			bewertung.setOutput(dynamicOutputBewertung.getOutput());
		}
		if (bewertungConf.getDynamicCheckMethoden() != null && bewertungConf.getDynamicCheckMethoden().size() > 0) {
			Bewertung dynamicMethodenBewertung = dynamicMusterMethodCheck();
			bewertung.addBewertung(dynamicMethodenBewertung);
			bewertung.getBegruendung().addAll(dynamicMethodenBewertung.getBegruendung());
			bewertung.setErgebnis(bewertung.getErgebnis() + dynamicMethodenBewertung.getErgebnis());
			bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + dynamicMethodenBewertung.getGesamtpunkte());
			bewertung.setOutput(bewertung.getOutput() + dynamicMethodenBewertung.getOutput());
		}
		System.setOut(stdout);
		return bewertung;
	}

	/**
	 * Runs the reference method on each test set and compares the result with the test set's
	 * stored Loesung. An empty or missing Loesung counts as a pass. Arrays are parsed from the
	 * Loesung text with the Werte helpers, and other results are compared as normalised strings.
	 * As in dynamicMethodCheck, points are all or nothing per method.
	 */
	private Bewertung dynamicMusterMethodCheck() {
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamische Codeprüfung - Methode");
		Bewertung subbewertung;
		for (CheckMethode checkMethode : bewertungConf.getDynamicCheckMethoden()) {
			Method methodeMustercode = null;
			try {
				methodeMustercode = compiledMustercode.getMethod(checkMethode.getName(), checkMethode.getParameterTypes());
				boolean methodCorrect = true;
				int anzGes = 0;
				int anzOk = 0;
				String out = "";
				for (TestSet testset : checkMethode.getTestSets()) {
					Object outputMustercode = runMethod(checkMethode.getParameterTypes(), testset, methodeMustercode, checkMethode.isVoid(),
							compiledMustercode);
					boolean equal = false;
					String loesung = testset.getLoesung();
					if (loesung == null || loesung.length() == 0) {
						equal = true;
					} else if (outputMustercode.getClass().toString().equals("class java.lang.Double")) {
						equal = compareErgebnisStrings(testset.getLoesung(), outputMustercode.toString());
					} else {
						try {
							if (outputMustercode instanceof Double) {
								if (compareDouble((Double) outputMustercode, Double.parseDouble(loesung))) {
									equal = true;
								}
							} else if (outputMustercode instanceof Double[]) {
								Double[] x1 = (Double[]) (outputMustercode);
								double[] x2 = Werte.parsedoubleArray(loesung);
								if (x1.length == x2.length) {
									equal = true;
									for (int i = 0; i < x1.length; i++) {
										if (!compareDouble(x1[i], x2[i])) {
											equal = false;
										}
									}
								}
							} else if (outputMustercode instanceof double[]) {
								double[] x1 = (double[]) (outputMustercode);
								double[] x2 = Werte.parsedoubleArray(loesung);
								if (x1.length == x2.length) {
									equal = true;
									for (int i = 0; i < x1.length; i++) {
										if (!compareDouble(x1[i], x2[i])) {
											equal = false;
										}
									}
								}
							} else if (outputMustercode instanceof int[]) {
								int[] x1 = (int[]) (outputMustercode);
								int[] x2 = Werte.parseintArray(loesung);
								if (x1.length == x2.length) {
									equal = true;
									for (int i = 0; i < x1.length; i++) {
										if (x1[i] != x2[i]) {
											equal = false;
										}
									}
								}
							} else {
								// A written "\n" (a backslash followed by n) in the Loesung
								// becomes a real newline, so "a\nb" matches two printed lines.
								if (equalsString(outputMustercode.toString(), loesung.replaceAll("\\\\n", "\n"))) {
									equal = true;
								}
							}
						} catch (Exception ex) {
							equal = false;
						}
					}
					if (!equal) {
						methodCorrect = false;
					}
					if (equal) {
						anzOk++;
					}
					anzGes++;
				}
				subbewertung = new Bewertung();
				subbewertung.setGesamtpunkte(checkMethode.getPunkte());
				subbewertung.setName("Methode: " + checkMethode.getName());
				if (methodCorrect) {
					subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
					subbewertung.getBegruendung().add(" OK ");
				} else {
					subbewertung.setErgebnis(0);
					if (anzOk == 0) {
						subbewertung.getBegruendung().add(" alle " + anzGes + " Tests FALSCH");
					}
					subbewertung.getBegruendung().add(" " + (anzGes - anzOk) + " von " + anzGes + " Tests FALSCH");
				}
				bewertung.addBewertungAndUpdate(subbewertung);
				bewertung.setOutput(out);
			} catch (ClassNotFoundException e) {
				bewertung.addBewertungAndUpdate(methodCheckNichtGewertet(checkMethode,
						"Die Parameter konnten nicht korrekt konvertiert werden, daher kann die Methode nicht bewertet werden."));
			} catch (Throwable e) {
				bewertung.addBewertungAndUpdate(
						methodCheckNullPunkte(checkMethode, "Die Methode des Mustercodes konnte nicht korrekt ausgeführt werden."));
			}
		}
		return bewertung;
	}

	/**
	 * Normalises both texts before comparing: it removes carriage returns, collapses whitespace in
	 * front of a line break into that break, and drops trailing newlines. For example, "4
	 * \r\n\r\n" becomes "4". Leading spaces and letter case still count.
	 */
	public boolean equalsString(String loesung1, String loesung2) {
		loesung1 = loesung1.replaceAll("\r", "").replaceAll("\\s+\\n", "\n");
		loesung2 = loesung2.replaceAll("\r", "").replaceAll("\\s+\\n", "\n");

		while (loesung1.endsWith("\n")) {
			loesung1 = loesung1.substring(0, loesung1.length() - 1);
		}
		while (loesung2.endsWith("\n")) {
			loesung2 = loesung2.substring(0, loesung2.length() - 1);
		}

		return loesung1.equals(loesung2);
	}

	/**
	 * Runs the reference for each test set and scores its output against the stored Loesung. In
	 * SYSTEM_INPUT a failed run becomes an "Exception: ..." output that is still compared, and an
	 * exception during scoring skips that test set. In PROGRAMMARGUMENTE the first failed run
	 * returns a zero-point result for that test set alone. INTERNE_VARIABLEN makes a single run
	 * against getDynamicLoesung.
	 */
	private Bewertung dynamicMusterOutputCheck() {
		String outputProgramm = "";
		String outputMuster = "";
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamische Codeprüfung - Programmoutput");
		bewertung.getBegruendung().add(bewertung.getName());
		Bewertung subbewertung;
		switch (bewertungConf.getDynamicCheckType()) {
		case SYSTEM_INPUT:
			for (TestSet testset : bewertungConf.getDynamicCheckTestsets()) {
				try {
					InputStream stdin = System.in;
					ByteArrayInputStream stream = new ByteArrayInputStream("".getBytes());
					try {
						String eingabewerte = "";
						for (String testwert : testset.getTestwerte()) {
							eingabewerte += testwert + "\n";
						}
						stream = new ByteArrayInputStream(eingabewerte.getBytes());
						System.setIn(stream);
						String[] werte = new String[testset.getTestwerte().size()];
						outputProgramm = runProgramm(compiledMustercode, testset.getTestwerte().toArray(werte));
						stream.reset();
					} catch (Throwable e) {
						try {
							if (e instanceof InvocationTargetException) {
								InvocationTargetException te = (InvocationTargetException) e;
								// The text starts with "Exception", so compareErgebnisse
								// recognises it as a failed run.
								outputProgramm = "Exception: " + te.getTargetException().getClass().getName();
							} else {
								outputProgramm = "Exception: " + e.getLocalizedMessage();
							}
						} catch (Exception ex) {
							outputProgramm = "Exception: " + e.toString();
						}
					} finally {
						System.setIn(stdin);
						try {
							stream.close();
						} catch (IOException e) {
						}
					}
					outputMuster = testset.getLoesung();
					if (outputMuster == null) {
						outputMuster = "";
					}
					subbewertung = compareErgebnisse(outputProgramm, outputMuster, testset.getPunkte(), testset.werteArray());
					bewertung.addBewertung(subbewertung);
					bewertung.setErgebnis(bewertung.getErgebnis() + subbewertung.getErgebnis());
					bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + subbewertung.getGesamtpunkte());
					bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case PROGRAMMARGUMENTE:
			for (TestSet testset : bewertungConf.getDynamicCheckTestsets()) {
				try {
					String[] werte = new String[testset.getTestwerte().size()];
					outputProgramm = runProgramm(compiledMustercode, testset.getTestwerte().toArray(werte));
				} catch (TimeoutException e) {
					// The message of the timeout becomes the stated reason.
					return dynamicCheckNullPunkte(e.getMessage(), testset.getPunkte());
				} catch (Throwable e) {
					return dynamicCheckNullPunkte("Der Programmcode kann nicht ausgeführt werden.", testset.getPunkte());
				}
				outputMuster = testset.getLoesung();
				if (outputMuster == null) {
					outputMuster = "";
				}
				subbewertung = compareErgebnisse(outputProgramm, outputMuster, testset.getPunkte(), testset.werteArray());
				bewertung.addBewertung(subbewertung);
				bewertung.setErgebnis(bewertung.getErgebnis() + subbewertung.getErgebnis());
				bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + subbewertung.getGesamtpunkte());
				bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
			}
			break;
		case INTERNE_VARIABLEN:
			try {
				outputProgramm = runProgramm(compiledMustercode, bewertungConf.getDynamicCheckEingabewerte());
				outputMuster = bewertungConf.getDynamicLoesung();
			} catch (Throwable e) {
				return dynamicCheckNullPunkte("Der Programmcode kann nicht ausgeführt werden.", bewertungConf.getDynamicCheckPunkte());
			}
			return compareErgebnisse(outputProgramm, outputMuster, bewertungConf.getDynamicCheckPunkte(), null);
		}
		// Only the output of the last test set is kept.
		bewertung.setOutput(outputProgramm);
		return bewertung;
	}

	/**
	 * Outcome categories of one run, which dynamicOutputCheck switches on.
	 */
	public enum RESULT {
		OK, COMPILERERROR, TIMEOUT, EXCEPTION, SECURITY, UNKNOWN;
	}

	/**
	 * Outcome of one run. The defaults make an unset result UNKNOWN and leave both texts empty
	 * rather than null.
	 */
	public static class RunResult {
		RESULT result = RESULT.UNKNOWN;
		String output = "";
		/**
		 * Holds the "Exception ..." text for failed runs.
		 */
		String Exception = "";

		/**
		 * Shows the exception text for EXCEPTION results and the captured output for all others.
		 */
		public String toString() {
			return result + " " + (result == RESULT.EXCEPTION ? Exception : output);
		}
	}
}

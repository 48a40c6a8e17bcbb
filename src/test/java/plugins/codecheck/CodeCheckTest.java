/*
 * Scores pupils' code with the code-check plugin as a question does. A BewertungConfiguration is
 * serialized to JSON by Jackson, passed through ConfCodeHandler.deQuoteJSON and placed in the
 * plugin tag of a PluginFrage worth 4 points. Each test changes the configuration from summe() and
 * checks the status, points and feedback message of the ScoreInfo that score() returns.
 */
package plugins.codecheck;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import daten.database.Score;
import daten.moodle.ScoreInfo;
import plugins.PluginFrage;
import plugins.codecheck.konfiguration.BewertungConfiguration;
import plugins.codecheck.konfiguration.BewertungConfiguration.DynamicCheckType;
import plugins.codecheck.konfiguration.CheckMethode;
import plugins.codecheck.konfiguration.DokumentationConfiguration;
import plugins.codecheck.konfiguration.Schluesselwort;
import plugins.codecheck.konfiguration.TestSet;

/**
 * The Java code check as a test scores a pupil's code: the configuration stands in the plugin's
 * tag as the config dialog stores it.
 */
class CodeCheckTest {

	/**
	 * Reads two integers from standard input and prints their sum; it is the model code, and
	 * String.replace on it makes the pupils' variants.
	 */
	static final String SUMME = "import java.util.Scanner;\npublic class Summe {\n"
			+ "  public static void main(String[] args) {\n    Scanner s = new Scanner(System.in);\n"
			+ "    System.out.println(s.nextInt() + s.nextInt());\n  }\n}";

	/** Reads two numbers and prints their sum, checked with two test sets of 2 points each. */
	static BewertungConfiguration summe() {
		BewertungConfiguration c = new BewertungConfiguration();
		c.setSprache("java");
		c.setDynamicCodecheckActivated(true);
		c.setDynamicCheckType(DynamicCheckType.SYSTEM_INPUT);
		c.setMustercode(SUMME);
		// Two test sets of 2 points each add up to the 4 points that correct code earns, the grade
		// PluginFrage gives its subquestion.
		for (String[] werte : new String[][] { { "2", "3" }, { "10", "-4" } }) {
			TestSet t = new TestSet(new ArrayList<>(List.of(werte)));
			t.setPunkte(2);
			c.getDynamicCheckTestsets().add(t);
		}
		return c;
	}

	static ScoreInfo score(BewertungConfiguration c, String code) throws Exception {
		// The JSON ends up between double quotes in the plugin tag, and the subquestion's own
		// solution is "0".
		String config = ConfCodeHandler.deQuoteJSON(new ObjectMapper().writeValueAsString(c));
		return new PluginFrage("CodeCheck", config, "0").antworte(code);
	}

	@Test
	void codeIsScoredByItsOutputAndCompiles() throws Exception {
		// Only the class name differs from the model, and the test still expects full points.
		ScoreInfo richtig = score(summe(), SUMME.replace("Summe", "Addierer"));
		assertEquals(Score.OK, richtig.status);
		assertEquals(4, richtig.punkte, 1e-9);

		// Multiplying prints 6 for 2 and 3 where the model prints 5, and -40 for 10 and -4 where
		// the model prints 6, so both sets fail and no points remain.
		ScoreInfo falsch = score(summe(), SUMME.replace("+ s.nextInt()", "* s.nextInt()"));
		assertEquals(Score.FALSCH, falsch.status);
		assertEquals(0, falsch.punkte, 1e-9);
		assertTrue(falsch.getHtmlScoreInfo().contains("stimmt nicht exakt"), falsch.getHtmlScoreInfo());

		ScoreInfo fehler = score(summe(), "public class Summe { void x( }");
		assertEquals(Score.FALSCH, fehler.status);
		assertTrue(fehler.getHtmlScoreInfo().contains("nicht kompilierbar"), fehler.getHtmlScoreInfo());
	}

	@Test
	void invalidConfigurationIsReportedAsTheValidationSaysIt() throws Exception {
		BewertungConfiguration c = summe();
		// Keyword expressions are read as regular expressions, and "while(" opens a group it never
		// closes, so the configuration is invalid and the status is ANGABEFEHLER_EH rather than a
		// score for the code.
		Schluesselwort k = new Schluesselwort();
		k.setAusdruck("while(");
		k.setArt(Schluesselwort.SchluesselwortArt.VERBOTEN);
		c.getKeywords().add(k);
		ScoreInfo si = score(c, SUMME);
		assertEquals(Score.ANGABEFEHLER_EH, si.status);
		assertTrue(si.getHtmlScoreInfo().contains("while( ist kein gültiger Regex-Ausdruck"), si.getHtmlScoreInfo());
	}

	@Test
	void endlessLoopEndsByTheTimeout() throws Exception {
		// The program never reads input and never ends, yet scoring must return within 20 seconds
		// with a timeout message.
		long t = System.currentTimeMillis();
		ScoreInfo si = score(summe(), "public class Summe { public static void main(String[] a) { while (true) { } } }");
		assertTrue(System.currentTimeMillis() - t < 20000);
		assertEquals(Score.FALSCH, si.status);
		assertTrue(si.getHtmlScoreInfo().contains("Timeout bei der Programmausführung"), si.getHtmlScoreInfo());
	}

	@Test
	void nameConventionsAloneAreChecked() throws Exception {
		// Empty model code and no dynamic check leave the class-name convention, worth 2 points,
		// as the only check: Summe passes and summe fails.
		BewertungConfiguration c = new BewertungConfiguration();
		c.setSprache("java");
		c.setMustercode("");
		c.getNameConvConfiguration().setPunkte(2);
		c.getNameConvConfiguration().setCheckKlassenNamen(true);
		ScoreInfo gut = score(c, SUMME);
		assertEquals(Score.OK, gut.status, gut.getHtmlScoreInfo());
		ScoreInfo klein = score(c, SUMME.replace("Summe", "summe"));
		assertEquals(Score.FALSCH, klein.status);
	}

	@Test
	void questionWithoutLanguageIsASpecificationError() throws Exception {
		BewertungConfiguration c = summe();
		c.setSprache(null);
		ScoreInfo si = score(c, SUMME);
		assertEquals(Score.ANGABEFEHLER_EH, si.status);
		assertTrue(si.getHtmlScoreInfo().contains("Sprache nicht unterstützt"), si.getHtmlScoreInfo());
	}

	@Test
	void wordPackageInCodeAndAPackageDeclarationAreHandled() throws Exception {
		// A variable named packages must not be taken for a package declaration, and a real
		// declaration whose name has an umlaut must still let the code run and score.
		ScoreInfo variable = score(summe(), SUMME.replace("System.out.println(s.nextInt() + s.nextInt());",
				"int packages = s.nextInt();\n    System.out.println(packages + s.nextInt());"));
		assertEquals(Score.OK, variable.status, variable.getHtmlScoreInfo());
		ScoreInfo umlaut = score(summe(), "package übung;\n" + SUMME);
		assertEquals(Score.OK, umlaut.status, umlaut.getHtmlScoreInfo());
	}

	@Test
	void modelCodeWithAHashCharLiteralIsScored() throws Exception {
		// The model prints n '#' characters, and the pupil handing in the model itself must score
		// OK.
		String balken = "import java.util.Scanner;\npublic class Balken {\n  public static void main(String[] args) {\n"
				+ "    int n = new Scanner(System.in).nextInt();\n    for (int i = 0; i < n; i++) System.out.print('#');\n  }\n}";
		BewertungConfiguration c = summe();
		c.setMustercode(balken);
		ScoreInfo si = score(c, balken);
		assertEquals(Score.OK, si.status, si.getHtmlScoreInfo());
	}

	@Test
	void differentExceptionsOfModelAndProgramDoNotMatch() throws Exception {
		BewertungConfiguration c = summe();
		// With the single input 0 the model throws on 10 / 0, while SUMME throws when its second
		// nextInt finds no number; the two exceptions differ, so the set fails.
		c.setMustercode(SUMME.replace("s.nextInt() + s.nextInt()", "10 / s.nextInt()"));
		c.getDynamicCheckTestsets().clear();
		TestSet t = new TestSet(new ArrayList<>(List.of("0")));
		t.setPunkte(2);
		c.getDynamicCheckTestsets().add(t);
		ScoreInfo si = score(c, SUMME);
		assertEquals(Score.FALSCH, si.status, si.getHtmlScoreInfo());
	}

	@Test
	void methodReturningNullLikeTheModelGetsItsPoints() throws Exception {
		String vorname = "public class Name {\n  public static String vorname(String name) {\n"
				+ "    int i = name.indexOf(' ');\n    return i < 0 ? null : name.substring(0, i);\n  }\n}";
		BewertungConfiguration c = summe();
		c.getDynamicCheckTestsets().clear();
		c.setMustercode(vorname);
		// With the test sets cleared, only the method check counts: "Anna Berg" gives "Anna", and
		// "Anna" gives null in both model and pupil code, and the two null results must match.
		ArrayList<TestSet> sets = new ArrayList<>(List.of(new TestSet(new ArrayList<>(List.of("Anna Berg"))),
				new TestSet(new ArrayList<>(List.of("Anna")))));
		c.getDynamicCheckMethoden().add(new CheckMethode(2, new ArrayList<>(List.of("java.lang.String")), false, "vorname", sets));
		ScoreInfo si = score(c, vorname);
		assertEquals(Score.OK, si.status, si.getHtmlScoreInfo());
	}

	@Test
	void documentationChecksTagTextsAndAMainWithoutParameters() throws Exception {
		BewertungConfiguration c = new BewertungConfiguration();
		c.setSprache("java");
		c.setMustercode("");
		c.setDokumentationConfig(new DokumentationConfiguration(2, 0, 5, 0, false));
		// This class documents itself and its method with @param and @return, yet the test expects
		// FALSCH; the class whose main takes no parameters is expected to pass.
		String kurz = "/** Rechnet. */\npublic class Rechner {\n  /** Erhöht.\n   * @param a x\n   * @return die Zahl plus eins */\n"
				+ "  public static int plus(int a) { return a + 1; }\n}";
		assertEquals(Score.FALSCH, score(c, kurz).status);
		ScoreInfo main = score(c, "/** Startet. */\npublic class Start {\n  /** Tut nichts. */\n  void main() { }\n}");
		assertEquals(Score.OK, main.status, main.getHtmlScoreInfo());
	}

	@Test
	void partialPointsOfAKeywordWithoutLowerBound() throws Exception {
		BewertungConfiguration c = new BewertungConfiguration();
		c.setSprache("java");
		c.setMustercode("");
		// nextInt occurs twice in SUMME, above the upper bound bis of 1, and with partial points
		// on, the test still expects the full 2 points.
		Schluesselwort k = new Schluesselwort();
		k.setAusdruck("nextInt");
		k.setArt(Schluesselwort.SchluesselwortArt.RELEVANT);
		k.setBis(1);
		k.setPunkte(2);
		k.setAbzug(1);
		k.setTeilpunkte(true);
		c.getKeywords().add(k);
		ScoreInfo si = score(c, SUMME);
		assertEquals(2, si.punkte, 1e-9);
	}
}

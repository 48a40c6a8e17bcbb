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
import plugins.codecheck.konfiguration.Schluesselwort;
import plugins.codecheck.konfiguration.TestSet;

/**
 * The Java code check as a test scores a pupil's code: the configuration stands in the plugin's
 * tag as the config dialog stores it.
 */
class CodeCheckTest {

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
		for (String[] werte : new String[][] { { "2", "3" }, { "10", "-4" } }) {
			TestSet t = new TestSet(new ArrayList<>(List.of(werte)));
			t.setPunkte(2);
			c.getDynamicCheckTestsets().add(t);
		}
		return c;
	}

	static ScoreInfo score(BewertungConfiguration c, String code) throws Exception {
		String config = ConfCodeHandler.deQuoteJSON(new ObjectMapper().writeValueAsString(c));
		return new PluginFrage("CodeCheck", config, "0").antworte(code);
	}

	@Test
	void codeIsScoredByItsOutputAndCompiles() throws Exception {
		ScoreInfo richtig = score(summe(), SUMME.replace("Summe", "Addierer"));
		assertEquals(Score.OK, richtig.status);
		assertEquals(4, richtig.punkte, 1e-9);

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
		long t = System.currentTimeMillis();
		ScoreInfo si = score(summe(), "public class Summe { public static void main(String[] a) { while (true) { } } }");
		assertTrue(System.currentTimeMillis() - t < 20000);
		assertEquals(Score.FALSCH, si.status);
		assertTrue(si.getHtmlScoreInfo().contains("Timeout bei der Programmausführung"), si.getHtmlScoreInfo());
	}

	@Test
	void nameConventionsAloneAreChecked() throws Exception {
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
}

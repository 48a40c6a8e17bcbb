/*
 * Seeds a class, a pupil, two categories and one plugin question with its own test per plugin,
 * then drives the web interface through HtmlUnit as teacher and as pupil. seed builds each
 * question with pluginTest and then changes some rows for the clock-choice and circuit cases. The
 * CodeCheck configuration comes from a ConfCodeHandler whose answer string becomes that plugin's
 * config. The ordered editor tests configure plugins in the dialog on the question Summe. The
 * pupil tests start a fresh attempt with antworte, fill one field, read the graded page, and check
 * what was stored with letzteEingabe.
 */
package letto;

import static letto.Server.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.html.HtmlTextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import daten.tools.ENCRYPT;
import plugins.codecheck.ConfCodeHandler;
import plugins.codecheck.konfiguration.BewertungConfiguration;
import plugins.codecheck.konfiguration.TestSet;

/**
 * The plugins with their own input as the teacher l-test adds and configures them in the editor's
 * plugin dialog, on the question Summe of the category Plugins, and as the pupil s-plugin answers
 * them in a test of the class 1P (ids 940000-940999).
 */
@Order(40)
@ExtendWith(Server.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginsInputIT {

	/** liest zwei Zahlen von System.in und gibt ihre Summe aus */
	static final String SUMME = "import java.util.Scanner;\npublic class Summe {\n"
			+ "  public static void main(String[] args) {\n    Scanner s = new Scanner(System.in);\n"
			+ "    System.out.print(s.nextInt() + s.nextInt());\n  }\n}";

	@BeforeAll
	static void seed() throws Exception {
		baseData();
		// A root category is created only when none exists, so the seed works on a database with
		// or without one.
		sql("INSERT INTO category (ID, NAME, categories_ORDER) SELECT 940000, '', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM category WHERE idParent IS NULL)");
		// MIN(ID) picks one root deterministically if several exist.
		Object root = query("SELECT MIN(ID) FROM category WHERE idParent IS NULL");
		// The editor tests find this category by its label starting with "Plugins", which
		// "Plugin-Tests" does not match.
		sql("INSERT INTO category (ID, NAME, idParent, categories_ORDER) VALUES (940001, 'Plugins', ?, 94)", root);
		sql("INSERT INTO category (ID, NAME, idParent, categories_ORDER) VALUES (940002, 'Plugin-Tests', ?, 95)", root);
		sql("INSERT INTO question (ID, NAME, QUESTIONTYPE, PUNKTE, USESYMBOLICMODE, MAXIMA, PLUGINS, idCategory, questions_ORDER) VALUES (940001, 'Summe', 0, 1, 0, '', '', 940001, 0)");
		sql("INSERT INTO moodleText (ID, TEXT, FORMAT, idQuestion, moodleTexte_ORDER) VALUES (940001, 'Summe zweier Zahlen', 'html', 940001, 0)");
		sql("INSERT INTO klasse (ID, NAME, JAHRGANG, SCHULSTUFE, idSchuljahr) VALUES (940001, '1P', 1, 9, ?)", schuljahr());
		sql("INSERT INTO gegenstand (ID, NAME, KUERZEL) VALUES (940001, 'Programmieren', 'PR')");
		sql("INSERT INTO lehrerKlasse (ID, idKlasse, idGegenstand, idUser) VALUES (940001, 940001, 940001, 900001)");
		sql("INSERT INTO user (ID, NAME, PASSWORT, idSchule, ISTEACHER, ISSTUDENT) VALUES (940001, 's-plugin', ?, 900001, 0, 1)", ENCRYPT.md5("geheim"));
		sql("INSERT INTO schuelerKlasse (ID, idKlasse, idUser, KatNr) VALUES (940001, 940001, 940001, 1)");
		// The activity type is reused when present; pluginTest looks its id up again by
		// description rather than assuming 940001.
		if (query("SELECT ID FROM activitytype WHERE DESCRIPTION = 'Test'") == null)
			sql("INSERT INTO activitytype (ID, DESCRIPTION) VALUES (940001, 'Test')");
		// die Code-Prüfung wie im Editor: Eingabe 2 und 3 auf System.in, erwartet genau 5
		ConfCodeHandler conf = new ConfCodeHandler();
		conf.setSprache("java");
		conf.setDynamischAktiviertCheckBox(true);
		conf.setDynamicCheckChoiceBox(BewertungConfiguration.DynamicCheckType.SYSTEM_INPUT);
		conf.setDynamischErgebnisExaktCheckbox(true);
		TestSet t = new TestSet(new ArrayList<>(Arrays.asList("2", "3")), "5");
		t.setPunkte(2);
		conf.setTestsetsDynamicCheck(new ArrayList<>(Arrays.asList(t)));
		conf.setMustercodeTextarea(SUMME);
		pluginTest(940002, "Uhr", "Uhr", "", "10h+30min");
		pluginTest(940003, "Freihand", "Freihand", "", "");
		// The serialized configuration is passed as config, so pluginTest wraps it in quotes
		// inside the PLUGINS column.
		pluginTest(940004, "Code", "CodeCheck", conf.getAnswer(), "");
		pluginTest(940005, "Vorlage", "TemplateInputAndConf", "", "");
		// eine berechnete Teilfrage in einer Frage mit zwei Plugins, die l-test im Editor zur Uhr macht
		pluginTest(940006, "Wahl", "Uhr", "", "10h+30min");
		// The new category is a global child of Plugin-Tests, so the editor can select the
		// question Wahl by the name Uhrwahl.
		sql("INSERT INTO category (ID, NAME, GLOBALCATEGORY, idParent, categories_ORDER) VALUES (940003, 'Uhrwahl', 1, 940002, 0)");
		// The question now lists two plugins and its subquestion loses its plugin info, so the
		// editor test must choose the clock itself.
		sql("UPDATE question SET PLUGINS = '[PI Uhr Uhr],[PI Bild Freihand]', idCategory = 940003 WHERE ID = 940006");
		sql("UPDATE subquestion SET MODE = 2, PLUGININFO = '' WHERE ID = 940006");
		// eine Gleichstromschaltung, deren Spannung an R2 der Schüler berechnet: 12 * 1200 / 2200
		pluginTest(940007, "Schaltung", "Gsr", "U1,R1+R2|R3", "UR2");
		sql("UPDATE question SET MAXIMA = '[PIM Schaltung/]' WHERE ID = 940007");
		sql("UPDATE subquestion SET MODE = 2 WHERE ID = 940007");
		// R2 parallel to R3 gives 2000*3000/5000 = 1200, plus R1 gives 2200, so UQ1 = 12 yields
		// 12*1200/2200 ≈ 6.545.
		String[][] werte = { { "R1", "1000" }, { "R2", "2000" }, { "R3", "3000" }, { "UQ1", "12" } };
		// The definitions get ids 940070 to 940073, all attached to question 940007.
		for (int i = 0; i < werte.length; i++)
			sql("INSERT INTO datasetDefinition (ID, NAME, ITEMS, ZAHLENBEREICH, STATUS, TYPE, EINHEIT, DISTRIBUTION, MINIMUM, MAXIMUM, DECIMALS, idParent) VALUES (?, ?, ?, '', '', '', '', '', '', '', '0', 940007)",
					940070 + i, werte[i][0], werte[i][1]);
	}

	/** Ein Test der Klasse 1P mit einer Frage, deren einzige Teilfrage das Plugin name des Typs typ beantwortet */
	static void pluginTest(int id, String name, String typ, String config, String loesung) throws Exception {
		// The PLUGINS value takes the form [PI name typ] or [PI name typ "config"]. For example,
		// (940002, "Uhr", "Uhr", "") gives [PI Uhr Uhr] with questions_ORDER 2.
		sql("INSERT INTO question (ID, NAME, QUESTIONTYPE, PUNKTE, USESYMBOLICMODE, ABZUG, MAXIMA, MAXIMADEFS, MD5, PLUGINS, idCategory, questions_ORDER) VALUES (?, ?, 11, 1, 0, '', '', '', '', ?, 940002, ?)",
				id, name, "[PI " + name + " " + typ + (config.isEmpty() ? "" : " \"" + config + "\"") + "]", id - 940000);
		sql("INSERT INTO moodleText (ID, TEXT, FORMAT, idQuestion, moodleTexte_ORDER) VALUES (?, ?, 'html', ?, 0)", id, "Frage " + name, id);
		// Each id from 940002 upward is reused for the question, text, subquestion, answer, test,
		// activity, group and test question, so one id ties the whole chain together.
		sql("INSERT INTO subquestion (ID, NAME, GRADE, MODE, SCHWIERIGKEIT, PLUGININFO, parent_id, subQuestions_ORDER) VALUES (?, 'Q1', 1, 3, 1, ?, ?, 0)", id, name, id);
		// The answer row carries the solution loesung with a tolerance of 1%.
		sql("INSERT INTO answer (ID, TEXT, FRACTION, TOLERANCE, EINHEIT, ANSWER, FEEDBACK, FORMAT, MAXIMA, idAnswer, answers_ORDER) VALUES (?, ?, 100, '1%', '', '', '', 'html', '', ?, 0)", id, loesung, id);
		sql("INSERT INTO tests (ID, ERLAUBTEVERSUCHE, FIXREIHENFOLGE, GEWICHTUNG, TESTDATUM) VALUES (?, 0, 1, 1, NOW())", id);
		sql("INSERT INTO activity (ID, NAME, VISIBLE, idActivityType, idLehrerKlasse, idTest, activities_ORDER) VALUES (?, ?, 1, ?, 940001, ?, ?)",
				id, "Test " + name, query("SELECT ID FROM activitytype WHERE DESCRIPTION = 'Test'"), id, id - 940000);
		sql("INSERT INTO testGruppe (ID, GRUPPENNAME, idTest, testGruppe_ORDER) VALUES (?, 'Gruppe 1', ?, 0)", id, id);
		sql("INSERT INTO testFrage (ID, POINTS, idQuestion, idTestGruppe, testFragen_ORDER) VALUES (?, 1, ?, ?, 0)", id, id, id);
	}

	/** Die Seite des Tests "Test name" für den Schüler s-plugin */
	static HtmlPage testSeite(WebClient w, String name) throws Exception {
		// Navigates by link text through the school year name, the class 1P and the subject
		// Programmieren.
		HtmlPage p = login(w, "s-plugin", "geheim");
		for (Object link : new Object[] { query("SELECT NAME FROM schuljahr WHERE ID = ?", schuljahr()), "1P", "Programmieren" })
			p = p.getAnchorByText(link.toString()).click();
		// Matching the prefix "Test name (" finds the activity by its exact name, so one test name
		// cannot match another that merely starts with it.
		for (HtmlAnchor a : p.getAnchors())
			if (a.getTextContent().startsWith("Test " + name + " ("))
				return a.click();
		// fail throws with the page text, so the generic return only satisfies the compiler.
		return fail(p.asNormalizedText());
	}

	/** the question Summe in edit mode with the plugin dialog open, and a plugin of the type added */
	static HtmlPage pluginDialog(WebClient w, String typ) throws Exception {
		HtmlPage p = EditorIT.editor(w, "l-test", "geheim");
		// starts-with on the trimmed label selects Plugins and not Plugin-Tests.
		p = click(w, (HtmlElement) p.getFirstByXPath("//span[contains(@class,'ui-treenode-label')][starts-with(normalize-space(.),'Plugins')]"));
		// The first row is Summe, the only question in that category.
		p = click(w, (HtmlElement) p.getFirstByXPath("//tbody[@id='questionListForm:questions_data']/tr[1]/td[1]"));
		p = p.getHtmlElementById("toolbarForm:edit").click();
		p = click(w, p, "pluginOpen:open");
		((HtmlSelect) p.getHtmlElementById("plugin_form:typ_input")).setSelectedAttribute(typ, true);
		// The new plugin becomes index 0 in the dialog's list, which the callers open with
		// plugin_form:pi:0:conf.
		return click(w, p, "plugin_form:add");
	}

	static HtmlPage tab(WebClient w, HtmlPage p, String tab) throws Exception {
		// Tabs are switched by clicking the anchor whose href targets the tab's id.
		return click(w, (HtmlElement) p.getFirstByXPath("//a[@href='#piConfForm:confCodeTabs:" + tab + "']"));
	}

	static String id(String feld) {
		return "piConfForm:confCodeTabs:" + feld;
	}

	/** the model code is compiled and run in the server; the text of the result, once it starts with erwartet */
	static String testeMustercode(WebClient w, HtmlPage p, String erwartet) throws Exception {
		// The result arrives after the server has compiled and run the code, so it is polled up to
		// 60 times at 500 ms, about 30 seconds in total.
		p = click(w, p, id("testeMustercode"));
		String ergebnis = "";
		for (int i = 0; i < 60 && !ergebnis.startsWith(erwartet); i++) {
			Thread.sleep(500);
			org.htmlunit.html.DomElement e = p.getElementById(id("mustercodeErgebnis"));
			// A missing element counts as an empty text and the loop keeps waiting.
			ergebnis = e == null ? "" : e.getTextContent().trim();
		}
		// The last text is returned even on timeout, so the caller's assertion shows it.
		return ergebnis;
	}

	// the editor tests first: after a pupil's test the editor's tree shows the category Plugins without its question
	@Test
	@Order(1)
	void codeCheckIsConfiguredTestedOnItsModelCodeAndInThePluginList() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = click(w, pluginDialog(w, "CodeCheck"), "plugin_form:pi:0:conf");
			p = tab(w, p, "tabDynamisch");
			((HtmlCheckBoxInput) p.getHtmlElementById(id("dynAktiv"))).setChecked(true);
			((HtmlSelect) p.getHtmlElementById(id("dynTyp"))).setSelectedAttribute("SYSTEM_INPUT", true);
			// Each input value is entered and added separately, which builds the list [2 ; 3]
			// checked below.
			for (String wert : new String[] { "2", "3" }) {
				((HtmlInput) p.getHtmlElementById(id("eingabewert"))).setValue(wert);
				p = click(w, p, id("addEingabewert"));
			}
			((HtmlInput) p.getHtmlElementById(id("testsetPunkte_input"))).setValue("2");
			((HtmlInput) p.getHtmlElementById(id("testsetLoesung"))).setValue("5");
			p = click(w, p, id("addTestset"));
			assertTrue(p.getHtmlElementById(id("tabDynamisch")).asNormalizedText().contains("[2 ; 3] (2 Punkte)"),
					p.getHtmlElementById(id("tabDynamisch")).asNormalizedText());
			p = tab(w, p, "tabMustercode");
			((HtmlTextArea) p.getHtmlElementById(id("mustercode"))).setText("import java.util.Scanner;\npublic class Summe {\n"
					+ "  public static void main(String[] args) {\n    Scanner s = new Scanner(System.in);\n"
					+ "    System.out.print(s.nextInt() + s.nextInt());\n  }\n}");
			// without an exact comparison the configuration needs regular expressions for the output
			String fehler = "Die Liste mit den Regex-Ergebniswerten wurde nicht initialisiert";
			// With the exact comparison still off, the run reports the uninitialised regex list
			// instead of a score.
			assertTrue(testeMustercode(w, p, fehler).startsWith(fehler));
			p = tab(w, p, "tabDynamisch");
			((HtmlCheckBoxInput) p.getHtmlElementById(id("dynExakt"))).setChecked(true);
			p = tab(w, p, "tabMustercode");
			String ergebnis = testeMustercode(w, p, "Ergebnis");
			// With the exact comparison on, the single test set earns its full 2 points.
			assertTrue(ergebnis.startsWith("Ergebnis: 2.0/2.0"), ergebnis);
			p = click(w, p, "piConfForm:store");
			// The stored configuration is read from the dialog's hidden config field and checked
			// for its language and dynamic-check entries.
			String config = ((HtmlInput) p.getHtmlElementById("plugin_form:pi:0:config")).getValue();
			assertTrue(config.contains("'#'sprache'#':'#'java'#'"), config);
			assertTrue(config.contains("'#'dynamicCodecheckActivated'#':true"), config);
		}
	}

	/** Ein neuer Versuch, in dem das Eingabefeld feld des Plugins den Wert wert bekommt; der Text der beurteilten Seite */
	static String antworte(String name, String feld, String wert) throws Exception {
		try (WebClient w = browser()) {
			// Every call starts a new attempt in its own browser, so earlier attempts stay stored.
			HtmlPage p = testSeite(w, name).getHtmlElementById("testStartForm:starten").click();
			// Looking the field up by XPath on its id returns the element whether it is a text
			// area or an input.
			HtmlElement e = p.getFirstByXPath("//*[@id='questionForm:" + feld + "']");
			if (e instanceof HtmlTextArea)
				((HtmlTextArea) e).setText(wert);
			else
				((HtmlInput) e).setValue(wert);
			return ((HtmlPage) p.getHtmlElementById("questionForm:antwort").click()).asNormalizedText();
		}
	}

	/** die zuletzt gespeicherte Eingabe des Schülers */
	static Object letzteEingabe() throws Exception {
		// Takes the newest answer of the pupil 940001 across all tests, so it must directly follow
		// the antworte call it checks.
		return query("SELECT EINGABE FROM testAntwort WHERE ID = (SELECT MAX(a.ID) FROM testAntwort a JOIN testDetails d ON a.idTestDetail = d.ID WHERE d.idUser = 940001)");
	}

	/**
	 * The unordered tests run after the ordered ones, which the comment above the first test
	 * requires.
	 */
	@Test
	@Order(3)
	void subquestionMadeAClockInTheEditorTakesThePupilsTime() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = EditorIT.select(w, EditorIT.editor(w, "l-test", "geheim"), "Uhrwahl");
			p = click(w, (HtmlElement) p.getFirstByXPath("//tbody[@id='questionListForm:questions_data']/tr[td[1]='Wahl']/td[1]"));
			p = p.getHtmlElementById("toolbarForm:edit").click();
			((HtmlSelect) p.getHtmlElementById("questionFormEdit:subQuest:0:sqMode")).setSelectedAttribute("PLUGIN", true);
			// die Frage hat zwei Plugins: der Lehrer wählt die Uhr
			p = click(w, current(w), "subquestForm:plugins:0:select");
			assertEquals("Uhr:", p.getHtmlElementById("questionFormEdit:subQuest:0:sqPlugin").getTextContent().trim());
			p = click(w, p, "questionFormEdit:save");
			// The saved plugin info must be "Uhr:"; the editor's message is shown if it is not.
			assertEquals("Uhr:", query("SELECT PLUGININFO FROM subquestion WHERE parent_id = 940006"), EditorIT.msg(p));
		}
		String t = antworte("Wahl", "uhrTime", "10h+30min");
		assertTrue(t.contains("Richtig"), t);
	}

	@Test
	void circuitValueComputedRightScores() throws Exception {
		// 6.545 lies within 1% of 12*1200/2200 ≈ 6.5455.
		String t = antworte("Schaltung", "sqs:0:eingabe", "6.545");
		assertTrue(t.contains("Richtig"), t);
	}

	@Test
	void pupilSetsTheClockAndOnlyTheRightTimeScores() throws Exception {
		String t = antworte("Uhr", "uhrTime", "10h+30min");
		assertTrue(t.contains("Richtig"), t);
		t = antworte("Uhr", "uhrTime", "9h+0min");
		assertTrue(t.contains("Falsch"), t);
		// The wrong second attempt is the newest stored answer.
		assertEquals("9h+0min", letzteEingabe());
	}

	@Test
	void freehandDrawingIsSavedAndShownAgain() throws Exception {
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 400 300\"><polyline points=\"10,10 90,60\" stroke=\"black\"></polyline></svg>";
		antworte("Freihand", "freihandImg", svg);
		try (WebClient w = browser()) {
			// Reopens the first attempt to check that the drawing comes back unchanged in the
			// hidden field.
			HtmlPage p = testSeite(w, "Freihand").getHtmlElementById("testStartForm:versuche:0:oeffnen").click();
			assertEquals(svg, ((HtmlInput) p.getHtmlElementById("questionForm:freihandImg")).getValue());
		}
	}

	@Test
	void javaCodeThatPassesTheChecksScoresAndCodeThatDoesNotCompileFails() throws Exception {
		String t = antworte("Code", "codeInput", SUMME);
		assertTrue(t.contains("Richtig"), t);
		// Code that does not compile cannot pass the dynamic check.
		t = antworte("Code", "codeInput", "public class Summe { kaputt }");
		assertTrue(t.contains("Falsch"), t);
	}

	@Test
	@Order(2)
	void templatePluginKeepsItsConfigurationAndTakesTheInput() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = click(w, pluginDialog(w, "TemplateInputAndConf"), "plugin_form:pi:0:conf");
			((HtmlInput) p.getHtmlElementById("piConfForm:templateConf")).setValue("a=1");
			p = click(w, p, "piConfForm:store");
			assertEquals("a=1", ((HtmlInput) p.getHtmlElementById("plugin_form:pi:0:config")).getValue());
			// ein zweites Plugin öffnet mit seiner eigenen (leeren) Konfiguration, das erste wieder mit a=1
			p = click(w, click(w, p, "plugin_form:add"), "plugin_form:pi:1:conf");
			assertEquals("", ((HtmlInput) p.getHtmlElementById("piConfForm:templateConf")).getValue());
			p = click(w, p, "plugin_form:pi:0:conf");
			assertEquals("a=1", ((HtmlInput) p.getHtmlElementById("piConfForm:templateConf")).getValue());
		}
		String t = antworte("Vorlage", "templateInput", "abc");
		// Vorlage was seeded with an empty solution, so abc is graded wrong but is still stored.
		assertTrue(t.contains("Falsch"), t);
		assertEquals("abc", letzteEingabe());
	}
}

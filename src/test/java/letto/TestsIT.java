/*
 * Drives a course end to end through the running server, using HtmlUnit browsers, and checks the
 * results in the database. The @BeforeAll method seeds class 1A with a Mathematik and a Physik
 * course, two pupils, four calculated questions and four tests, plus a folder, curriculum and
 * competence rows, and a grading config. The tests depend on each other through @Order. Order 1
 * finishes an attempt that order 2 reads, order 4 leaves an attempt open that order 9 resumes, and
 * orders 3 and 7 create tests in the Physik course. Order 10 changes a test's mode and restores it
 * afterwards. Helpers insert the question and test rows and walk the menus to a test, a results
 * page or the test editor.
 */
package letto;

import static letto.Server.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import daten.tools.ENCRYPT;

/**
 * Tests of a course: a pupil of the class takes a test of two calculated questions
 * with a dataset each, the teacher sees the results and the attempt and prints it; faults around
 * them. Class 1A with the teacher l-test, the pupil s-test in it and s-fremd outside it.
 */
@Order(60)
@ExtendWith(Server.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TestsIT {

	/** The name of the current school year, the menu entry of the classes. */
	static String sj;

	/**
	 * Plain INSERTs with fixed IDs rely on Server having emptied the database. The two calls to
	 * schuljahr return the same ID, because the first finds or creates the year.
	 */
	@BeforeAll
	static void seed() throws Exception {
		baseData();
		sql("INSERT INTO klasse (ID, NAME, JAHRGANG, SCHULSTUFE, idSchuljahr) VALUES (990001, '1A', 1, 9, ?)", schuljahr());
		// This is the school year's name, which the menus show as link text; it is "Laufend" when
		// schuljahr inserted the year.
		sj = (String) query("SELECT NAME FROM schuljahr WHERE ID = ?", schuljahr());
		sql("INSERT INTO gegenstand (ID, NAME, KUERZEL) VALUES (990001, 'Mathematik', 'M')");
		sql("INSERT INTO gegenstand (ID, NAME, KUERZEL) VALUES (990002, 'Physik', 'P')");
		sql("INSERT INTO lehrerKlasse (ID, idKlasse, idGegenstand, idUser) VALUES (990001, 990001, 990001, 900001)");
		sql("INSERT INTO lehrerKlasse (ID, idKlasse, idGegenstand, idUser) VALUES (990002, 990001, 990002, 900001)");
		// Both pupils have the password geheim, but only 990001 gets a schuelerKlasse row, so
		// s-fremd stays outside 1A.
		for (Object[] u : new Object[][] { { 990001, "s-test" }, { 990002, "s-fremd" } })
			sql("INSERT INTO user (ID, NAME, PASSWORT, idSchule, ISTEACHER, ISSTUDENT) VALUES (?, ?, ?, 900001, 0, 1)", u[0], u[1], ENCRYPT.md5("geheim"));
		sql("INSERT INTO schuelerKlasse (ID, idKlasse, idUser, KatNr) VALUES (990001, 990001, 990001, 1)");
		// FROM DUAL together with WHERE NOT EXISTS makes this INSERT ... SELECT add either zero
		// rows or one root category.
		sql("INSERT INTO category (ID, NAME, categories_ORDER) SELECT 990000, '', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM category WHERE idParent IS NULL)");
		// The parent is whichever root category the query returns first.
		sql("INSERT INTO category (ID, NAME, idParent, categories_ORDER) VALUES (990001, 'Testfragen', ?, 99)", query("SELECT ID FROM category WHERE idParent IS NULL"));
		// With a=2, the solution 3*a is 6, which order 1 answers correctly. With b=5, 7+b is 12,
		// so the answer 13 is wrong.
		frage(990001, "Dreifach", "Wie viel ist 3 mal {a}? [Q1]", "3*a", "a", "2");
		frage(990002, "Summe", "Wie viel ist 7 plus {b}? [Q1]", "7+b", "b", "5");
		// Order 6 expects the solution "c/" to be impossible to calculate.
		frage(990003, "Unberechenbar", "Wie viel ist {c}? [Q1]", "c/", "c", "1");
		frage(990004, "Strecke", "Wie lang ist die Strecke {d}? [Q1]", "d", "d", "3");
		// Strecke's answer and dataset both get the unit m, so the answer "3 s" in order 5 has the
		// wrong unit. The answer ID equals the question ID, which is how frage creates it.
		sql("UPDATE answer SET EINHEIT = 'm' WHERE ID = 990004");
		sql("UPDATE datasetDefinition SET EINHEIT = 'm' WHERE ID = 990004");
		// An existing 'Test' activity type is reused; otherwise one is created.
		if (query("SELECT ID FROM activitytype WHERE DESCRIPTION = 'Test'") == null)
			sql("INSERT INTO activitytype (ID, DESCRIPTION) VALUES (990001, 'Test')");
		Object typ = query("SELECT ID FROM activitytype WHERE DESCRIPTION = 'Test'");
		// Test 1 contains Dreifach and Summe; every other test contains a single question.
		test(990001, "Test 1", typ, 990001, 990002);
		test(990002, "Test kaputt", typ, 990003);
		test(990003, "Test Einheit", typ, 990004);
		// Its activities_ORDER is 991002 - 990001 = 1001. Order 8 moves this test into the folder.
		test(991002, "Test Verschieben", typ, 990001);
		if (query("SELECT ID FROM activitytype WHERE DESCRIPTION = 'Folder'") == null)
			sql("INSERT INTO activitytype (ID, DESCRIPTION) VALUES (991001, 'Folder')");
		// The folder belongs to the Mathematik course 990001 and is the target of the move in
		// order 8.
		sql("INSERT INTO activity (ID, NAME, VISIBLE, idActivityType, idLehrerKlasse, activities_ORDER) VALUES (991001, 'Ordner', 1, ?, 990001, 1000)",
				query("SELECT ID FROM activitytype WHERE DESCRIPTION = 'Folder'"));
		// Test 1 hat ein Zeitfenster; seine Frage Dreifach prüft die Kompetenz "Rechnen" (Lehrinhalt
		// "Zahlen" im Lehrplan der 1A, Deskriptor D1)
		sql("UPDATE tests SET START = 1, TESTSTART = DATE_SUB(NOW(), INTERVAL 1 DAY), STOP = 1, TESTSTOP = DATE_ADD(NOW(), INTERVAL 30 DAY) WHERE ID = 990001");
		// The name appears as "Tester Sam" in the grades of order 10 and as "Sam Tester" in the
		// link that order 11 clicks.
		sql("UPDATE user SET VORNAME = 'Sam', NACHNAME = 'Tester' WHERE ID = 990001");
		sql("INSERT INTO abteilung (ID, NAME, KURZBEZEICHNUNG, idSchule) VALUES (990001, 'Mathematik', 'MA', 900001)");
		sql("INSERT INTO schultyp (ID, TYP) VALUES (990001, 'HTL-M')");
		sql("INSERT INTO dorreza (ID, BEZEICHNUNG, idAbteilung, idSchultyp) VALUES (990001, 'Lehrplan M', 990001, 990001)");
		// This links class 1A to the curriculum, so the competence Rechnen can reach its pupils.
		sql("UPDATE klasse SET idDorreza = 990001 WHERE ID = 990001");
		sql("INSERT INTO kompetenz (ID, KOMPETENZ, idAbteilung, idSchultyp) VALUES (990001, 'Rechnen', 990001, 990001)");
		sql("INSERT INTO lehrinhalt (ID, LEHRINHALT, JAHRGANG, SEMESTER, idDorreza, idGegenstand) VALUES (990001, 'Zahlen', 9, 1, 990001, 990001)");
		sql("INSERT INTO lehrinhalt_kompetenz (kompetenzen_ID, lehrinhalte_ID, kompetenzen_ORDER) VALUES (990001, 990001, 0)");
		// The subquestion ID is the question ID, so this row binds Rechnen to Dreifach's only
		// subquestion.
		sql("INSERT INTO kompetenz_subquestion (ID, level, kompetenzID, subQuestionsID) VALUES (990001, 0, 990001, 990001)");
		sql("INSERT INTO deskriptor (ID, KURZBEZEICHNUNG, DESKRIPTOR, idDorreza, JAHRGANG, SEMESTER, LEVEL) VALUES (990001, 'D1', 'Zahlen', 990001, 0, 0, 0)");
		sql("INSERT INTO deskriptor_kompetenz (deskriptoren_ID, kompetenzen_ID) VALUES (990001, 990001)");
		// das Beurteilungsschema der Physik, in der l-test einen Test anlegt
		sql("INSERT INTO beurteilungsconfig (ID, NAME, CALCNOTE, DEFAULTSCHEMA, ANZEIGEKATALOG, SCHOWNOTENSCHUELER, MINPROZENT) VALUES (991000, 'Tests', 1, 0, 0, 1, 0)");
		// The Physik course gets the grading config 991000, in which orders 7 and 12 create their
		// tests.
		sql("UPDATE lehrerKlasse SET idConfigBeurteilung = 991000 WHERE ID = 990002");
	}

	/** Eine berechnete Frage mit einer Teilfrage, einer Antwort und einem Datensatz mit einem Wert */
	static void frage(int id, String name, String text, String loesung, String var, String wert) throws Exception {
		// The same ID is used across question, text, subquestion, answer and dataset rows.
		// questions_ORDER is id - 990001, which gives 0 to 3.
		sql("INSERT INTO question (ID, NAME, QUESTIONTYPE, PUNKTE, USESYMBOLICMODE, ABZUG, MAXIMA, MAXIMADEFS, MD5, PLUGINS, idCategory, questions_ORDER) VALUES (?, ?, 11, 1, 0, '', '', '', '', '', 990001, ?)", id, name, id - 990001);
		sql("INSERT INTO moodleText (ID, TEXT, FORMAT, idQuestion, moodleTexte_ORDER) VALUES (?, ?, 'html', ?, 0)", id, text, id);
		sql("INSERT INTO subquestion (ID, NAME, GRADE, MODE, SCHWIERIGKEIT, parent_id, subQuestions_ORDER) VALUES (?, 'Q1', 1, 2, 1, ?, 0)", id, id);
		sql("INSERT INTO answer (ID, TEXT, FRACTION, TOLERANCE, EINHEIT, ANSWER, FEEDBACK, FORMAT, MAXIMA, idAnswer, answers_ORDER) VALUES (?, ?, 100, '1%', '', '', '', 'html', '', ?, 0)", id, loesung, id);
		// The variable gets the single value wert, for example a with "2".
		sql("INSERT INTO datasetDefinition (ID, NAME, ITEMS, ZAHLENBEREICH, STATUS, TYPE, EINHEIT, DISTRIBUTION, MINIMUM, MAXIMUM, DECIMALS, idParent) VALUES (?, ?, ?, '', '', '', '', '', '', '', '0', ?)", id, var, wert, id);
	}

	/** Ein sichtbarer "Test" der Klasse 1A mit einer Gruppe und den Fragen in fester Reihenfolge */
	static void test(int id, String name, Object typ, int... fragen) throws Exception {
		// mode 900002 is the 'Test' row that Server.start inserts into beurteilungsartGlobal.
		sql("INSERT INTO tests (ID, ERLAUBTEVERSUCHE, FIXREIHENFOLGE, GEWICHTUNG, TESTDATUM, mode) VALUES (?, 0, 1, 1, NOW(), 900002)", id);
		// For 990001 the activities_ORDER is 0, so Test 1 comes first.
		sql("INSERT INTO activity (ID, NAME, VISIBLE, idActivityType, idLehrerKlasse, idTest, activities_ORDER) VALUES (?, ?, 1, ?, 990001, ?, ?)", id, name, typ, id, id - 990001);
		sql("INSERT INTO testGruppe (ID, GRUPPENNAME, idTest, testGruppe_ORDER) VALUES (?, 'Gruppe 1', ?, 0)", id, id);
		// The testFrage ID is id*10+i, so Test 1 gets 9900010 and 9900011, with the order i
		// following the argument list.
		for (int i = 0; i < fragen.length; i++)
			sql("INSERT INTO testFrage (ID, POINTS, idQuestion, idTestGruppe, testFragen_ORDER) VALUES (?, 1, ?, ?, ?)", id * 10 + i, fragen[i], id, i);
	}

	/**
	 * Returns the page HtmlUnit gives back from the click and does not wait for background
	 * JavaScript, unlike Server.click(w, ...).
	 */
	static HtmlPage click(HtmlPage p, String id) throws Exception {
		return p.getHtmlElementById(id).click();
	}

	/** the results of a class's subject, opened by l-test from the course list of the current school year */
	static HtmlPage ergebnisse(WebClient w, String klasse, String fach) throws Exception {
		// The school year's name is queried again here, because this helper does not rely on sj.
		HtmlPage p = login(w, "l-test", "geheim").getAnchorByText((String) query("SELECT NAME FROM schuljahr WHERE ID = ?", schuljahr())).click();
		p = p.getAnchorByText(klasse).click();
		int i = 0;
		// Scans the course rows until one starts with fach. If none matches, i runs past the last
		// row and getHtmlElementById throws ElementNotFoundException.
		while (!p.getHtmlElementById("form_uebersicht:lk:" + i + ":fach").asNormalizedText().startsWith(fach))
			i++;
		return click(p, "form_uebersicht:lk:" + i + ":ergebnisse");
	}

	/**
	 * Only the first subquestion's input is filled.
	 */
	static HtmlPage antworte(HtmlPage p, String eingabe) throws Exception {
		((HtmlInput) p.getHtmlElementById("questionForm:sqs:0:eingabe")).setValue(eingabe);
		return click(p, "questionForm:antwort");
	}

	/** Der Test "name" im Menü des Benutzers */
	static HtmlPage oeffne(WebClient w, String user, String name) throws Exception {
		// The path through the menu is school year, 1A, Mathematik, so only tests of the
		// Mathematik course are found.
		HtmlPage p = login(w, user, "geheim");
		for (String link : new String[] { sj, "1A", "Mathematik" })
			p = p.getAnchorByText(link).click();
		// die Aktivität steht mit ihrem Datum im Ordner
		for (HtmlAnchor a : p.getAnchors())
			if (a.getTextContent().startsWith(name + " ("))
				return a.click();
		// fail never returns. Its generic return type lets it stand as the return value, with the
		// page text as the message.
		return fail(p.asNormalizedText());
	}

	@Test
	@Order(1)
	void pupilTakesTheTestAndSeesThePoints() throws Exception {
		// Dreifach 3*2=6 is right and Summe with 13 instead of 12 is wrong, which gives 1.0 of
		// 2.0.
		try (WebClient w = browser()) {
			HtmlPage p = click(oeffne(w, "s-test", "Test 1"), "testStartForm:starten");
			assertTrue(p.asNormalizedText().contains("Wie viel ist 3 mal 2?"), p.asNormalizedText());
			p = antworte(p, "6");
			assertTrue(p.asNormalizedText().contains("Richtig"), p.asNormalizedText());
			p = click(p, "questionForm:weiter");
			assertTrue(p.asNormalizedText().contains("Wie viel ist 7 plus 5?"), p.asNormalizedText());
			p = antworte(p, "13");
			assertTrue(p.asNormalizedText().contains("Falsch"), p.asNormalizedText());
			p = click(p, "questionForm:beenden");
			assertTrue(p.asNormalizedText().contains("Punkte: 1.0 von 2.0"), p.asNormalizedText());
		}
		// The assertion expects the driver to return FINISHED as a Boolean.
		assertEquals(Boolean.TRUE, query("SELECT FINISHED FROM testVersuch WHERE idTest = 990001 AND idUser = 990001"));
	}

	@Test
	@Order(2)
	void teacherSeesTheResultsTheAttemptAndPrintsIt() throws Exception {
		try (WebClient w = browser()) {
			// Row 0 of the results is s-test's attempt from order 1.
			HtmlPage p = oeffne(w, "l-test", "Test 1");
			p = p.getAnchorByText("Ergebnisse").click();
			String t = p.asNormalizedText();
			assertTrue(t.contains("s-test") && t.contains("1.0 / 2.0"), t);
			p = click(p, "ergTable:ergebnisse:0:details");
			assertTrue(p.asNormalizedText().contains("Lösung: 6"), p.asNormalizedText());
			// The click answers with the PDF response, so its content type is checked rather than
			// any page text.
			Page pdf = p.getHtmlElementById("printForm:drucken").click();
			assertEquals("application/pdf", pdf.getWebResponse().getContentType());
		}
	}

	@Test
	@Order(3)
	void teacherCopiesTheTestIntoAnotherCourse() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = oeffne(w, "l-test", "Test 1").getAnchorByText("Ergebnisse").click();
			// The copy dialog's tree shows the school year with '/' replaced by '-'. The loop
			// expands the year and then 1A before P is picked.
			p = click(p, "questResult:kopieren");
			for (String knoten : new String[] { sj.replace('/', '-'), "1A" }) {
				((HtmlElement) p.getFirstByXPath("//span[contains(@class,'ui-treenode-label') and normalize-space(.)='" + knoten
						+ "']/../span[contains(@class,'ui-tree-toggler')]")).click();
				w.waitForBackgroundJavaScript(5000);
			}
			((HtmlElement) p.getFirstByXPath("//span[contains(@class,'ui-treenode-label') and normalize-space(.)='P']")).click();
			w.waitForBackgroundJavaScript(5000);
			click(p, "copyTestForm:kopieren");
		}
		// P is the Physik course 990002, and the copy must contain Summe (990002).
		assertEquals(1L, ((Number) query("SELECT count(*) FROM activity a JOIN testGruppe g ON g.idTest = a.idTest JOIN testFrage f ON f.idTestGruppe = g.ID WHERE a.NAME = 'Test 1' AND a.idLehrerKlasse = 990002 AND f.idQuestion = 990002")).longValue());
		// die Kopie ist im selben Zeitfenster offen
		String fenster = "SELECT CONCAT(t.START, t.TESTSTART, t.STOP, t.TESTSTOP) FROM activity a JOIN tests t ON t.ID = a.idTest WHERE a.NAME = 'Test 1' AND a.idLehrerKlasse = ";
		// The concatenation compares the whole window set in seed, from yesterday to 30 days
		// ahead, as one string.
		assertEquals(query(fenster + "990001"), query(fenster + "990002"));
	}

	@Test
	@Order(7)
	void teacherCreatesATestAndPicksItsQuestionsFromACategory() throws Exception {
		try (WebClient w = browser()) {
			// The test is created in Physik, 990002.
			HtmlPage p = neuerTest(w, login(w, "l-test", "geheim"), "Neuer Test");
			// die Fragen kommen aus der Kategorie
			((HtmlElement) p.getFirstByXPath("//span[contains(@class,'catName') and text()='Testfragen']")).click();
			w.waitForBackgroundJavaScript(5000);
			((HtmlElement) p.getFirstByXPath("//td[normalize-space(.)='Dreifach']")).click();
			w.waitForBackgroundJavaScript(5000);
			((HtmlElement) p.getFirstByXPath("//td[normalize-space(.)='Summe']")).click(false, true, false);
			w.waitForBackgroundJavaScript(5000);
			p.getHtmlElementById("treeTests:insFragen").click();
			w.waitForBackgroundJavaScript(5000);
		}
		// A non-null TESTSTOP shows that the stop time set in the dialog was saved.
		assertNotNull(query("SELECT t.TESTSTOP FROM activity a JOIN tests t ON t.ID = a.idTest WHERE a.NAME = 'Neuer Test' AND a.idLehrerKlasse = 990002"));
		// The count is filtered by name only; "Neuer Test" is created by this test alone.
		assertEquals(2L, ((Number) query("SELECT count(*) FROM activity a JOIN testGruppe g ON g.idTest = a.idTest JOIN testFrage f ON f.idTestGruppe = g.ID WHERE a.NAME = 'Neuer Test' AND f.idQuestion IN (990001, 990002)")).longValue());
	}

	@Test
	@Order(12)
	void aSecondTestMadeAfterTheEditorIsOpenedInTheEditor() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = neuerTest(w, login(w, "l-test", "geheim"), "Erster Test");
			// The toolbar link leads back to the main page, so the second test starts from there
			// while the editor was open before.
			p = neuerTest(w, click(p, "toolbarForm:letto"), "Nachtrag-Test");
			// The list shows the new, empty test, not the test opened first.
			assertTrue(p.getHtmlElementById("questionListForm:testquestions").asNormalizedText().endsWith("Keine Testfragen"));
			assertNotNull(p.getElementById("treeTests:testButtons"), p.asNormalizedText());
		}
	}

	/** Legt im Kurs 1A Physik über den Testdialog einen Test an und öffnet mit "Fragen bearbeiten" den Editor auf ihm. */
	static HtmlPage neuerTest(WebClient w, HtmlPage p, String name) throws Exception {
		for (String link : new String[] { sj, "1A", "Physik" })
			p = p.getAnchorByText(link).click();
		// Edit mode is switched on only while the create button is missing.
		if (p.getElementById("form_folder:testAnlegen") == null)
			p = click(p, "form_folder:editMode");
		p.getHtmlElementById("form_folder:testAnlegen").click();
		w.waitForBackgroundJavaScript(5000);
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// The stop time is set 86_400_000 ms, or 24 hours, after the start.
		long jetzt = System.currentTimeMillis();
		((HtmlInput) p.getHtmlElementById("createTestForm:name")).setValue(name);
		((HtmlInput) p.getHtmlElementById("createTestForm:datum_input")).setValue(f.format(new Date(jetzt)));
		((HtmlCheckBoxInput) p.getHtmlElementById("createTestForm:stop_input")).setChecked(true);
		((HtmlInput) p.getHtmlElementById("createTestForm:testStop_input")).setValue(f.format(new Date(jetzt + 86_400_000)));
		// saved first, then saved again by "Fragen bearbeiten" (a test without a grouping)
		p.getHtmlElementById("createTestForm:speichern").click();
		w.waitForBackgroundJavaScript(5000);
		p.getHtmlElementById("createTestForm:fragen").click();
		w.waitForBackgroundJavaScript(5000);
		// der neue Test ist im Editor gewählt
		p = (HtmlPage) w.getCurrentWindow().getEnclosedPage();
		assertEquals("/letto/makeLetto/edit.jsf", path(p), p.asNormalizedText());
		assertNotNull(p.getElementById("questionListForm:testquestions"), "die Liste zeigt die Fragen des Tests");
		return p;
	}

	@Test
	@Order(8)
	void teacherMovesATestIntoAFolder() throws Exception {
		try (WebClient w = browser()) {
			// Order 8 runs after order 7 and moves the test into the folder rather than copying it
			// into another course.
			HtmlPage p = oeffne(w, "l-test", "Test Verschieben").getAnchorByText("Ergebnisse").click();
			p = click(p, "questResult:kopieren");
			// M is the Mathematik course in the tree.
			for (String knoten : new String[] { sj.replace('/', '-'), "1A", "M" }) {
				((HtmlElement) p.getFirstByXPath("//span[contains(@class,'ui-treenode-label') and normalize-space(.)='" + knoten
						+ "']/../span[contains(@class,'ui-tree-toggler')]")).click();
				w.waitForBackgroundJavaScript(5000);
			}
			((HtmlElement) p.getFirstByXPath("//span[contains(@class,'ui-treenode-label') and normalize-space(.)='Ordner']")).click();
			w.waitForBackgroundJavaScript(5000);
			click(p, "copyTestForm:verschieben");
		}
		// After the move the activity hangs under folder 991001, and its course link is cleared.
		assertEquals(991001, ((Number) query("SELECT idParentFolder FROM activity WHERE ID = 991002")).intValue());
		assertNull(query("SELECT idLehrerKlasse FROM activity WHERE ID = 991002"));
	}

	@Test
	@Order(9)
	void pupilResumesTheOpenAttemptAndEndsItFromTheTestBar() throws Exception {
		try (WebClient w = browser()) {
			// der Versuch aus emptyAnswerScoresZeroWithoutError ist offen
			HtmlPage p = oeffne(w, "s-test", "Test 1").getAnchorByText("Zum Test").click();
			assertTrue(p.asNormalizedText().contains("Wie viel ist 3 mal 2?"), p.asNormalizedText());
			// Ending the attempt from the test bar takes two steps: the abort dialog's leave
			// button, then the end form.
			p = click(p.getAnchorByText("Test Beenden").click(), "testAbortForm:verlassen");
			p = click(p, "testEndForm:beenden");
			assertTrue(p.asNormalizedText().contains("Punkte:"), p.asNormalizedText());
		}
		// No attempt of s-test on Test 1 may be left unfinished.
		assertEquals(0L, query("SELECT count(*) FROM testVersuch WHERE idTest = 990001 AND idUser = 990001 AND NOT FINISHED"));
	}

	@Test
	@Order(10)
	void teacherSeesTheClassResultsAndCompetences() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = ergebnisse(w, "1A", "Mathematik");
			// Picks the row of the types table whose first cell is "Test" and clicks its button.
			p = ((HtmlElement) p.getFirstByXPath("//table[@id='form_statistik:arten']//tr[normalize-space(td[1])='Test']//button")).click();
			HtmlPage noten = click(p, "form_statistik:noten");
			String t = noten.asNormalizedText();
			assertTrue(t.contains("Tester Sam") && t.contains("Test 1") && t.contains("Punkteschnitt"), t);
			// From the grades the page goes back to statistics and then on to competences.
			t = click(click(noten, "form_noten:zurueck"), "form_statistik:kompetenzen").asNormalizedText();
			assertTrue(t.contains("Tester Sam") && t.contains("Rechnen") && t.contains("Pkt."), t);
		}
		// ohne Testart steht ein Test vorne in der Liste aller Arten und bekommt seine eigene Tabelle
		sql("UPDATE tests SET mode = NULL WHERE ID = 990003");
		try (WebClient w = browser()) {
			HtmlPage p = ergebnisse(w, "1A", "Mathematik");
			((HtmlInput) p.getHtmlElementById("form_statistik:sel_input")).setChecked(true);
			String t = click(p, "form_statistik:noten").asNormalizedText();
			// split with limit -1 keeps trailing empty parts, so length - 1 counts the
			// occurrences; two tables must show "Punkteschnitt".
			assertEquals(2, t.split("Punkteschnitt", -1).length - 1, t);
		} finally {
			sql("UPDATE tests SET mode = 900002 WHERE ID = 990003");
		}
	}

	@Test
	@Order(11)
	void teacherOpensTheTestQuestionsOfAPupilsCompetence() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = login(w, "l-test", "geheim").getAnchorByText(sj).click();
			// Finds the Mathematik grading link in the row that starts with 1A and stops at the
			// first match.
			for (HtmlAnchor a : p.getAnchors())
				if (a.getId().contains(":beurteilung") && a.asNormalizedText().equals("Mathematik")
						&& a.getEnclosingElement("tr").asNormalizedText().startsWith("1A")) {
					p = a.click();
					break;
				}
			p = p.getAnchorByText("Sam Tester").click();
			// The tests link of competence 0 opens by Ajax, so Server.click is used to wait for
			// it. Rechnen is the only competence linked, through Dreifach.
			p = Server.click(w, (HtmlElement) p.getFirstByXPath("//a[contains(@id, ':komp:0:tests')]"));
			assertTrue(p.getHtmlElementById("detailedinfoForm:fragen").asNormalizedText().contains("Dreifach"), p.asNormalizedText());
		}
	}

	@Test
	@Order(40)
	void pupilOutsideTheClassCanNeitherSeeNorStartTheTest() throws Exception {
		try (WebClient w = browser()) {
			// s-fremd has no schuelerKlasse row, so Test 1 must not appear on its main page.
			HtmlPage main = login(w, "s-fremd", "geheim");
			assertFalse(main.asNormalizedText().contains("Test 1"), main.asNormalizedText());
		}
		// No attempt row may exist for s-fremd.
		assertNull(query("SELECT ID FROM testVersuch WHERE idUser = 990002"));
	}

	@Test
	@Order(4)
	void emptyAnswerScoresZeroWithoutError() throws Exception {
		try (WebClient w = browser()) {
			// The attempt is not ended here and stays open for order 9.
			HtmlPage p = click(oeffne(w, "s-test", "Test 1"), "testStartForm:starten");
			p = antworte(p, "");
			assertTrue(p.asNormalizedText().contains("Falsch") && p.asNormalizedText().contains("0 von 1"), p.asNormalizedText());
		}
	}

	@Test
	@Order(5)
	void answerWithTheWrongUnitGetsHalfThePoints() throws Exception {
		try (WebClient w = browser()) {
			// Strecke's value is 3 with the unit m, so "3 s" is a unit error worth 0.5 of 1 point.
			HtmlPage p = click(oeffne(w, "s-test", "Test Einheit"), "testStartForm:starten");
			p = antworte(p, "3 s");
			assertTrue(p.asNormalizedText().contains("Einheitenfehler") && p.asNormalizedText().contains("0.5 von 1"), p.asNormalizedText());
		}
	}

	@Test
	@Order(6)
	void questionWhoseSolutionCannotBeCalculatedShowsTheErrorPage() throws Exception {
		try (WebClient w = browser()) {
			// Starting Test kaputt runs into the solution "c/", which cannot be calculated.
			HtmlPage p = click(oeffne(w, "s-test", "Test kaputt"), "testStartForm:starten");
			assertTrue(p.asNormalizedText().contains("Lösung nicht berechnet werden kann"), p.asNormalizedText());
		}
	}
}

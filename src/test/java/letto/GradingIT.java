/*
 * Drives the teacher's grade book through a browser client against the running server, in a fixed
 * test order whose steps build on each other. A static seed writes the school data, two grading
 * schemes with their scales, three pupils, a photo folder and two activities straight into the
 * database. The tests then log in as the teacher, open the book with notenbuch, add class
 * assessments, enter grades through eingabe and button, and check shown sums, exports and stored
 * rows with SQL. Later tests rely on earlier ones: the CSV, the XML import and the scheme switch
 * expect the assessments and grades entered first.
 */
package letto;

import static letto.Server.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTableRow;
import org.htmlunit.util.NameValuePair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import daten.tools.ENCRYPT;

/**
 * The grade book of l-test's class 2BN in Physik (ids 930000-939999): class assessments with
 * weights, grades, the computed sum, final grades, groups, semester switch, PDF, CSV and XML export
 * and the import of the XML into the class 3CN.
 */
@Order(30)
@ExtendWith(Server.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GradingIT {

	/** The name of the current school year, the menu entry of the classes. */
	static String sj;

	/**
	 * Runs once before the tests; INSERT IGNORE and the NOT EXISTS guards let the seed run again
	 * on a database that already holds these rows without failing on duplicate keys.
	 */
	@BeforeAll
	static void seed() throws Exception {
		baseData();
		// The folder type is matched by its description, not by id, so an existing 'Folder' row
		// with another id is reused and the activity insert below takes whichever id that row has.
		sql("INSERT INTO activitytype (ID, DESCRIPTION) SELECT 930001, 'Folder' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM activitytype WHERE DESCRIPTION = 'Folder')");
		// 2BN: ganzes Jahr in zwei Semestern (Semestrierung.GanzesJahr = 1)
		// Lehrplan mit der Kompetenz "Mechanik" im Wintersemester der 10. Schulstufe
		sql("INSERT IGNORE INTO abteilung (ID, NAME, KURZBEZEICHNUNG, idSchule) VALUES (930001, 'Physik-Abteilung', 'PA', 900001)");
		sql("INSERT IGNORE INTO schultyp (ID, TYP) VALUES (930001, 'HTL-N')");
		// The curriculum 930001 joins the department and school type just inserted; 2BN refers to
		// it, while 3CN gets none.
		sql("INSERT IGNORE INTO dorreza (ID, BEZEICHNUNG, idAbteilung, idSchultyp) VALUES (930001, 'Lehrplan N', 930001, 930001)");
		sql("INSERT IGNORE INTO kompetenz (ID, KOMPETENZ, idAbteilung, idSchultyp) VALUES (930001, 'Mechanik', 930001, 930001)");
		// 2BN: ganzes Jahr in zwei Semestern (Semestrierung.GanzesJahr = 1)
		sql("INSERT IGNORE INTO klasse (ID, NAME, JAHRGANG, SCHULSTUFE, SEMESTER, idSchuljahr, idDorreza) VALUES (930001, '2BN', 2, 10, 1, ?, 930001), (930002, '3CN', 3, 11, 1, ?, NULL)", schuljahr(), schuljahr());
		// Read back because notenbuch clicks the school-year menu entry by exactly this text.
		sj = (String) query("SELECT NAME FROM schuljahr WHERE ID = ?", schuljahr());
		sql("INSERT IGNORE INTO gegenstand (ID, NAME, KUERZEL) VALUES (930001, 'Physik', 'PHN')");
		// The teaching content for grade level 10, semester 1 ties the subject to the curriculum;
		// the next insert links it to the competence Mechanik.
		sql("INSERT IGNORE INTO lehrinhalt (ID, LEHRINHALT, JAHRGANG, SEMESTER, idDorreza, idGegenstand) VALUES (930001, 'Kräfte', 10, 1, 930001, 930001)");
		sql("INSERT IGNORE INTO lehrinhalt_kompetenz (kompetenzen_ID, lehrinhalte_ID, kompetenzen_ORDER) VALUES (930001, 930001, 0)");
		sql("INSERT IGNORE INTO beurteilungsartGlobal (ID, NAME, ABK) VALUES (930001, 'Prüfung', 'P'), (930002, 'Mitarbeit', 'M')");
		// Scheme "Noten" with CALCNOTE set; its one group has weight 1 and holds both kinds.
		sql("INSERT IGNORE INTO beurteilungsconfig (ID, NAME, CALCNOTE, DEFAULTSCHEMA, ANZEIGEKATALOG, SCHOWNOTENSCHUELER, MINPROZENT) VALUES (930001, 'Noten', 1, 0, 0, 1, 0)");
		sql("INSERT IGNORE INTO beurtGruppenDef (ID, GRUPPE) VALUES (930001, 'Prüfungen')");
		sql("INSERT IGNORE INTO beurtGruppe (ID, GEWICHTUNG, BEURTGRUPPENDEF_ID, BEURTEILUNGSCONFIG_ID) VALUES (930001, 1, 930001, 930001)");
		// Both kinds weigh 1 in this scheme, so only the assessment weights (2 for SA1, 1 for MA)
		// shape the sum until the scheme Streng is chosen.
		sql("INSERT IGNORE INTO beurteilungsart (ID, GEWICHTUNG, PROZANZEIGE, PROZVISIBLE, SUBBEURTEILUNGEN, ZWISCHENNOTEN, idConfig, idBeurteilungsart, beurteilungsarten_ORDER, BEZEICHNUNG, BEURTGRUPPE_ID) "
				+ "VALUES (930001, 1, 0, 1, '', 0, 930001, 930001, 0, '', 930001), (930002, 1, 0, 1, '', 0, 930001, 930002, 1, '', 930001)");
		// das Schema "Streng": die Mitarbeit zählt dreifach
		sql("INSERT IGNORE INTO beurteilungsconfig (ID, NAME, CALCNOTE, DEFAULTSCHEMA, ANZEIGEKATALOG, SCHOWNOTENSCHUELER, MINPROZENT) VALUES (930002, 'Streng', 1, 0, 0, 1, 0)");
		sql("INSERT IGNORE INTO beurtGruppe (ID, GEWICHTUNG, BEURTGRUPPENDEF_ID, BEURTEILUNGSCONFIG_ID) VALUES (930002, 1, 930001, 930002)");
		// The same two kinds under Streng, but the Mitarbeit entry 930004 has weight 3, which
		// turns the Berger sum from 48 into 40.8 in the scheme test.
		sql("INSERT IGNORE INTO beurteilungsart (ID, GEWICHTUNG, PROZANZEIGE, PROZVISIBLE, SUBBEURTEILUNGEN, ZWISCHENNOTEN, idConfig, idBeurteilungsart, beurteilungsarten_ORDER, BEZEICHNUNG, BEURTGRUPPE_ID) "
				+ "VALUES (930003, 1, 0, 1, '', 0, 930002, 930001, 0, '', 930002), (930004, 3, 0, 1, '', 0, 930002, 930002, 1, '', 930002)");
		// Each row is symbol, lowest percent and percent value; the last column is what the grade
		// counts as in the sum, e.g. grade 4 counts as 57, which the Berger sum and the "4 (57%)"
		// display rely on.
		String[][] p = { { "1", "89", "100" }, { "2", "76", "81" }, { "3", "61", "69" }, { "4", "50", "57" }, { "5", "0", "42" } };
		// Ids run from 930001 to 930005, with the row index as the order.
		for (int i = 0; i < p.length; i++)
			sql("INSERT IGNORE INTO bewertungen (ID, SYMBOL, TEXT, MINPROZENT, PROZENT, idBeurteilungsart, bewertungen_ORDER) VALUES (?, ?, ?, ?, ?, 930001, ?)",
					930001 + i, p[i][0], p[i][0], p[i][1], p[i][2], i);
		// The participation scale: + counts 100, ~ 67 and - 30, so Berger's "-" enters the sum as
		// 30.
		String[][] m = { { "+", "80", "100" }, { "~", "50", "67" }, { "-", "0", "30" } };
		// Ids start at 930011, clear of the five exam rows.
		for (int i = 0; i < m.length; i++)
			sql("INSERT IGNORE INTO bewertungen (ID, SYMBOL, TEXT, MINPROZENT, PROZENT, idBeurteilungsart, bewertungen_ORDER) VALUES (?, ?, ?, ?, ?, 930002, ?)",
					930011 + i, m[i][0], m[i][0], m[i][1], m[i][2], i);
		// The teacher 900001 teaches Physik in both classes with scheme Noten; the 3CN assignment
		// 930002 is the import target.
		sql("INSERT IGNORE INTO lehrerKlasse (ID, idGegenstand, idKlasse, idUser, idConfigBeurteilung) VALUES (930001, 930001, 930001, 900001, 930001), (930002, 930001, 930002, 900001, 930001)");
		String[][] s = { { "s-anna", "Anna", "Adler" }, { "s-bert", "Bert", "Berger" }, { "s-cleo", "Cleo", "Cerny" } };
		for (int i = 0; i < s.length; i++) {
			// User ids 930001 to 930003 get Sokrates ids S930001 to S930003; the photo below is
			// found through that id.
			sql("INSERT IGNORE INTO user (ID, NAME, VORNAME, NACHNAME, SOKRATESID, PASSWORT, idSchule, ISTEACHER, ISADMIN) VALUES (?, ?, ?, ?, ?, ?, 900001, 0, 0)",
					930001 + i, s[i][0], s[i][1], s[i][2], "S" + (930001 + i), ENCRYPT.md5("geheim"));
			// Catalogue numbers 1 to 3 follow the array order, and the schuelerKlasse ids equal
			// the user ids, which the group test relies on when it looks up idSchuelerKlasse
			// 930001.
			sql("INSERT IGNORE INTO schuelerKlasse (ID, KatNr, idKlasse, idUser) VALUES (?, ?, 930001, ?)", 930001 + i, i + 1, 930001 + i);
		}
		// Fotos: nur Anna hat eines (Einstellung pathUserPhotos des Lehrers)
		File fotos = Files.createTempDirectory("fotos").toFile();
		// Only S930001 gets a file, so the Adler row shows one image and the Cerny row none.
		Files.write(new File(fotos, "S930001.jpg").toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		// The teacher's setting points at the temporary folder just filled.
		sql("INSERT IGNORE INTO configUser (ID, NAME, TEXT, TYP, idUser) VALUES (930001, 'pathUserPhotos', ?, 0, 900001)", fotos.getPath());
		// The folder activity 'Unterlagen' in 2BN is inserted only if id 930001 is absent; LIMIT 1
		// keeps it to one row should several types share the description.
		sql("INSERT INTO activity (ID, NAME, VISIBLE, idLehrerKlasse, ACTIVITIES_ORDER, idActivityType) SELECT 930001, 'Unterlagen', 1, 930001, 0, ID FROM activitytype WHERE DESCRIPTION = 'Folder' AND NOT EXISTS (SELECT 1 FROM activity WHERE ID = 930001) LIMIT 1");
		sql("INSERT INTO activitytype (ID, DESCRIPTION) SELECT 930002, 'InetLink' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM activitytype WHERE DESCRIPTION = 'InetLink')");
		sql("INSERT IGNORE INTO inetLink (ID, LINK) VALUES (930001, 'http://example.org/skriptum')");
		// The link activity 'Skriptum' at position 1 references inetLink 930001; the import test
		// checks that its address arrives in 3CN.
		sql("INSERT INTO activity (ID, NAME, VISIBLE, idLehrerKlasse, ACTIVITIES_ORDER, idInetLink, idActivityType) SELECT 930002, 'Skriptum', 1, 930001, 1, 930001, ID FROM activitytype WHERE DESCRIPTION = 'InetLink' AND NOT EXISTS (SELECT 1 FROM activity WHERE ID = 930002) LIMIT 1");
	}

	/**
	 * Clicks the first button of the named form whose visible text equals value, such as a grade
	 * symbol, a kind or a scheme name, and fails the test with the form name when none matches.
	 */
	static HtmlPage button(HtmlPage p, String form, String value) throws Exception {
		for (HtmlElement b : p.getFormByName(form).getElementsByTagName("button"))
			if (b.asNormalizedText().equals(value))
				return b.click();
		throw new AssertionError("no button " + value + " in " + form);
	}

	/** the grade book of a class: school year, then the subject in the column "Beurteilung" */
	static HtmlPage notenbuch(WebClient w, String klasse) throws Exception {
		// Each call starts with a fresh login as the teacher.
		HtmlPage p = login(w, "l-test", "geheim");
		p = p.getAnchorByText(sj).click();
		// Picks the Physik anchor of the grade column whose table row text begins with the class
		// name, so 2BN and 3CN are told apart by their row, not by the link.
		for (HtmlAnchor a : p.getAnchors())
			if (a.getId().contains(":beurteilung") && a.asNormalizedText().equals("Physik")
					&& a.getEnclosingElement("tr").asNormalizedText().startsWith(klasse))
				return a.click();
		throw new AssertionError("no grade book for " + klasse + ": " + p.asNormalizedText());
	}

	/**
	 * Returns the first row of the grade table whose text contains name; the seeded surnames
	 * differ, so each lookup finds one pupil.
	 */
	static HtmlTableRow zeile(HtmlPage p, String name) {
		for (HtmlElement r : p.getHtmlElementById("form_beurteilungen:beurteilungTable").getElementsByTagName("tr"))
			if (r.asNormalizedText().contains(name))
				return (HtmlTableRow) r;
		throw new AssertionError("no row " + name);
	}

	/** opens the entry of a pupil in the n-th class assessment */
	static HtmlPage eingabe(HtmlPage p, String name, int kb) throws Exception {
		// kb is the zero-based index of the assessment in the row: 0 is SA1, 1 is MA and 2 is
		// Kräfte once the earlier tests have made them.
		for (HtmlElement a : zeile(p, name).getElementsByTagName("a"))
			if (a.getId().endsWith(":kb:" + kb + ":eingeben"))
				return a.click();
		throw new AssertionError("no entry " + name + " " + kb);
	}

	static HtmlPage neueKlassenbeurteilung(HtmlPage p, String name, String art, String gewicht) throws Exception {
		// Opens the dialog, fills name and weight, picks the kind by its button and saves; the
		// weight goes in as text, e.g. "2" is stored as GEWICHT 2.0.
		p = p.getHtmlElementById("form_beurteilungen:neueKB").click();
		set(p, "form_klassenBeurteilung:name", name);
		set(p, "form_klassenBeurteilung:gewicht", gewicht);
		p = button(p, "form_klassenBeurteilung", art);
		return p.getHtmlElementById("form_klassenBeurteilung:speichern").click();
	}

	@Test
	@Order(1)
	void teacherGradesTwoAssessmentsAndSeesTheSumAndTheFinalGrade() throws Exception {
		// try-with-resources closes the browser client when the test ends.
		try (WebClient w = browser()) {
			HtmlPage p = notenbuch(w, "2BN");
			assertTrue(p.asNormalizedText().contains("Adler") && p.asNormalizedText().contains("Cerny"), p.asNormalizedText());
			assertEquals(1, zeile(p, "Adler").getElementsByTagName("img").size());
			assertEquals(0, zeile(p, "Cerny").getElementsByTagName("img").size());
			p = neueKlassenbeurteilung(p, "SA1", "Prüfung", "2");
			p = neueKlassenbeurteilung(p, "MA", "Mitarbeit", "1");
			// Exactly two assessments exist here because this is the first test on assignment
			// 930001.
			assertEquals(2L, query("SELECT count(*) FROM klassenBeurteilung WHERE idLehrerKlasse = 930001"));
			assertEquals(2.0, query("SELECT GEWICHT FROM klassenBeurteilung WHERE NAME = 'SA1'"));

			// Adler gets grade 1 in SA1 and + in MA, both counting 100, so the sum cell shows 100.
			p = button(eingabe(p, "Adler", 0), "form_addBeurt", "1");
			p = button(eingabe(p, "Adler", 1), "form_addBeurt", "+");
			// Bert: Note über das Eingabefeld
			p = eingabe(p, "Berger", 0);
			set(p, "form_addBeurt:eingabe", "4");
			// The check step runs before saving; the refusal test shows that a failed check leaves
			// the save button disabled.
			p = p.getHtmlElementById("form_addBeurt:pruefen").click();
			p = p.getHtmlElementById("form_addBeurt:speichern").click();
			p = button(eingabe(p, "Berger", 1), "form_addBeurt", "-");

			// Cell 4 holds the computed sum of the row.
			assertEquals("100", zeile(p, "Adler").getCell(4).asNormalizedText());
			// (57 * 2 + 30 * 1) / 3
			assertEquals("48", zeile(p, "Berger").getCell(4).asNormalizedText());
			// keine Noten: keine Summe und kein Fehler
			assertEquals("", zeile(p, "Cerny").getCell(4).asNormalizedText());

			HtmlTableRow bert = zeile(p, "Berger");
			// The final-grade input is found by its id suffix; get() throws NoSuchElementException
			// if the row has none.
			HtmlInput note = (HtmlInput) bert.getElementsByTagName("input").stream().filter(e -> e.getId().endsWith(":noteWS")).findFirst().get();
			note.setValue("4");
			p = bert.getElementsByTagName("button").stream().filter(e -> e.getId().endsWith(":noteWSSpeichern")).findFirst().get().click();
			// The stored winter final grade is looked up with SEMESTER 3, the value under which
			// this input is saved.
			assertEquals("4", query("SELECT NOTE FROM note WHERE idUser = 930002 AND idLehrerKlasse = 930001 AND SEMESTER = 3"));
		}
	}

	@Test
	@Order(2)
	void teacherAssessesACompetence() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = notenbuch(w, "2BN").getHtmlElementById("form_beurteilungen:neueKB").click();
			set(p, "form_klassenBeurteilung:name", "Kräfte");
			p = button(p, "form_klassenBeurteilung", "Prüfung");
			// The competence is chosen with a button of the same form; it comes from the seeded
			// curriculum of 2BN.
			p = button(p, "form_klassenBeurteilung", "Mechanik");
			p = p.getHtmlElementById("form_klassenBeurteilung:speichern").click();
			// Index 2 is the third assessment, Kräfte; the query joins the grade 2 of user 930001
			// to its competence.
			button(eingabe(p, "Adler", 2), "form_addBeurt", "2");
			assertEquals("Mechanik", query("SELECT k.KOMPETENZ FROM kompetenz_beurteilung kb JOIN kompetenz k ON k.ID = kb.kompetenzID "
					+ "JOIN beurteilung b ON b.ID = kb.beurteilungID WHERE b.idUser = 930001 AND b.NOTE = '2'"));
		}
	}

	@Test
	@Order(3)
	void gradeOutsideTheScaleIsRefused() throws Exception {
		try (WebClient w = browser()) {
			// Cerny got no grades in the first test, so the count of grade rows for 930003 must
			// stay 0.
			HtmlPage p = eingabe(notenbuch(w, "2BN"), "Cerny", 1); // MA, Mitarbeit: +, ~, -
			set(p, "form_addBeurt:eingabe", "3");
			// "3" is no symbol of the participation scale, so the check reports the unresolved
			// entry and save stays disabled.
			p = p.getHtmlElementById("form_addBeurt:pruefen").click();
			assertTrue(p.asNormalizedText().contains("Diese Noteneingabe konnte nicht korrekt aufgelöst werden"), p.asNormalizedText());
			assertTrue(p.getHtmlElementById("form_addBeurt:speichern").hasAttribute("disabled"));
			assertEquals(0L, query("SELECT count(*) FROM beurteilung WHERE idUser = 930003"));
		}
	}

	@Test
	@Order(4)
	void groupAndSemesterSwitch() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = notenbuch(w, "2BN");
			HtmlTableRow anna = zeile(p, "Adler");
			((HtmlInput) anna.getElementsByTagName("input").stream().filter(e -> e.getId().endsWith(":gruppe")).findFirst().get()).setValue("A");
			p = anna.getElementsByTagName("button").stream().filter(e -> e.getId().endsWith(":gruppeSpeichern")).findFirst().get().click();
			assertEquals("A", query("SELECT GRUPPENNAME FROM schuelerGruppe WHERE idSchuelerKlasse = 930001"));

			assertEquals("Wintersemester", p.getHtmlElementById("form_beurteilungen:semester").asNormalizedText());
			// After the switch the winter grades no longer count, so a graded pupil's sum cell is
			// empty and the summer final-grade input appears in the first row.
			p = p.getHtmlElementById("form_beurteilungen:semesterWechsel").click();
			assertEquals("Sommersemester", p.getHtmlElementById("form_beurteilungen:semester").asNormalizedText());
			// die Noten des Wintersemesters zählen im Sommersemester nicht
			assertEquals("", zeile(p, "Adler").getCell(4).asNormalizedText());
			assertNotNull(p.getElementById("form_beurteilungen:beurteilungTable:0:noteSS"));
			// die CSV-Liste des Sommersemesters hat im Kopf so viele Spalten wie in den Zeilen
			String csv = p.getHtmlElementById("form_beurteilungen:csv").click().getWebResponse().getContentAsString(StandardCharsets.ISO_8859_1);
			List<String> zeilen = csv.lines().filter(l -> l.startsWith("Name;") || l.contains("Berger")).toList();
			// split with limit -1 keeps trailing empty fields, so an empty last column still
			// counts when the header line and Berger's line are compared.
			assertEquals(zeilen.get(0).split(";", -1).length, zeilen.get(1).split(";", -1).length, csv);
		}
	}

	@Test
	@Order(5)
	void gradeBookPrintsToPdfAndExportsCsv() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = notenbuch(w, "2BN");
			Page pdf = p.getHtmlElementById("form_beurteilungen:pdf").click();
			// The body must begin with the PDF header; the content type only serves as the failure
			// message.
			assertTrue(pdf.getWebResponse().getContentAsString(StandardCharsets.ISO_8859_1).startsWith("%PDF"), pdf.getWebResponse().getContentType());
			p = notenbuch(w, "2BN");
			Page csv = p.getHtmlElementById("form_beurteilungen:csv").click();
			String text = csv.getWebResponse().getContentAsString(StandardCharsets.ISO_8859_1);
			String bert = text.lines().filter(l -> l.contains("Berger")).findFirst().orElseThrow(() -> new AssertionError(text));
			List<String> felder = List.of(bert.split(";"));
			// 57 and 30 are Berger's two grades as percent values from the seeded scales and 48
			// their weighted sum, all entered in the first test.
			assertTrue(felder.contains("57") && felder.contains("30") && felder.contains("48"), bert);
		}
	}

	@Test
	@Order(6)
	void xmlExportImportsIntoAnotherClass() throws Exception {
		try (WebClient w = browser()) {
			Page xml = notenbuch(w, "2BN").getHtmlElementById("form_beurteilungen:xml").click();
			// The export is saved under the .lto suffix with which it is uploaded to 3CN.
			File f = File.createTempFile("lehrerklasse", ".lto");
			Files.write(f.toPath(), xml.getWebResponse().getContentAsStream().readAllBytes());
			assertTrue(Files.readString(f.toPath()).contains("SA1"));

			HtmlPage p = notenbuch(w, "3CN");
			NameValuePair form = new NameValuePair("form_import", "form_import");
			// The JSF view state of the import form is copied so the hand-built POST below belongs
			// to the same view as the upload.
			NameValuePair state = new NameValuePair("javax.faces.ViewState", p.getFormByName("form_import").getInputByName("javax.faces.ViewState").getValue());
			// die Anfragen des Hochladen-Felds und des Knopfs "Importieren" (mit dem angehakten Ordner)
			assertTrue(upload(p, "form_import", "datei", f.getName(), Files.readAllBytes(f.toPath())).contains("Unterlagen"));
			// The import button is sent as a raw POST; the two sel_input entries tick the first
			// two nodes of the import tree.
			WebRequest r = new WebRequest(new URL(base + "main.jsf"), HttpMethod.POST);
			r.setRequestParameters(List.of(form, state, new NameValuePair("form_import:baum:0:sel_input", "on"), new NameValuePair("form_import:baum:1:sel_input", "on"),
					new NameValuePair("form_import:importieren", "")));
			w.getPage(r);
			assertEquals(1L, query("SELECT count(*) FROM activity WHERE idLehrerKlasse = 930002 AND NAME = 'Unterlagen'"));
			// Three assessments arrive, SA1, MA and Kräfte from the first two tests; MA2 is only
			// made later.
			assertEquals(3L, query("SELECT count(*) FROM klassenBeurteilung WHERE idLehrerKlasse = 930002"));
			// der Link mit seiner Adresse, die Klassenbeurteilung mit ihrer Kompetenz
			assertEquals("http://example.org/skriptum", query("SELECT l.LINK FROM inetLink l JOIN activity a ON a.idInetLink = l.ID WHERE a.idLehrerKlasse = 930002 AND a.NAME = 'Skriptum'"));
			// The competence reference keeps id 930001, as both classes share the same competence
			// row.
			assertEquals(930001, query("SELECT idSelKompetenz FROM klassenBeurteilung WHERE idLehrerKlasse = 930002 AND NAME = 'Kräfte'"));
		}
	}

	@Test
	@Order(7)
	void gradingSetupOpensAndSavesTheShownColumns() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = notenbuch(w, "2BN").getAnchorByText("Beurteilung").click();
			assertTrue(p.asNormalizedText().contains("Notenbuch 2BN Physik"), p.asNormalizedText());
			p = button(p, "form_beurteilungsart", "Mitarbeit");
			assertTrue(p.getHtmlElementById("form_beurteilungsart:bewertungen").asNormalizedText().contains("~"), p.asNormalizedText());
			((HtmlCheckBoxInput) p.getFirstByXPath("//input[@type='checkbox' and @value='Online-Test']")).setChecked(true);
			p.getHtmlElementById("form_beurteilungsart:speichern").click();
			assertTrue(((String) query("SELECT TEXT FROM configUser WHERE NAME = 'angezeigteBeurteilungen' AND idUser = 900001")).contains("Online-Test"));
			// The main page must still answer 200 after the settings change.
			assertEquals(200, w.getPage(base + "main.jsf").getWebResponse().getStatusCode());
		}
	}

	@Test
	@Order(8)
	void refusedGradeInTheRowIsNotSavedAndTheGradeBookStillOpens() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = notenbuch(w, "2BN").getHtmlElementById("form_beurteilungen:neueKB").click();
			set(p, "form_klassenBeurteilung:name", "MA2");
			set(p, "form_klassenBeurteilung:importNoten", "90 3 10");
			p = button(p, "form_klassenBeurteilung", "Mitarbeit");
			// Prozent oder Note: 3 gibt es bei der Mitarbeit nicht
			p = p.getHtmlElementById("form_klassenBeurteilung:speichern").click();
			assertTrue(p.asNormalizedText().contains("Diese Noteneingabe konnte nicht korrekt aufgelöst werden"), p.asNormalizedText());
			assertEquals(2L, query("SELECT count(*) FROM beurteilung b JOIN klassenBeurteilung k ON k.ID = b.idKlassenBeurteilung WHERE k.NAME = 'MA2'"));
			// Despite the refused entry the assessment is saved, and the grade book still opens
			// and lists it.
			assertTrue(notenbuch(w, "2BN").asNormalizedText().contains("MA2 (Mitarbeit"));
		}
	}

	@Test
	@Order(9)
	void schemeChosenOnTheSetupPageComputesTheGradeBook() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = notenbuch(w, "2BN");
			// Before the switch the book still uses scheme Noten, so Berger shows 48 as in the
			// first test.
			assertEquals("48", zeile(p, "Berger").getCell(4).asNormalizedText());
			// The scheme button on the setup page returns the grade book, now computed with
			// Streng, where participation weighs 3: (114 + 90) / 5 = 204 / 5 = 40.8.
			p = button(p.getAnchorByText("Beurteilung").click(), "form_beurteilungsart", "Streng");
			// (57 * 2 + 30 * 1 * 3) / (2 + 3)
			assertEquals("40.8", zeile(p, "Berger").getCell(4).asNormalizedText());
			// The photo column stays after the scheme change.
			assertEquals(1, zeile(p, "Adler").getElementsByTagName("img").size());
		}
	}

	@Test
	@Order(10)
	void gradeBookShowsTheOnlineTestsThePercentAndTheWarningTurnedOn() throws Exception {
		sql("INSERT INTO activitytype (ID, DESCRIPTION) SELECT 930003, 'Test' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM activitytype WHERE DESCRIPTION = 'Test')");
		sql("INSERT INTO tests (ID, ERLAUBTEVERSUCHE, FIXREIHENFOLGE, GEWICHTUNG, TESTDATUM, mode) VALUES (930001, 0, 1, 1, NOW(), 900001)");
		// Activity at position 2 links the online test to 2BN through the type row found by
		// description.
		sql("INSERT INTO activity (ID, NAME, VISIBLE, idLehrerKlasse, ACTIVITIES_ORDER, idTest, idActivityType) SELECT 930003, 'Online 1', 1, 930001, 2, 930001, ID FROM activitytype WHERE DESCRIPTION = 'Test' LIMIT 1");
		// A finished attempt of user 930001 with 3 of 4 points, which the book shows as 75.
		sql("INSERT INTO testVersuch (ID, idTest, idUser, FINISHED, PUNKTEIST, PUNKTESOLL) VALUES (930001, 930001, 930001, 1, 3, 4)");
		try (WebClient w = browser()) {
			HtmlPage p = notenbuch(w, "2BN").getAnchorByText("Beurteilung").click();
			// Three display options are ticked at once and saved: online tests, percent values and
			// the warning box.
			for (String modus : List.of("Online-Test", "Proz", "Mahnung"))
				((HtmlCheckBoxInput) p.getFirstByXPath("//input[@type='checkbox' and @value='" + modus + "']")).setChecked(true);
			p.getHtmlElementById("form_beurteilungsart:speichern").click();
			p = notenbuch(w, "2BN");
			// With online tests shown, cell 4 holds the test result; pipes and spaces are stripped
			// before comparing, and the pupil without an attempt shows "--".
			assertEquals("75", zeile(p, "Adler").getCell(4).asNormalizedText().replaceAll("[| ]", ""));
			assertEquals("--", zeile(p, "Cerny").getCell(4).asNormalizedText().replaceAll("[| ]", ""));
			// With percent display, Berger's exam grade shows as "4 (57%)", 57 being the percent
			// of grade 4 in the seeded scale.
			assertTrue(zeile(p, "Berger").getCell(2).asNormalizedText().contains("4 (57%)"), zeile(p, "Berger").asNormalizedText());
			HtmlTableRow bert = zeile(p, "Berger");
			((HtmlCheckBoxInput) bert.getElementsByTagName("input").stream().filter(e -> e.getId().endsWith(":mahnungWS")).findFirst().get()).setChecked(true);
			bert.getElementsByTagName("button").stream().filter(e -> e.getId().endsWith(":noteWSSpeichern")).findFirst().get().click();
			assertEquals(1, count("SELECT count(*) FROM note WHERE idUser = 930002 AND idLehrerKlasse = 930001 AND SEMESTER = 3 AND MAHNUNG = 1"));
		}
	}

	@Test
	@Order(11)
	void competencesWithoutAKindAskForTheKind() throws Exception {
		try (WebClient w = browser()) {
			// TestsIT.ergebnisse opens the results page of 2BN Physik; the competence statistics
			// are requested without choosing a test kind.
			HtmlPage p = TestsIT.ergebnisse(w, "2BN", "Physik").getHtmlElementById("form_statistik:kompetenzen").click();
			assertEquals(200, p.getWebResponse().getStatusCode());
			// The page must answer 200 and ask for a test kind instead of failing.
			assertTrue(p.asNormalizedText().contains("Bitte eine Testart wählen"), p.asNormalizedText());
		}
	}
}

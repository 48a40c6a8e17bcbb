/*
 * Exercises the curriculum pages through a headless browser as the teacher l-test and checks every
 * effect with SQL queries on the curriculum tables. data seeds one department, school type,
 * subject, class and teacher assignment shared by all tests, while each test inserts its own
 * curriculum under distinct ids through plan. The helpers open the page, pick table rows by their
 * text and rebuild the ajax requests of tree selection, drag and drop, and file upload. Each of
 * these helpers posts the request and then loads dorreza/index.jsf again, so the tests read the
 * state the server kept for the session.
 */
package letto;

import static letto.Server.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.htmlunit.FormEncodingType;
import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;
import org.htmlunit.util.KeyDataPair;
import org.htmlunit.util.NameValuePair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Curriculum editing (dorreza/index.jsf, bean dorreza): imports, goals, contents and topics of a
 * year, topics from an older curriculum, export and re-import, a subject's curriculum, deleting a
 * curriculum. Seeds its department, school type, school year, subject and class (ids 970000-979999).
 */
@Order(51)
@ExtendWith(Server.class)
class CurriculumIT {

	/**
	 * Runs once before the tests; the INSERT IGNOREs leave rows that already exist from an earlier
	 * run untouched.
	 */
	@BeforeAll
	static void data() throws Exception {
		baseData();
		sql("INSERT IGNORE INTO abteilung (ID, NAME, KURZBEZEICHNUNG, idSchule) VALUES (970001, 'Elektrotechnik', 'CET', 900001)");
		sql("INSERT IGNORE INTO schultyp (ID, TYP) VALUES (970002, 'Curriculum-HTL')");
		sql("INSERT IGNORE INTO gegenstand (ID, KUERZEL, NAME) VALUES (970004, 'CAM', 'Angewandte Mathematik')");
		// The class 1CHET is of school level 9 and belongs to the seeded department and school
		// type, the pair the import form is set to.
		sql("INSERT IGNORE INTO klasse (ID, NAME, idAbteilung, idSchuljahr, idSchulTyp, SCHULSTUFE) VALUES (970005, '1CHET', 970001, ?, 970002, 9)", schuljahr());
		sql("INSERT IGNORE INTO lehrerKlasse (ID, idKlasse, idGegenstand, idUser) VALUES (970006, 970005, 970004, 900001)");
	}

	/** A curriculum of the department with one content of year 9 (the first class) in subject CAM. */
	static void plan(int id, String name, int liId, String lehrinhalt) throws Exception {
		// Plain inserts, so each id passed here must not exist yet. The curriculum starts at year
		// 9, and its one content is in year 9, semester 1, of subject CAM.
		sql("INSERT INTO dorreza (ID, BEZEICHNUNG, idAbteilung, idSchultyp, STARTJAHRGANG, SEMESTRABSCHULSTUFE) VALUES (?, ?, 970001, 970002, 9, 2)", id, name);
		sql("INSERT INTO lehrinhalt (ID, LEHRINHALT, JAHRGANG, SEMESTER, idDorreza, idGegenstand) VALUES (?, ?, 9, 1, ?, 970004)", liId, lehrinhalt, id);
	}

	static HtmlPage open(WebClient w) throws Exception {
		// Logs in first, then goes straight to the curriculum page by its URL instead of through
		// the menu.
		login(w, "l-test", "geheim");
		return w.getPage(base + "dorreza/index.jsf");
	}

	static HtmlPage click(HtmlPage p, String id) throws Exception {
		HtmlPage r = p.getHtmlElementById(id).click();
		// Waits up to 3000 ms for background JavaScript so that ajax updates triggered by the
		// click are on the page before it is used.
		r.getWebClient().waitForBackgroundJavaScript(3000);
		return r;
	}

	/** The index of the row of this table that starts with the text. */
	static int row(HtmlPage p, String table, String text) {
		// The index counts only rows that have td cells, so header rows are skipped: with a header
		// row followed by "LPa" and "LPedit", LPedit gets index 1.
		int i = 0;
		for (DomElement r : p.getHtmlElementById(table).getElementsByTagName("tr")) {
			if (r.getElementsByTagName("td").isEmpty())
				continue;
			// Matches by the start of the row's text, so a name that is a prefix of an earlier
			// row's text would pick that row.
			if (r.asNormalizedText().startsWith(text))
				return i;
			i++;
		}
		// The error carries the whole page text to show what the table held instead.
		throw new AssertionError(text + " fehlt in " + table + ": " + p.asNormalizedText());
	}

	/** Chooses the curriculum of this name in the list, as the current one or as the older one. */
	static HtmlPage choose(HtmlPage p, String name, String button) throws Exception {
		// Builds ids such as "dorrezaTree:lehrplaene:1:waehlen"; the tests use "waehlen" for the
		// current curriculum and "alt" for the older one.
		return click(p, "dorrezaTree:lehrplaene:" + row(p, "dorrezaTree:lehrplaene", name) + ":" + button);
	}

	/** Chooses the department and the school type of the seeded class in the import form. */
	static HtmlPage abteilungUndSchultyp(HtmlPage p) throws Exception {
		// The school-type row is looked up on the page returned by the department click, because
		// that click replaces the page.
		p = click(p, "importForm:abteilungen:" + row(p, "importForm:abteilungen", "Elektrotechnik") + ":waehlen");
		return click(p, "importForm:schultypen:" + row(p, "importForm:schultypen", "Curriculum-HTL") + ":waehlen");
	}

	static HtmlElement label(HtmlPage p, String text) {
		// The first tree-node label containing the text, or null when there is none; tests use
		// null to check that a node is absent.
		return p.getFirstByXPath("//span[contains(@class,'ui-treenode-label')][contains(., '" + text + "')]");
	}

	/** Selects the tree node with this text, as a click on it does (its ajax request). */
	static HtmlPage node(WebClient w, HtmlPage p, String text) throws Exception {
		HtmlElement label = label(p, text);
		assertNotNull(label, text);
		// The tree identifies nodes by the data-rowkey of their li, which the select event must
		// send as both the instant and the stored selection.
		String key = label.getEnclosingElement("li").getAttribute("data-rowkey");
		List<NameValuePair> ps = ajax(p, "dorrezaTree", "dorrezaTree:tree", "@all");
		ps.add(new NameValuePair("javax.faces.behavior.event", "select"));
		ps.add(new NameValuePair("javax.faces.partial.event", "select"));
		ps.add(new NameValuePair("dorrezaTree:tree_instantSelection", key));
		ps.add(new NameValuePair("dorrezaTree:tree_selection", key));
		// The partial response is ignored; the page is fetched again below to see the selection
		// the server applied.
		post(w, p, "dorrezaTree", ps, false);
		return w.getPage(base + "dorreza/index.jsf");
	}

	/** Sends an ajax request of the page; the partial response. */
	static String post(WebClient w, HtmlPage p, String form, List<NameValuePair> ps, boolean multipart) throws Exception {
		// The form's action is resolved against the page URL, and the Faces-Request header makes
		// the server treat the post as an ajax request.
		WebRequest r = new WebRequest(new URL(p.getUrl(), p.getHtmlElementById(form).getAttribute("action")), HttpMethod.POST);
		if (multipart)
			r.setEncodingType(FormEncodingType.MULTIPART);
		r.setRequestParameters(ps);
		r.setAdditionalHeader("Faces-Request", "partial/ajax");
		return w.loadWebResponse(r).getContentAsString(StandardCharsets.UTF_8);
	}

	/**
	 * The partial response of the last upload, which the import test reads for the message that is
	 * shown only in it.
	 */
	static String antwort;

	/** Uploads a file to the file upload of the import form, as its ajax request does. */
	static HtmlPage upload(WebClient w, HtmlPage p, String upload, String fileName, byte[] data) throws Exception {
		// The temp file gets "upload" as prefix and the file name as suffix, while the multipart
		// part sends just fileName, which the import reads as the curriculum name.
		File f = File.createTempFile("upload", fileName);
		Files.write(f.toPath(), data);
		String id = "importForm:" + upload;
		List<NameValuePair> ps = ajax(p, "importForm", id, "@all");
		ps.add(new KeyDataPair(id, f, fileName, "application/octet-stream", StandardCharsets.UTF_8));
		antwort = post(w, p, "importForm", ps, true);
		f.delete();
		return w.getPage(base + "dorreza/index.jsf");
	}

	/**
	 * The JSF ajax fields, with the ViewState of the page's first ViewState element and the source
	 * as the only executed component; the list stays mutable so callers can add event fields and
	 * file parts.
	 */
	static List<NameValuePair> ajax(HtmlPage p, String form, String source, String render) {
		List<NameValuePair> ps = new ArrayList<>();
		ps.add(new NameValuePair(form, form));
		ps.add(new NameValuePair("javax.faces.ViewState", p.getElementsByName("javax.faces.ViewState").get(0).getAttribute("value")));
		ps.add(new NameValuePair("javax.faces.partial.ajax", "true"));
		ps.add(new NameValuePair("javax.faces.source", source));
		ps.add(new NameValuePair("javax.faces.partial.execute", source));
		ps.add(new NameValuePair("javax.faces.partial.render", render));
		return ps;
	}

	/**
	 * A workbook with one sheet "BPG_CAM", the given headers in row 0 and one data row below.
	 * There are only four values, so at most four headers can be passed; the first column gets
	 * "10WS", which the import test reads as year 10, semester 1.
	 */
	static byte[] xlsx(String... header) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet s = wb.createSheet("BPG_CAM");
			Row h = s.createRow(0);
			for (int i = 0; i < header.length; i++) h.createCell(i).setCellValue(header[i]);
			Row r = s.createRow(1);
			String[] werte = { "10WS", "Lehrziel aus Excel", "Lehrstoff aus Excel", "" };
			for (int i = 0; i < header.length; i++) r.createCell(i).setCellValue(werte[i]);
			wb.write(out);
			return out.toByteArray();
		}
	}

	@Test
	void importsACurriculumFromCsvAndXlsx() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = click(open(w), "kopf:import");
			// ohne Abteilung legt der Import keinen Lehrplan an
			p = upload(w, p, "csv", "LPohne.csv", "LPohne;CAM;09WS;100;Lehrziel;;Bereich;Lehrstoff\n".getBytes(StandardCharsets.UTF_8));
			assertTrue(antwort.contains("Bitte wählen Sie eine Abteilung aus!"), antwort);
			assertNull(query("SELECT ID FROM dorreza WHERE BEZEICHNUNG = 'LPohne'"));
			p = abteilungUndSchultyp(p);
			assertTrue(p.asNormalizedText().contains("Abteilung: Elektrotechnik, Schultyp: Curriculum-HTL"), p.asNormalizedText());
			// 09WS reads as year 9 semester 1 and 10SS as year 10 semester 2; the third line has
			// only three fields, and the count of two contents below shows it adds none.
			String csv = "LPcsv;CAM;09WS;100; - Lehrziel aus CSV;;Rechnen;Lehrstoff aus CSV\n"
					+ "LPcsv;CAM;10SS;100;Nur Stoff;;Lehrstoff;\n"
					+ "LPcsv;CAM;09WS\n";
			p = upload(w, p, "csv", "LPcsv.csv", csv.getBytes(StandardCharsets.UTF_8));
			// The import summary lists the subject with the years found, here 9 and 10.
			assertTrue(p.asNormalizedText().contains("CAM -- [9, 10]"), p.asNormalizedText());
			p = click(p, "importInfo:fertig");
			int lp = (Integer) query("SELECT ID FROM dorreza WHERE BEZEICHNUNG = 'LPcsv'");
			assertEquals(2, count("SELECT count(*) FROM lehrinhalt WHERE idDorreza = ? AND idGegenstand = 970004", lp));
			// The goal is stored without the leading " - " it had in the CSV.
			assertEquals("Lehrziel aus CSV", query("SELECT DESKRIPTOR FROM deskriptor WHERE idDorreza = ? AND JAHRGANG = 9 AND SEMESTER = 1", lp));
			// The content of the first line is linked to the goal of the same line.
			assertEquals(1, count("SELECT count(*) FROM lehrinhalt_deskriptor ld JOIN lehrinhalt l ON l.ID = ld.lehrinhalte_ID WHERE l.LEHRINHALT = 'Lehrstoff aus CSV' AND l.idDorreza = ?", lp));
			assertEquals("Nur Stoff", query("SELECT LEHRINHALT FROM lehrinhalt WHERE idDorreza = ? AND JAHRGANG = 10 AND SEMESTER = 2", lp));

			p = click(w.getPage(base + "dorreza/index.jsf"), "kopf:import");
			p = upload(w, p, "xlsx", "LPxlsx.xlsx", xlsx("Sem", "Bildungs- und Lehraufgabe", "Lehrstoff", "Themen"));
			int lpx = (Integer) query("SELECT ID FROM dorreza WHERE BEZEICHNUNG = 'LPxlsx'");
			assertEquals("Lehrstoff aus Excel", query("SELECT LEHRINHALT FROM lehrinhalt WHERE idDorreza = ? AND JAHRGANG = 10 AND SEMESTER = 1", lpx));
			assertEquals("Lehrziel aus Excel", query("SELECT DESKRIPTOR FROM deskriptor WHERE idDorreza = ?", lpx));
			// fehlt eine der vier Spalten, wird das Blatt übergangen
			p = click(w.getPage(base + "dorreza/index.jsf"), "kopf:import");
			// The sheet lacks the "Themen" column; the curriculum row is still created, but with
			// no contents.
			upload(w, p, "xlsx", "LPohneThemen.xlsx", xlsx("Sem", "Bildungs- und Lehraufgabe", "Lehrstoff"));
			int lpo = (Integer) query("SELECT ID FROM dorreza WHERE BEZEICHNUNG = 'LPohneThemen'");
			assertEquals(0, count("SELECT count(*) FROM lehrinhalt WHERE idDorreza = ?", lpo));
		}
	}

	@Test
	void editsGoalsContentsAndTopicsOfAYear() throws Exception {
		plan(970010, "LPedit", 970011, "Vorhandener Inhalt");
		try (WebClient w = browser()) {
			HtmlPage p = choose(open(w), "LPedit", "waehlen");
			assertNotNull(label(p, "CAM Angewandte Mathematik"));
			// "1. Klasse" is the node of year 9, the curriculum's start year, as the goal saved
			// below shows.
			p = node(w, p, "1. Klasse");
			// In these ids jahrg:0 is the first year, d:0 the group of contents without goal, and
			// li:0 its first content.
			assertEquals("Vorhandener Inhalt", p.<HtmlTextArea>getHtmlElementById("li_form:jahrg:0:d:0:li:0:lehrinhalt").getText());

			p = click(p, "li_form:jahrg:0:neuesLehrziel");
			p.<HtmlTextArea>getHtmlElementById("lzDialogForm:text").setText("Gleichungen lösen");
			p = click(p, "lzDialogForm:save");
			// The new goal is stored for year 9 and subject CAM of this curriculum.
			int d = (Integer) query("SELECT ID FROM deskriptor WHERE idDorreza = 970010 AND DESKRIPTOR = 'Gleichungen lösen' AND JAHRGANG = 9 AND idGegenstand = 970004");

			// der neue Lehrinhalt gehört zum neuen Lehrziel (zweiter Eintrag nach "Nicht zugeordnet")
			p = click(p, "li_form:jahrg:0:d:1:neuerLi");
			p.<HtmlTextArea>getHtmlElementById("liDialogForm:text").setText("Lineare Gleichungen");
			p = click(p, "liDialogForm:save");
			int li = (Integer) query("SELECT ID FROM lehrinhalt WHERE idDorreza = 970010 AND LEHRINHALT = 'Lineare Gleichungen'");
			assertEquals(1, count("SELECT count(*) FROM lehrinhalt_deskriptor WHERE lehrinhalte_ID = ? AND deskriptoren_ID = ?", li, d));

			// A topic added to a content is saved as a kompetenz of the department and linked to
			// the content.
			p = click(p, "li_form:jahrg:0:d:1:li:0:addThema");
			p.<HtmlInput>getHtmlElementById("themaForm:thema").setValue("Äquivalenzumformung");
			p = click(p, "themaForm:save");
			assertEquals(1, count("SELECT count(*) FROM lehrinhalt_kompetenz lk JOIN kompetenz k ON k.ID = lk.kompetenzen_ID WHERE lk.lehrinhalte_ID = ? AND k.KOMPETENZ = 'Äquivalenzumformung' AND k.idAbteilung = 970001", li));
			assertTrue(p.asNormalizedText().contains("Thema: Äquivalenzumformung"), p.asNormalizedText());
			// The basis field of the first topic is saved by its own button, separately from the
			// content.
			p.<HtmlInput>getHtmlElementById("li_form:jahrg:0:d:1:li:0:k:0:basis").setValue("Umformen");
			p = click(p, "li_form:jahrg:0:d:1:li:0:k:0:saveK");
			assertEquals("Umformen", query("SELECT BASISWISSEN FROM kompetenz WHERE KOMPETENZ = 'Äquivalenzumformung' AND idAbteilung = 970001"));
			p.<HtmlTextArea>getHtmlElementById("li_form:jahrg:0:d:1:li:0:lehrinhalt").setText("Lineare Gleichungen lösen");
			p = click(p, "li_form:jahrg:0:d:1:li:0:saveLi");
			assertEquals("Lineare Gleichungen lösen", query("SELECT LEHRINHALT FROM lehrinhalt WHERE ID = ?", li));

			// ein Lehrziel mit Lehrinhalten lässt sich nicht löschen
			p = click(p, "li_form:jahrg:0:d:1:delLz");
			assertTrue(p.asNormalizedText().contains("Dieses Lehrziel (Deskriptor) kann nicht gelöscht werden!"), p.asNormalizedText());
			assertNotNull(query("SELECT ID FROM deskriptor WHERE ID = ?", d));

			p.<HtmlTextArea>getHtmlElementById("li_form:jahrg:0:d:1:deskriptor").setText("Gleichungen umformen und lösen");
			p = click(p, "li_form:jahrg:0:d:1:saveLz");
			assertEquals("Gleichungen umformen und lösen", query("SELECT DESKRIPTOR FROM deskriptor WHERE ID = ?", d));

			// Lehrinhalt mit Thema: erst das Thema, dann der Lehrinhalt, dann das Lehrziel
			p = click(p, "li_form:jahrg:0:d:1:li:0:delLi");
			assertTrue(p.asNormalizedText().contains("Lehrinhalt kann nicht gelöscht werden!"), p.asNormalizedText());
			p = click(p, "li_form:jahrg:0:d:1:li:0:k:0:delK");
			p = click(p, "li_form:jahrg:0:d:1:li:0:delLi");
			assertNull(query("SELECT ID FROM lehrinhalt WHERE ID = ?", li));
			p = click(p, "li_form:jahrg:0:d:1:delLz");
			assertNull(query("SELECT ID FROM deskriptor WHERE ID = ?", d));
			// ein Lehrinhalt ohne Lehrziel: kein Platzhalter-Lehrziel wird dabei gespeichert
			click(p, "li_form:jahrg:0:d:0:li:0:delLi");
			assertNull(query("SELECT ID FROM lehrinhalt WHERE ID = 970011"));
			assertEquals(0, count("SELECT count(*) FROM deskriptor WHERE DESKRIPTOR LIKE 'Nicht zugeordneter%'"));
		}
	}

	@Test
	void takesTopicsOverFromAnOlderCurriculum() throws Exception {
		// The old curriculum has two contents: "Inhalt mit Thema" with topic 970022 and "Alter
		// Inhalt" with topic 970023.
		plan(970020, "LPalt", 970021, "Inhalt mit Thema");
		sql("INSERT INTO lehrinhalt (ID, LEHRINHALT, JAHRGANG, SEMESTER, idDorreza, idGegenstand) VALUES (970024, 'Alter Inhalt', 9, 1, 970020, 970004)");
		sql("INSERT INTO kompetenz (ID, KOMPETENZ, idAbteilung, idSchultyp) VALUES (970022, 'Thema gleich', 970001, 970002), (970023, 'Thema zum Ziehen', 970001, 970002)");
		sql("INSERT INTO lehrinhalt_kompetenz (lehrinhalte_ID, kompetenzen_ID, kompetenzen_ORDER) VALUES (970021, 970022, 0), (970024, 970023, 0)");
		// The new curriculum's content has the same text as the old content that holds "Thema
		// gleich".
		plan(970030, "LPneu", 970031, "Inhalt mit Thema");
		try (WebClient w = browser()) {
			HtmlPage p = choose(open(w), "LPneu", "waehlen");
			// Choosing LPalt as the older curriculum lists its topics, including the one on "Alter
			// Inhalt".
			p = choose(p, "LPalt", "alt");
			assertTrue(p.asNormalizedText().contains("Thema zum Ziehen"), p.asNormalizedText());
			// The automatic assignment links "Thema gleich" to the new content with the same text.
			p = click(p, "zuordTop:automatisch");
			assertEquals(1, count("SELECT count(*) FROM lehrinhalt_kompetenz WHERE lehrinhalte_ID = 970031 AND kompetenzen_ID = 970022"));
			// das übrige Thema auf den Lehrinhalt des neuen Lehrplans ziehen
			p = click(p, "themenform:geg:0:sel");
			String drop = "themenform1:jahrg:0:li:0:drop";
			List<NameValuePair> ps = ajax(p, "themenform1", drop, "@all");
			// A drop event: dragId names the dragged topic of the older curriculum and dropId the
			// target on the new plan's first content.
			ps.add(new NameValuePair("javax.faces.behavior.event", "drop"));
			ps.add(new NameValuePair("javax.faces.partial.event", "drop"));
			ps.add(new NameValuePair(drop + "_dragId", "themenform:geg:0:jahr:0:kompetenzen:0:komp"));
			ps.add(new NameValuePair(drop + "_dropId", "themenform1:jahrg:0:li:0:dropKompetenz"));
			post(w, p, "themenform1", ps, false);
			assertEquals(1, count("SELECT count(*) FROM lehrinhalt_kompetenz WHERE lehrinhalte_ID = 970031 AND kompetenzen_ID = 970023"));
		}
	}

	@Test
	void exportsTheCurriculumAndTheTopicsAndReadsThemBack() throws Exception {
		// The content holds a semicolon, the field separator of the CSV export.
		plan(970050, "LPexport", 970051, "Stoff; mit Strichpunkt");
		sql("INSERT INTO kompetenz (ID, KOMPETENZ, BASISWISSEN, idAbteilung, idSchultyp) VALUES (970052, 'Exportthema', 'Grundlagen', 970001, 970002)");
		sql("INSERT INTO lehrinhalt_kompetenz (lehrinhalte_ID, kompetenzen_ID, kompetenzen_ORDER) VALUES (970051, 970052, 0)");
		try (WebClient w = browser()) {
			HtmlPage p = choose(open(w), "LPexport", "waehlen");
			Page csv = p.getHtmlElementById("dorrezaTree:exportDorreza").click();
			String text = csv.getWebResponse().getContentAsString(StandardCharsets.UTF_8);
			// One line in the semicolon layout of the import, with the semicolon in the content
			// written in escaped form.
			assertEquals("LPexport;CAM;09WS;100;Stoff@,@@@@mit Strichpunkt;;Lehrstoff;\n", text);
			Page themen = p.getHtmlElementById("dorrezaTree:exportThemen").click();
			String t = themen.getWebResponse().getContentAsString(StandardCharsets.UTF_8);
			// The topic export separates fields with "<,>" and a topic's parts with "<--->": year
			// 9, semester 1, the unescaped content text, the topic with its basis, and the
			// subject.
			assertEquals("9<,>1<,>Stoff; mit Strichpunkt<,>Exportthema<--->Grundlagen<--->null<,>CAM\n", t);

			// zurücklesen: der Lehrplan als neuer Lehrplan, dann seine Themen
			p = click(w.getPage(base + "dorreza/index.jsf"), "kopf:import");
			// Reads the exported line back under a new name, after choosing the department and
			// school type.
			p = upload(w, abteilungUndSchultyp(p), "csv", "LPzurueck.csv", text.replace("LPexport", "LPzurueck").getBytes(StandardCharsets.UTF_8));
			click(p, "importInfo:fertig");
			int lp = (Integer) query("SELECT ID FROM dorreza WHERE BEZEICHNUNG = 'LPzurueck'");
			// The school type of the re-imported curriculum is the one chosen in the form.
			assertEquals(970002, query("SELECT idSchultyp FROM dorreza WHERE ID = ?", lp));
			// The escaped content comes back as the original text with its semicolon.
			int li = (Integer) query("SELECT ID FROM lehrinhalt WHERE idDorreza = ? AND LEHRINHALT = 'Stoff; mit Strichpunkt' AND JAHRGANG = 9 AND SEMESTER = 1", lp);
			// The new curriculum is chosen first, so the topic file is matched against its
			// contents.
			p = click(choose(w.getPage(base + "dorreza/index.jsf"), "LPzurueck", "waehlen"), "kopf:import");
			upload(w, p, "themen", "themen.txt", t.getBytes(StandardCharsets.UTF_8));
			// vorhandenes Thema der Abteilung wird verwendet
			assertEquals(1, count("SELECT count(*) FROM lehrinhalt_kompetenz WHERE lehrinhalte_ID = ? AND kompetenzen_ID = 970052", li));
		}
	}

	@Test
	void addsASubjectYearToTheCurriculumTree() throws Exception {
		plan(970060, "LPgegenstand", 970061, "Inhalt");
		try (WebClient w = browser()) {
			HtmlPage p = choose(open(w), "LPgegenstand", "waehlen");
			// Before the change the tree has no node for the third class.
			assertNull(label(p, "3. Klasse"));
			p = click(p, "gegenstandForm:gegenstaende:" + row(p, "gegenstandForm:gegenstaende", "CAM") + ":waehlen");
			p.<HtmlInput>getHtmlElementById("gegenstandForm:klasse").setValue("3");
			p = click(p, "gegenstandForm:save");
			p = node(w, p, "3. Klasse");
			// The third class of a curriculum starting at year 9 is year 9 + 3 - 1 = 11.
			assertTrue(p.asNormalizedText().contains("Jahrgang 11"), p.asNormalizedText());
		}
	}

	@Test
	void deletesACurriculumWithItsGoalsAndContents() throws Exception {
		// The curriculum to delete gets a content, a goal linked to that content and a class
		// pointing to it; LPbleibt stays as a control.
		plan(970070, "LPloeschen", 970071, "Inhalt");
		sql("INSERT INTO deskriptor (ID, DESKRIPTOR, JAHRGANG, idDorreza, idGegenstand) VALUES (970072, 'Ziel', 9, 970070, 970004)");
		sql("INSERT INTO lehrinhalt_deskriptor (lehrinhalte_ID, deskriptoren_ID) VALUES (970071, 970072)");
		sql("INSERT INTO klasse (ID, NAME, idDorreza) VALUES (970073, '9Z', 970070)");
		plan(970075, "LPbleibt", 970076, "Inhalt");
		try (WebClient w = browser()) {
			open(w);
			HtmlPage p = w.getPage(base + "dorreza/delete.jsf");
			p = click(p, "deleteForm:lehrplaene:" + row(p, "deleteForm:lehrplaene", "LPloeschen") + ":loeschen");
			assertFalse(p.asNormalizedText().contains("LPloeschen"), p.asNormalizedText());
		}
		// The checks run after the browser is closed, against the database alone.
		assertNull(query("SELECT ID FROM dorreza WHERE ID = 970070"));
		assertNull(query("SELECT ID FROM lehrinhalt WHERE ID = 970071"));
		assertNull(query("SELECT ID FROM deskriptor WHERE ID = 970072"));
		// The class itself may remain, but it no longer points to the deleted curriculum.
		assertNull(query("SELECT idDorreza FROM klasse WHERE ID = 970073"));
		// The content of the other curriculum must survive the delete.
		assertNotNull(query("SELECT ID FROM lehrinhalt WHERE ID = 970076"));
	}
}

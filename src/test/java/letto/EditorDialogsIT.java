/*
 * Integration tests for the dialogs that the question editor opens: help, search, printing to PDF
 * and TeX, the oral exam sheet, turning a category into a course, error reports, file upload, plot
 * plugins and the freehand drawing dialog. Each test starts its own HtmlUnit browser session and
 * acts through page elements found by id or XPath. It then checks the resulting page markup or the
 * database rows read back with query and count. The @Order values make the methods run in numeric
 * order, not source order. seed writes every row the tests rely on, with ids from 950000. editor,
 * bearbeite, upload and freihand bring a session to the state a test starts from.
 */
package letto;

import static letto.Server.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlInlineFrame;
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

/**
 * The editor's dialogs as the teacher l-test opens them from makeLetto/edit.jsf,
 * on the category Dialoge with the questions Ohm and Leistung and its subcategory Fehlerhaft with a
 * question that TeX cannot set, and l-test's own category there with the questions Skizze and
 * Zeichnung, whose picture is a stored freehand drawing with its state (ids 950000-959999).
 */
@Order(31)
@ExtendWith(Server.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditorDialogsIT {

	/**
	 * The stored freehand picture. Seed inserts it and the tests on the freehand dialog compare
	 * against it.
	 */
	static final String KREIS = "<svg xmlns='http://www.w3.org/2000/svg'><circle r='4'/></svg>";
	/**
	 * getBytes() uses the platform charset, but the SVG text is plain ASCII, so the Base64 text is
	 * the same on any platform; the preview must show exactly this text in its data URI.
	 */
	static final String KREIS64 = java.util.Base64.getEncoder().encodeToString(KREIS.getBytes());
	/**
	 * Key of the images row, computed by ENCRYPT.md5 from the Base64 text. moodleFile.idImage
	 * refers to it, and the import test counts the files that point to it.
	 */
	static final String KREIS_MD5 = daten.tools.ENCRYPT.md5(KREIS64);

	@BeforeAll
	static void seed() throws Exception {
		// Rows with id 900001 are referenced below (school, user) but not inserted here, so they
		// must already exist when seeding reaches them.
		baseData();
		// the tree has one root (a category without parent); another test may have made it
		sql("INSERT INTO category (ID, NAME, categories_ORDER) SELECT 950000, '', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM category WHERE idParent IS NULL)");
		// MIN(ID) yields one root even if several parentless categories exist. It is 950000 only
		// when the insert above ran.
		Object root = query("SELECT MIN(ID) FROM category WHERE idParent IS NULL");
		// Dialoge hangs directly below the root, so the tree shows it without expanding anything.
		sql("INSERT INTO category (ID, NAME, idParent, categories_ORDER) VALUES (950001, 'Dialoge', ?, 95)", root);
		// Ohm takes questions_ORDER 0 and Leistung 1, so Ohm is row 1 of the question list that
		// editor(w, 1) clicks. Both texts contain "Dialogkreis", which the search test expects to
		// find in exactly two rows.
		frage(950001, "Ohm", "Widerstand im Dialogkreis", 0);
		frage(950002, "Leistung", "Leistung im Dialogkreis", 1);
		// Fehlerhaft is a child of Dialoge. Only a recursive print reaches its question.
		sql("INSERT INTO category (ID, NAME, idParent, categories_ORDER) VALUES (950002, 'Fehlerhaft', 950001, 0)");
		// Id 950003 is not below 950003, so frage files this question under 950002 (Fehlerhaft).
		// An undefined TeX macro in math mode makes the print fail with a message naming "Kaputt".
		frage(950003, "Kaputt", "$\\undefiniert$", 0);
		// l-test's own category in Dialoge, whose question Skizze she may change and save
		sql("INSERT INTO category (ID, NAME, idParent, categories_ORDER) VALUES (950003, 'l-test', 950001, 1)");
		// frage puts both of these questions under 950002 because their ids are at least 950003.
		// The UPDATE below then moves them to l-test's category 950003.
		frage(950004, "Skizze", "Schaltskizze", 0);
		// [IMG0] in this text refers to the first file of the question's first text, which is the
		// moodleFile row inserted below with files_ORDER 0.
		frage(950005, "Zeichnung", "Kreis [IMG0]", 1);
		sql("UPDATE question SET idCategory = 950003 WHERE ID IN (950004, 950005)");
		// JAVASCRIPT holds the drawing's state. The freehand dialog must show this state
		// unchanged, and an import must keep it.
		sql("INSERT INTO images (MD5, INHALT, EXTENSION, IDUSER, revNr, JAVASCRIPT) VALUES (?, ?, 'svg', 0, 0, '{\"kreis\":1}')", KREIS_MD5, KREIS64);
		// idMoodleText 950005 is Zeichnung's text, because frage gives each text the id of its
		// question.
		sql("INSERT INTO moodleFile (ID, FILENAME, FILEEXTENTION, TAGALT, TAGTITLE, TAGWIDTH, TAGHEIGHT, TAGSTYLE, BREITE, idMoodleText, idImage, files_ORDER) VALUES (950005, 'Freihand_1.svg', 'svg', '', '', '', '', '', 100, 950005, ?, 0)", KREIS_MD5);
		// for the question collection as a course: a school year valid always (not the current one), a department and its class
		sql("INSERT INTO schuljahr (ID, NAME, VON, BIS, IMMERGUELTIG) VALUES (950001, 'Sammlungen', '2000-01-01', '2000-12-31', 1)");
		// The department belongs to school 900001 from the base data, and the class below joins it
		// to the year.
		sql("INSERT INTO abteilung (ID, NAME, idSchule) VALUES (950001, 'Abteilung Dialoge', 900001)");
		// The course dialog is expected to offer this class, "Beispiele", as its class.
		sql("INSERT INTO klasse (ID, NAME, JAHRGANG, SCHULSTUFE, idSchuljahr, idAbteilung) VALUES (950001, 'Beispiele', 1, 9, 950001, 950001)");
		// Each activity type is added only if no row has that description. The id is 950000 plus
		// the description's length: "Folder" gets 950006 and "Test" gets 950004.
		for (String t : new String[] { "Folder", "Test" })
			sql("INSERT INTO activitytype (ID, DESCRIPTION) SELECT ?, ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM activitytype WHERE DESCRIPTION = ?)",
					950000 + t.length(), t, t);
	}

	/**
	 * Inserts a question of type 10 worth 1 point together with its first text (moodleTexte_ORDER
	 * 0, shown as questionFormEdit:text0). The text row takes the question's own id. The category
	 * follows from the id: below 950003 means Dialoge (950001), otherwise Fehlerhaft (950002).
	 */
	static void frage(int id, String name, String text, int nr) throws Exception {
		sql("INSERT INTO question (ID, NAME, QUESTIONTYPE, PUNKTE, USESYMBOLICMODE, MAXIMA, MAXIMADEFS, PLUGINS, ABZUG, idCategory, questions_ORDER) VALUES (?, ?, 10, 1, 0, '', '', '', '', ?, ?)", id, name, id < 950003 ? 950001 : 950002, nr);
		sql("INSERT INTO moodleText (ID, TEXT, FORMAT, idQuestion, moodleTexte_ORDER) VALUES (?, ?, 'html', ?, 0)", id, text, id);
	}

	/** the editor with the category Dialoge selected, and its question in the given row (from 1) unless 0 */
	static HtmlPage editor(WebClient w, int frage) throws Exception {
		// Logs in as l-test; editor waits for the page's startup scripts before returning.
		HtmlPage p = EditorIT.editor(w, "l-test", "geheim");
		// starts-with matches any label that begins with "Dialoge". getFirstByXPath takes the
		// first one in document order.
		p = click(w, (HtmlElement) p.getFirstByXPath("//span[contains(@class,'ui-treenode-label')][starts-with(normalize-space(.),'Dialoge')]"));
		if (frage > 0)
			p = click(w, (HtmlElement) p.getFirstByXPath("//tbody[@id='questionListForm:questions_data']/tr[" + frage + "]/td[1]"));
		return p;
	}

	/**
	 * Returns the element's markup via asXml, not its visible text. Checks need this because they
	 * look for img src attributes with data URIs, which visible text does not contain.
	 * EditorIT.text returns normalized text instead.
	 */
	static String text(HtmlPage p, String id) {
		return p.getHtmlElementById(id).asXml();
	}

	/**
	 * Uploads a file through the file dialog's input.
	 */
	static HtmlPage upload(WebClient w, HtmlPage p, File f) throws Exception {
		HtmlFileInput in = p.getHtmlElementById("filesForm:upload_input");
		// Setting the files alone sends nothing; the change event below starts the upload by
		// script.
		in.setFiles(f);
		in.fireEvent("change");
		// Waits up to 10 seconds for the upload's background requests. It then takes the page now
		// held by the window, since the response may have replaced the one passed in.
		w.waitForBackgroundJavaScript(10000);
		return (HtmlPage) w.getCurrentWindow().getEnclosedPage();
	}

	/**
	 * Each call writes a new temporary PNG, 20×10 pixels, with one red pixel at (3, 3). Every
	 * upload therefore gets its own file name, which the file list check can find.
	 */
	static File png() throws Exception {
		File f = File.createTempFile("bild", ".png");
		BufferedImage b = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		b.setRGB(3, 3, 0xff0000);
		ImageIO.write(b, "png", f);
		return f;
	}

	@Test
	@Order(8)
	void imageUploadedToAQuestionIsInsertedIntoItsText() throws Exception {
		try (WebClient w = browser()) {
			// Row 1 is Ohm; the toolbar's edit button switches it to edit mode.
			HtmlPage p = editor(w, 1).getHtmlElementById("toolbarForm:edit").click();
			p = click(w, p, "filesOpen:open");
			File f = png();
			p = upload(w, p, f);
			assertTrue(text(p, "filesForm:fileList").contains(f.getName()), text(p, "filesForm:fileList"));
			assertTrue(text(p, "filesForm:img").contains("<img src=\"data:image/png;base64,"), text(p, "filesForm:img"));
			// The new file belongs to text 950001, which is Ohm's first text.
			assertEquals(950001L, ((Number) query("SELECT idMoodleText FROM moodleFile WHERE FILENAME = ?", f.getName())).longValue());
			// Inserting row 0 of the file list appends its tag [IMG0] to the question text without
			// a space, giving the exact text asserted below.
			p = click(w, p, "filesForm:fileList:0:insert");
			assertEquals("Widerstand im Dialogkreis[IMG0]", ((HtmlTextArea) p.getHtmlElementById("questionFormEdit:text0")).getText());
		}
	}

	@Test
	@Order(9)
	void plotPluginAddedAndConfiguredShowsItsImage() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = click(w, editor(w, 1), "pluginOpen:open");
			((HtmlSelect) p.getHtmlElementById("plugin_form:typ_input")).setSelectedAttribute("Plot", true);
			p = click(w, p, "plugin_form:add");
			set(p, "plugin_form:pi:0:config", "f(x)=x^2");
			// Typing the configuration sends nothing by itself. The change event triggers the
			// request that renders the plot, and the wait and page lookup then pick up its result.
			p.getHtmlElementById("plugin_form:pi:0:config").fireEvent("change");
			w.waitForBackgroundJavaScript(10000);
			p = (HtmlPage) w.getCurrentWindow().getEnclosedPage();
			assertTrue(text(p, "plugin_form:image").contains("<img src=\"data:image/png;base64,"), text(p, "plugin_form:image"));
			p = click(w, p, "plugin_form:ok");
			// the question holds the plugin: the dialog opened again lists it with its configuration
			p = click(w, p, "pluginOpen:open");
			// The added plugin is named Plugin1 without any name being typed.
			assertEquals("Plugin1", p.getHtmlElementById("plugin_form:pi:0:name").asNormalizedText());
			assertEquals("f(x)=x^2", ((HtmlInput) p.getHtmlElementById("plugin_form:pi:0:config")).getValue());
		}
	}

	/** the question in the given row of l-test's category (Skizze 1, Zeichnung 2), opened for editing */
	static HtmlPage bearbeite(WebClient w, int zeile) throws Exception {
		// editor(w, 0) has already selected Dialoge, so its child category l-test can be found and
		// clicked.
		HtmlPage p = EditorIT.select(w, editor(w, 0), "l-test");
		// Selects the row, then switches to edit mode through the toolbar.
		return click(w, click(w, (HtmlElement) p.getFirstByXPath("//tbody[@id='questionListForm:questions_data']/tr[" + zeile + "]/td[1]")), "toolbarForm:edit");
	}

	/** the freehand dialog opened last on the page */
	static HtmlPage freihand(HtmlPage p) {
		// Takes the last iframe in document order, since opening the dialog again may add another
		// frame. Returns the page inside it, where the dialog's form lives.
		return (HtmlPage) ((HtmlInlineFrame) p.getFirstByXPath("(//iframe)[last()]")).getEnclosedPage();
	}

	@Test
	@Order(10)
	void freehandDrawingKeepsItsStateWhenTheQuestionIsSaved() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = bearbeite(w, 1);
			// The click's returned page is not needed, because the dialog is read through the
			// iframe of p.
			click(w, p, "filesOpen:freihand");
			HtmlPage d = freihand(p);
			set(d, "fhForm:img", "<svg xmlns='http://www.w3.org/2000/svg'><line x1='1' y1='1' x2='9' y2='9'/></svg>");
			set(d, "fhForm:save", "{\"linien\":1}");
			click(w, d, "fhForm:ok");
			// Saving the question writes the picture and its state.
			click(w, p, "questionFormEdit:save");
			// Joins from Skizze (950004) through its text and file to the image, so the state
			// checked is that of the picture saved with Skizze.
			assertEquals("{\"linien\":1}", query("SELECT i.JAVASCRIPT FROM images i JOIN moodleFile f ON f.idImage = i.MD5 JOIN moodleText t ON f.idMoodleText = t.ID WHERE t.idQuestion = 950004"));
		}
	}

	@Test
	@Order(11)
	void freehandPictureOpenedFromThePreviewShowsItsDrawingAndState() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = bearbeite(w, 2);
			// Zeichnung's preview must embed the stored picture with exactly the Base64 text
			// written by seed.
			assertTrue(text(p, "imgPrevForm:img").contains("data:image/svg+xml;base64," + KREIS64), text(p, "imgPrevForm:img"));
			click(w, p, "imgPrevForm:freehand");
			HtmlPage d = freihand(p);
			assertEquals(KREIS, ((HtmlTextArea) d.getHtmlElementById("fhForm:img")).getText());
			assertEquals("{\"kreis\":1}", ((HtmlInput) d.getHtmlElementById("fhForm:save")).getValue());
			// a new drawing then starts from its empty picture, not from the drawing of the dialog before
			click(w, d, "fhForm:abbruch");
			click(w, p, "filesOpen:freihand");
			assertEquals("<svg xmlns='http://www.w3.org/2000/svg'></svg>", ((HtmlTextArea) freihand(p).getHtmlElementById("fhForm:img")).getText());
		}
	}

	/**
	 * Exports l-test's category to a .lto file, then imports that file into Dialoge and confirms
	 * the import.
	 */
	@Test
	@Order(12)
	void importOfAStoredFreehandPictureKeepsItsState() throws Exception {
		try (WebClient w = browser()) {
			File f = File.createTempFile("export", ".lto");
			HtmlPage p = EditorIT.herunterladen(w, EditorIT.select(w, editor(w, 0), "l-test"), "tree:exportCat", f);
			click(w, EditorIT.importiere(w, EditorIT.select(w, p, "Dialoge"), f), "impCatForm:impOK");
			// the imported copy refers to the stored picture, which keeps the drawing's state
			assertEquals(2, count("SELECT count(*) FROM moodleFile WHERE idImage = ?", KREIS_MD5));
			assertEquals("{\"kreis\":1}", query("SELECT JAVASCRIPT FROM images WHERE MD5 = ?", KREIS_MD5));
		}
	}

	@Test
	@Order(1)
	void helpOfTheEditorAndOfTheParser() throws Exception {
		try (WebClient w = browser()) {
			// Opens the editor's help, then the parser's help in the same dialog.
			HtmlPage p = click(w, editor(w, 0), "helpForm:editor");
			assertTrue(text(p, "helpText").contains("Fragen-Editor"), text(p, "helpText"));
			p = click(w, p, "helpForm:parser");
			String parser = p.getHtmlElementById("helpText").asNormalizedText();
			// The parser help must have text of its own, and the editor's help text must not be
			// shown in its place.
			assertFalse(parser.isBlank() || parser.contains("Fragen-Editor"), parser);
		}
	}

	@Test
	@Order(7)
	void errorReportedOnAQuestionIsEdited() throws Exception {
		try (WebClient w = browser()) {
			// Opens the error report dialog for Ohm (row 1) and reports an error of type
			// FehlerFrage.
			HtmlPage p = click(w, editor(w, 1), "errOpen:melden");
			((HtmlSelect) p.getHtmlElementById("errMsgForm:typ_input")).setSelectedAttribute("FehlerFrage", true);
			set(p, "errMsgForm:text", "Einheit fehlt");
			p = click(w, p, "errMsgForm:save");
			// The report is stored against Ohm under the reporting user's name.
			assertEquals("l-test", query("SELECT user FROM errorquestion WHERE idQuestion = 950001 AND msgtext = 'Einheit fehlt'"));
			p = click(w, p, "errOpen:bearbeiten");
			((HtmlSelect) p.getHtmlElementById("errEditForm:typ_input")).setSelectedAttribute("FehlerFrage", true);
			// Loading the reports of the chosen type lists them; row 0 is the report just saved.
			p = click(w, p, "errEditForm:laden");
			assertEquals("Einheit fehlt", ((HtmlTextArea) p.getHtmlElementById("errEditForm:list:0:text")).getText());
			set(p, "errEditForm:list:0:text", "Einheit ergänzt");
			p = click(w, p, "errEditForm:list:0:save");
			// This query matches every report on 950001, but query yields a single value, so the
			// edited text is expected as the one read back.
			assertEquals("Einheit ergänzt", query("SELECT msgtext FROM errorquestion WHERE idQuestion = 950001"));
		}
	}

	@Test
	@Order(2)
	void searchByAWordInTheText() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = click(w, editor(w, 0), "searchOpen:open");
			set(p, "searchForm:text", "Dialogkreis");
			p = click(w, p, "searchForm:suchen");
			String t = text(p, "searchForm:result");
			assertTrue(t.contains("Ohm") && t.contains("Leistung"), t);
			// Exactly two rows: Ohm and Leistung. Other questions in the database do not contain
			// the word.
			assertEquals(2, p.getByXPath("//tbody[@id='searchForm:result_data']/tr").size(), t);
			set(p, "searchForm:text", "Quarkgluonen");
			p = click(w, p, "searchForm:suchen");
			// A word found in no text returns no rows containing Ohm.
			assertFalse(text(p, "searchForm:result").contains("Ohm"), text(p, "searchForm:result"));
			// mit "ODER" verknüpft findet ein Begriff, der nirgends steht, ebenso nichts
			((HtmlSelect) p.getHtmlElementById("searchForm:logik_input")).setSelectedAttribute("ODER", true);
			p = click(w, p, "searchForm:suchen");
			assertFalse(text(p, "searchForm:result").contains("Ohm"), text(p, "searchForm:result"));
		}
	}

	/**
	 * Clicks the form's print button and returns the response as a plain Page, because the
	 * response is a file (PDF, TeX or text) rather than HTML.
	 */
	static Page drucken(HtmlPage p, String form) throws Exception {
		return p.getHtmlElementById(form + ":print").click();
	}

	@Test
	@Order(3)
	void categoryPrintedToPdfAndToTex() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = click(w, editor(w, 0), "pdfOpen:kategorie");
			((HtmlInput) p.getHtmlElementById("pdfForm:rekursiv_input")).setChecked(false);
			Page pdf = drucken(p, "pdfForm");
			assertEquals("application/pdf", pdf.getWebResponse().getContentType());
			assertTrue(pdf.getWebResponse().getContentAsString().startsWith("%PDF"));
			// The page is loaded anew before the second print, so the dialog starts over from the
			// editor.
			p = click(w, editor(w, 0), "pdfOpen:kategorie");
			((HtmlInput) p.getHtmlElementById("pdfForm:rekursiv_input")).setChecked(false);
			((HtmlInput) p.getFirstByXPath("//input[@name='pdfForm:typ'][@value='1']")).setChecked(true);
			String tex = drucken(p, "pdfForm").getWebResponse().getContentAsString();
			assertTrue(tex.contains("\\begin{document}") && tex.contains("Ohm") && tex.contains("Leistung"), tex);
		}
	}

	@Test
	@Order(4)
	void texErrorInAQuestionEndsAsAMessageNamingIt() throws Exception {
		try (WebClient w = browser()) {
			// The rekursiv box keeps its default here. The expected error shows that subcategories
			// are included, so Kaputt's undefined macro reaches TeX.
			HtmlPage p = click(w, editor(w, 0), "pdfOpen:kategorie");
			Page r = drucken(p, "pdfForm");
			String t = r.getWebResponse().getContentAsString();
			// A failed print answers with text/plain that names the failing question, instead of a
			// PDF.
			assertEquals("text/plain", r.getWebResponse().getContentType());
			assertTrue(t.contains("Fehler beim Drucken") && t.contains("Frage Kaputt"), t);
		}
	}

	@Test
	@Order(5)
	void oralExamSheetPrinted() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = click(w, editor(w, 0), "rdpOpen:open");
			// The exam sheet's topic shows the selected category's name.
			assertEquals("Dialoge", p.getHtmlElementById("rdpForm:thema").asNormalizedText());
			set(p, "rdpForm:schule", "HTL Dialog");
			set(p, "rdpForm:pruefer", "DI Muster");
			set(p, "rdpForm:kandidat", "Anna Test");
			Page pdf = drucken(p, "rdpForm");
			assertEquals("application/pdf", pdf.getWebResponse().getContentType());
			assertTrue(pdf.getWebResponse().getContentAsString().startsWith("%PDF"));
		}
	}

	@Test
	@Order(6)
	void questionCollectionBecomesACourse() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = click(w, editor(w, 0), "bpOpen:open");
			// The class offered is the one seed put in the year marked as valid always.
			assertEquals("Beispiele", p.getHtmlElementById("bpForm:klasse").asNormalizedText());
			set(p, "bpForm:name", "Dialogsammlung");
			p = click(w, p, "bpForm:create");
			// Creating the course assigns class 950001 and a subject named after the input to user
			// 900001.
			Object lk = query("SELECT lk.ID FROM lehrerKlasse lk JOIN gegenstand g ON lk.idGegenstand = g.ID WHERE g.NAME = 'Dialogsammlung' AND lk.idKlasse = 950001 AND lk.idUser = 900001");
			assertNotNull(lk, "assignment of the class");
			// The course gets an activity named after the category, with a test.
			Object test = query("SELECT t.ID FROM activity a JOIN tests t ON a.idTest = t.ID WHERE a.NAME = 'Dialoge' AND a.idLehrerKlasse = ?", lk);
			assertNotNull(test, "test of the category");
			// Two test questions: Ohm and Leistung. These are only the questions directly in
			// Dialoge; the questions in its subcategories are not counted.
			assertEquals(2L, ((Number) query("SELECT count(*) FROM testFrage f JOIN testGruppe g ON f.idTestGruppe = g.ID WHERE g.idTest = ?", test)).longValue());
		}
	}
}

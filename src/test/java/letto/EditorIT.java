/*
 * Integration tests of the question editor page as teacher l-test and a second teacher, l-zweit,
 * use it. Each test drives its own HtmlUnit session and then checks page texts and database rows.
 * The tests run in @Order order and build on one another. Test 1 creates the user category l-test
 * with Zahlen, and test 3 creates the question Ohm in Zahlen. Test 6 inserts the question Version
 * with test 910100, which tests 7–18 work on. The static helpers (editor, select, herunterladen,
 * importiere) are also used by EditorDialogsIT.
 */
package letto;

import static letto.Server.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The question editor (makeLetto/edit.jsf) as the teacher l-test works in it, in the main category
 * Mathematik; l-zweit is a second teacher (ids 910000-919999).
 */
@Order(20)
@ExtendWith(Server.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditorIT {

	@BeforeAll
	static void seed() throws Exception {
		// As in the other seeding, a root category is inserted only if none exists, and MIN(ID)
		// then picks the root to use.
		baseData();
		sql("INSERT INTO category (ID, NAME, categories_ORDER) SELECT 910000, '', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM category WHERE idParent IS NULL)");
		Object root = query("SELECT MIN(ID) FROM category WHERE idParent IS NULL");
		sql("INSERT INTO category (ID, NAME, idParent, categories_ORDER) VALUES (910001, 'Mathematik', ?, 5)", root);
		// Second teacher in school 900001. The password is stored as its ENCRYPT.md5 value and
		// matches the one passed at l-zweit's login below.
		sql("INSERT INTO user (ID, NAME, PASSWORT, idSchule, ISTEACHER) VALUES (910010, 'l-zweit', ?, 900001, 1)", daten.tools.ENCRYPT.md5("geheim2"));
	}

	/** the editor loaded, once the scripts it starts after loading have run (before that a click on the tree is lost) */
	static HtmlPage editor(WebClient w, String user, String pwd) throws Exception {
		// Logs in and opens the editor.
		login(w, user, pwd);
		HtmlPage p = w.getPage(base + "makeLetto/edit.jsf");
		// Waits for scripts started within 3 seconds of loading. A tree click made before they
		// finish is lost, as the comment above says.
		w.waitForBackgroundJavaScriptStartingBefore(3000);
		return p;
	}

	/** Selects the category of this name in the tree, opening its collapsed parents first as a user does. */
	static HtmlPage select(WebClient w, HtmlPage p, String name) throws Exception {
		// XPath step matching a category label whose text equals the name exactly.
		String cat = "span[contains(@class,'catName') and text()='" + name + "']";
		// Finds the toggler of each tree item whose collapsed child list (style containing "none")
		// holds the category, meaning each closed ancestor. The list is read once, and document
		// order clicks outer ancestors before inner ones. After each click the current page
		// replaces p.
		for (Object t : p.getByXPath("//li[ul[contains(@style,'none')]//" + cat + "]/span/span[contains(@class,'ui-tree-toggler')]")) {
			((HtmlElement) t).click();
			p = current(w);
		}
		HtmlElement e = p.getFirstByXPath("//" + cat);
		// On failure, the message includes the whole page text to show what the tree held.
		assertNotNull(e, "no category " + name + " in " + p.asNormalizedText());
		e.click();
		return current(w);
	}

	/**
	 * Returns the page so the call can be nested into a click.
	 */
	static HtmlPage setText(HtmlPage p, String id, String text) {
		((HtmlInput) p.getHtmlElementById(id)).setValue(text);
		return p;
	}

	/** The messages shown on the page. */
	static String msg(HtmlPage p) {
		return p.getHtmlElementById("msg").asNormalizedText();
	}

	/**
	 * Looks a category up by name alone, so it relies on the name being unique. The imported copy
	 * in test 4 is named "Zahlen_", which keeps "Zahlen" unique.
	 */
	static Object catId(String name) throws Exception {
		return query("SELECT ID FROM category WHERE NAME = ?", name);
	}

	@Test
	@Order(1)
	void teacherBuildsCategoryTree() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = editor(w, "l-test", "geheim");
			// The login leads to the editor itself, not to another page.
			assertTrue(path(p).endsWith("makeLetto/edit.jsf"), p.getUrl().toString());
			p = select(w, p, "Mathematik");
			// insUserCat creates, below the selected Mathematik, a category named after the user.
			p = click(w, p, "tree:insUserCat");
			Object userCat = catId("l-test");
			assertNotNull(userCat, p.asNormalizedText());
			assertEquals(910001L, ((Number) query("SELECT idParent FROM category WHERE ID = ?", userCat)).longValue());

			// The user category must be selected again before each insert, so that both new
			// categories become its children.
			p = select(w, p, "l-test");
			p = click(w, setText(p, "tree:categName", "Algebra"), "tree:insCat");
			p = select(w, p, "l-test");
			p = click(w, setText(p, "tree:categName", "Geometrie"), "tree:insCat");
			assertEquals(userCat, query("SELECT idParent FROM category WHERE NAME = 'Algebra'"));
			assertEquals(userCat, query("SELECT idParent FROM category WHERE NAME = 'Geometrie'"));

			// umbenennen
			p = select(w, p, "Algebra");
			// Renaming uses the same name field as inserting.
			p = click(w, setText(p, "tree:categName", "Zahlen"), "tree:renameCat");
			assertNotNull(catId("Zahlen"));
			assertNull(catId("Algebra"));

			// ausschneiden und in Zahlen einfügen
			p = select(w, p, "Geometrie");
			// Cut and paste moves Geometrie below Zahlen; the assert after it checks the new
			// parent.
			p = click(w, p, "tree:cutCat");
			p = select(w, p, "Zahlen");
			p = click(w, p, "tree:pasteCat");
			assertEquals(catId("Zahlen"), query("SELECT idParent FROM category WHERE NAME = 'Geometrie'"));

			// eine leere Kategorie wird ohne Rückfrage gelöscht
			p = select(w, p, "Geometrie");
			// Geometrie has no questions or children, so it is deleted with no confirmation
			// dialog.
			p = click(w, p, "tree:delCat");
			assertNull(catId("Geometrie"), p.asNormalizedText());

			// ein leerer Name wird abgewiesen
			p = select(w, p, "Zahlen");
			// A name of spaces only counts as empty and gives the message checked below.
			p = click(w, setText(p, "tree:categName", "  "), "tree:insCat");
			assertTrue(msg(p).contains("Es kann keine namenlose Kategorie eingefügt werden!"), msg(p));
		}
	}

	@Test
	@Order(2)
	void teacherGrantsAnotherTeacherARight() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = editor(w, "l-test", "geheim");
			p = select(w, p, "Zahlen");
			// The rights page opens by URL in the same session and applies to the category
			// selected just before.
			HtmlPage r = w.getPage(base + "makeLetto/dialoge/berechtigungen.jsf");
			r = click(w, setText(r, "rightsForm:newUser", "l-zweit"), "rightsForm:add");
			assertTrue(r.asNormalizedText().contains("l-zweit"), r.asNormalizedText());
			((HtmlInput) r.getFirstByXPath("//input[contains(@id,'einfuegen') and @type='checkbox']")).setChecked(true);
			r = click(w, r, "rightsForm:save");
			// The right is stored for Zahlen with l-zweit's id, 910010.
			assertEquals(910010L, ((Number) query("SELECT idUser FROM moodleRechte WHERE idCategory = ?", catId("Zahlen"))).longValue());
			assertEquals(true, query("SELECT EINFUEGEN FROM moodleRechte WHERE idCategory = ?", catId("Zahlen")));
		}
		// l-zweit fügt in Zahlen ein, wo er das Recht hat, und wird in l-test abgewiesen
		try (WebClient w = browser()) {
			// A new session logs in as l-zweit. The right covers Zahlen but not its parent l-test.
			HtmlPage p = editor(w, "l-zweit", "geheim2");
			p = select(w, p, "Zahlen");
			p = click(w, setText(p, "tree:categName", "Zweit"), "tree:insCat");
			assertEquals(catId("Zahlen"), query("SELECT idParent FROM category WHERE NAME = 'Zweit'"), msg(p));
			p = select(w, p, "l-test");
			p = click(w, setText(p, "tree:categName", "Fremd"), "tree:insCat");
			assertNull(catId("Fremd"));
			assertTrue(msg(p).contains("Sie haben nicht die Berechtigung zum Einfügen in dieser Kategorie!"), msg(p));
		}
	}

	static HtmlPage typeIn(WebClient w, HtmlPage p, String idEnd, String text) throws Exception {
		// XPath 1.0 has no ends-with, so this compares the id's tail: substring from string-length
		// − (n − 1) yields the last n characters. Example: ":0:einheit" has n = 10, so the last 10
		// characters of the id are compared.
		HtmlElement e = p.getFirstByXPath("//*[substring(@id, string-length(@id) - " + (idEnd.length() - 1) + ") = '" + idEnd + "']");
		assertNotNull(e, idEnd);
		// Text fields take setValue; any other element found is treated as a text area.
		if (e instanceof HtmlInput)
			((HtmlInput) e).setValue(text);
		else
			((org.htmlunit.html.HtmlTextArea) e).setText(text);
		return p;
	}

	static String text(HtmlPage p, String id) {
		return p.getHtmlElementById(id).asNormalizedText();
	}

	@Test
	@Order(3)
	void teacherCreatesCalculatedQuestionAndCalculatesIt() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = editor(w, "l-test", "geheim");
			p = select(w, p, "Zahlen");
			((HtmlElement) p.getFirstByXPath("//button[contains(@class,'ins-MoodleCalculated')]")).click();
			p = current(w);
			// The newest question in Zahlen is the one just created.
			Object qid = query("SELECT MAX(ID) FROM question WHERE idCategory = ?", catId("Zahlen"));
			assertNotNull(qid, msg(p));
			// The edit button appears only when the editor has not already opened the question for
			// editing.
			if (p.getElementById("toolbarForm:edit") != null)
				p = click(w, p, "toolbarForm:edit");
			// Clicking "insert answer" once must leave only one answer, because the new question
			// already has one; there must be no row at index 1.
			p = click(w, p, "questionFormEdit:insAnswer");
			assertNull(p.getElementById("questionFormEdit:subQuest:0:answers:1:selAnswer"), "Antwort + gibt eine Antwort");
			typeIn(w, p, "questionFormEdit:qName", "Ohm");
			org.htmlunit.html.HtmlTextArea t = p.getHtmlElementById("questionFormEdit:text0");
			// The text is sent when the area loses focus, so focus, setText and blur must come in
			// this order.
			t.focus();
			t.setText("Die Spannung U = {R} * {I} ist gesucht.");
			t.blur();
			p = current(w);
			typeIn(w, p, ":0:answerText", "R*I");
			typeIn(w, p, ":0:einheit", "V");
			p = click(w, p, "questionFormEdit:save");
			assertEquals("Ohm", query("SELECT NAME FROM question WHERE ID = ?", qid), msg(p));
			// The placeholders {R} and {I} in the text give two dataset definitions.
			assertEquals(2L, ((Number) query("SELECT count(*) FROM datasetDefinition WHERE idParent = ?", qid)).longValue(), msg(p));
			assertEquals(1, antworten(qid));

			// A definition of P in the calculation field, saved before the calculation runs on it.
			typeIn(w, p, "questionFormEdit:maxima", "P: R*I^2;");
			p = click(w, p, "questionFormEdit:save");
			p = click(w, p, "questionFormEdit:onMaxima");
			assertFalse(text(p, "maximaForm:maximaResult").isEmpty(), msg(p));
			p = click(w, p, "questionFormEdit:kontrolle");

			// Vorschau mit einem Datensatz: einmal falsch, dann mit der gezeigten Lösung richtig beantwortet
			p = click(w, p, "questionFormEdit:ergebnis");
			assertFalse(msg(p).contains("kann nicht berechnet werden"), msg(p));
			p = click(w, setText(p, "vorschauForm:sqs:0:eingabe", "1 V"), "vorschauForm:antwort");
			// The solution is read from the page, so the second answer uses whatever values the
			// preview drew.
			String loesung = ((HtmlElement) p.getFirstByXPath("//span[contains(@class,'loesung')]")).asNormalizedText().trim();
			assertTrue(text(p, "vorschauForm:punkte").trim().startsWith("0"), text(p, "vorschauForm:bewertung") + " / " + loesung);
			// The preview is opened again before the solution is entered, so the same question is
			// answered afresh.
			p = click(w, p, "questionFormEdit:ergebnis");
			p = click(w, setText(p, "vorschauForm:sqs:0:eingabe", loesung), "vorschauForm:antwort");
			assertTrue(text(p, "vorschauForm:punkte").trim().startsWith("1"), text(p, "vorschauForm:bewertung") + " / " + loesung);

			// load.jsf öffnet die Frage im Editor
			HtmlPage l = w.getPage(base + "load.jsf?questID=" + qid);
			assertTrue(path(l).endsWith("makeLetto/edit.jsf"), l.getUrl().toString());
		}
	}

	static int antworten(Object qid) throws Exception {
		// Counts the answers of every subquestion of the question.
		return count("SELECT count(*) FROM answer a JOIN subquestion s ON a.idAnswer = s.ID WHERE s.parent_id = ?", qid);
	}

	/** what inhalt gives for the question Ohm of teacherCreatesCalculatedQuestionAndCalculatesIt */
	static final String OHM = "1 1 2 Die Spannung U = {R} * {I} ist gesucht.";

	/** texts, answers and datasets of the question and its text */
	static String inhalt(Object qid) throws Exception {
		// Format: texts, answers, dataset definitions, then the first text. For Ohm this gives 1 1
		// 2 followed by the text, as in OHM.
		return count("SELECT count(*) FROM moodleText WHERE idQuestion = ?", qid) + " " + antworten(qid) + " "
				+ count("SELECT count(*) FROM datasetDefinition WHERE idParent = ?", qid) + " "
				+ query("SELECT TEXT FROM moodleText WHERE idQuestion = ? AND moodleTexte_ORDER = 0", qid);
	}

	/** the editor again after a download, and the file of the download */
	static HtmlPage herunterladen(WebClient w, HtmlPage p, String id, File f) throws Exception {
		// Writes the bytes of the response to the button click into f. The download leaves a
		// non-editor page in the window, so the editor is loaded again and its scripts are
		// awaited.
		Files.write(f.toPath(), p.getHtmlElementById(id).click().getWebResponse().getContentAsStream().readAllBytes());
		p = w.getPage(base + "makeLetto/edit.jsf");
		w.waitForBackgroundJavaScriptStartingBefore(3000);
		return p;
	}

	static HtmlPage importiere(WebClient w, HtmlPage p, File f) throws Exception {
		// As with the upload, setting the file sends nothing; the change event starts the import.
		// The returned page holds the import's confirmation dialog if one opens.
		HtmlFileInput in = p.getHtmlElementById("importForm:importCat_input");
		in.setFiles(f);
		in.fireEvent("change");
		return current(w);
	}

	/** the editor on the question of this name in Zahlen, in edit mode */
	static HtmlPage frage(WebClient w, String name) throws Exception {
		HtmlPage p = select(w, editor(w, "l-test", "geheim"), "Zahlen");
		// Picks the row whose first cell is exactly the name. If several rows match, as after test
		// 5 with two Ohms, the first one is taken.
		p = click(w, (HtmlElement) p.getFirstByXPath("//tbody[@id='questionListForm:questions_data']/tr[td[1][normalize-space(.)='" + name + "']]/td[1]"));
		// The edit button is clicked only when the question did not open in edit mode.
		return p.getElementById("toolbarForm:edit") != null ? click(w, p, "toolbarForm:edit") : p;
	}

	/** the question text typed in, sent when the text area is left */
	static HtmlPage schreibe(WebClient w, HtmlPage p, String text) throws Exception {
		// Same order as in test 3: focus, text, then blur to send the change.
		org.htmlunit.html.HtmlTextArea t = p.getHtmlElementById("questionFormEdit:text0");
		t.focus();
		t.setText(text);
		t.blur();
		return current(w);
	}

	@Test
	@Order(4)
	void categoryExportedAndImportedBackLeavesTheOriginal() throws Exception {
		Object qid = query("SELECT ID FROM question WHERE NAME = 'Ohm' AND idCategory = ?", catId("Zahlen"));
		try (WebClient w = browser()) {
			File f = File.createTempFile("export", ".lto");
			// Exports Zahlen, imports the file into its parent l-test and confirms. The copy
			// becomes a sibling named "Zahlen_".
			HtmlPage p = herunterladen(w, select(w, editor(w, "l-test", "geheim"), "Zahlen"), "tree:exportCat", f);
			p = importiere(w, select(w, p, "l-test"), f);
			p = click(w, p, "impCatForm:impOK");
			Object kopie = query("SELECT q.ID FROM question q JOIN category c ON q.idCategory = c.ID WHERE c.NAME = 'Zahlen_' AND q.NAME = 'Ohm'");
			assertNotNull(kopie, msg(p));
			// Both the original and the copy keep one text, one answer and two datasets with the
			// same text.
			assertEquals(OHM, inhalt(qid));
			assertEquals(OHM, inhalt(kopie));
		}
	}

	@Test
	@Order(5)
	void questionExportedAndImportedComesWithItsContent() throws Exception {
		Object zahlen = catId("Zahlen");
		Object qid = query("SELECT ID FROM question WHERE NAME = 'Ohm' AND idCategory = ?", zahlen);
		try (WebClient w = browser()) {
			File f = File.createTempFile("frage", ".lto");
			// Exports Ohm through the question list, selects Zahlen again in the reloaded editor
			// and imports the question there; no confirmation click follows.
			HtmlPage p = importiere(w, select(w, herunterladen(w, frage(w, "Ohm"), "questionListForm:exportQuestion", f), "Zahlen"), f);
			// The copy has the highest id among the Ohms in Zahlen.
			Object kopie = query("SELECT MAX(ID) FROM question WHERE NAME = 'Ohm' AND idCategory = ?", zahlen);
			assertNotEquals(qid, kopie, msg(p));
			assertEquals(OHM, inhalt(qid));
			assertEquals(OHM, inhalt(kopie));
		}
	}

	@Test
	@Order(6)
	void newVersionLeavesAFinishedAttemptOnTheOldText() throws Exception {
		// die Frage Version mit einem Bild in einem Test mit einem abgeschlossenen Versuch; l-test wird beim Speichern gefragt
		Object zahlen = catId("Zahlen");
		// questions_ORDER is set to the number of questions already in Zahlen, so Version is
		// listed last.
		sql("INSERT INTO question (ID, NAME, QUESTIONTYPE, PUNKTE, USESYMBOLICMODE, ABZUG, MAXIMA, MAXIMADEFS, MD5, PLUGINS, idUser, idCategory, questions_ORDER) VALUES (910100, 'Version', 11, 1, 0, '', '', '', '', '', 900001, ?, ?)",
				zahlen, count("SELECT count(*) FROM question WHERE idCategory = ?", zahlen));
		sql("INSERT INTO moodleText (ID, TEXT, FORMAT, idQuestion, moodleTexte_ORDER) VALUES (910100, 'Alter Text', 'html', 910100, 0)");
		sql("INSERT INTO subquestion (ID, NAME, GRADE, MODE, SCHWIERIGKEIT, parent_id, subQuestions_ORDER) VALUES (910100, 'Q1', 1, 2, 1, 910100, 0)");
		// The image's key is the literal '910100', and the moodleFile row below refers to it.
		sql("INSERT INTO images (MD5, INHALT, EXTENSION, IDUSER, revNr) VALUES ('910100', ?, 'png', 0, 0)", Base64.getEncoder().encodeToString(Files.readAllBytes(EditorDialogsIT.png().toPath())));
		sql("INSERT INTO moodleFile (ID, FILENAME, FILEEXTENTION, TAGALT, TAGTITLE, TAGWIDTH, TAGHEIGHT, TAGSTYLE, BREITE, idMoodleText, idImage) VALUES (910100, 'alt.png', 'png', '', '', '', '', '', 100, 910100, '910100')");
		// A test, its group and its test question on Version, then a finished attempt with one
		// detail, answer and subquestion answer. Together these make the editor ask before it
		// changes the question.
		sql("INSERT INTO tests (ID, ERLAUBTEVERSUCHE, FIXREIHENFOLGE, GEWICHTUNG, TESTDATUM) VALUES (910100, 0, 1, 1, NOW())");
		sql("INSERT INTO testGruppe (ID, GRUPPENNAME, idTest, testGruppe_ORDER) VALUES (910100, 'Gruppe 1', 910100, 0)");
		sql("INSERT INTO testFrage (ID, POINTS, idQuestion, idTestGruppe, testFragen_ORDER) VALUES (910100, 1, 910100, 910100, 0)");
		sql("INSERT INTO testVersuch (ID, idTest, idUser, FINISHED) VALUES (910100, 910100, 900001, 1)");
		sql("INSERT INTO testDetails (ID, idTestVersuch, question, testDetails_ORDER) VALUES (910100, 910100, 910100, 0)");
		sql("INSERT INTO testAntwort (ID, idTestDetail, EINGABE, TIMESTAMP) VALUES (910100, 910100, '1', NOW())");
		sql("INSERT INTO testAnswerSubQuestion (ID, idTestAntwort, idSubQuestion, ANSWER) VALUES (910100, 910100, 910100, '1')");
		// The setting questChangeTestSolved for user 900001 makes the save ask first. It is
		// removed in the finally block so later tests save without the dialog.
		sql("INSERT INTO configUser (ID, idUser, NAME, TEXT, TYP) VALUES (910100, 900001, 'questChangeTestSolved', '1', 1)");
		try (WebClient w = browser()) {
			HtmlPage p = click(w, schreibe(w, frage(w, "Version"), "Neuer Text"), "questionFormEdit:save");
			// forceSplit keeps the old version for the finished attempt and saves the change as
			// the current one.
			click(w, p, "confSaveQuestionForm:forceSplit");
		} finally {
			sql("DELETE FROM configUser WHERE ID = 910100");
		}
		Object alt = query("SELECT idQuestion FROM testFrage WHERE ID = 910100");
		// The test question now points to a new question row that holds the old version.
		assertNotEquals(910100L, ((Number) alt).longValue());
		assertEquals("Alter Text", query("SELECT TEXT FROM moodleText WHERE idQuestion = ?", alt));
		// The old version keeps the picture of its text.
		assertEquals("alt.png", query("SELECT FILENAME FROM moodleFile f JOIN moodleText m ON f.idMoodleText = m.ID WHERE m.idQuestion = ?", alt));
		// The old version has no category, so it leaves the category tree.
		assertNull(query("SELECT idCategory FROM question WHERE ID = ?", alt));
		// The new text stays on question 910100, which remains in Zahlen.
		assertEquals("Neuer Text", query("SELECT TEXT FROM moodleText WHERE idQuestion = 910100"));
		assertEquals(zahlen, query("SELECT idCategory FROM question WHERE ID = 910100"));
	}

	static int bilder(HtmlPage p, String id) {
		// Counts PNG data URIs in the element's markup. The split limit −1 keeps trailing empty
		// parts, so the count stays right when the markup ends with a match. For example,
		// "x<img…a<img…" splits into 3 parts, giving 2.
		return p.getHtmlElementById(id).asXml().split("<img src=\"data:image/png;base64,", -1).length - 1;
	}

	@Test
	@Order(7)
	void previewShowsAnImageTagAndAPlotPluginAsImages() throws Exception {
		// Stores a plot plugin named Plugin1 on Version directly. [PIG Plugin1] in the text below
		// then shows its graphic.
		sql("UPDATE question SET PLUGINS = '[PI Plugin1 Plot \"f(x)=x^2\"]' WHERE ID = 910100");
		try (WebClient w = browser()) {
			HtmlPage p = EditorDialogsIT.upload(w, click(w, frage(w, "Version"), "filesOpen:open"), EditorDialogsIT.png());
			p = schreibe(w, p, "Bild [IMG0] und Plot [PIG Plugin1]");
			p = click(w, p, "questionFormEdit:save");
			p = click(w, p, "questionFormEdit:ergebnis");
			// The result preview shows two PNGs: the uploaded picture and the plugin's plot.
			assertEquals(2, bilder(p, "vorschauForm:frageText"), msg(p));
			p = click(w, p, "toolbarForm:preview");
			assertEquals(2, bilder(p, "previewForm:qText"), msg(p));
		}
	}

	@Test
	@Order(8)
	void fileDeletedLeavesTheTagsOfTheOthersRight() throws Exception {
		// Removes Version's files so that the two uploads below become [IMG0] and [IMG1].
		sql("DELETE FROM moodleFile WHERE idMoodleText IN (SELECT ID FROM moodleText WHERE idQuestion = 910100)");
		// a is 20×10 with one red pixel and b is 30×10 and all black, so their Base64 texts
		// differ.
		File a = EditorDialogsIT.png(), b = File.createTempFile("bild", ".png");
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", b);
		try (WebClient w = browser()) {
			HtmlPage p = EditorDialogsIT.upload(w, EditorDialogsIT.upload(w, click(w, frage(w, "Version"), "filesOpen:open"), a), b);
			p = schreibe(w, p, "Bild [IMG0] und [IMG1]");
			// die erste Datei, in der Liste gewählt, steht in der Vorschau
			p = click(w, (HtmlElement) p.getFirstByXPath("//tbody[@id='filesForm:fileList_data']/tr[1]/td[2]"));
			// Row 0, the first file (a), is shown and then deleted. b is what should remain in the
			// dialog and in the preview.
			p = click(w, click(w, p, "filesForm:fileList:0:show"), "filesForm:fileList:0:delete");
			String b64 = Base64.getEncoder().encodeToString(Files.readAllBytes(b.toPath()));
			assertTrue(p.getHtmlElementById("filesForm:img").asXml().contains(b64), "Dialog zeigt das verbliebene Bild");
			assertTrue(p.getHtmlElementById("imgPrevForm:img").asXml().contains(b64), "die Vorschau zeigt das verbliebene Bild");
			p = click(w, p, "questionFormEdit:save");
		}
		String t = (String) query("SELECT TEXT FROM moodleText WHERE idQuestion = 910100");
		// After the delete, b's tag [IMG1] is renumbered to [IMG0], and no [IMG1] is left in the
		// text.
		assertTrue(t.endsWith("und [IMG0]") && !t.contains("[IMG1]"), t);
		// Only b's file remains on Version's text.
		assertEquals(b.getName(), query("SELECT FILENAME FROM moodleFile f JOIN moodleText m ON f.idMoodleText = m.ID WHERE m.idQuestion = 910100"));
	}

	@Test
	@Order(9)
	void categoryQuestionEditedWhileATestIsChosenLeavesTheTestQuestion() throws Exception {
		// Version gehört niemandem wie jede importierte Frage; ihr Test (910100, mit der alten Version) steht in der Klasse 1E
		sql("UPDATE question SET idUser = 0 WHERE ID = 910100");
		sql("INSERT INTO klasse (ID, NAME, JAHRGANG, SCHULSTUFE, idSchuljahr) VALUES (910000, '1E', 1, 9, ?)", schuljahr());
		sql("INSERT INTO gegenstand (ID, NAME, KUERZEL) VALUES (910000, 'Editor', 'ED')");
		sql("INSERT INTO lehrerKlasse (ID, idKlasse, idGegenstand, idUser) VALUES (910000, 910000, 910000, 900001)");
		sql("INSERT INTO activitytype (ID, DESCRIPTION) SELECT 910000, 'Test' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM activitytype WHERE DESCRIPTION = 'Test')");
		// The activity takes the smallest id among the activity types described as 'Test'. It puts
		// test 910100 into the course of user 900001, where the test tree shows it.
		sql("INSERT INTO activity (ID, NAME, VISIBLE, idLehrerKlasse, idTest, activities_ORDER, idActivityType) SELECT 910100, 'Versionstest', 1, 910000, 910100, 0, MIN(ID) FROM activitytype WHERE DESCRIPTION = 'Test'");
		// Since test 6, the test question points to the old version; it must still point there
		// after the save.
		Object alt = query("SELECT idQuestion FROM testFrage WHERE ID = 910100");
		try (WebClient w = browser()) {
			// Selects Zahlen, chooses Versionstest in the test tree, then selects Zahlen again.
			// The question is thus edited from the category while the test stays chosen.
			HtmlPage p = select(w, imTestbaum(w, select(w, editor(w, "l-test", "geheim"), "Zahlen"), "Versionstest"), "Zahlen");
			p = click(w, (HtmlElement) p.getFirstByXPath("//tbody[@id='questionListForm:questions_data']/tr[td[1][normalize-space(.)='Version']]/td[1]"));
			if (p.getElementById("toolbarForm:edit") != null)
				p = click(w, p, "toolbarForm:edit");
			p = click(w, schreibe(w, p, "Geänderter Text"), "questionFormEdit:save");
		}
		assertEquals(alt, query("SELECT idQuestion FROM testFrage WHERE ID = 910100"));
		// The category question itself takes the new text; no dialog splits it.
		assertEquals("Geänderter Text", query("SELECT TEXT FROM moodleText WHERE idQuestion = 910100"));
	}

	/** Chooses the last node of the path below the course ED of the class 1E in the test tree, opening its parents. */
	static HtmlPage imTestbaum(WebClient w, HtmlPage p, String... pfad) throws Exception {
		String knoten = "//*[@id='treeTests:testTree']//span[contains(@class,'ui-treenode-label') and normalize-space(.)='";
		// Opens the school year (its name with '/' replaced by '-'), then class 1E, then course
		// ED. Each toggler is found as a sibling of the label through "..".
		for (String n : new String[] { ((String) query("SELECT NAME FROM schuljahr WHERE ID = ?", schuljahr())).replace('/', '-'), "1E", "ED" })
			p = click(w, (HtmlElement) p.getFirstByXPath(knoten + n + "']/../span[contains(@class,'ui-tree-toggler')]"));
		// Opens every node of the path except the last, which is then clicked as a label to choose
		// it.
		for (int i = 0; i < pfad.length - 1; i++)
			p = click(w, (HtmlElement) p.getFirstByXPath(knoten + pfad[i] + "']/../span[contains(@class,'ui-tree-toggler')]"));
		return click(w, (HtmlElement) p.getFirstByXPath(knoten + pfad[pfad.length - 1] + "']"));
	}

	@Test
	@Order(10)
	void subquestionModeChangedKeepsTheInputTypedBefore() throws Exception {
		try (WebClient w = browser()) {
			// The typed name is not sent yet. The mode change triggers a request, and the field
			// must come back still holding the typed value.
			HtmlPage p = typeIn(w, frage(w, "Version"), "questionFormEdit:qName", "Getippt");
			HtmlSelect s = p.getHtmlElementById("questionFormEdit:subQuest:0:sqMode");
			// Selecting an option through HtmlUnit fires the select's change, so the page is taken
			// from the window afterwards.
			s.setSelectedAttribute(s.getOptionByText("text"), true);
			p = current(w);
			assertEquals("Getippt", ((HtmlInput) p.getHtmlElementById("questionFormEdit:qName")).getValue());
		}
	}

	@Test
	@Order(11)
	void answerAddedAfterASaveGoesToTheSelectedAnswersSubquestion() throws Exception {
		try (WebClient w = browser()) {
			// Selects answer 0 of subquestion 0, then saves. After the save, the selection must
			// still lead the new answer into that subquestion.
			HtmlPage p = click(w, click(w, frage(w, "Ohm"), "questionFormEdit:subQuest:0:answers:0:selAnswer"), "questionFormEdit:save");
			p = click(w, p, "questionFormEdit:insAnswer");
			// The inserted answer appears as index 1 in subquestion 0.
			assertNotNull(p.getElementById("questionFormEdit:subQuest:0:answers:1:selAnswer"), msg(p));
		}
	}

	/** the cell of the test question list in row and column, counted from 1 */
	static HtmlElement zelle(HtmlPage p, int zeile, int spalte) {
		// Cells of the chosen test's question list, counting from 1 as XPath does.
		return p.getFirstByXPath("//tbody[@id='questionListForm:testquestions_data']/tr[" + zeile + "]/td[" + spalte + "]");
	}

	@Test
	@Order(12)
	void chosenTestListsItsQuestionsAndTheChosenOneIsShownAndRemoved() throws Exception {
		// Versionstest: die alte Version (1 Punkt), Ohm (2), Version (3)
		sql("INSERT INTO testFrage (ID, POINTS, idQuestion, idTestGruppe, testFragen_ORDER) VALUES (910101, 2, ?, 910100, 1), (910102, 3, 910100, 910100, 2)",
				query("SELECT ID FROM question WHERE NAME = 'Ohm' AND idCategory = ?", catId("Zahlen")));
		try (WebClient w = browser()) {
			HtmlPage p = editor(w, "l-test", "geheim");
			// Switches to preview mode if the editor offers it, so that choosing a test question
			// shows it in the preview.
			if (p.getElementById("toolbarForm:preview") != null)
				p = click(w, p, "toolbarForm:preview");
			p = imTestbaum(w, p, "Versionstest");
			assertEquals("Version Ohm Version", p.getByXPath("//tbody[@id='questionListForm:testquestions_data']/tr/td[1]").stream()
					.map(e -> ((HtmlElement) e).asNormalizedText()).reduce((a, b) -> a + " " + b).get());
			// Choosing the test shows its first question, the old version named Version.
			assertEquals("Version", text(p, "previewForm:qHeader"));
			p = click(w, zelle(p, 2, 1));
			assertEquals("Ohm", text(p, "previewForm:qHeader"));
			// Deletes the chosen question, Ohm (910101), leaving two rows.
			p = click(w, p, "treeTests:delFrage");
			assertEquals(2, p.getByXPath("//tbody[@id='questionListForm:testquestions_data']/tr").size(), msg(p));
		}
		assertEquals(0, count("SELECT count(*) FROM testFrage WHERE ID = 910101"));
		assertEquals(2, count("SELECT count(*) FROM testFrage WHERE idTestGruppe = 910100"));
	}

	@Test
	@Order(13)
	void groupedTestQuestionsGetTheHigherPoints() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = imTestbaum(w, editor(w, "l-test", "geheim"), "Versionstest");
			// Clicks row 1, then ctrl-clicks row 2 (click(shift, ctrl, alt)), so both Versions,
			// 910100 and 910102, are chosen.
			zelle(p, 1, 1).click();
			p = current(w);
			zelle(p, 2, 1).click(false, true, false);
			p = click(w, current(w), "questionListForm:groupTq");
			// Grouping gives both rows the higher points, 3. The sum counts a group once, so it is
			// 3.0.
			assertEquals("Summe: 3.0", text(p, "questionListForm:ptsGes"), msg(p));
		}
		assertEquals(3.0, ((Number) query("SELECT POINTS FROM testFrage WHERE ID = 910100")).doubleValue());
		// Both rows share the same GRUPPEVONFRAGEN_ID after grouping.
		assertEquals(query("SELECT GRUPPEVONFRAGEN_ID FROM testFrage WHERE ID = 910100"), query("SELECT GRUPPEVONFRAGEN_ID FROM testFrage WHERE ID = 910102"));
	}

	@Test
	@Order(14)
	void pointsEditedInARowAreSavedForItsGroup() throws Exception {
		try (WebClient w = browser()) {
			// Clicking row 1, column 3 opens that row's points input.
			HtmlPage p = click(w, zelle(imTestbaum(w, editor(w, "l-test", "geheim"), "Versionstest"), 1, 3));
			HtmlInput tp = p.getHtmlElementById("questionListForm:testquestions:0:tp");
			tp.setValue("4");
			// Clicking the sum sends the typed points.
			p = click(w, p, "questionListForm:ptsGes");
			assertEquals("Summe: 4.0", text(p, "questionListForm:ptsGes"), msg(p));
			// Row 2 shows 4.0 as well, since points apply to the whole group.
			assertEquals("4.0", ((HtmlInput) p.getHtmlElementById("questionListForm:testquestions:1:tp")).getValue(), "die Liste bleibt mit den Punkten der Gruppe");
		}
		// Both grouped rows of the test group are stored with 4 points.
		assertEquals(2, count("SELECT count(*) FROM testFrage WHERE idTestGruppe = 910100 AND POINTS = 4"));
	}

	@Test
	@Order(15)
	void refusedPointsLeaveTheirMessageOnThePage() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = click(w, zelle(imTestbaum(w, editor(w, "l-test", "geheim"), "Versionstest"), 1, 3));
			((HtmlInput) p.getHtmlElementById("questionListForm:testquestions:0:tp")).setValue("drei");
			p = click(w, p, "questionListForm:ptsGes");
			assertTrue(msg(p).contains("'drei'"), msg(p));
		}
	}

	@Test
	@Order(16)
	void bereichPercentChangedGivesTheLastBereichTheRest() throws Exception {
		// Two sections below group 910100 with 40 and 60 percent. Theorie is changed first, and
		// Praxis is the last section.
		sql("INSERT INTO testGruppe (ID, GRUPPENNAME, PROZENTBEREICH, PARENT_ID) VALUES (910110, 'Theorie', 40, 910100), (910111, 'Praxis', 60, 910100)");
		try (WebClient w = browser()) {
			HtmlPage p = imTestbaum(w, editor(w, "l-test", "geheim"), "Versionstest", "Theorie");
			((HtmlInput) p.getHtmlElementById("questionListForm:prozentBereich")).setValue("30");
			click(w, p, "questionListForm:saveProzent");
		}
		assertEquals(30.0, ((Number) query("SELECT PROZENTBEREICH FROM testGruppe WHERE ID = 910110")).doubleValue());
		// Praxis gets the rest: 100 − 30 = 70.
		assertEquals(70.0, ((Number) query("SELECT PROZENTBEREICH FROM testGruppe WHERE ID = 910111")).doubleValue());
		// mehr als 100 % in den anderen Bereichen: nur die Meldung, der letzte Bereich bleibt
		try (WebClient w = browser()) {
			HtmlPage p = imTestbaum(w, editor(w, "l-test", "geheim"), "Versionstest", "Theorie");
			((HtmlInput) p.getHtmlElementById("questionListForm:prozentBereich")).setValue("120");
			p = click(w, p, "questionListForm:saveProzent");
			assertTrue(msg(p).contains("100%"), msg(p));
		}
		assertEquals(70.0, ((Number) query("SELECT PROZENTBEREICH FROM testGruppe WHERE ID = 910111")).doubleValue());
	}

	@Test
	@Order(17)
	void testWithoutGroupsAndItsFolderAreDeleted() throws Exception {
		// The 'Folder' type is added only when missing. Both activities below take the smallest id
		// among their described types.
		sql("INSERT INTO activitytype (ID, DESCRIPTION) SELECT 910001, 'Folder' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM activitytype WHERE DESCRIPTION = 'Folder')");
		sql("INSERT INTO activity (ID, NAME, VISIBLE, idLehrerKlasse, activities_ORDER, idActivityType) SELECT 910121, 'Ordner', 1, 910000, 1, MIN(ID) FROM activitytype WHERE DESCRIPTION = 'Folder'");
		sql("INSERT INTO tests (ID, ERLAUBTEVERSUCHE, FIXREIHENFOLGE, GEWICHTUNG, TESTDATUM) VALUES (910120, 0, 1, 1, NOW())");
		// The test has no groups and lies inside the folder Ordner.
		sql("INSERT INTO activity (ID, NAME, VISIBLE, idParentFolder, idTest, activities_ORDER, idActivityType) SELECT 910120, 'Ohne Gruppen', 1, 910121, 910120, 0, MIN(ID) FROM activitytype WHERE DESCRIPTION = 'Test'");
		try (WebClient w = browser()) {
			// der Test, dann der nun leere und gewählte Ordner
			HtmlPage p = click(w, imTestbaum(w, editor(w, "l-test", "geheim"), "Ordner", "Ohne Gruppen"), "questionListForm:delSelected");
			assertEquals(0, count("SELECT count(*) FROM tests WHERE ID = 910120"), msg(p));
			// After the test is deleted, the folder stays selected and is now empty, so a second
			// delete removes it.
			p = click(w, p, "questionListForm:delSelected");
			assertEquals(0, count("SELECT count(*) FROM activity WHERE ID IN (910120, 910121)"), msg(p));
		}
	}

	@Test
	@Order(18)
	void pointsSetWhileTheQuestionAwaitsItsSaveAreSetAfterTheDialog() throws Exception {
		// Ohm im Punktetest und in einem abgeschlossenen Versuch eines anderen Tests: vor dem Setzen der Punkte fragt der Editor nach
		Object ohm = query("SELECT MIN(ID) FROM question WHERE NAME = 'Ohm' AND idCategory = ?", catId("Zahlen"));
		// Ohm is in two tests. Only 910140 has a finished attempt, and only 910130 (Punktetest)
		// gets an activity in course ED.
		sql("INSERT INTO tests (ID, ERLAUBTEVERSUCHE, FIXREIHENFOLGE, GEWICHTUNG, TESTDATUM) VALUES (910130, 0, 1, 1, NOW()), (910140, 0, 1, 1, NOW())");
		sql("INSERT INTO testGruppe (ID, GRUPPENNAME, idTest, testGruppe_ORDER) VALUES (910130, 'Gruppe 1', 910130, 0), (910140, 'Gruppe 1', 910140, 0)");
		sql("INSERT INTO testFrage (ID, POINTS, idQuestion, idTestGruppe, testFragen_ORDER) VALUES (910130, 1, ?, 910130, 0), (910140, 1, ?, 910140, 0)", ohm, ohm);
		sql("INSERT INTO testVersuch (ID, idTest, idUser, FINISHED) VALUES (910140, 910140, 900001, 1)");
		sql("INSERT INTO testDetails (ID, idTestVersuch, question, testDetails_ORDER) VALUES (910140, 910140, 910140, 0)");
		sql("INSERT INTO activity (ID, NAME, VISIBLE, idLehrerKlasse, idTest, activities_ORDER, idActivityType) SELECT 910130, 'Punktetest', 1, 910000, 910130, 1, MIN(ID) FROM activitytype WHERE DESCRIPTION = 'Test'");
		// As in test 6, this setting makes saving ask first. It is removed in the finally block.
		sql("INSERT INTO configUser (ID, idUser, NAME, TEXT, TYP) VALUES (910130, 900001, 'questChangeTestSolved', '1', 1)");
		try (WebClient w = browser()) {
			// Choosing Punktetest shows its only question, Ohm.
			HtmlPage p = imTestbaum(w, editor(w, "l-test", "geheim"), "Punktetest");
			if (p.getElementById("toolbarForm:edit") != null)
				p = click(w, p, "toolbarForm:edit");
			// The changed text is not yet saved when the points are set, so setting the points
			// first opens the save dialog.
			p = click(w, setText(schreibe(w, p, "Geänderter Text"), "treeTests:punkte", "5"), "treeTests:setPunkte");
			// resetQuestion closes the dialog, and the points of 5 are applied afterwards, as
			// checked below.
			click(w, p, "confSaveTestQuestionForm:resetQuestion");
		} finally {
			sql("DELETE FROM configUser WHERE ID = 910130");
		}
		assertEquals(5.0, ((Number) query("SELECT POINTS FROM testFrage WHERE ID = 910130")).doubleValue());
	}
}

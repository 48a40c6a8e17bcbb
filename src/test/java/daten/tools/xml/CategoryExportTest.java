/*
 * Writes a small category tree to .lto and to Moodle XML, then reads both back with XMLfileLTO,
 * which also takes a bare Moodle <quiz> root. kategorie builds Zahlen with the question Ohm and
 * the subcategory Brüche holding Kürzen. hinUndZurueck wraps the toLettoXML output in a <letto>
 * envelope and parses it again.
 */
package daten.tools.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import daten.database.Category;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.Score;
import daten.database.SubQuestion;
import plugins.PluginFrage;

/** Export of a category as .lto (as Tree.exportCategory writes it) and as Moodle XML, and the import of both. */
class CategoryExportTest {

	static Category kategorie() throws Exception {
		Category root = new Category();
		// The root only anchors the tree, and the category returned is Zahlen, so each export
		// starts one level below the root.
		Category c = root.addCategory("Zahlen", root, true);
		Question q = new Question(QuestionType.MoodleCalculated);
		q.setName("Ohm");
		c.addQuestion(q);
		Category sub = c.addCategory("Brüche", c, true);
		Question q2 = new Question(QuestionType.MoodleMultichoice);
		q2.setName("Kürzen");
		sub.addQuestion(q2);
		return c;
	}

	/** c as .lto written and read back */
	static Category hinUndZurueck(Category c) throws Exception {
		Vector<String> xml = new Vector<>();
		// The header names the file version and the database info; toLettoXML appends the elements
		// of the category between this header and the closing tag.
		xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\"" + XMLfile.FILEVERSION.LETTO_XML_V1 + "\" databaseinfo=\"sql\">\n");
		c.toLettoXML(xml, 1);
		xml.add("</letto>\n");
		return (Category) XMLfileLTO.loadXML(new BufferedReader(new StringReader(String.join("", xml))), new XMLconfig());
	}

	@Test
	void categoryGoesOutAndComesBackInBothFormats() throws Exception {
		Category c = hinUndZurueck(kategorie());
		assertEquals("Zahlen", c.getName());
		assertEquals("Ohm", c.getQuestions().get(0).getName());
		assertEquals(QuestionType.MoodleMultichoice, c.getCategories().get(0).getQuestions().get(0).getQuestionType());

		File f = File.createTempFile("export", ".xml");
		assertTrue(XMLfileMoodle.save(kategorie(), f.getPath(), "sql", new XMLconfig()));
		// The Moodle file is read through the same loader and comes back under a new root, so
		// Zahlen and then Brüche are looked up by name.
		Category root = (Category) XMLfileLTO.loadXML(Files.newBufferedReader(f.toPath()), new XMLconfig());
		Category zahlen = root.findSubCategory("Zahlen");
		assertEquals("Ohm", zahlen.getQuestions().get(0).getName());
		assertEquals("Kürzen", zahlen.findSubCategory("Brüche").getQuestions().get(0).getName());
		f.delete();
	}

	@Test
	void pluginSubquestionIsScoredByItsPluginAfterExportAndImport() throws Exception {
		Category root = new Category();
		Category c = root.addCategory("Zeit", root, true);
		c.addQuestion(new PluginFrage("Uhr", "", "10.5h").q);
		Question q = hinUndZurueck(c).getQuestions().get(0);
		// loadQuestion runs before the subquestions are read; the answer 10h+30min must score OK
		// against the solution 10.5h.
		q.loadQuestion(0, "");
		SubQuestion sq = q.getSubQuestions().get(0);
		sq.getAnswers().get(0).setServerTXT("10h+30min");
		assertEquals(Score.OK, q.score(null).subInfo.get(sq).status);
	}

	@Test
	void moodleFileWithARootWithoutAttributesIsImported() throws Exception {
		// so schreibt Moodle selbst die Wurzel: <quiz> ohne Attribute
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<quiz>\n<question type=\"category\"><category><text>$course$/Zahlen</text></category></question>\n</quiz>\n";
		Category root = (Category) XMLfileLTO.loadXML(new BufferedReader(new StringReader(xml)), new XMLconfig());
		assertNotNull(root.findSubCategory("Zahlen"));
	}
}

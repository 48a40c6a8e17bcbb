/*
 * Seeds rows into letto_cli with CommandLineTest's static sql helper and runs each main.update
 * program as a child JVM through run. It then checks that the rows meant for the program changed
 * and that a neighbouring row stayed. The database is shared with CommandLineTest and never
 * cleared, so each test seeds its own IDs, mostly in the 980xxx range. A few tests use fixed IDs
 * that the program is expected to act on: 2133585, 11760714, user 7 and 5540972.
 */
package main;

import static main.CommandLineTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The update programs of main.update, each run as the README runs it on rows seeded in letto_cli:
 * the rows it is meant for change, a row beside them stays.
 */
class UpdateProgramsTest {

	@BeforeAll
	static void database() throws Exception {
		CommandLineTest.database();
	}

	@Test
	void questionUpdateConvertsTheOldQuestionTypes() throws Exception {
		// Old types 19, 20, 10 and 21 are seeded. 19 becomes 22, 20 becomes 14, 10 becomes 11, and
		// 21 stays.
		sql("INSERT INTO question (ID, NAME, QUESTIONTYPE, MAXIMA) VALUES (980030, 'q19', 19, ''), (980031, 'q20', 20, ''), (980032, 'q10', 10, ''), (980033, 'q21', 21, '')");
		sql("INSERT INTO subquestion (ID, NAME, parent_id, subQuestions_ORDER, MODE, EINHEIT) VALUES (980034, 'a', 980032, 0, 0, 'V'), (980035, 'a', 980033, 0, 0, 'A')");
		// The Maxima text is bound as a parameter because it contains a newline.
		sql("INSERT INTO answer (ID, ANSWER, TEXT, MAXIMA, EINHEIT, idAnswer, answers_ORDER) VALUES (980036, 'x', '', ?, '', 980034, 0)", "a: 3\nx: a*2");
		String out = run("main.update.QuestionUpdate");
		assertTrue(out.contains("OK"), out);
		assertEquals(22, query("SELECT QUESTIONTYPE FROM question WHERE ID = 980030"));
		assertEquals(14, query("SELECT QUESTIONTYPE FROM question WHERE ID = 980031"));
		assertEquals(11, query("SELECT QUESTIONTYPE FROM question WHERE ID = 980032"));
		assertEquals(2, query("SELECT MODE FROM subquestion WHERE ID = 980034"));
		// die Maxima-Rechnung der Antwort wandert in die Frage, die Antwort behält den Namen
		assertEquals("a: 3\nx: a*2", query("SELECT MAXIMA FROM question WHERE ID = 980032"));
		assertEquals("x", query("SELECT MAXIMA FROM answer WHERE ID = 980036"));
		// The answer's empty unit is filled from its subquestion's EINHEIT.
		assertEquals("V", query("SELECT EINHEIT FROM answer WHERE ID = 980036"));
		assertEquals(21, query("SELECT QUESTIONTYPE FROM question WHERE ID = 980033"));
		// The subquestion of the type-21 question keeps mode 0, while the one under the former
		// type 10 gets mode 2.
		assertEquals(0, query("SELECT MODE FROM subquestion WHERE ID = 980035"));
	}

	@Test
	void updateAndUpdateDelSubquestionsKeepOnlyTheFirstSubquestion() throws Exception {
		// Types 11, 14 and 22 each get two subquestions ordered 0 and 1. Update must drop the
		// second of the first two questions and leave type 22 alone.
		sql("INSERT INTO question (ID, NAME, QUESTIONTYPE, MAXIMA) VALUES (980010, 'q1', 11, ''), (980015, 'q2', 14, ''), (980020, 'q3', 22, '')");
		sql("INSERT INTO subquestion (ID, NAME, parent_id, subQuestions_ORDER, MODE) VALUES (980011, 'a', 980010, 0, 2), (980012, 'b', 980010, 1, 2),"
				+ " (980016, 'a', 980015, 0, 4), (980017, 'b', 980015, 1, 4), (980021, 'a', 980020, 0, 2), (980022, 'b', 980020, 1, 2)");
		assertTrue(run("main.update.Update").contains("DB OK!"));
		assertNull(query("SELECT ID FROM subquestion WHERE ID = 980012"));
		assertNull(query("SELECT ID FROM subquestion WHERE ID = 980017"));
		// Puts back the deleted second subquestion so that UpdateDelSubquestions has something to
		// remove; it prints the question's name.
		sql("INSERT INTO subquestion (ID, NAME, parent_id, subQuestions_ORDER, MODE) VALUES (980012, 'b', 980010, 1, 2)");
		String out = run("main.update.UpdateDelSubquestions");
		assertTrue(out.contains("q1") && out.contains("Fertig!"), out);
		assertNull(query("SELECT ID FROM subquestion WHERE ID = 980012"));
		// The first subquestion stays attached to its question. The value is cast through Number
		// because query returns the driver's type.
		assertEquals(980010L, ((Number) query("SELECT parent_id FROM subquestion WHERE ID = 980011")).longValue());
		// eine Frage eines anderen Typs behält beide
		assertNotNull(query("SELECT ID FROM subquestion WHERE ID = 980022"));
	}

	@Test
	void updateAntwortTimeStampsAnswersWithoutTime() throws Exception {
		// Two rows without a time and one with a fixed time, which must come back unchanged.
		sql("INSERT INTO testAntwort (ID, TIMESTAMP) VALUES (980040, NULL), (980041, NULL), (980042, '2020-01-02 03:04:05')");
		run("main.update.UpdateAntwortTime");
		assertNotNull(query("SELECT TIMESTAMP FROM testAntwort WHERE ID = 980040"));
		assertNotNull(query("SELECT TIMESTAMP FROM testAntwort WHERE ID = 980041"));
		// Timestamp.toString adds ".0" for zero nanoseconds, hence the suffix.
		assertEquals("2020-01-02 03:04:05.0", query("SELECT TIMESTAMP FROM testAntwort WHERE ID = 980042").toString());
	}

	@Test
	void updateHexAndUpdateHexChangePluginMarkHexAndBinaryAnswers() throws Exception {
		// Both programs run on the same fixture; the message argument names the failing one.
		for (String program : new String[] { "main.update.UpdateHex", "main.update.UpdateHexChangePlugin" }) {
			// Old answers are deleted and the subquestion is replaced, which resets MODE to 0.
			// INSERT IGNORE keeps the question, so the second program must set everything again.
			sql("DELETE FROM answer WHERE ID BETWEEN 980052 AND 980054");
			sql("INSERT IGNORE INTO question (ID, NAME, QUESTIONTYPE, MAXIMA) VALUES (980050, 'h', 22, '')");
			sql("REPLACE INTO subquestion (ID, NAME, parent_id, subQuestions_ORDER, MODE) VALUES (980051, 'a', 980050, 0, 0)");
			sql("INSERT INTO answer (ID, ANSWER, TEXT, MAXIMA, EINHEIT, TOLERANCE, idAnswer, answers_ORDER) VALUES (980052, '0x1F', '', '', '', '5', 980051, 0),"
					+ " (980053, '0b101', '', '', '', '5', 980051, 1), (980054, '0xZZ', '', '', '', '5', 980051, 2)");
			run(program);
			// '0x1F' is marked hex with tolerance 0, and '0b101' is marked binary.
			assertEquals("=hex", query("SELECT EINHEIT FROM answer WHERE ID = 980052"), program);
			assertEquals("0", query("SELECT TOLERANCE FROM answer WHERE ID = 980052"), program);
			assertEquals("=bin", query("SELECT EINHEIT FROM answer WHERE ID = 980053"), program);
			assertEquals(2, query("SELECT MODE FROM subquestion WHERE ID = 980051"), program);
			// keine Zahl: bleibt
			assertEquals("5", query("SELECT TOLERANCE FROM answer WHERE ID = 980054"), program);
		}
	}

	@Test
	void dekKlasseDeletesItsClassOnly() throws Exception {
		// Only 2133585 must go, while 980060 stays.
		sql("INSERT INTO klasse (ID, NAME) VALUES (2133585, '1A'), (980060, '1B')");
		run("main.update.DekKlasse");
		assertNull(query("SELECT ID FROM klasse WHERE ID = 2133585"));
		assertNotNull(query("SELECT ID FROM klasse WHERE ID = 980060"));
	}

	@Test
	void addUserLKReplacesTheForeignTeachersOfItsCourse() throws Exception {
		sql("INSERT INTO klasse (ID, NAME) VALUES (980063, '2B')");
		sql("INSERT INTO user (ID, NAME, PASSWORT) VALUES (7, 'l-sieben', 'x'), (980061, 'l-alt', 'x')");
		// Two assignments in the same class each have a foreign-teacher entry for user 980061.
		sql("INSERT INTO lehrerKlasse (ID, idKlasse) VALUES (11760714, 980063), (980064, 980063)");
		sql("INSERT INTO katalog_fremdlehrer (ID, lkID, userID) VALUES (980062, 11760714, 980061), (980065, 980064, 980061)");
		String out = run("main.update.AddUserLK");
		assertTrue(out.contains("DEL OK") && out.contains("OK"), out);
		assertNull(query("SELECT ID FROM katalog_fremdlehrer WHERE ID = 980062"));
		// The entry for 11760714 is replaced by one naming user 7, and the entry of the other
		// assignment stays.
		assertEquals(7, query("SELECT userID FROM katalog_fremdlehrer WHERE lkID = 11760714"));
		assertNotNull(query("SELECT ID FROM katalog_fremdlehrer WHERE ID = 980065"));
	}

	@Test
	void updateBewertungDeletesTheGradingSchemesAndReportsTheFailedDefault() throws Exception {
		sql("INSERT INTO beurteilungsconfig (ID, NAME) VALUES (980070, 'a'), (980071, 'b')");
		sql("INSERT INTO beurtGruppenDef (ID, GRUPPE) VALUES (980072, 'g1'), (980073, 'g2')");
		sql("INSERT INTO beurteilungsartGlobal (ID) VALUES (980074)");
		String out = run("main.update.UpdateBewertung");
		// die Einfügebefehle des Standardschemas nennen Spalten, die die Tabelle nicht hat (GEWICHTUNGHUE), so wird es nie gespeichert
		assertTrue(out.contains("Fehler beim Import"), out);
		// count(*) comes back as a long, hence 0L. Both config rows and both group definitions are
		// gone, while the global row stays.
		assertEquals(0L, query("SELECT count(*) FROM beurteilungsconfig"));
		assertEquals(0L, query("SELECT count(*) FROM beurtGruppenDef"));
		assertNotNull(query("SELECT ID FROM beurteilungsartGlobal WHERE ID = 980074"));
	}

	@Test
	void updateMultichoiceFillsEmptyAnswerOrText() throws Exception {
		sql("INSERT INTO question (ID, NAME, QUESTIONTYPE, MAXIMA) VALUES (980080, 'mc', 11, '')");
		sql("INSERT INTO subquestion (ID, NAME, parent_id, subQuestions_ORDER, MODE) VALUES (980081, 'a', 980080, 0, 4)");
		// The answer rows cover three cases: ANSWER empty with TEXT 'A', TEXT empty with ANSWER
		// 'B', and both set to 'C' and 'D'. The empty side is filled from the other, and the full
		// row is printed with the question name.
		sql("INSERT INTO answer (ID, ANSWER, TEXT, MAXIMA, idAnswer, answers_ORDER) VALUES (980082, '', 'A', '', 980081, 0), (980083, 'B', '', '', 980081, 1), (980084, 'C', 'D', '', 980081, 2)");
		String out = run("main.update.UpdateMultichoice");
		assertTrue(out.contains("C --- D --- mc") && out.contains("Korrektur OK"), out);
		assertEquals("A", query("SELECT ANSWER FROM answer WHERE ID = 980082"));
		assertEquals("B", query("SELECT TEXT FROM answer WHERE ID = 980083"));
		assertEquals("C", query("SELECT ANSWER FROM answer WHERE ID = 980084"));
		assertEquals("D", query("SELECT TEXT FROM answer WHERE ID = 980084"));
	}

	@Test
	void updatePluginAngabeRebuildsTheDatasetsWithoutUnits() throws Exception {
		sql("INSERT INTO question (ID, NAME, QUESTIONTYPE, MAXIMA) VALUES (980090, 'ds', 22, '')");
		// The text names {U} and {I}, but only U has a dataset, with unit V.
		sql("INSERT INTO moodleText (ID, TEXT, idQuestion, moodleTexte_ORDER) VALUES (980091, 'Spannung {U} und Strom {I}', 980090, 0)");
		sql("INSERT INTO datasetDefinition (ID, NAME, EINHEIT, idParent) VALUES (980092, 'U', 'V', 980090)");
		assertTrue(run("main.update.UpdatePluginAngabe").contains("**** Done *****"));
		assertEquals("", query("SELECT EINHEIT FROM datasetDefinition WHERE ID = 980092"));
		assertEquals("", query("SELECT EINHEIT FROM datasetDefinition WHERE NAME = 'I' AND idParent = 980090"));
	}

	@Test
	void einheitenAusAngabeRewritesThePluginTagsOfQuestionsWithPlugins() throws Exception {
		// The plugin definition is bound as a parameter because of its quotes. The second question
		// has no plugins but the same tag in its text.
		sql("INSERT INTO question (ID, NAME, QUESTIONTYPE, MAXIMA, PLUGINS) VALUES (980130, 'pi', 22, '', ?), (980132, 'ohne', 22, '', '')", "[PI P1 Wsr \"   ,R,C+R,,\"]");
		sql("INSERT INTO moodleText (ID, TEXT, idQuestion, moodleTexte_ORDER) VALUES (980131, 'Schaltung [PIA P1] fertig', 980130, 0), (980133, 'Text [PIA P1] bleibt', 980132, 0)");
		run("main.update.EinheitenAusAngabe");
		String text = (String) query("SELECT TEXT FROM moodleText WHERE ID = 980131");
		// The tag gains body text containing {R1} and a closing [/PIA], while the text around it
		// stays.
		assertTrue(text.startsWith("Schaltung [PIA P1]") && text.contains("[/PIA] fertig") && text.contains("{R1}"), text);
		assertEquals("Text [PIA P1] bleibt", query("SELECT TEXT FROM moodleText WHERE ID = 980133"));
	}

	@Test
	void updateTestAntwortenStoresTheSubquestionScoresOfEachAnswer() throws Exception {
		// 'zwei' has two subquestions of grade 1 and its test question is worth 4 points, so each
		// subquestion's SOLL is expected as 4 / 2 = 2. 'eine' has one subquestion and a test
		// question of 3 points.
		sql("INSERT INTO question (ID, NAME, QUESTIONTYPE, PUNKTE, MAXIMA) VALUES (980100, 'zwei', 22, 2, ''), (980110, 'eine', 22, 1, '')");
		sql("INSERT INTO subquestion (ID, NAME, parent_id, subQuestions_ORDER, MODE, GRADE) VALUES (980101, 'a', 980100, 0, 2, 1), (980102, 'b', 980100, 1, 2, 1), (980111, 'a', 980110, 0, 2, 1)");
		sql("INSERT INTO answer (ID, ANSWER, TEXT, MAXIMA, FRACTION, idAnswer, answers_ORDER) VALUES (980103, '3', '', '', 100, 980101, 0), (980104, '4', '', '', 100, 980102, 0), (980115, '1', '', '', 100, 980111, 0)");
		sql("INSERT INTO testFrage (ID, POINTS, idQuestion) VALUES (980105, 4, 980100), (980112, 3, 980110)");
		// Detail 980120 has no answer row.
		sql("INSERT INTO testDetails (ID, question) VALUES (980106, 980105), (980113, 980112), (980120, 980105)");
		sql("INSERT INTO testAntwort (ID, idTestDetail, EINGABE, Points, TIMESTAMP) VALUES (980107, 980106, '3;5', 0, NOW()), (980114, 980113, '1', 2, NOW())");
		assertTrue(run("main.update.UpdateTestAntworten").contains("DONE!"));
		// mehrere Unterfragen: neu beurteilt, Punkte auf die Punkte der Testfrage umgerechnet
		for (int sq : new int[] { 980101, 980102 })
			assertEquals(2.0, ((Number) query("SELECT max(SOLL) FROM testAnswerSubQuestion WHERE idTestAntwort = 980107 AND idSubQuestion = ?", sq)).doubleValue());
		// eine Unterfrage: Punkte der Testfrage und der Antwort
		assertEquals(3.0, ((Number) query("SELECT SOLL FROM testAnswerSubQuestion WHERE idTestAntwort = 980114")).doubleValue());
		// IST is the 2 stored in the answer row's Points.
		assertEquals(2.0, ((Number) query("SELECT IST FROM testAnswerSubQuestion WHERE idTestAntwort = 980114")).doubleValue());
	}

	@Test
	void addSchuleToUsersGivesUsersWithoutASchoolTheFirstAndUpdateTestGruppierungOnlyConnects() throws Exception {
		// INSERT IGNORE in case the ID exists. The expected school is the lowest ID in schule,
		// whichever row that is.
		sql("INSERT IGNORE INTO schule (ID, NAME) VALUES (980141, 'erste Schule')");
		sql("INSERT INTO user (ID, NAME, PASSWORT) VALUES (980140, 'ohne-schule', 'x')");
		assertTrue(run("main.update.AddSchuleToUsers").contains("DB OK!"));
		assertEquals(query("SELECT min(ID) FROM schule"), query("SELECT idSchule FROM user WHERE ID = 980140"));
		// UpdateTestGruppierung is checked only for DB OK and the absence of an exception.
		sql("INSERT INTO testDetails (ID) VALUES (5540972)");
		String out = run("main.update.UpdateTestGruppierung");
		assertTrue(out.contains("DB OK!") && !out.contains("Exception"), out);
	}
}

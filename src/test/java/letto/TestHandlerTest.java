package letto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import daten.database.Answer;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.SQMODE;
import daten.database.Score;
import daten.database.SubQuestion;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.tools.threads.LettoTimer;

/** The preview of a question (bean test) as the editor opens it, outside a server. */
class TestHandlerTest {

	/** Die Frage name mit einer berechneten Teilfrage, deren Lösung loesung ist, an einem Detail wie in der Vorschau */
	static TestDetail detail(String name, Answer loesung) {
		Question q = new Question(QuestionType.MoodleCalculated);
		q.setName(name);
		SubQuestion sq = new SubQuestion(q, loesung);
		sq.setMode(SQMODE.CALCULATED);
		q.getSubQuestions().add(sq);
		TestFrage f = new TestFrage();
		f.setQuestion(q);
		TestDetail d = new TestDetail();
		d.setFrage(f);
		d.setDataset("");
		d.setTestAntworten(new ArrayList<>());
		return d;
	}

	@Test
	void calculationPastTheTimeoutEndsAsErrorMessage() {
		TestDetail d = detail("Endlos", new Answer(null, "=infiniteloop(2)"));
		PrintStream out = System.out;
		ByteArrayOutputStream meldung = new ByteArrayOutputStream();
		long start = System.currentTimeMillis();
		try {
			// ohne JSF schreibt Msg die Meldung auf die Konsole
			System.setOut(new PrintStream(meldung, true));
			new TestHandler().selQuestion(d, false);
		} finally {
			System.setOut(out);
		}
		assertTrue(System.currentTimeMillis() - start < LettoTimer.getToCalcErgebnisTimer());
		assertTrue(meldung.toString().contains("Die Lösung der Frage Endlos kann nicht berechnet werden!"), meldung.toString());
	}

	@Test
	void answerInAnotherUnitThanTheForcedOneIsNotRight() {
		Answer loesung = new Answer(null, "=2.5 mA");
		TestDetail d = detail("Strom", loesung);
		loesung.setEinheit("=mA");
		TestHandler h = new TestHandler();
		h.selQuestion(d, false);
		h.getQ().getSubQuestions().get(0).getAnswers().get(0).setServerTXT("0.0025 A");
		h.antwort();
		assertEquals(Score.EINHEITENFEHLER, d.getLastAnswer().getBewertung());
		// a calculated input has no unit of its own, so it is not written in the forced unit either
		h.getQ().getSubQuestions().get(0).getAnswers().get(0).setServerTXT("5 mA/2");
		h.antwort();
		assertEquals(Score.EINHEITENFEHLER, d.getLastAnswer().getBewertung());
	}

	@Test
	void rightAnswerOfAThreePhaseQuestionIsRight() {
		TestDetail d = detail("Drehstrom", new Answer(null, "=P"));
		Question q = d.getFrage().getQuestion();
		// star with neutral conductor on the plugin's sources, 230 V at 0, -120 and -240 degrees
		q.setPlugins("[PI P1 Dsr \"DSU(),DSN(R1,R2,R3)\"]");
		q.addDataset("R1", "2200", "Ohm");
		q.addDataset("R2", "1000", "Ohm");
		q.addDataset("R3", "1500", "Ohm");
		q.getPlugin("P1").generateDatasets(q);
		q.setMaxima("[PIM P1/]");
		// computed first as the editor's dataset view does: a first run in a cold JVM may pass the preview's time limit
		q.loadQuestion(0, "");
		TestHandler h = new TestHandler();
		h.selQuestion(d, false);
		// 230 V at each resistor: 230^2 * (1/2200 + 1/1000 + 1/1500) W
		h.getQ().getSubQuestions().get(0).getAnswers().get(0).setServerTXT("112.2 W");
		h.antwort();
		assertEquals(Score.OK, d.getLastAnswer().getBewertung());
	}

	@Test
	void clozeOptionWithoutMarkerStaysWrongThoughItsFeedbackHasAnEqualsSign() {
		Question q = new Question(QuestionType.MoodleCloze);
		q.setSubQuestionsFromText("Einheit des Widerstands? {1:MC:=Ohm#richtig~Volt#falsch, denn U=R*I}");
		Answer volt = q.getSubQuestions().get(0).getAnswers().get(1);
		assertFalse(volt.isCheck());
		assertEquals("Volt", volt.getText());
		assertEquals("falsch, denn U=R*I", volt.getFeedback());
	}

	@Test
	void datasetOfANarrowRangeOfLargeIntegersIsDone() {
		Question q = new Question(QuestionType.MoodleCalculated);
		// rounded to the print precision no number of the range stays inside it
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> q.addDataset("N", "I1234567-1234568", ""));
	}
}

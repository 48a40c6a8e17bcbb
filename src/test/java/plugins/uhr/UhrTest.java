/*
 * Scores the clock plugin through PluginFrage, whose subquestion is worth 4 points.
 */
package plugins.uhr;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daten.database.Score;
import daten.moodle.ScoreInfo;
import plugins.PluginFrage;

/** The clock: the time the pupil sets is scored against the subquestion's solution. */
class UhrTest {

	@Test
	void rightTimeGetsTheGradeWrongTimeNothing() {
		// 10h+30min is 10.5 hours and matches the solution, while 3h+15min is 3.25 hours and gets
		// nothing.
		PluginFrage f = new PluginFrage("Uhr", "", "10.5h");
		ScoreInfo richtig = f.antworte("10h+30min");
		assertEquals(Score.OK, richtig.status);
		assertEquals(4, richtig.punkte, 1e-9);
		assertEquals("Wert:10h+30min", richtig.getHtmlScoreInfo());
		ScoreInfo falsch = f.antworte("3h+15min");
		assertEquals(Score.FALSCH, falsch.status);
		assertEquals(0, falsch.punkte, 1e-9);
	}
}

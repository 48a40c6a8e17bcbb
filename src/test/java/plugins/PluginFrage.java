package plugins;

import daten.database.Answer;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.SQMODE;
import daten.database.SubQuestion;
import daten.moodle.ScoreInfo;

/** A question with one plugin subquestion, answered and scored as a test scores it. */
public class PluginFrage {

	public final Question q = new Question(QuestionType.MoodleClozeCalc);
	public final SubQuestion sq;

	/** Plugin name of type typ with config; the subquestion's solution is loesung. */
	public PluginFrage(String typ, String config, String loesung) {
		q.setPlugins("[PI P1 " + typ + " \"" + config + "\"]");
		sq = new SubQuestion(q, new Answer(null, "=" + loesung));
		sq.setMode(SQMODE.PLUGIN);
		sq.setPluginInfo("P1:");
		sq.setGrade(4);
		q.getSubQuestions().add(sq);
		q.loadQuestion(0, "");
	}

	public ScoreInfo antworte(String eingabe) {
		sq.getAnswers().get(0).setServerTXT(eingabe);
		return q.score(null).subInfo.get(sq);
	}
}

/*
 * Creates per-subquestion score records (TestAnswerSubQuestion) for the last answer of every
 * TestDetail. A question with exactly one subquestion takes the test question's points and the
 * answer's points directly. Any other question is rescored, and each subquestion's maximum and
 * achieved points are scaled to the test's points. All records are added inside one transaction
 * that commits after the loop.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.Question;
import daten.database.SQLException;
import daten.database.SubQuestion;
import daten.database.TestAnswerSubQuestion;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.moodle.ScoreInfo;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class UpdateTestAntworten {

	public static String database = "db-server.example";

	public static void main(String[] args) throws Exception {
		// Zugriff auf Datenbank
		try {
			LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "DB_PASSWORD_PLACEHOLDER");
		} catch (PersistenceException e1) {
			System.out.println("Exception!!!");
			System.out.println("Error: " + e1.toString());
			return;
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}

		EntityManager em = LettoDatabase.em();
		em.getTransaction();

		System.out.println("Start");
		List<TestDetail> answ = em.createNamedQuery("TestDetail.findAll").getResultList();
		em.getTransaction().begin();
		int i=0;
		for (TestDetail td : answ) {
			try {
				// A NullPointerException anywhere in this block skips the detail, and the counter
				// is still printed.
				TestAntwort a = td.getLastAnswer();
				TestFrage tf = a.getTestDetail().getFrage();
				Question q = tf.getQuestion();
				if (q.getSubQuestions().size() != 1) {
					
					q.setAnswers(a);
					ScoreInfo scoreInfo = q.score(a);
					
					double punkteTestfrage = tf.getPoints();
					double punkteQuestion = q.getPunkte();
					// Scales question points to test points. For example, a test worth 10 and a
					// question worth 5 give 2. A question worth 0 keeps the points.
					final double korr = punkteQuestion > 0 ? punkteTestfrage/punkteQuestion : 1.;
					
					for(SubQuestion sq : q.getSubQuestions()) {
						// The subInfo map is keyed by subquestion. The grade and the achieved
						// points are both multiplied by korr; for example, grade 2 with korr 2
						// gives 4. If a subquestion has no entry, the loop stops with an NPE, and
						// the records already added for that answer remain.
						final ScoreInfo info = scoreInfo.subInfo.get(sq);
						TestAnswerSubQuestion addAnsw = new TestAnswerSubQuestion(
								info.sq.getGrade()*korr,
								info.punkte*korr,
								info.sq, a);
						
						a.getAntwortenSubquestions().add(addAnsw);
					}
				} else {
					// With exactly one subquestion no rescoring happens: the maximum is the test
					// question's points and the achieved value is the stored answer points.
					TestAnswerSubQuestion addAnsw = new TestAnswerSubQuestion(
							tf.getPoints(),
							a.getPoints(),
							q.getSubQuestions().get(0), a);
					
					a.getAntwortenSubquestions().add(addAnsw);
				}
			} catch (NullPointerException e) {
					// unvollständige Testdetails werden übersprungen
				}
			System.out.println(i++);
			}
		
		System.out.println("Commit");
		em.getTransaction().commit();
		System.out.println("DONE!");
	}
}

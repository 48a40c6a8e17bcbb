/*
 * Migrates question data in one transaction that commits only at the end. Native SQL remaps
 * question types 19 to 22, 20 to 14 and 10 to 11, sets subquestion mode 2 for type 10 questions
 * and copies subquestion einheit into answers. Then changeCalcQ moves Maxima text from the answers
 * up to each question of types 10 to 13.
 */
package main.update;

import daten.database.Answer;
import daten.database.LettoDatabase;
import daten.database.Question;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class QuestionUpdate {
	
		// Umwandeln TrueFalse in MultipleChoice
		// Umwandeln ClozeFragen in ClozeCalc
	
	public static String database = "letto.school.example";

	public static void main(String[] args) throws Exception {
		
				
		try {
			LettoDatabase.initDatabase("create-or-extend-tables",database, "letto", "DB_PASSWORD");
		} catch (PersistenceException e1) {
			System.out.println("Exception!!!");
			System.out.println("Error: " + e1.toString());
			return;
		} catch (daten.database.SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}
		EntityManager em = LettoDatabase.em();
		
		em.getTransaction();
		System.out.println("Start");
		
		em.getTransaction().begin();
		
		// Type 19 löschen deshalb 22
		String sql = "update question q set questiontype=22 where  questiontype = 19";
		em.createNativeQuery(sql).executeUpdate();
		
		System.out.println("ClozeFragen auf ClozeCalc geändert");
		
		sql = "update question q set questiontype=14 where  questiontype = 20";
		em.createNativeQuery(sql).executeUpdate();
		
		System.out.println("TruFalse auf MultiChoice geändert");
		
		// This must run before type 10 is changed to 11 below; afterwards the join would find no
		// type 10 questions and no subquestion mode would change.
		sql = "update subquestion sq join question q on sq.parent_id = q.id set sq.mode=2 where questiontype = 10";
		em.createNativeQuery(sql).executeUpdate();
		
		sql = "update question q set questiontype=11 where  questiontype = 10";
		em.createNativeQuery(sql).executeUpdate();
		
		System.out.println("ClozeFragen auf ClozeCalc geändert");
		
		// Einheiten von QP zu ANSWER
		sql = "update answer a join subquestion sq  on a.idAnswer = sq.id set a.einheit = sq.einheit";
		em.createNativeQuery(sql).executeUpdate();
		
		System.out.println("Einheiten in Answer kopieren");
		
		// Calc Maxima kopieren
		
		
		List<Question> questions = em.createQuery("select q from Question q where q.questionType in (10,11,12,13) ").getResultList();
		
		for (Question q : questions) {
			try {
				changeCalcQ(q);
			} catch (Exception e) {
				
			}
		}
		
		System.out.println("Commit");
		em.getTransaction().commit();
		System.out.println("OK");
	}

	/**
	 * A question that already has Maxima text is left as is. Only the last non-blank line of an
	 * answer's Maxima is inspected, since both branches break. Example: "a: 2\nb: a*3" gives erg
	 * "b", so the question gets the full text and the answer keeps "b". By contrast, "a: 2\na*3"
	 * puts "a: 2\nerg: a*3\n" on the question and "erg" on the answer. Each qualifying answer
	 * overwrites the question's Maxima, so the last one wins.
	 */
	private static void changeCalcQ(Question q) {

		if (q.getMaxima().trim().length() > 0)
			return;

		for (Answer a : q.getSubQuestions().get(0).getAnswers()) {

			if (a.getMaxima().trim().length() > 0) {
				String[] lines = a.getMaxima().split("\n");

				String erg = "";
				for (int i = lines.length - 1; i >= 0; i--) {
					if (lines[i].trim().length() <= 0)
						continue;

					String[] gl = lines[i].trim().split(":");
					if (gl.length <= 1) {
						erg = "erg";
						// Gleichung ohne Variablennamen - Fehler beheben
						lines[i] = "erg: " + lines[i];

						StringBuilder sb = new StringBuilder();
						for (String s : lines)
							sb.append(s + "\n");

						a.setMaxima(sb.toString());

						break;
					} else {
						erg = gl[0];
						break;
					}
				}

				q.setMaxima(a.getMaxima());
				a.setMaxima(erg);

			}
		}
	}
}

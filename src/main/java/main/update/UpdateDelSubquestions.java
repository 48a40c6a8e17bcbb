/*
 * Cuts every question of types 11 to 18, 20 or 21 that has two or more subquestions back to its
 * first subquestion and prints the name of each affected question. All of this happens in one
 * transaction that commits after the loop.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.Question;
import daten.database.SubQuestion;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class UpdateDelSubquestions {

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
		System.out.println("DB OK!");

		System.out.println("Löschen bei:");
	
		EntityManager em = LettoDatabase.em();
		em.getTransaction().begin();

		// count(q.id) over the subquestion join counts the subquestions of each question, so "> 1"
		// keeps questions with at least two.
		String sql = "select q from Question q join q.subQuestions sq where q.questionType in (11,12,13,14,15,16,17,18,20,21) group by q.id having count(q.id) > 1";
		
		List<Question> list = em.createQuery(sql, Question.class).getResultList();
		for (Question q : list) {
			
			// alle SubQuestions ausser der ersten entfernen
			List<SubQuestion> lSq = new ArrayList<SubQuestion>();
			// The extra subquestions are gathered first and then removed together by removeAll,
			// since removing while indexing would shift the list and skip entries.
			for (int i=1;i<q.getSubQuestions().size();i++) {
				lSq.add(q.getSubQuestions().get(i));
			}
			
			System.out.println(q.getName());
			
			q.getSubQuestions().removeAll(lSq);
		}
		
		em.getTransaction().commit();

		System.out.println("Fertig!");
	}

}

/*
 * Trims every question of types 11 to 18, 20 or 21 that has two or more subquestions down to its
 * first subquestion. The rest are removed from the question's subQuestions list inside one
 * transaction that commits after the loop. searchKompetenzen builds a filtered Kompetenz query for
 * its callers.
 */
package main.update;

import daten.database.Gegenstand;
import daten.database.Kompetenz;
import daten.database.Dorreza;
import daten.database.LettoDatabase;
import daten.database.Question;
import daten.database.SubQuestion;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

public class Update {

	public static String database = "localhost";

	public static void main(String[] args) throws Exception {

		try {
			LettoDatabase.initDatabase("create-or-extend-tables", database, "lettoschoolb", "letto", "DB_PASSWORD");
		} catch (PersistenceException e1) {
			System.out.println("Exception!!!");
			System.out.println("Error: " + e1.toString());
			return;
		} catch (daten.database.SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}
		System.out.println("DB OK!");
		EntityManager em = LettoDatabase.em();

		em.getTransaction().begin();

		// Grouping the subquestion join by question and keeping a count above 1 selects only
		// questions with at least two subquestions, and returns each of them once.
		String sql = "select q from Question q join q.subQuestions sq where q.questionType in (11,12,13,14,15,16,17,18,20,21) group by q.id having count(q.id) > 1";

		List<Question> list = em.createQuery(sql, Question.class).getResultList();
		for (Question q : list) {
			
			// alle SubQuestions ausser der ersten entfernen
			List<SubQuestion> lSq = new ArrayList<SubQuestion>();
			// Removal happens after this loop through removeAll, because removing inside the index
			// loop would shift later elements and skip some.
			for (int i = 1; i < q.getSubQuestions().size(); i++) {
				lSq.add(q.getSubQuestions().get(i));
			}
			q.getSubQuestions().removeAll(lSq);
		}

		em.getTransaction().commit();

	}

	/**
	 * A null lp drops the Dorreza filter, and a schulstufe of 0 or less drops the Jahrgang
	 * filter.
	 */
	public static List<Kompetenz> searchKompetenzen(EntityManager em, List<Dorreza> lp, List<Gegenstand> g, int schulstufe) {
		// Each filter appended here is bound below under the same condition, so a named parameter
		// is set only when it appears in the query. Example: lp null and schulstufe 3 give "...
		// where g in :gegenstand and li.jahrgang=:schulstufe" with two bound parameters. Without
		// distinct, a Kompetenz reached through several Lehrinhalte appears several times.
		String sql = "select k from Gegenstand g join g.lehrinhalte li join li.kompetenzen k join li.dorreza lp where g in :gegenstand ";
		if (lp != null)
			sql += " and lp in :dorreza";
		if (schulstufe > 0)
			sql += " and li.jahrgang=:schulstufe";

		TypedQuery<Kompetenz> q = em.createQuery(sql, Kompetenz.class).setParameter("gegenstand", g);

		if (lp != null)
			q.setParameter("dorreza", lp);
		if (schulstufe > 0)
			q.setParameter("schulstufe", schulstufe);

		List<Kompetenz> themen = q.getResultList();

		return themen;
	}

}

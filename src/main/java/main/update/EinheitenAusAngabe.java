/*
 * Walks every Question returned by the Question.findAll named query. For each one with at least
 * one plugin, it runs the question text through PluginInfo.reloadAngaben and stores the returned
 * text back on the question. Each question is merged and committed in its own transaction on the
 * shared utx, so questions handled before a failure stay committed.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.Question;
import daten.plugins.PluginInfo;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

public class EinheitenAusAngabe {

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
		EntityTransaction utx = em.getTransaction();
		System.out.println("Start");
		
		
		
		List<Question> qList = em.createNamedQuery("Question.findAll").getResultList();
		
		for (Question q : qList) {
			
			// Questions with an empty plugin list are neither changed nor printed.
			if (q.getPluginList().size() > 0) {
				
				System.out.println(q.getName() + " --- " + q.getId());
				
				String QuestionText = q.getQuestionText().getText();
				
				QuestionText = PluginInfo.reloadAngaben(q, QuestionText);
				
				q.getQuestionText().setText(QuestionText);
			
				utx.begin();
				em.merge(q);
		
				utx.commit();
				
			}
		}
		
		
		
		
		System.out.println("**** Done *****");
		System.exit(0);
	
	}
}

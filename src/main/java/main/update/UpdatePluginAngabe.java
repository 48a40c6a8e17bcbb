/*
 * Goes through every Question, re-extracts its datasets from its question text and then strips the
 * units from those datasets. Each question is merged in its own transaction, and the JVM is
 * stopped once the loop ends.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.Question;
import daten.database.SQLException;
import daten.tools.Variable;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

public class UpdatePluginAngabe {
	
	
	public static String database="db-server.example";

	public static void main(String[] args) throws Exception {

		// Zugriff auf Datenbank 
				try {
					LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "DB_PASSWORD_PLACEHOLDER");
				} catch (PersistenceException e1) {
					System.out.println("Exception!!!");
					System.out.println("Error: " +e1.toString());
					return;
				} catch (SQLException e) {
					e.printStackTrace();
					System.exit(0);
				}
				
				EntityManager em = LettoDatabase.em();
				EntityTransaction utx = em.getTransaction();
				
				System.out.println("Start");
				List<Question> qList = em.createNamedQuery("Question.findAll").getResultList();
				for(Question q : qList) {
					System.out.println(q.getName() + " --- " + q.getId());
					q.extractDatasets(q.getQuestionText().getText(), new Variable(""));
					q.removeEinheitFromDatasets();
					// Because every question commits on its own, the questions processed before an
					// exception stay saved.
					utx.begin();
					em.merge(q);
					utx.commit();
				}
				System.out.println("**** Done *****");
				// System.exit ends the process even if other non-daemon threads are still running.
				System.exit(0);
	}
}

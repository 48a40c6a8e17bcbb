/*
 * Gives every TestAntwort whose timestamp is null the current time. The query loads those answers,
 * each gets a fresh Date, and the changes are written when the single transaction commits.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.TestAntwort;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class UpdateAntwortTime {

	// fehlende Zeitstempel in TestAntwort setzen
	
	public static String database = "localhost";

	public static void main(String[] args) throws Exception {

		try {
			LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "DB_PASSWORD");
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

		List<TestAntwort> answ;
		
		
		answ = em.createQuery("select a from TestAntwort a where a.timestamp is null").getResultList();
		
		
		em.getTransaction().begin();
		// alle Antworten ohne Zeitstempel auf das aktuelle Datum setzen
		for (TestAntwort a : answ) {
			// A new Date is created for each answer, so answers updated in one run can differ
			// slightly in time.
			a.setTimestamp(new Date());
			
		}
		System.out.println("Commit");
		em.getTransaction().commit();
	
		System.out.println("Done");

	}

}

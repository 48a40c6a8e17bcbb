/*
 * Initializes the database and runs an empty transaction through the shared EntityManager, as a
 * skeleton for one-off database programs.
 */
package main.testprogramme;

import daten.database.LettoDatabase;
import daten.database.SQLException;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

public class DatabaseTemplate {

	public static String database = "localhost";

	public static void main(String[] args) throws Exception {
		try {
			LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "DB_PASSWORD");
		} catch (PersistenceException e1) {
			System.out.println("Exception!!!");
			System.out.println("Error: " + e1.toString());
			return;
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}

		EntityManager em = LettoDatabase.em();
		EntityTransaction utx = em.getTransaction();

		System.out.println("Start");
		// Any failure of begin or commit is only printed, so "Done" is still printed.
		try {
			utx.begin();

			utx.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Done");
	}

}

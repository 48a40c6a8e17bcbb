/*
 * Connects to the database and loads one TestDetail by a fixed id through the named query
 * "TestDetail.find". Nothing is modified or written.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.SQLException;
import daten.database.TestDetail;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class UpdateTestGruppierung {
	public static String database="localhost";
	
	public static void main(String[] args) throws Exception {
		System.out.println("Connecting ...");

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
		System.out.println("DB OK!");
		EntityManager em = LettoDatabase.em();
		// As is usual in JPA, getSingleResult throws when no row or more than one row matches.
		TestDetail td = (TestDetail) em.createNamedQuery("TestDetail.find").setParameter("id", 5540972).getSingleResult();
	}
}

/*
 * Connects to the configured database and, in one transaction, gives every User whose schule is
 * null the first Schule returned by the Schule.findAll named query, using a single JPQL bulk
 * update, and then exits the JVM.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.Schule;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class AddSchuleToUsers {

	public static String database = "localhost";

	public static void main(String[] args) throws Exception {
		
		
		try {
			LettoDatabase.initDatabase("create-or-extend-tables",database, "schoolA", "letto", "DB_PASSWORD");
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

		// todo erst Schule anlegen
		List<Schule> schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
		String sql = "update User u set u.schule = :schule where u.schule = null";
		// With no Schule rows, get(0) throws IndexOutOfBoundsException before the update runs, so
		// no user changes.
		em.createQuery(sql).setParameter("schule", schulen.get(0)).executeUpdate();
		
		em.getTransaction().commit();
		System.exit(0);
	}

	
}

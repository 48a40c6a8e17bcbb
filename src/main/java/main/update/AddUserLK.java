/*
 * Rebuilds the Fremdlehrer assignment of one LehrerKlasse for one User, both fixed by ID. First it
 * clears the class's FremdLehrer collection and merges it in its own transaction. Then it looks
 * both entities up again and persists a new KatalogFremdlehrer linking them in a second
 * transaction.
 */
package main.update;

import daten.database.KatalogFremdlehrer;
import daten.database.LehrerKlasse;
import daten.database.LettoDatabase;
import daten.database.User;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class AddUserLK {

	public static String database = "localhost";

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
		int idUser = 7;
		User user = User.findUser(idUser, em);
		int idLehrerKlasse = 11760714;
		LehrerKlasse lk = LehrerKlasse.find(idLehrerKlasse, em);
		
		lk.getFremdLehrer().clear();
		try {
			em.getTransaction().begin();
			em.merge(lk);
			em.getTransaction().commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("DEL OK");
		
		user = User.findUser(idUser, em);
		lk = LehrerKlasse.find(idLehrerKlasse, em);

		KatalogFremdlehrer f = new KatalogFremdlehrer(user, lk);
		// As in the clearing step above, failures here are only printed, so the run still prints
		// "OK" whether or not either step committed.
		try {
			em.getTransaction().begin();
			em.persist(f);
			em.getTransaction().commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("OK");
	}
}

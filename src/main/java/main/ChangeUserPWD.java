/*
 * Sets the password of one user, found by name, to a fixed value: it initializes the database,
 * queries the single matching User and merges the changed entity inside a transaction.
 */
package main;

import daten.database.LettoDatabase;
import daten.database.SQLException;
import daten.database.User;
import daten.tools.ENCRYPT;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

public class ChangeUserPWD {

	static String database = "127.0.0.1";

	public static void main(String[] args) throws IOException, SQLException, NoSuchAlgorithmException, PersistenceException {
		System.out.println("Started");
		try {
			// A PersistenceException ends main through return; an SQLException prints its trace
			// and exits with status 0.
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
		System.out.println("DB OK");

		
		Query q = em.createQuery("SELECT u FROM User u where u.name LIKE :username");
		q.setParameter("username", "l-muster");
		
		User u = null;
		try {
			// getSingleResult throws when no user or more than one matches, and both cases exit
			// with status 1 before anything is changed.
			u = (User) q.getSingleResult();

			EntityTransaction utx;
			utx = em.getTransaction();
			utx.begin();
			// The stored value is what ENCRYPT.md5 returns for the new password.
			u.setPasswort(ENCRYPT.md5("CHANGE_ME"));
			em.merge(u);
			utx.commit(); // try to commit
		} catch (NoResultException | NonUniqueResultException e) {
			u = null;
			System.out.println("Error: password not reset, user not found or not unique: " + e.toString());
			System.exit(1);
		}
	}
}

package main.update;

import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.Kompetenz;
import daten.database.Dorreza;
import daten.database.LettoDatabase;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

/**
 * Deletes the Klasse with id 2133585 and offers a Kompetenz search.
 */
public class DekKlasse {

	public static String database = "localhost";

	public static void main(String[] args) throws Exception {
		

		try {
			LettoDatabase.initDatabase("create-or-extend-tables",database, "letto", "letto", "DB_PASSWORD");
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
		
		
		// das sollte also gehen - anders bleibt das Objekt in der Session
		
		long aktueller_gegenstand_id = 2133585;
		
		Klasse k = Klasse.find(aktueller_gegenstand_id, em);
		
		
				
		em.getTransaction().begin();
		// merge returns the managed instance. remove has to get that one, because removing a
		// detached entity throws IllegalArgumentException.
		k = em.merge(k);
		em.remove(k);
		em.getTransaction().commit();

		
	}

	/**
	 * Returns the Kompetenzen of the given Gegenstände through their Lehrinhalte. A null lp drops
	 * the Dorreza filter, and a schulstufe of 0 or less drops the Jahrgang filter.
	 */
	public static List<Kompetenz> searchKompetenzen(EntityManager em, List<Dorreza> lp, List<Gegenstand> g, int schulstufe) {
		String sql = "select k from Gegenstand g join g.lehrinhalte li join li.kompetenzen k join li.dorreza lp where g in :gegenstand ";
		if (lp != null)
			sql += " and lp in :dorreza";
		if (schulstufe > 0)
			sql += " and li.jahrgang=:schulstufe";

		// Parameters are bound under the same conditions that added their clauses, so every named
		// parameter in the query gets a value.
		TypedQuery<Kompetenz> q = em.createQuery(sql, Kompetenz.class).setParameter("gegenstand", g);

		if (lp != null)
			q.setParameter("dorreza", lp);
		if (schulstufe > 0)
			q.setParameter("schulstufe", schulstufe);

		List<Kompetenz> themen = q.getResultList();

		return themen;
	}

}

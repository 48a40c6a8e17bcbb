/*
 * Request-scoped bean exposed as "openTests" that loads its list once, right after construction.
 * The list holds at most 10 unfinished TestVersuch rows, each one the latest-started attempt of
 * its test, newest first.
 */
package letto;

import daten.database.TestVersuch;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Named("openTests")
@RequestScoped
public class TestUsage implements Serializable {
	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager em;

	public TestUsage() {
	}
	
	private List<TestVersuch> openVersuche;
	
	@PostConstruct
	public void init() {
		// jeweils der letzte offene Versuch pro Test, höchstens 10
		openVersuche = em.createQuery("select v from TestVersuch v join v.test t " +
				"where v.finished = false " +
				"and v.startdatum = (select max(tv.startdatum) from TestVersuch tv where tv.test = t) " +
				"order by v.startdatum desc",
				TestVersuch.class).setMaxResults(10).getResultList();
	}

	public List<TestVersuch> getOpenVersuche() {
		return openVersuche;
	}
	public void setOpenVersuche(List<TestVersuch> openVersuche) {
		this.openVersuche = openVersuche;
	}
	
}

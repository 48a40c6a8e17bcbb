/*
 * Backs a view-scoped form that adds a Gegenstand to the current Dorreza. The view sets the
 * Gegenstand and either Klasse or Jahrgang, and save passes them to dorrezaBean.insertTreeNode.
 * Each of the two setters also recomputes the other value from the Dorreza's start Jahrgang, so
 * the setter called last decides both.
 */
package dorreza;

import daten.database.Gegenstand;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

@Named("dorrezaGegenstand")
@ViewScoped
public class DorrezaGegenstand implements Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	@Inject
	private DorrezaBean dorrezaBean;

	private Gegenstand gegenstand = null;
	private int klasse; // von 1 bis ...
	private int jahrgang;

	@PostConstruct
	public void init() {
	}

	public void save() {
		// Only jahrgang goes to insertTreeNode, so klasse matters here only through the setters
		// that keep it in step.
		dorrezaBean.insertTreeNode(gegenstand, dorrezaBean.getDorreza(), jahrgang);
	}

	public Gegenstand getGegenstand() {
		return gegenstand;
	}

	public void setGegenstand(Gegenstand gegenstand) {
		this.gegenstand = gegenstand;
	}

	public int getKlasse() {
		return klasse;
	}

	/**
	 * Klasse 1 is the start Jahrgang. For example, start 2020 and klasse 3 give jahrgang 2022, and
	 * setJahrgang reverses this. Both setters need a Dorreza in dorrezaBean.
	 */
	public void setKlasse(int klasse) {
		this.klasse = klasse;
		this.jahrgang = dorrezaBean.getDorreza().getStartJahrgang() + klasse - 1;
	}

	public int getJahrgang() {
		return jahrgang;
	}

	public void setJahrgang(int jahrgang) {
		this.jahrgang = jahrgang;
		// A jahrgang earlier than the start Jahrgang gives a klasse of 0 or below, because no
		// range is checked.
		this.klasse = jahrgang - dorrezaBean.getDorreza().getStartJahrgang() + 1;
	}


}

/*
 * View-scoped JSF bean that lists school types (SchulTyp) and saves or deletes the selected one
 * through a UserTransaction. After a change it reloads its own list via init and calls
 * initSchulTypen on the injected ConfigApplication, so both copies follow the database.
 * addSchultyp prepares a blank entity that saveSchultyp then persists.
 */
package letto.config;

import daten.database.SchulTyp;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

@Named("schultyp")
@ViewScoped
public class Schultyp implements Serializable {
	private static final long serialVersionUID = 1L;
	@PersistenceContext
	private EntityManager em;
	@Resource
	private  UserTransaction utx;
	@Inject
	private ConfigApplication conf;

	private List<SchulTyp> schulTypen;
	private SchulTyp selSchulTyp;

	@PostConstruct
	public void init() {
		setSchulTypen(em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList());
	}

	public void addSchultyp() {
		this.selSchulTyp = new SchulTyp();
	}

	public void saveSchultyp() {
		try {
			this.utx.begin();
			// An id of 0 means not yet stored, so persist; otherwise merge the edited copy.
			if (selSchulTyp.getId() == 0) em.persist(selSchulTyp);
			else em.merge(selSchulTyp);
			this.utx.commit();
			init();
			conf.initSchulTypen();
		} catch (Exception e) {
			try {
				// The error is reported before the rollback, so it is shown even if the rollback
				// fails.
				Msg.err("Fehlermeldung", "Fehler beim Speichern des Schultyps");
				e.printStackTrace();
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
				e1.printStackTrace();
			}
		}
	}

	public void delSchultyp(SchulTyp typ) {
		// A type still referenced by classes is refused before any transaction starts.
		if (typ.getKlassen().size() != 0 ) {
			Msg.err("Löschen nicht möglich, da es noch Klassen bei diesem Schultyp gibt", "");
			return;
		}
		try {
			this.utx.begin();
			// remove needs a managed entity, so the detached instance is merged first.
			typ = em.merge(typ);
			em.remove(typ);
			this.utx.commit();
			init();
			conf.initSchulTypen();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback", e1.getMessage());
				return;
			}				
			Msg.err("Datenbank-Fehler beim Löschen des Schultyps", e.getMessage());
			e.printStackTrace();
		}
	}	

	/**
	 * Merges whether the entity is new or stored, keeping the managed result in selSchulTyp; init
	 * runs after both success and failure to reload the list.
	 */
	public void save() {
		try {
			utx.begin();
			this.selSchulTyp = em.merge(this.selSchulTyp);
			utx.commit();
			conf.initSchulTypen();
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Schultyp-Daten wurden erfolgreich gespeichert!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
			Msg.err("Fehler beim Speichern des Schultyps", ex.getMessage());
		}
		init();
	}


	public List<SchulTyp> getSchulTypen() {
		return this.schulTypen;
	}

	public void setSchulTypen(List<SchulTyp> schulTypen) {
		this.schulTypen = schulTypen;
	}  

	public SchulTyp getSelSchulTyp() {
		return this.selSchulTyp;
	}

	public void setSelSchulTyp(SchulTyp selSchulTyp) {
		this.selSchulTyp = selSchulTyp;
	}
}

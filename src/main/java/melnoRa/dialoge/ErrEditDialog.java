/*
 * Lists and edits stored error reports. load selects ErrorQuestion rows by the type in fehlerTyp
 * and the erledigt flag and keeps the result in errorQuestions. For the FehlerFrage type, rows are
 * also limited to user names starting with the logged-in user's name. save merges one report in a
 * user transaction and reloads the list. toQuestion opens the reported question through LettoWeb.
 * The filter fields only take effect on the next load call.
 */
package melnoRa.dialoge;

import daten.database.ErrorQuestion;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

import melnoRa.LettoWeb;

@Named("errEdit")
@ViewScoped
public class ErrEditDialog implements Serializable {
	
	private static final long serialVersionUID = -1L;
	@Inject
	private Login login;

	@Inject
	private LettoWeb lettoWeb;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	@PostConstruct
	public void init() {

		
	}
	
	private ErrorQuestion errorQuestion;
	private List<ErrorQuestion> errorQuestions;
	
	/**
	 * Filter defaults: Entwickler reports that are not yet done.
	 */
	private ErrorQuestion.ErrMsgType fehlerTyp = ErrorQuestion.ErrMsgType.Entwickler;
	private boolean erledigt = false;
	
	public void load() {
		
		String sql = "SELECT e FROM ErrorQuestion e where e.type = :typ  and e.erledigt = :erledigt ";
		String userPattern = null;
		
		// Only FehlerFrage adds a user clause; every other type lists reports from all users.
		switch ( fehlerTyp ) {
		// A prefix match: user "abc" gives pattern "abc%", matching "abc" and "abcd".
		case FehlerFrage : sql = sql + " and e.user like :user "; userPattern = login.getUser().getName() + "%"; break;
		}
		
		TypedQuery<ErrorQuestion> query = em.createQuery(sql, ErrorQuestion.class).setParameter("typ", fehlerTyp).setParameter("erledigt", erledigt);
		// The user parameter is bound only when its clause exists, since JPA rejects a parameter
		// name absent from the query.
		if( userPattern != null ) query.setParameter("user", userPattern);
		errorQuestions = query.getResultList();
		
	}
	
	public void toQuestion(ErrorQuestion e ) {
		lettoWeb.edit(e.getCatPath(), e.getQuestion(), false);		
	}
	
	public void save(ErrorQuestion e ) {
		// On failure a rollback is tried and its own errors ignored; the original error is shown
		// and printed, and the list is not reloaded.
		try {
			utx.begin();
			
			em.merge(e);
			
			utx.commit();
			
			// Reloading applies the filters again, so a report just marked done drops out while
			// listing open reports.
			load();
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(ex.getMessage(), Arrays.toString(ex.getStackTrace()));
			ex.printStackTrace();
		}
		
		
	}
	

	

	// liefert alle im Enumerator gespeicherten Modus Werte
	public List<ErrorQuestion.ErrMsgType> getMsgTypes() {
		return Arrays.asList(ErrorQuestion.ErrMsgType.values());
	}

	public ErrorQuestion getErrorQuestion() {
		return errorQuestion;
	}

	public void setErrorQuestion(ErrorQuestion errorQuestion) {
		this.errorQuestion = errorQuestion;
	}


	public List<ErrorQuestion> getErrorQuestions() {
		return errorQuestions;
	}


	public void setErrorQuestions(List<ErrorQuestion> errorQuestions) {
		this.errorQuestions = errorQuestions;
	}

	public ErrorQuestion.ErrMsgType getFehlerTyp() {
		return fehlerTyp;
	}

	public void setFehlerTyp(ErrorQuestion.ErrMsgType fehlerTyp) {
		this.fehlerTyp = fehlerTyp;
	}

	public boolean isErledigt() {
		return erledigt;
	}

	public void setErledigt(boolean erledigt) {
		this.erledigt = erledigt;
	}

	
}

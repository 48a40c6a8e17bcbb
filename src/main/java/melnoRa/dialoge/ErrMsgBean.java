/*
 * Backs the form for a new error report. init prepares an ErrorQuestion with the current user's
 * name and the current time. When a question is loaded, it also links that question, found again
 * by id, and its category path. saveMsg persists the report in a user transaction. Any exception
 * in init is ignored, leaving the report partly filled.
 */
package melnoRa.dialoge;

import daten.database.ErrorQuestion;
import daten.database.Question;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

import melnoRa.LettoWeb;

@Named("errMsg")
@RequestScoped
public class ErrMsgBean implements  Serializable {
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

		try {
		errorQuestion = new ErrorQuestion();
		errorQuestion.setUser( login.getUser().getName() );
		
		errorQuestion.setDatum(new Date());
		
		// Without a loaded question the report carries no question and no path.
		if( lettoWeb.getQ() == null ) return;
		
		// The question is fetched by id through this bean's EntityManager rather than taken from
		// LettoWeb directly.
		Question q = Question.findId( lettoWeb.getQ().getId(), em);
		errorQuestion.setQuestion(q);
		
		// The path stays empty when the question has no category.
		String path = "";
		if( q.getCategory() != null ) path = q.getCategory().getCategoryPath();
		
		errorQuestion.setCatPath( path );
		}catch(Exception e) {
		}
	}
	
	private ErrorQuestion errorQuestion;
	
	public void saveMsg() {
		// On failure a rollback is tried and its own errors ignored; the original error is then
		// shown and printed.
		try {
			utx.begin();
			
			em.persist( errorQuestion);
			
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
		Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
		e.printStackTrace();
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
	
	

}

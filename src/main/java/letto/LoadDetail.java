/*
 * Session-scoped JSF bean whose getRedirect reads the current request parameters and navigates by
 * them. With questID it selects the question in the Tree, or shows it through LettoWeb when it has
 * no category, then redirects to the edit page. With activityID it stores the id and clears
 * TestHandler's test. It then reloads the activity's test in a user transaction, selects the
 * activity in moodle and redirects to main.jsf. The returned string is only a text value, not the
 * navigation.
 */
package letto;

import daten.database.Activity;
import daten.database.Question;
import daten.database.Test;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

import melnoRa.LettoWeb;
import melnoRa.neu.Tree;

@Named
@SessionScoped
public class LoadDetail implements Serializable {
private static final long serialVersionUID = 1L;
	
@Inject private Login l;
@Inject private moodle m;
@PersistenceContext private EntityManager em;
@Resource private UserTransaction utx;
@Inject private TestHandler tests;
@Inject private Tree tree;
@Inject private LettoWeb moodleWeb;

public LoadDetail() { }

private long id;

public String getRedirect() {
	String x="";
	
	ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
	Map<String, String> params = context.getRequestParameterMap();
	
	// Concatenates all parameter names with no separator, so the names questID and x give
	// "questIDx". That text is returned when no activityID is present.
	for (String p : params.keySet()) {
		x+=p;		
	}
	// Any failure here is swallowed and no redirect happens, whether a bad number, an unknown id
	// or a thrown lookup. If both parameters are present, both branches run.
	if (params.containsKey("questID")) {
		try {
			long qID=Long.parseLong(params.get("questID"));
			Question qn=Question.findId(qID, em);
			if (qn.getCategory()!=null) {
				tree.selectNodeQuestion(qn.getCategory(), qn);
			}
			else {
				moodleWeb.showQuestion(qID);
			}
			Login.redirect("makeLetto/edit.jsf");
		
		} catch (Exception e) { }	
	}
	
	if (params.containsKey("activityID")) {
		x=params.get("activityID"); 
		try {
			long aID=Long.parseLong(params.get("activityID"));
			setId(aID);
			tests.clearTest();
			x="Test: "+aID;
			// The cast to int keeps only the low 32 bits, so an id above Integer.MAX_VALUE looks
			// up a different number.
			Activity a=Activity.find((int) aID, em);
			if(a.getTest()!=null){
				Test t=a.getTest();
				// Merging, flushing and refreshing inside one transaction reloads the test's state
				// from the database before the activity is selected.
				utx.begin();
				t = em.merge(t);
				em.flush();
				em.refresh(t);
				utx.commit();
				m.selectActivity(a);
				Login.redirect("main.jsf");
			}
			else return "";
		} catch (Exception e) {
			// A rollback is tried whether or not the transaction had begun, and its own failure is
			// ignored before the error is shown via Msg.err.
			try {
				utx.rollback();
			} catch (Exception e1) {	
			}
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
		return x;
	} 
	else return x;
}
public long getId() {
	return id;
}
public void setId(long id) {
	this.id = id;
}




}

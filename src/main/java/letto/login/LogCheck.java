/*
 * Guards each JSF request after the view is restored. If the view id does not mark a public page
 * and no user is logged in, the requested URL is saved in the Login bean and navigation goes to
 * the "logout" outcome. The config page counts as public only while the database has no Schule
 * row, so a fresh installation can be set up before anyone can log in.
 */
package letto.login;

import javax.faces.application.NavigationHandler;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;

public class LogCheck implements PhaseListener {
	private static final long serialVersionUID = 1L;
    
	@Inject 
	private Login login;
	
	@PersistenceContext
	private EntityManager em;
	
	public PhaseId getPhaseId() {
	  return PhaseId.RESTORE_VIEW;
	}

	public void beforePhase(PhaseEvent event) { }
	 
	public void afterPhase(PhaseEvent event) {
	   
      FacesContext fc = event.getFacesContext();
      fc.getExternalContext();
  	   
	  // In given ViewId(page) doesn't contain login page
	  String viewName = fc.getViewRoot().getViewId();
	  // Matching is by substring anywhere in the view id, so any view whose path contains one of
	  // these words passes without login.
	  boolean loginPage = viewName.lastIndexOf("login") > -1;
	  if (!loginPage && viewName.lastIndexOf("loginMobile") > -1) loginPage = true;
	  if (!loginPage && viewName.lastIndexOf("error") > -1) loginPage = true;
	  if (!loginPage && viewName.lastIndexOf("loginCreatePwd") > -1) loginPage = true;
	  if (!loginPage && viewName.lastIndexOf("register") > -1) loginPage = true;
	  boolean configPage = viewName.lastIndexOf("config") > -1;
	  NavigationHandler nh = fc.getApplication().getNavigationHandler();
	  // first call of a fresh database, go to config
	  if (configPage) {
		  
		  // Once at least one Schule exists, the config page is protected like any other page.
		  long anzUser = ((Number) em.createQuery("SELECT count(u) FROM Schule u").getSingleResult()).intValue();
		  if (anzUser > 0) configPage = false;
	  }
	  
	  if (!loginPage && !configPage) {
         // User is not logged in yet
		 if  (login == null || !login.isLoggedIn()) {
             HttpServletRequest origRequest = (HttpServletRequest) fc.getExternalContext().getRequest();
             String reqString = origRequest.getRequestURI();
             String queryString = origRequest.getQueryString();
             // The query string is appended, so Login stores the full original target, e.g.
             // /page.jsf?id=5.
             if (queryString != null) reqString += "?" + queryString;
             if (login != null) login.setUrl(reqString);
             
	         // Redirect them to login page
             nh.handleNavigation(fc, null,"logout");
          }
	   
	  }
   }

}

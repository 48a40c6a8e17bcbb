/*
 * Tells per request whether the User-Agent header names a mobile device, matched
 * case-insensitively.
 */
package letto.login;

import java.io.Serializable;

import javax.enterprise.context.RequestScoped;
import javax.faces.context.FacesContext;

/**
 * Wertet den User-Agent der Anfrage aus: kommt sie von einem Mobilgerät?
 */
@RequestScoped
public class UserAgentProcessor implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean isMobile() {
		FacesContext fc = FacesContext.getCurrentInstance();
		// Outside a faces request there is no context, so the result is false.
		String ua = fc == null ? null : fc.getExternalContext().getRequestHeaderMap().get("User-Agent");
		return ua != null && ua.matches("(?i).*(mobile|android|iphone|ipad|ipod|windows phone).*");
	}
}

package letto.components;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/**
 * Meldungen an den Benutzer: in einer JSF-Anfrage als FacesMessage, sonst (Kommandozeilenprogramme)
 * auf der Konsole.
 */
public class Msg {

	public static void err(String summary, String detail) {
		add(FacesMessage.SEVERITY_ERROR, summary, detail);
	}

	public static void warn(String summary, String detail) {
		add(FacesMessage.SEVERITY_WARN, summary, detail);
	}

	public static void info(String summary, String detail) {
		add(FacesMessage.SEVERITY_INFO, summary, detail);
	}

	private static void add(FacesMessage.Severity severity, String summary, String detail) {
		FacesContext fc = null;
		try {
			fc = FacesContext.getCurrentInstance();
		} catch (LinkageError e) {
			// outside a server (command-line programs) JSF can't even be loaded
		}
		if (fc != null)
			fc.addMessage(null, new FacesMessage(severity, summary, detail));
		else
			System.out.println(severity + ": " + summary + (detail == null || detail.isEmpty() ? "" : " - " + detail));
	}
}

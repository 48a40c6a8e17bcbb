package letto.login;

import daten.database.Schule;
import daten.database.User;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

/**
 * Anmeldung der Sitzung: der angemeldete Benutzer und seine Schule. Vor der Anmeldung ist der
 * Benutzer ein leerer User (Name "") und die Schule null.
 */
@Named("login")
@SessionScoped
public class Login implements Serializable {
	private static final long serialVersionUID = 1L;

	private User user = new User();
	private Schule schule;

	public User getUser() {
		return user;
	}

	public Schule getSchule() {
		return schule;
	}
}

package letto.login.pam;

/**
 * Anbindung an einen Verzeichnisdienst (LDAP, Active Directory), der Benutzername und Passwort prüft.
 */
public interface PamConnector {
	AuthenticationResult checkPassword(String user, String password);
}

/*
 * Drives the web application through HtmlUnit browsers built by the Server extension's helpers.
 * Each test checks which page a step lands on and the message shown, and where it matters reads
 * rows back over JDBC. The methods run in their @Order sequence and depend on it. The first checks
 * that setup is reachable and then calls baseData. The later tests expect login-protected pages,
 * their accounts and school 900001 to exist from then on. Each test opens its own browser, so no
 * session carries from one test to the next.
 */
package letto;

import static letto.Server.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import daten.tools.ENCRYPT;

/**
 * Start and sign-in: start page, first-time setup while no school exists, login and logout,
 * directory login through the LDAP stand-in, the licence page. Runs first of the HTTP tests
 * ({@code junit-platform.properties}), on the empty database.
 */
@Order(1)
@ExtendWith(Server.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebIT {

	@Test
	@Order(1)
	void startLeadsToLoginAndSetupOpensWhileNoSchoolExists() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage start = w.getPage(base);
			// The bare base URL must end on the login page, while config.jsf is still served
			// directly because no school exists yet.
			assertTrue(path(start).endsWith("letto/login.jsf"), start.getUrl().toString());
			HtmlPage config = w.getPage(base + "config.jsf");
			assertTrue(path(config).endsWith("/config.jsf"), config.getUrl().toString());
		}
		// Runs only after the browser is closed and the config check has passed. Once this runs,
		// config.jsf redirects to login, as the fourth test shows.
		baseData();
	}

	@Test
	@Order(2)
	void userLogsInWithPasswordAndOut() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage main = login(w, "l-test", "geheim");
			assertTrue(path(main).endsWith("/main.jsf"), main.getUrl().toString());
			assertTrue(main.asNormalizedText().contains("l-test"));
			HtmlPage out = main.getHtmlElementById("mainForm:logout").click();
			assertTrue(path(out).endsWith("letto/login.jsf"), out.getUrl().toString());
			// Requesting main.jsf directly after logout must land on login again, which shows the
			// session itself ended and not just the page.
			HtmlPage again = w.getPage(base + "main.jsf");
			assertTrue(path(again).endsWith("letto/login.jsf"), "logged out");
		}
	}

	@Test
	@Order(3)
	void wrongPasswordAndEmptyNameAreRefused() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage wrong = login(w, "l-test", "falsch");
			assertTrue(path(wrong).endsWith("letto/login.jsf"));
			assertTrue(wrong.asNormalizedText().contains("Benutzername oder Passwort ist falsch"), wrong.asNormalizedText());
			// The same client is reused after the refused attempt; an empty name has its own
			// message, checked separately from the wrong password.
			HtmlPage empty = login(w, "", "geheim");
			assertTrue(empty.asNormalizedText().contains("Das Login-Feld darf nicht leer sein"), empty.asNormalizedText());
		}
	}

	@Test
	@Order(4)
	void pagesBehindTheLoginRedirectToItOnceASchoolExists() throws Exception {
		try (WebClient w = browser()) {
			for (String page : new String[] { "config.jsf", "main.jsf" }) {
				HtmlPage p = w.getPage(base + page);
				assertTrue(path(p).endsWith("letto/login.jsf"), page + " -> " + p.getUrl());
			}
			// nach dem Login geht es zur gemerkten Seite weiter
			HtmlPage main = login(w, "l-test", "geheim");
			assertTrue(path(main).endsWith("/main.jsf"), main.getUrl().toString());
		}
	}

	@Test
	@Order(5)
	void directoryUserLogsInThroughLdap() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage main = login(w, "l-ldap", "geheim-ldap");
			assertTrue(path(main).endsWith("/main.jsf"), main.asNormalizedText());
			// A wrong password for the directory account must also fall back to the login page.
			HtmlPage wrong = login(w, "l-ldap", "falsch");
			assertTrue(path(wrong).endsWith("letto/login.jsf"));
		}
	}

	@Test
	@Order(6)
	void madeUpLicenceKeyIsRefusedAndNotStored() throws Exception {
		try (WebClient w = browser()) {
			login(w, "l-test", "geheim");
			HtmlPage p = w.getPage(base + "config/lizenzverwaltung.jsf");
			HtmlForm f = p.getFormByName("licenceForm");
			f.getTextAreaByName("licenceForm:key").setText("ABCD-1234-EFGH-5678");
			HtmlPage r = p.getHtmlElementById("licenceForm:save").click();
			assertTrue(r.asNormalizedText().contains("Lizenz ist nicht gültig"), r.asNormalizedText());
		}
		// Read after the browser is closed: a count of 0 means the refused key never reached
		// globalConfig.
		try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM globalConfig WHERE TEXT = 'ABCD-1234-EFGH-5678'")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	@Order(7)
	void pupilWithTemporaryPasswordSetsOwnAndLogsInWithIt() throws Exception {
		// wie ein Import oder das Zurücksetzen durch den Administrator: nur das temporäre Passwort
		sql("INSERT INTO user (ID, NAME, NACHNAME, PASSWORT, TEMPPASSWORT, idSchule, ISSTUDENT) VALUES (900003, 's-temp', 'Temp', '', ?, 900001, 1)", ENCRYPT.md5("temp"));
		try (WebClient w = browser()) {
			HtmlPage p = login(w, "s-temp", "temp");
			// Logging in with only the temporary password lands on the password-creation page, not
			// on main.jsf.
			assertTrue(path(p).endsWith("letto/loginCreatePwd.jsf"), p.asNormalizedText());
			set(p, "pwdForm:newPwd", "eigenes1");
			set(p, "pwdForm:newPwdRepeat", "eigenes1");
			HtmlPage main = click(w, p, "pwdForm:save");
			assertTrue(path(main).endsWith("/main.jsf"), main.asNormalizedText());
		}
		// A fresh browser, so the new password is tested without the session of the first one.
		try (WebClient w = browser()) {
			assertTrue(path(login(w, "s-temp", "eigenes1")).endsWith("/main.jsf"));
		}
		// After the change the temporary password column holds the empty string.
		assertEquals("", query("SELECT TEMPPASSWORT FROM user WHERE ID = 900003"));
	}
}

/*
 * Integration tests drive the running web application through an HtmlUnit browser and then check
 * the result directly in the database. data seeds fixed rows with IDs from 960001 upward using
 * INSERT IGNORE, so on a repeated run rows that already exist are kept as they are. The helpers
 * find components by the ending of their JSF client ids, so a test can name a component without
 * its form prefix. login, sql, count, query, upload, ajax and schuljahr come from Server.
 */
package letto;

import static letto.Server.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import daten.tools.ENCRYPT;

/**
 * Administration: the setup wizard and its imports, registration of an external user, global
 * settings and schools, users, school data and settings, the statistics and the update script.
 */
@Order(50)
@ExtendWith(Server.class)
class AdminIT {

	@BeforeAll
	static void data() throws Exception {
		// Runs before the inserts below, which refer to school 900001 without creating it.
		baseData();
		// Stored passwords are compared as ENCRYPT.md5 of the plain text, so every seeded user
		// gets the hashed value.
		String pwd = ENCRYPT.md5("geheim");
		// eine Schule ohne Daten mit ihrem Administrator für den Einrichtungsassistenten
		sql("INSERT IGNORE INTO schule (ID, NAME) VALUES (960001, 'Setupschule')");
		sql("INSERT IGNORE INTO user (ID, NAME, PASSWORT, idSchule, ISADMIN) VALUES (960001, 'a-setup', ?, 960001, 1)", pwd);
		// ein globaler Administrator und ein Lehrer ohne Administratorrechte
		sql("INSERT IGNORE INTO user (ID, NAME, PASSWORT, idSchule, ISGLOBAL) VALUES (960002, 'g-global', ?, 900001, 1)", pwd);
		sql("INSERT IGNORE INTO user (ID, NAME, NACHNAME, PASSWORT, idSchule, ISTEACHER) VALUES (960003, 'l-lehrer', 'Lehrer', ?, 900001, 1)", pwd);
		// ein Themenbereich mit einem kostenlosen Thema für externe Benutzer
		sql("INSERT IGNORE INTO schuljahr (ID, NAME, IMMERGUELTIG) VALUES (960010, 'Themen', 1)");
		sql("INSERT IGNORE INTO klasse (ID, NAME, idSchuljahr) VALUES (960010, 'Physik-Themen', 960010)");
		sql("INSERT IGNORE INTO gegenstand (ID, KUERZEL, NAME) VALUES (960010, 'PHY', 'Mechanik')");
		// KOSTEN lists two offers of 30 days each: a free one that the registration test
		// subscribes to and one at 12.5 that the payment test refuses.
		sql("INSERT IGNORE INTO lehrerKlasse (ID, idKlasse, idGegenstand, idUser, KOSTEN) VALUES (960010, 960010, 960010, 960003, '[0.0-30, 12.5-30]')");
		// Abteilung und Klasse der Testschule im laufenden Schuljahr
		sql("INSERT IGNORE INTO abteilung (ID, NAME, KURZBEZEICHNUNG, idSchule) VALUES (960020, 'Informatik', 'IT', 900001)");
		// schuljahr() gives the id of the current school year, so class 2AHIT shows in the pages
		// for the running year.
		sql("INSERT IGNORE INTO klasse (ID, NAME, JAHRGANG, idSchuljahr, idAbteilung) VALUES (960020, '2AHIT', 2, ?, 960020)", schuljahr());
		sql("INSERT IGNORE INTO lehrerKlasse (ID, idKlasse, idGegenstand, idUser) VALUES (960020, 960020, 960010, 960003)");
		// ein Lehrplan mit einem Gegenstand, der noch keiner Kategorie zugeordnet ist, und ein globaler Benutzer ohne Schule
		sql("INSERT IGNORE INTO dorreza (ID, BEZEICHNUNG, idAbteilung) VALUES (960030, 'Lehrplan IT', 960020)");
		sql("INSERT IGNORE INTO gegenstand (ID, KUERZEL, NAME) VALUES (960031, 'DIC', 'Digitaltechnik')");
		sql("INSERT IGNORE INTO lehrinhalt (ID, idDorreza, idGegenstand) VALUES (960030, 960030, 960031)");
		// g-setup has no idSchule; setupAdministratorCreatesATeacher logs it in at school 900001.
		sql("INSERT IGNORE INTO user (ID, NAME, PASSWORT, ISGLOBAL) VALUES (960004, 'g-setup', ?, 1)", pwd);
	}

	/** Klickt im Menü der Hauptseite nacheinander die Einträge mit diesen Namen */
	static HtmlPage menu(HtmlPage p, String... labels) throws Exception {
		// Each label is looked up on the page returned by the previous click, so the labels name a
		// path through nested menus.
		for (String l : labels) {
			HtmlElement e = p.getFirstByXPath("//a[normalize-space(.)='" + l + "'] | //button[normalize-space(.)='" + l + "']");
			// On failure the message carries the whole page text, which shows the entries that
			// were there.
			assertNotNull(e, l + " fehlt im Menü: " + p.asNormalizedText());
			p = e.click();
		}
		return p;
	}

	/** Klickt den Knopf mit dieser id-Endung (in der ersten Zeile einer Tabelle: zeile:0:id) */
	static HtmlPage click(HtmlPage p, String id) throws Exception {
		// Matches an element whose id equals id or ends in ':' + id. The substring starts at
		// length(@id) - id.length(), which in XPath's 1-based indexing is exactly the colon. For
		// id save and the client id configForm:save (15 characters), substring(@id, 11) is
		// ':save'. The first match in document order is taken.
		HtmlElement e = p.getFirstByXPath("//*[@id='" + id + "' or substring(@id, string-length(@id) - " + (id.length()) + ")=':" + id + "']");
		assertNotNull(e, id + " fehlt: " + p.asNormalizedText());
		return Server.click(p.getWebClient(), e);
	}

	static void set(HtmlPage p, String id, String value) {
		// Uses the same id matching as click, limited to input elements; the value attribute is
		// set directly rather than typed.
		HtmlElement e = p.getFirstByXPath("//input[@id='" + id + "' or substring(@id, string-length(@id) - " + (id.length()) + ")=':" + id + "']");
		assertNotNull(e, id + " fehlt: " + p.asNormalizedText());
		e.setAttribute("value", value);
	}

	/** Zeilenschlüssel des Baumknotens mit diesem Text */
	static String rowKey(HtmlPage p, String tree, String text) {
		// Finds the li of the tree whose span text matches exactly and returns its data-rowkey,
		// the key that the drag-and-drop request sends for a node.
		HtmlElement li = p.getFirstByXPath("//*[@id='" + tree + "']//li[.//span[normalize-space(.)='" + text + "']]");
		assertNotNull(li, text + " fehlt im Baum " + tree);
		return li.getAttribute("data-rowkey");
	}

	static byte[] csv(String... lines) {
		// Joins the lines with \n, adds a final newline and encodes in ISO-8859-1, so each umlaut,
		// as in Schülerkennzahl, takes one byte.
		return (String.join("\n", lines) + "\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Eine Zeile eines UNTIS-Exports: die Werte an den angegebenen Spalten, sonst leer */
	static String untis(int anz, Object... spalteWert) {
		// anz fixes the number of columns, and the arguments come as a column index followed by
		// its value. For example, untis(7, 4, "1AHET", 5, "MUS", 6, "AM") gives ;;;;1AHET;MUS;AM.
		// An index at or beyond anz throws, and so does an odd number of arguments.
		String[] f = new String[anz];
		java.util.Arrays.fill(f, "");
		for (int i = 0; i < spalteWert.length; i += 2) f[(Integer) spalteWert[i]] = (String) spalteWert[i + 1];
		return String.join(";", f);
	}

	@Test
	void setupWizardImportsDepartmentsSubjectsUntisAndPupils() throws Exception {
		try (WebClient w = browser()) {
			// ohne Administrator beginnt der Assistent mit dem Anlegen des Administrators
			login(w, "g-setup", "geheim");
			HtmlPage a = w.getPage(base + "config.jsf");
			set(a, "loginName", "g-neu");
			set(a, "pwd", "geheim2");
			set(a, "pwdWH", "geheim2");
			// After setAdmin the application returns to the login page; the new global user g-neu
			// is then checked with the hash of its new password.
			assertTrue(path(click(a, "setAdmin")).endsWith("letto/login.jsf"));
		}
		assertEquals(1, count("SELECT count(*) FROM user WHERE NAME = 'g-neu' AND ISGLOBAL = 1 AND PASSWORT = ?", ENCRYPT.md5("geheim2")));
		try (WebClient w = browser()) {
			// The school 960001 already has its administrator, so the wizard marks that step OK
			// and the imports follow.
			login(w, "a-setup", "geheim");
			HtmlPage p = w.getPage(base + "config.jsf");
			assertEquals("OK", p.getHtmlElementById("configForm:okAdmin").asNormalizedText());
			// Each upload is followed by save, whose returned page carries the next upload. The
			// order is departments, subjects, classes, teachers, lessons and pupils, and the
			// lesson line names 1AHET, MUS and AM, which earlier files created.
			upload(p, "configForm", "upAbteilungen", "abt.csv", csv("ET;Elektrotechnik"));
			p = click(p, "save");
			upload(p, "configForm", "upGegenstand", "geg.csv", csv("AM;Angewandte Mathematik"));
			p = click(p, "save");
			// A class line of 29 columns with its name in column 0 and ET, the department just
			// imported, in column 14.
			upload(p, "configForm", "upKlassen", "klassen.txt", csv(untis(29, 0, "1AHET", 13, "9", 14, "ET")));
			p = click(p, "save");
			// A teacher line of 33 columns with the short name MUS in column 0; the assertions
			// below expect a user named mus in lower case.
			upload(p, "configForm", "upLehrer", "lehrer.txt", csv(untis(33, 0, "MUS", 1, "Muster", 3, "1234", 28, "Max", 32, "max@example.org")));
			p = click(p, "save");
			upload(p, "configForm", "upUnterricht", "unterricht.txt", csv(untis(7, 4, "1AHET", 5, "MUS", 6, "AM")));
			p = click(p, "save");
			upload(p, "configForm", "upSchueler", "schueler.csv", csv("Klasse;Schülerkennzahl;Familienname;Vorname", "1AHET;4711;Schüler;Susi"));
			p = click(p, "save");
		}
		// All imports land in the wizard's school 960001, and the pupil import links the pupil to
		// 1AHET in schuelerKlasse.
		assertEquals(1, count("SELECT count(*) FROM abteilung WHERE KURZBEZEICHNUNG = 'ET' AND idSchule = 960001"));
		assertEquals(1, count("SELECT count(*) FROM user WHERE NAME = 'mus' AND ISTEACHER = 1 AND idSchule = 960001"));
		assertEquals(1, count("SELECT count(*) FROM lehrerKlasse lk JOIN klasse k ON lk.idKlasse = k.ID JOIN user u ON lk.idUser = u.ID WHERE k.NAME = '1AHET' AND u.NAME = 'mus'"));
		assertEquals(1, count("SELECT count(*) FROM schuelerKlasse sk JOIN klasse k ON sk.idKlasse = k.ID JOIN user u ON sk.idUser = u.ID WHERE k.NAME = '1AHET' AND u.NACHNAME = 'Schüler'"));
	}

	@Test
	void importWithMissingColumnOrWrongEncodingEndsAsMessage() throws Exception {
		try (WebClient w = browser()) {
			login(w, "l-test", "geheim");
			HtmlPage p = w.getPage(base + "config.jsf");
			click(p, "reSchueler");
			p = w.getPage(base + "config.jsf");
			// The second reSchueler click is made on a freshly loaded page, and the page it
			// returns is the one the uploads use.
			p = click(p, "reSchueler");
			// The header lacks Schülerkennzahl, so the import reports the missing column.
			String fehlt = upload(p, "configForm", "upSchueler", "s.csv", csv("Klasse;Familienname;Vorname", "2AHIT;Fehlt;Fritz"));
			assertTrue(fehlt.contains("Fehlende Spalte im CSV-File"), fehlt);
			// The same header encoded as UTF-16 does not match the expected column names and ends
			// in the same message.
			byte[] utf16 = "Klasse;Schülerkennzahl;Familienname;Vorname\n2AHIT;1;Fehlt;Fritz\n".getBytes(StandardCharsets.UTF_16);
			String kodierung = upload(p, "configForm", "upSchueler", "s.csv", utf16);
			assertTrue(kodierung.contains("Fehlende Spalte im CSV-File"), kodierung);
		}
		// Neither attempt may create the user Fehlt.
		assertEquals(0, count("SELECT count(*) FROM user WHERE NACHNAME = 'Fehlt'"));
	}

	@Test
	void externalUserRegistersAndSubscribesToAFreeTopicOnce() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = w.getPage(base + "letto/register.jsf");
			((HtmlSelect) p.getHtmlElementById("registerForm:schule_input")).setSelectedAttribute("900001", true);
			set(p, "mail", "extern@example.org");
			set(p, "pwd", "gEheim1");
			set(p, "pwdRepeat", "gEheim1");
			// Registration without a prior login lands on main.jsf; register.jsf is then opened
			// again, and abo subscribes to the free offer.
			HtmlPage main = click(p, "register");
			assertTrue(path(main).endsWith("/main.jsf"), main.asNormalizedText());
			p = w.getPage(base + "letto/register.jsf");
			click(p, "abo");
		}
		// LICENCE holds Base64 text, which decoded as UTF-8 must name the free 30-day
		// subscription.
		String lic = (String) query("SELECT LICENCE FROM user WHERE NAME = 'extern@example.org' AND ISEXTERN = 1");
		assertNotNull(lic);
		assertTrue(new String(Base64.getDecoder().decode(lic), StandardCharsets.UTF_8).contains("kostenloses Abo für 30 Tage"));
		try (WebClient w = browser()) {
			HtmlPage p = w.getPage(base + "letto/register.jsf");
			((HtmlSelect) p.getHtmlElementById("registerForm:schule_input")).setSelectedAttribute("900001", true);
			set(p, "mail", "extern@example.org");
			set(p, "pwd", "anders");
			set(p, "pwdRepeat", "anders");
			// A second registration with the same mail and another password is refused, and the
			// count below confirms that there is no second row.
			HtmlPage r = click(p, "register");
			assertTrue(r.asNormalizedText().contains("Ein Benutzer mit dieser eMail ist bereits am Server registriert!"), r.asNormalizedText());
		}
		assertEquals(1, count("SELECT count(*) FROM user WHERE NAME = 'extern@example.org'"));
		// bei der nächsten Anmeldung kommt das Abo aus der gespeicherten Lizenz
		try (WebClient w = browser()) {
			HtmlPage main = login(w, "extern@example.org", "gEheim1");
			assertTrue(main.asNormalizedText().contains("Mechanik"), main.asNormalizedText());
		}
	}

	@Test
	void paidOfferIsRefusedAsUnpaidAndNothingIsStored() throws Exception {
		// The external user already exists here, so the test starts from a login rather than a
		// registration.
		sql("INSERT IGNORE INTO user (ID, NAME, PASSWORT, idSchule, ISEXTERN) VALUES (960005, 'zahlt@example.org', ?, 900001, 1)", ENCRYPT.md5("geheim"));
		try (WebClient w = browser()) {
			login(w, "zahlt@example.org", "geheim");
			HtmlPage p = w.getPage(base + "letto/register.jsf");
			// Picks the paid offer by its button label, which starts with its price.
			HtmlPage r = ((HtmlElement) p.getFirstByXPath("//button[starts-with(normalize-space(.), '12.5 €')]")).click();
			assertTrue(r.asNormalizedText().contains("Das Abo wurde nicht bezahlt!"), r.asNormalizedText());
		}
		// After the refusal neither a licence nor a subscription row may exist.
		assertNull(query("SELECT LICENCE FROM user WHERE ID = 960005"));
		assertEquals(0, count("SELECT count(*) FROM subscription WHERE idUser = 960005"));
	}

	@Test
	void globalAdminChangesASettingAddsASchoolAndStartsTheUpdate() throws Exception {
		// The updateServer setting becomes an sh command that runs the stub script with
		// LETTO_SCRIPT_LOG set to a temporary log file. The test then expects that log to contain
		// the script name.
		File log = File.createTempFile("lettoscript", ".log");
		String script = new File("../stubs/serverscripts/lettoscript.sh").getCanonicalPath();
		try (WebClient w = browser()) {
			HtmlPage p = menu(login(w, "g-global", "geheim"), "Konfiguration", "ADMIN Globale Konfiguration");
			// The value sits in the second cell of the row named updateServer; clicking the cell
			// opens an inline input, which typing Enter commits.
			HtmlElement zelle = p.getFirstByXPath("//tr[td[normalize-space(.)='updateServer']]/td[2]");
			zelle.click();
			HtmlElement input = zelle.getFirstByXPath(".//input");
			input.setAttribute("value", "LETTO_SCRIPT_LOG=" + log + " sh " + script);
			input.type('\n');
			p = menu(w.getPage(base + "main.jsf"), "Schul-Konfigurationen");
			p = click(p, "neu");
			set(p, "name", "Zweitschule");
			p = click(p, "speichern");
			p = menu(p, "Update Letto");
			// The update page must show the configured command before update is clicked.
			assertTrue(p.asNormalizedText().contains(script), p.asNormalizedText());
			click(p, "update");
		}
		assertEquals(1, count("SELECT count(*) FROM schule WHERE NAME = 'Zweitschule'"));
		assertTrue(Files.readString(log.toPath()).contains("lettoscript.sh"), "Update-Script nicht aufgerufen");
	}

	@Test
	void schoolAdministratorSavedWithoutNewPasswordKeepsIt() throws Exception {
		String pwd = ENCRYPT.md5("geheim");
		sql("INSERT IGNORE INTO schule (ID, NAME) VALUES (960060, 'Adminschule')");
		sql("INSERT IGNORE INTO user (ID, NAME, PASSWORT, idSchule, ISADMIN) VALUES (960060, 'a-admin', ?, 960060, 1)", pwd);
		try (WebClient w = browser()) {
			// The new school Drittschule is saved first; then Adminschule is edited, and its
			// administrator is saved without anything typed into the password fields.
			HtmlPage p = click(menu(login(w, "g-global", "geheim"), "Konfiguration", "Schul-Konfigurationen"), "neu");
			set(p, "name", "Drittschule");
			p = click(p, "speichern");
			p = ((HtmlElement) p.getFirstByXPath("//tr[td[starts-with(normalize-space(.), 'Adminschule')]]//button[normalize-space(.)='bearbeiten']")).click();
			click(p, "saveAdmin");
		}
		// The stored password must still equal the hash of the original, and ISADMIN stays 1.
		assertEquals(1, count("SELECT count(*) FROM user WHERE ID = 960060 AND ISADMIN = 1 AND PASSWORT = ?", pwd));
	}

	@Test
	void adminManagesUsersAndActsAsAnotherUser() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = menu(login(w, "l-test", "geheim"), "Konfiguration", "Benutzer");
			// Creates, searches, edits and deletes user u-neu, checking the database after each
			// step.
			p = click(p, "neu");
			set(p, "name", "u-neu");
			set(p, "nachname", "Neu");
			p = click(p, "speichern");
			// The new user belongs to 900001, the school of the logged-in administrator.
			assertEquals(1, count("SELECT count(*) FROM user WHERE NAME = 'u-neu' AND idSchule = 900001"));
			set(p, "suchLogin", "u-neu");
			p = click(p, "suchen");
			p = click(p, "bearbeiten");
			set(p, "nachname", "Geaendert");
			p = click(p, "speichern");
			assertEquals(1, count("SELECT count(*) FROM user WHERE NAME = 'u-neu' AND NACHNAME = 'Geaendert'"));
			p = click(p, "bearbeiten");
			click(p, "loeschen");
			assertEquals(0, count("SELECT count(*) FROM user WHERE NAME = 'u-neu'"));

			p = menu(w.getPage(base + "main.jsf"), "Klassenzuordnung");
			// In Klassenzuordnung the department row Informatik is chosen, then class 2AHIT,
			// before a pupil is added by name.
			p = ((HtmlElement) p.getFirstByXPath("//tr[td[starts-with(normalize-space(.), 'Informatik')]]//button")).click();
			HtmlElement wahl = p.getFirstByXPath("//tr[td[starts-with(normalize-space(.), '2AHIT')]]//button");
			p = wahl.click();
			set(p, "neuerSchueler", "Paul Probe");
			click(p, "hinzufuegen");
			// The typed full name must yield a user with NACHNAME Probe linked to class 960020.
			assertEquals(1, count("SELECT count(*) FROM schuelerKlasse sk JOIN user u ON sk.idUser = u.ID WHERE sk.idKlasse = 960020 AND u.NACHNAME = 'Probe'"));

			p = menu(w.getPage(base + "main.jsf"), "Lehrer anlegen");
			set(p, "name", "l-import");
			// laden is clicked before the other fields are filled, and the page it returns is the
			// one that gets saved.
			p = click(p, "laden");
			set(p, "nachname", "Import");
			click(p, "speichern");
			assertEquals(1, count("SELECT count(*) FROM user WHERE NAME = 'l-import' AND ISTEACHER = 1"));

			// changeRole lists the teachers. actAs switches the session to l-lehrer, as
			// mainForm:userName shows, and zurueck switches back to l-test.
			p = w.getPage(base + "config/changeRole.jsf");
			p = click(p, "lehrer");
			HtmlElement lehrer = p.getFirstByXPath("//button[starts-with(normalize-space(.), 'l-lehrer')]");
			p = lehrer.click();
			HtmlPage als = click(p, "actAs");
			assertTrue(als.getHtmlElementById("mainForm:userName").asNormalizedText().contains("l-lehrer"), als.asNormalizedText());
			HtmlPage zurueck = click(w.getPage(base + "config/changeRole.jsf"), "zurueck");
			assertTrue(zurueck.getHtmlElementById("mainForm:userName").asNormalizedText().contains("l-test"));
		}
	}

	@Test
	void existingTeacherSavedUnchangedKeepsHerAssignments() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = menu(login(w, "l-test", "geheim"), "Konfiguration", "Lehrer anlegen");
			set(p, "name", "l-lehrer");
			// Loading l-lehrer and saving with no change must neither drop nor duplicate the
			// assignment to class 960020.
			p = click(p, "laden");
			click(p, "speichern");
		}
		assertEquals(1, count("SELECT count(*) FROM lehrerKlasse WHERE idUser = 960003 AND idKlasse = 960020"));
		// Counting by ID as well shows that the row was kept and not replaced by a new row with
		// another ID.
		assertEquals(1, count("SELECT count(*) FROM lehrerKlasse WHERE ID = 960020"));
	}

	@Test
	void adCheckListsTheUserOfADirectoryName() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = menu(login(w, "l-test", "geheim"), "Konfiguration", "AD-Check");
			set(p, "adName", "l-ld");
			p = click(p, "suchen");
			assertTrue(p.asNormalizedText().contains("l-ldap"), p.asNormalizedText());
		}
	}

	@Test
	void setupAdministratorCreatesATeacher() throws Exception {
		try (WebClient w = browser()) {
			// Logs in through the form with school 900001 picked, so g-setup, which has no school
			// of its own, works in that school.
			HtmlPage l = w.getPage(base + "letto/login.jsf");
			((HtmlSelect) l.getHtmlElementById("loginForm:schule_input")).setSelectedAttribute("900001", true);
			set(l, "userName", "g-setup");
			set(l, "pwd", "geheim");
			HtmlPage p = menu(click(l, "loginButton"), "Konfiguration", "Lehrer anlegen");
			set(p, "name", "l-assistent");
			p = click(p, "laden");
			set(p, "nachname", "Assistent");
			click(p, "speichern");
		}
		// The new teacher belongs to the chosen school 900001.
		assertEquals(1, count("SELECT count(*) FROM user WHERE NAME = 'l-assistent' AND ISTEACHER = 1 AND idSchule = 900001"));
	}

	/** l-test löscht in der Kursverwaltung (Informatik im laufenden Schuljahr) den Kurs mit diesem Kürzel */
	static void kursLoeschen(String kuerzel) throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = menu(login(w, "l-test", "geheim"), "Konfiguration", "Kursverwaltung");
			// The school-year row is found by the current year's name, read from the database.
			// Then comes the department Informatik, and then the delete button in the first row
			// whose text starts with kuerzel.
			p = ((HtmlElement) p.getFirstByXPath("//tr[td[starts-with(normalize-space(.), '" + query("SELECT NAME FROM schuljahr WHERE ID = ?", schuljahr()) + "')]]//button")).click();
			p = ((HtmlElement) p.getFirstByXPath("//tr[td[starts-with(normalize-space(.), 'Informatik')]]//button")).click();
			((HtmlElement) p.getFirstByXPath("//tr[td[starts-with(normalize-space(.), '" + kuerzel + "')]]//button[normalize-space(.)='löschen']")).click();
		}
	}

	@Test
	void courseWithAParticipantIsDeleted() throws Exception {
		// The course is a klasse row with its own subject and one lehrerKlasse row, and here it
		// also has pupil 960051.
		sql("INSERT IGNORE INTO klasse (ID, NAME, idSchuljahr, idAbteilung) VALUES (960050, 'Kurs-Weg', ?, 960020)", schuljahr());
		sql("INSERT IGNORE INTO gegenstand (ID, KUERZEL, NAME) VALUES (960050, 'WEG', 'Kurs-Weg')");
		sql("INSERT IGNORE INTO lehrerKlasse (ID, idKlasse, idGegenstand, idUser) VALUES (960050, 960050, 960050, 960003)");
		sql("INSERT IGNORE INTO user (ID, NAME, idSchule, ISSTUDENT) VALUES (960051, 's-kurs', 900001, 1)");
		sql("INSERT IGNORE INTO schuelerKlasse (ID, KatNr, idKlasse, idUser) VALUES (960050, 1, 960050, 960051)");
		kursLoeschen("WEG");
		// Deleting removes the class and the pupil's membership, but user 960051 remains.
		assertEquals(0, count("SELECT count(*) FROM klasse WHERE ID = 960050"));
		assertEquals(0, count("SELECT count(*) FROM schuelerKlasse WHERE ID = 960050"));
		assertEquals(1, count("SELECT count(*) FROM user WHERE ID = 960051"));
	}

	@Test
	void courseWhoseSubjectAnotherCourseUsesIsDeletedAndTheSubjectStays() throws Exception {
		sql("INSERT IGNORE INTO klasse (ID, NAME, idSchuljahr, idAbteilung) VALUES (960070, 'Kurs-A', ?, 960020)", schuljahr());
		sql("INSERT IGNORE INTO klasse (ID, NAME, idSchuljahr, idAbteilung) VALUES (960071, 'Kurs-B', ?, 960020)", schuljahr());
		sql("INSERT IGNORE INTO gegenstand (ID, KUERZEL, NAME) VALUES (960070, 'GEM', 'Gemeinsam')");
		// Both courses use subject 960070. The first row starting with GEM is deleted, which
		// leaves one course and one lehrerKlasse row while the subject stays.
		sql("INSERT IGNORE INTO lehrerKlasse (ID, idKlasse, idGegenstand, idUser) VALUES (960070, 960070, 960070, 960003), (960071, 960071, 960070, 960003)");
		kursLoeschen("GEM");
		assertEquals(1, count("SELECT count(*) FROM lehrerKlasse WHERE idGegenstand = 960070"));
		assertEquals(1, count("SELECT count(*) FROM klasse WHERE ID IN (960070, 960071)"));
		assertEquals(1, count("SELECT count(*) FROM gegenstand WHERE ID = 960070"));
	}

	@Test
	void adminSetsUpSchoolData() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = menu(login(w, "l-test", "geheim"), "Konfiguration", "Abteilung");
			set(p, "neueAbteilung", "Mechatronik");
			click(p, "anlegen");
			p = menu(w.getPage(base + "main.jsf"), "Kategorien");
			set(p, "neueKategorie", "Regelungstechnik");
			click(p, "anlegen");
			p = menu(w.getPage(base + "main.jsf"), "Gegenstand-Dorreza");
			p = ((HtmlElement) p.getFirstByXPath("//tr[td[starts-with(normalize-space(.), 'Lehrplan IT')]]//button")).click();
			// The drag of DIC onto Regelungstechnik is sent as a raw ajax request with the tree's
			// drag-and-drop parameters; rowKey looks up the row keys of the two nodes.
			ajax(p, "gegDorrezaForm", "gegDorrezaForm:kategorien", "dragdrop",
					"gegDorrezaForm:kategorien_dragdrop", "true",
					"gegDorrezaForm:kategorien_dragNode", rowKey(p, "gegDorrezaForm:gegenstaende", "DIC Digitaltechnik"),
					"gegDorrezaForm:kategorien_dragSource", "gegDorrezaForm:gegenstaende",
					"gegDorrezaForm:kategorien_dropNode", rowKey(p, "gegDorrezaForm:kategorien", "Regelungstechnik"),
					"gegDorrezaForm:kategorien_dndIndex", "0");
			// School year, school type, class and course are each created with neu and speichern
			// on their own page.
			p = menu(w.getPage(base + "main.jsf"), "Schuljahr");
			p = click(p, "neu");
			set(p, "name", "2040/41");
			set(p, "von", "01.09.2040");
			set(p, "semester", "01.02.2041");
			set(p, "bis", "30.06.2041");
			click(p, "speichern");
			p = menu(w.getPage(base + "main.jsf"), "Schultyp");
			p = click(p, "neu");
			set(p, "typ", "Kolleg");
			click(p, "speichern");
			p = menu(w.getPage(base + "main.jsf"), "Klasse");
			p = ((HtmlElement) p.getFirstByXPath("//tr[td[starts-with(normalize-space(.), 'IT Informatik')]]//button")).click();
			p = click(p, "neu");
			set(p, "name", "3BHIT");
			set(p, "jahrgang", "3");
			click(p, "speichern");
			p = menu(w.getPage(base + "main.jsf"), "Kursverwaltung");
			p = click(p, "neu");
			set(p, "nr", "K1");
			set(p, "name", "Netzwerke");
			// The course's teacher is chosen by the row of l-lehrer, and the course number K1 is
			// later expected as the subject's abbreviation.
			p = ((HtmlElement) p.getFirstByXPath("//tr[td[normalize-space(.)='l-lehrer']]//button")).click();
			click(p, "speichern");
			p = menu(w.getPage(base + "main.jsf"), "Themen-Abos");
			assertTrue(click(p, "speichern").asNormalizedText().contains("Themengebiete wurden gespeichert!"));
			p = menu(w.getPage(base + "main.jsf"), "Pluginverwaltung");
			// The plugin directory is a fresh temporary directory, and the uploaded jar holds only
			// a manifest; the plugin is registered as EigenerPlot with the class
			// plugins.plot.Plot.
			File dir = Files.createTempDirectory("plugins").toFile();
			set(p, "pfad", dir.getPath());
			p = click(p, "pfadSpeichern");
			java.io.ByteArrayOutputStream jar = new java.io.ByteArrayOutputStream();
			new java.util.jar.JarOutputStream(jar, new java.util.jar.Manifest()).close();
			upload(p, "pluginForm", "jar", "eigen.jar", jar.toByteArray());
			set(p, "name", "EigenerPlot");
			set(p, "klasse", "plugins.plot.Plot");
			click(p, "speichern");
		}
		assertEquals(1, count("SELECT count(*) FROM abteilung WHERE NAME = 'Mechatronik' AND idSchule = 900001"));
		assertEquals(1, count("SELECT count(*) FROM category WHERE NAME = 'Regelungstechnik'"));
		// The drag and drop is checked in gegenstand_category: subject 960031 must now belong to
		// Regelungstechnik.
		assertEquals(1, count("SELECT count(*) FROM gegenstand_category gc JOIN category c ON gc.categories_ID = c.ID WHERE gc.gegenstaende_ID = 960031 AND c.NAME = 'Regelungstechnik'"));
		assertEquals(1, count("SELECT count(*) FROM schuljahr WHERE NAME = '2040/41'"));
		assertEquals(1, count("SELECT count(*) FROM schultyp WHERE TYP = 'Kolleg'"));
		assertEquals(1, count("SELECT count(*) FROM klasse WHERE NAME = '3BHIT' AND idAbteilung = 960020"));
		// K1 ends up as the KUERZEL of the course's subject, taught by l-lehrer (960003).
		assertEquals(1, count("SELECT count(*) FROM lehrerKlasse lk JOIN gegenstand g ON lk.idGegenstand = g.ID WHERE g.KUERZEL = 'K1' AND lk.idUser = 960003"));
		assertEquals(1, count("SELECT count(*) FROM loadedPlugin WHERE NAME = 'EigenerPlot'"));
	}

	@Test
	void userAndAdminSettingsAndStatistics() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = menu(login(w, "l-test", "geheim"), "Konfiguration", "User-Konfiguration");
			// The same inline cell edit as the global setting uses: click the value cell, set its
			// input and commit with Enter.
			HtmlElement zelle = p.getFirstByXPath("//tr[td[normalize-space(.)='dialogSize']]/td[2]");
			zelle.click();
			HtmlElement input = zelle.getFirstByXPath(".//input");
			input.setAttribute("value", "800;500");
			input.type('\n');
			// For a school administrator this setting is stored per school, checked below with
			// idSchule 900001.
			p = menu(w.getPage(base + "main.jsf"), "Globale Konfiguration");
			zelle = p.getFirstByXPath("//tr[td[normalize-space(.)='schulname']]/td[2]");
			zelle.click();
			input = zelle.getFirstByXPath(".//input");
			input.setAttribute("value", "Testschule Nord");
			input.type('\n');
			p = menu(w.getPage(base + "main.jsf"), "Statistik");
			assertTrue(p.asNormalizedText().contains("Offene Testversuche"), p.asNormalizedText());
		}
		assertEquals(1, count("SELECT count(*) FROM configUser WHERE NAME = 'dialogSize' AND TEXT = '800;500'"));
		assertEquals(1, count("SELECT count(*) FROM globalConfig WHERE NAME = 'schulname' AND TEXT = 'Testschule Nord' AND idSchule = 900001"));
	}

	@Test
	void userWithoutAdminRightsCannotOpenAdminPages() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage main = login(w, "l-lehrer", "geheim");
			// A teacher without admin rights gets no Konfiguration entry, and opening config.jsf
			// directly leads to the login page.
			assertNull(main.getFirstByXPath("//a[normalize-space(.)='Konfiguration']"));
			HtmlPage config = w.getPage(base + "config.jsf");
			assertTrue(path(config).endsWith("letto/login.jsf"), config.getUrl().toString());
		}
	}
}

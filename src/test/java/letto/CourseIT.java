/*
 * Drives the course view through a headless browser as the teacher l-test and the pupil s-kurs,
 * and checks the results in the database after each action. seed fills the class, subject, teacher
 * assignment and pupil once before all tests, and the helpers navigate from the login through the
 * school year, class and subject. The tests run in their @Order sequence and share the database:
 * the entries created in test 2 are what tests 5 and 6 count and reorder.
 */
package letto;

import static letto.Server.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.htmlunit.FailingHttpStatusCodeException;
import org.htmlunit.WebClient;
import org.htmlunit.FormEncodingType;
import org.htmlunit.HttpMethod;
import org.htmlunit.WebRequest;
import org.htmlunit.util.KeyDataPair;
import org.htmlunit.util.NameValuePair;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import daten.tools.ENCRYPT;

/**
 * The course view: the menu per role, folders, links, documents, visibility, reorder and the
 * profile, for the teacher l-test and the pupil s-kurs in the class 1AK (ids 920000-929999).
 */
@Order(21)
@ExtendWith(Server.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CourseIT {

	/** The name of the current school year, the menu entry of the classes. */
	static String sj;

	/**
	 * Id of the teacher-class assignment seeded below; anzahl and the count queries restrict
	 * activities to it, so rows of other classes never disturb the numbers.
	 */
	static final int LK = 920001;

	@BeforeAll
	static void seed() throws Exception {
		baseData();
		// Each activity type is inserted only when no row with that description exists yet, with
		// ids 920001 to 920004 in array order, so "Test" would get 920004.
		String[] typen = { "Folder", "InetLink", "Dokument", "Test" };
		for (int i = 0; i < typen.length; i++)
			sql("INSERT INTO activitytype (ID, DESCRIPTION) SELECT ?, ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM activitytype WHERE DESCRIPTION = ?)",
					920001 + i, typen[i], typen[i]);
		// INSERT IGNORE lets the seed run again on a database that already holds these ids.
		sql("INSERT IGNORE INTO klasse (ID, NAME, JAHRGANG, SCHULSTUFE, idSchuljahr) VALUES (920001, '1AK', 1, 9, ?)", schuljahr());
		// Read back from the database because the navigation shows the school year under its
		// stored name, which the tests then click.
		sj = (String) query("SELECT NAME FROM schuljahr WHERE ID = ?", schuljahr());
		sql("INSERT IGNORE INTO gegenstand (ID, NAME, KUERZEL) VALUES (920001, 'Mathematik', 'AM')");
		sql("INSERT IGNORE INTO lehrerKlasse (ID, idGegenstand, idKlasse, idUser) VALUES (?, 920001, 920001, 900001)", LK);
		// The stored password is the MD5 of "geheim", the password every login in this class uses.
		sql("INSERT IGNORE INTO user (ID, NAME, PASSWORT, idSchule, ISTEACHER, ISADMIN) VALUES (920001, 's-kurs', ?, 900001, 0, 0)", ENCRYPT.md5("geheim"));
		sql("INSERT IGNORE INTO schuelerKlasse (ID, KatNr, idKlasse, idUser) VALUES (920001, 1, 920001, 920001)");
	}

	/**
	 * HtmlUnit throws if no anchor carries exactly this text, which fails the calling test.
	 */
	static HtmlPage klick(HtmlPage p, String text) throws Exception {
		return p.getAnchorByText(text).click();
	}

	/**
	 * Counts activities of this name in the seeded teacher class only.
	 */
	static int anzahl(String name) throws Exception {
		return ((Number) query("SELECT count(*) FROM activity WHERE NAME = ? AND idLehrerKlasse = ?", name, LK)).intValue();
	}

	/** the names of the entries of the folder view, in their order */
	static List<String> namen(HtmlPage p) {
		List<String> ret = new java.util.ArrayList<>();
		// Walks the row indexes from 0 and stops at the first missing ":open" element, so it
		// assumes the rows are numbered without gaps.
		for (int i = 0; p.getElementById("form_folder:act_List:" + i + ":open") != null; i++)
			ret.add(p.getElementById("form_folder:act_List:" + i + ":open").asNormalizedText());
		return ret;
	}

	/** the pupil's view of the subject: from the school year over the class to the subject */
	static HtmlPage fach(WebClient w, String user) throws Exception {
		// Three menu clicks in this order, because each level's link only appears on the page the
		// previous click returned.
		HtmlPage main = login(w, user, "geheim");
		return klick(klick(klick(main, sj), "1AK"), "Mathematik");
	}

	@Test
	@Order(1)
	void teacherAndPupilSeeTheirOwnMenu() throws Exception {
		try (WebClient w = browser()) {
			// The teacher's navigation must hold the admin-like entries Beispielsammlung and
			// Konfiguration as well as the school year.
			String t = login(w, "l-test", "geheim").getHtmlElementById("navigation").asNormalizedText();
			for (String s : new String[] { "Startseite", sj, "Beispielsammlung", "Mein Profil", "Konfiguration" })
				assertTrue(t.contains(s), s + " in " + t);
		}
		try (WebClient w = browser()) {
			HtmlPage main = login(w, "s-kurs", "geheim");
			assertEquals("s-kurs", main.getHtmlElementById("mainForm:userName").asNormalizedText());
			String t = main.getHtmlElementById("navigation").asNormalizedText();
			assertTrue(t.contains(sj) && t.contains("Mein Profil"), t);
			// None of the teacher or admin entries may show for a pupil.
			assertFalse(t.contains("Konfiguration") || t.contains("Beispielsammlung") || t.contains("Benutzer"), t);
		}
	}

	@Test
	@Order(2)
	void teacherBuildsTheCourseAndThePupilSeesWhatIsVisible() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = fach(w, "l-test");
			// Edit mode has to be on before the new-folder and link forms can be filled.
			p = p.getHtmlElementById("form_folder:editMode").click();
			set(p, "form_neu:name", "Ordner A");
			p = p.getHtmlElementById("form_neu:anlegen").click();
			set(p, "form_link:name", "Link B");
			set(p, "form_link:url", "example.org/b");
			p = p.getHtmlElementById("form_link:anlegen").click();
			assertEquals(1, anzahl("Ordner A"));
			assertEquals("http://example.org/b", query("SELECT l.LINK FROM inetLink l JOIN activity a ON a.idInetLink = l.ID WHERE a.NAME = 'Link B'"));

			// The temp file's generated name becomes the activity name, so later checks use
			// f.getName() rather than a fixed text.
			File f = File.createTempFile("notiz", ".txt");
			Files.writeString(f.toPath(), "Hallo Klasse");
			// die Anfrage, die das Hochladen-Feld des Formulars sendet
			WebRequest r = new WebRequest(new URL(base + "main.jsf"), HttpMethod.POST);
			r.setEncodingType(FormEncodingType.MULTIPART);
			r.setRequestParameters(List.of(new NameValuePair("form_upload", "form_upload"),
					new NameValuePair("javax.faces.ViewState", p.getFormByName("form_upload").getInputByName("javax.faces.ViewState").getValue()),
					new NameValuePair("javax.faces.partial.ajax", "true"), new NameValuePair("javax.faces.source", "form_upload:upload"),
					new NameValuePair("javax.faces.partial.execute", "form_upload:upload"),
					new KeyDataPair("form_upload:upload", f, f.getName(), "text/plain", StandardCharsets.UTF_8)));
			w.getPage(r);
			assertEquals(1, anzahl(f.getName()), "document stored");
			// The document type stored is the file's extension.
			assertEquals("txt", query("SELECT d.TYP FROM dokument d JOIN activity a ON a.idDokument = d.ID WHERE a.NAME = ?", f.getName()));

			p = fach(w, "l-test");
			List<String> vorher = namen(p);
			// Entries are listed in the order they were created.
			assertEquals(List.of("Ordner A", "Link B", f.getName()), vorher);
			// Clicking the visibility toggle of Link B sets its VISIBLE flag to false.
			p = p.getHtmlElementById("form_folder:act_List:" + vorher.indexOf("Link B") + ":sichtbar").click();
			assertEquals(Boolean.FALSE, query("SELECT VISIBLE FROM activity WHERE NAME = 'Link B'"));

			// den ersten Eintrag auf die Position des letzten ziehen: die Anfrage, die das Ablegen sendet
			String ziel = "form_folder:act_List:2:posDrop";
			// Drags row 0 onto the drop target of row 2; with [Ordner A, Link B, file] the
			// expected order becomes [Link B, file, Ordner A].
			ajax(p, "form_folder", ziel, "drop", ziel + "_dragId", "form_folder:act_List:0:drag", ziel + "_dropId", "form_folder:act_List:2:changePos");
			// The view is opened anew so the order checked is the one that was saved, not the one
			// held by the current page.
			assertEquals(List.of(vorher.get(1), vorher.get(2), vorher.get(0)), namen(fach(w, "l-test")));
		}
		try (WebClient w = browser()) {
			String t = fach(w, "s-kurs").getHtmlElementById("form_folder").asNormalizedText();
			// The pupil sees the folder and the file (its name begins with "notiz") but not the
			// hidden link.
			assertTrue(t.contains("Ordner A") && t.contains("notiz"), t);
			assertFalse(t.contains("Link B"), t);
		}
	}

	@Test
	@Order(3)
	void profileOpensAndSaves() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = klick(login(w, "s-kurs", "geheim"), "Mein Profil");
			set(p, "form_profil:vorname", "Susi");
			p.getHtmlElementById("form_profil:speichern").click();
			// The saved first name lands in the pupil's user row.
			assertEquals("Susi", query("SELECT VORNAME FROM user WHERE ID = 920001"));
		}
	}

	@Test
	@Order(4)
	void pupilCannotOpenAViewByItsName() throws Exception {
		try (WebClient w = browser()) {
			login(w, "s-kurs", "geheim");
			// Opening an admin view by its URL is answered with status 403, which HtmlUnit raises
			// as this exception.
			FailingHttpStatusCodeException e = assertThrows(FailingHttpStatusCodeException.class,
					() -> w.getPage(base + "letto/views/config/usersAdmin.jsf"));
			assertEquals(403, e.getStatusCode());
		}
	}

	@Test
	@Order(5)
	void emptyFolderNameIsRefused() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = fach(w, "l-test");
			// Edit mode is switched on only when the new-folder field is not on the page already.
			if (p.getElementById("form_neu:name") == null)
				p = p.getHtmlElementById("form_folder:editMode").click();
			// The number of activities before the attempt; an empty name must leave it unchanged.
			int vorher = ((Number) query("SELECT count(*) FROM activity WHERE idLehrerKlasse = ?", LK)).intValue();
			set(p, "form_neu:name", "");
			p.getHtmlElementById("form_neu:anlegen").click();
			assertEquals(vorher, ((Number) query("SELECT count(*) FROM activity WHERE idLehrerKlasse = ?", LK)).intValue());
		}
	}

	@Test
	@Order(6)
	void teacherMovesTheLastEntryToTheTop() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage p = fach(w, "l-test");
			if (p.getElementById("form_neu:name") == null)
				p = p.getHtmlElementById("form_folder:editMode").click();
			// The expected list moves the last entry to the front, e.g. [Link B, file, Ordner A]
			// after test 2 becomes [Ordner A, Link B, file].
			List<String> erwartet = new java.util.ArrayList<>(namen(p));
			int letzter = erwartet.size() - 1;
			erwartet.add(0, erwartet.remove(letzter));
			// abgelegt auf dem Streifen über dem ersten Eintrag
			ajax(p, "form_folder", "form_folder:posDrop", "drop", "form_folder:posDrop_dragId", "form_folder:act_List:" + letzter + ":drag",
					"form_folder:posDrop_dropId", "form_folder:changePos");
			assertEquals(erwartet, namen(fach(w, "l-test")));
		}
	}
}

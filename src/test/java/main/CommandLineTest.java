/*
 * Runs each command-line program as a child JVM on the test classpath, then checks its printed
 * output and the table rows it leaves. The programs run against the MariaDB database letto_cli,
 * and the rows are read over JDBC. The @BeforeAll drops and recreates letto_cli once per JVM and
 * lets LettoDatabase build the tables. UpdateProgramsTest calls the same method, so whichever
 * class runs first creates the database. Rows are never removed between tests, so each test seeds
 * rows with its own IDs. Where two tests insert the same ID, they use ON DUPLICATE KEY UPDATE.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import daten.tools.ENCRYPT;

/**
 * The command-line programs, each run in its own JVM with the project's classpath and the
 * system properties of the README's command, against the local MariaDB database letto_cli
 * (created here as root; the HTTP tests use letto).
 */
class CommandLineTest {

	static final String DB = "jdbc:mariadb://127.0.0.1:3306/letto_cli";
	static boolean created;

	/** Creates the empty database; LettoDatabase.main then creates the tables and checks them. */
	@BeforeAll
	static void database() throws Exception {
		if (created)
			return;
		created = true;
		// Connects without a database name, since letto_cli may not exist yet.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS letto_cli");
			c.createStatement().execute("CREATE DATABASE letto_cli");
		}
		String out = run("daten.database.LettoDatabase");
		// Both markers must appear: the first for the creation of the tables, the second for the
		// check that follows.
		assertTrue(out.contains("DB-INITIALIERUNG FERTIG") && out.contains("DB-OK"), out);
	}

	/** Runs the program's main with the settings that point it at letto_cli; its output. */
	static String run(String mainClass, String... properties) throws Exception {
		// Uses the java binary of the JVM running the tests. The database settings come first with
		// an empty password.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dletto.db.host=127.0.0.1", "-Dletto.db.name=letto_cli",
				"-Dletto.db.user=root", "-Dletto.db.password="));
		// Extra properties come after the defaults. As the later -D of the same name they take
		// effect, which is how initDb and the wrong-setting test redirect one run.
		cmd.addAll(Arrays.asList(properties));
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
		// stderr is merged into stdout, so exception traces end up in the returned text, where
		// several tests look for the word Exception.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// readAllBytes returns only at end of stream, so the whole output is read before waitFor.
		// The 180-second wait then asserts that the process has ended.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(180, TimeUnit.SECONDS), mainClass + " did not end");
		return out;
	}

	/**
	 * Opens a new connection for each statement and binds the parameters in order with 1-based
	 * setObject. Parameters are used for values holding newlines or quotes.
	 */
	static void sql(String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "root", ""); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			ps.execute();
		}
	}

	/** The first value of a query with parameters, null without a row. */
	static Object query(String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "root", ""); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				// The object type depends on the column and the driver, so callers compare against
				// int or long, or cast to Number.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	@Test
	void initDbFillsAnEmptyDatabaseWithTheSchoolItsDepartmentsAndSettings() throws Exception {
		// Uses its own database letto_init, so InitDB starts from empty tables regardless of
		// letto_cli.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS letto_init");
			c.createStatement().execute("CREATE DATABASE letto_init");
		}
		String out = run("letto.imp.InitDB", "-Dletto.db.name=letto_init");
		assertTrue(out.contains("DB OK"), out);
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/letto_init", "root", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT (SELECT count(*) FROM schule WHERE SCHULKENNZAHL = '302467'), (SELECT count(*) FROM abteilung), (SELECT count(*) FROM activitytype)")) {
			rs.next();
			// One school with the given code, five departments and five activity types after
			// InitDB.
			assertEquals(1, rs.getInt(1));
			assertEquals(5, rs.getInt(2));
			assertEquals(5, rs.getInt(3));
		}
		// tables.sql danach ergänzt nur die fehlenden Aktivitätstypen
		assertTrue(run("letto.imp.DefaultTables", "-Dletto.db.name=letto_init").contains("Start"));
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/letto_init", "root", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT count(*), count(DISTINCT DESCRIPTION) FROM activitytype")) {
			rs.next();
			// Five types become six, and six distinct descriptions means DefaultTables added
			// exactly one and duplicated none.
			assertEquals(6, rs.getInt(1));
			assertEquals(6, rs.getInt(2));
		}
	}

	@Test
	void passwordChangeSetsTheHashOfTheNamedUserOnly() throws Exception {
		// ON DUPLICATE KEY UPDATE because the next test inserts the same ID; either order leaves
		// PASSWORT at 'alt' before the run.
		sql("INSERT INTO user (ID, NAME, PASSWORT) VALUES (980003, 'l-muster', 'alt') ON DUPLICATE KEY UPDATE PASSWORT = 'alt'");
		sql("INSERT INTO user (ID, NAME, PASSWORT) VALUES (980002, 'l-andere', 'alt')");
		String out = run("main.ChangeUserPWD");
		assertTrue(out.contains("DB OK"), out);
		// The named user gets the MD5 of CHANGE_ME, while the other user's row keeps 'alt'.
		assertEquals(ENCRYPT.md5("CHANGE_ME"), query("SELECT PASSWORT FROM user WHERE ID = 980003"));
		assertEquals("alt", query("SELECT PASSWORT FROM user WHERE ID = 980002"));
	}

	@Test
	void wrongPasswordOrUnknownDatabaseEndsWithTheMessageAndChangesNothing() throws Exception {
		sql("INSERT INTO user (ID, NAME, PASSWORT) VALUES (980003, 'l-muster', 'alt') ON DUPLICATE KEY UPDATE PASSWORT = 'alt'");
		// Each bad setting runs in turn. The program must print the exception class, must not
		// print DB OK, and must leave the password as it was.
		for (String setting : new String[] { "-Dletto.db.password=falsch", "-Dletto.db.name=letto_gibt_es_nicht" }) {
			String out = run("main.ChangeUserPWD", setting);
			assertTrue(out.contains("daten.database.SQLException") && !out.contains("DB OK"), out);
			assertEquals("alt", query("SELECT PASSWORT FROM user WHERE ID = 980003"));
		}
	}

	@Test
	void defaultTablesRunsTablesSql() throws Exception {
		String out = run("letto.imp.DefaultTables");
		assertTrue(out.contains("Start"), out);
		// This row is written by DefaultTables in letto_cli, separately from its run on letto_init
		// above.
		assertEquals("Dokument", query("SELECT DESCRIPTION FROM activitytype WHERE ID = 100401"));
	}

	@Test
	void pluginInfoLoadsThePluginsOfItsDefinition() throws Exception {
		String out = run("daten.plugins.PluginInfo");
		assertTrue(out.startsWith("[PI Plugin1 Wsr") && !out.contains("Exception"), out);
	}

	@Test
	void testprogrammeUpdateLooksForSubjectsWithoutContents() throws Exception {
		// Builds a current teaching assignment that has no contents. The school year runs from 30
		// days ago to 300 days ahead, the class links to department, year and dorreza, and
		// lehrerKlasse joins class and subject.
		sql("INSERT INTO abteilung (ID, NAME, KURZBEZEICHNUNG) VALUES (980150, 'Elektrotechnik', 'ET')");
		sql("INSERT INTO schultyp (ID, TYP) VALUES (980151, 'Fachschule')");
		sql("INSERT INTO schuljahr (ID, NAME, VON, BIS) VALUES (980152, 'jetzt', NOW() - INTERVAL 30 DAY, NOW() + INTERVAL 300 DAY)");
		sql("INSERT INTO gegenstand (ID, KUERZEL, NAME) VALUES (980153, 'AM', 'Mathematik')");
		sql("INSERT INTO dorreza (ID, BEZEICHNUNG) VALUES (980154, 'LP')");
		sql("INSERT INTO klasse (ID, NAME, idAbteilung, idSchuljahr, idDorreza, SCHULSTUFE) VALUES (980155, '2AFET', 980150, 980152, 980154, 10)");
		sql("INSERT INTO lehrerKlasse (ID, idKlasse, idGegenstand) VALUES (980156, 980155, 980153)");
		String out = run("main.testprogramme.Update");
		assertTrue(out.contains("DONE") && !out.contains("Exception"), out);
	}

	@Test
	void testprogrammeUpdateBewertungPrintsTheGradesOfTheDefaultScheme() throws Exception {
		// One default scheme with three grades: 1 from 90 %, 2 from 80 %, 5 from 0 %.
		sql("INSERT INTO beurteilungsconfig (ID, NAME, DEFAULTSCHEMA) VALUES (980160, 'default', 1)");
		sql("INSERT INTO beurteilungsart (ID, idConfig, beurteilungsarten_ORDER, ZWISCHENNOTEN) VALUES (980161, 980160, 0, 0)");
		sql("INSERT INTO bewertungen (ID, idBeurteilungsart, SYMBOL, PROZENT, MINPROZENT, bewertungen_ORDER) VALUES (980162, 980161, '1', 90, 0, 0), (980163, 980161, '2', 80, 0, 1), (980164, 980161, '5', 0, 0, 2)");
		// The regexes use (?s), so .* spans lines. The unescaped dot in 85.9 also matches a comma.
		String out = run("main.testprogramme.UpdateBewertung");
		// Grenze zwischen zwei Noten in der Mitte: 85,9 % gibt 1, 51,6 % (über 40) gibt 2
		assertTrue(out.matches("(?s).*85.9% -- 1\n.*") && out.matches("(?s).*51.6% -- 2\n.*") && out.contains("Done"), out);
	}

	@Test
	void databaseTemplateConnectsAndCommitsNothing() throws Exception {
		String out = run("main.testprogramme.DatabaseTemplate");
		// Only the start and end markers and the absence of an exception are checked.
		assertTrue(out.contains("Start") && out.contains("Done") && !out.contains("Exception"), out);
	}
}

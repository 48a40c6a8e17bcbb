package letto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import daten.tools.ENCRYPT;
import ldapstandin.LdapStandIn;

/**
 * The program as a user meets it: the war in Payara Micro against the local MariaDB, driven over
 * HTTP. The directory login runs against the in-memory LDAP stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebIT {

	static final String DB = "jdbc:mariadb://127.0.0.1:3306/letto";
	static Process payara;
	static InMemoryDirectoryServer ldap;
	static String base;

	static Connection db() throws Exception {
		return DriverManager.getConnection(DB, "letto", "letto");
	}

	static void sql(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			ps.execute();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "letto", "letto")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS letto");
			c.createStatement().execute("CREATE DATABASE letto");
		}
		ldap = LdapStandIn.start(0, "../stubs/ldapstandin/users.ldif");
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		base = "http://127.0.0.1:" + port + "/letto/";
		File log = new File("payara-it.log");
		payara = new ProcessBuilder("java", "--add-exports", "java.naming/com.sun.jndi.ldap=ALL-UNNAMED", "-jar", "payara-micro.jar", "--nocluster", "--port", "" + port,
				"--prebootcommandfile", "../payara/pre-boot.txt", "--deploy", "letto.war", "--contextroot", "letto")
				.redirectErrorStream(true).redirectOutput(log).start();
		long end = System.currentTimeMillis() + 300_000;
		while (!Files.readString(log.toPath()).contains(" ready in ")) {
			assertTrue(payara.isAlive() && System.currentTimeMillis() < end, "Payara Micro did not start, see target/payara-it.log");
			Thread.sleep(1000);
		}
		sql("INSERT INTO globalConfig (ID, NAME, TEXT, TYP, idSchule) VALUES (900001, 'LDAPServer', ?, 0, NULL)",
				"ldap://127.0.0.1:" + ldap.getListenPort());
	}

	@AfterAll
	static void stop() throws Exception {
		if (payara != null) {
			payara.destroy();
			payara.waitFor(30, TimeUnit.SECONDS);
		}
		if (ldap != null) ldap.shutDown(true);
	}

	static WebClient browser() {
		WebClient w = new WebClient(BrowserVersion.FIREFOX);
		w.getOptions().setThrowExceptionOnScriptError(false);
		w.getOptions().setCssEnabled(false);
		return w;
	}

	static String path(HtmlPage p) {
		return p.getUrl().getPath().replaceAll(";.*", "");
	}

	static HtmlPage login(WebClient w, String user, String pwd) throws Exception {
		HtmlPage p = w.getPage(base + "letto/login.jsf");
		HtmlForm f = p.getFormByName("loginForm");
		f.getInputByName("loginForm:userName").setValue(user);
		f.getInputByName("loginForm:pwd").setValue(pwd);
		return p.getHtmlElementById("loginForm:loginButton").click();
	}

	@Test
	@Order(1)
	void startLeadsToLoginAndSetupOpensWhileNoSchoolExists() throws Exception {
		try (WebClient w = browser()) {
			HtmlPage start = w.getPage(base);
			assertTrue(path(start).endsWith("letto/login.jsf"), start.getUrl().toString());
			HtmlPage config = w.getPage(base + "config.jsf");
			assertTrue(path(config).endsWith("/config.jsf"), config.getUrl().toString());
		}
		sql("INSERT INTO schule (ID, NAME) VALUES (900001, 'Testschule')");
		sql("INSERT INTO user (ID, NAME, PASSWORT, idSchule, ISTEACHER, ISADMIN) VALUES (900001, 'l-test', ?, 900001, 1, 1)", ENCRYPT.md5("geheim"));
		sql("INSERT INTO user (ID, NAME, PASSWORT, idSchule, ISTEACHER, ACTIVEDIRECTORYNAME) VALUES (900002, 'l-ldap', ?, 900001, 1, 'l-ldap')", ENCRYPT.md5("anderes"));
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
		try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM globalConfig WHERE TEXT = 'ABCD-1234-EFGH-5678'")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}

/*
 * Starts the whole program once for all HTTP test classes and gives them shared helpers. The first
 * beforeAll drops and recreates the letto database and starts the in-memory LDAP directory. It
 * then launches payara-micro.jar as a child process on a free port and waits until its log reports
 * ready, and only then inserts the configuration rows. The static fields payara, ldap and base
 * hold that state for every helper, so start must have run before login or any other browser call.
 * The JDBC helpers seed and check rows, and the HtmlUnit helpers log in, click and send JSF Ajax
 * posts built by hand.
 */
package letto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import org.htmlunit.BrowserVersion;
import org.htmlunit.FormEncodingType;
import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;
import org.htmlunit.util.KeyDataPair;
import org.htmlunit.util.NameValuePair;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import daten.tools.ENCRYPT;
import ldapstandin.LdapStandIn;

/**
 * The program as a user meets it: the war in Payara Micro against the local MariaDB (database
 * letto, emptied first), with the LDAP stand-in, started once for all HTTP test classes
 * ({@code @ExtendWith(Server.class)}) and stopped at the end of the run.
 */
public class Server implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

	/**
	 * Only valid once start has created the database; start itself connects through a URL without
	 * a database name because letto is dropped there.
	 */
	static final String DB = "jdbc:mariadb://127.0.0.1:3306/letto";
	/**
	 * Set once by start and also serves as the started flag that beforeAll checks; it stays null
	 * until then.
	 */
	static Process payara;
	static InMemoryDirectoryServer ldap;
	/**
	 * Ends in "/letto/", so login requests base + "letto/login.jsf", which gives
	 * .../letto/letto/login.jsf.
	 */
	static String base;

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		// The lock together with the null check lets start run only once per JVM, however many
		// test classes call beforeAll.
		synchronized (Server.class) {
			if (payara != null) return;
			// Storing this object in the root store's GLOBAL namespace makes JUnit call close when
			// the root context closes, after every class has run. It is stored before start, so a
			// start that fails after launching the process is still cleaned up.
			context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(Server.class.getName(), this);
			start();
		}
	}

	/**
	 * Opens a new connection on each call; every caller closes it with try-with-resources.
	 */
	static Connection db() throws Exception {
		return DriverManager.getConnection(DB, "letto", "letto");
	}

	/**
	 * Binds the parameters by position from 1, so params[0] fills the first "?". Nothing is read
	 * back, which suits INSERT, UPDATE and DDL.
	 */
	static void sql(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			ps.execute();
		}
	}

	/** The first value of a query with parameters, null without a row. */
	static Object query(String sql, Object... params) throws Exception {
		// Binds parameters the same way as sql; any further columns or rows are ignored.
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/**
	 * The id of the school year that holds today. The program expects exactly one (Schuljahr.current):
	 * the one there is, else a new one (900010). Test classes put their classes into this year.
	 */
	static Object schuljahr() throws Exception {
		// Both bounds are strict, and when several years contain now the lowest ID wins.
		Object id = query("SELECT ID FROM schuljahr WHERE VON < NOW() AND BIS > NOW() ORDER BY ID LIMIT 1");
		if (id != null) return id;
		// The inserted year runs from 100 days back to 200 days ahead, so it contains today. A
		// later call finds this row through the query above and returns 900010 without inserting
		// again.
		sql("INSERT INTO schuljahr (ID, NAME, VON, BIS, SEMESTER, IMMERGUELTIG) VALUES (900010, 'Laufend', DATE_SUB(CURDATE(), INTERVAL 100 DAY), DATE_ADD(CURDATE(), INTERVAL 200 DAY), DATE_ADD(CURDATE(), INTERVAL 50 DAY), 0)");
		return 900010;
	}

	/** The school 900001 with the admin and teacher l-test (geheim) and the directory user l-ldap. */
	static void baseData() throws Exception {
		// INSERT IGNORE makes baseData repeatable across classes in one run, because a second call
		// meets duplicate keys and skips them.
		sql("INSERT IGNORE INTO schule (ID, NAME) VALUES (900001, 'Testschule')");
		sql("INSERT IGNORE INTO user (ID, NAME, PASSWORT, idSchule, ISTEACHER, ISADMIN) VALUES (900001, 'l-test', ?, 900001, 1, 1)", ENCRYPT.md5("geheim"));
		// l-ldap's database password differs from l-test's.
		sql("INSERT IGNORE INTO user (ID, NAME, PASSWORT, idSchule, ISTEACHER, ACTIVEDIRECTORYNAME) VALUES (900002, 'l-ldap', ?, 900001, 1, 'l-ldap')", ENCRYPT.md5("anderes"));
	}

	static void start() throws Exception {
		// Every run starts from an empty database; rows are inserted only after the deployed
		// program has reported ready.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "letto", "letto")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS letto");
			c.createStatement().execute("CREATE DATABASE letto");
		}
		// The listen port actually used is read back with getListenPort when the LDAP URL is
		// stored.
		ldap = LdapStandIn.start(0, "../stubs/ldapstandin/users.ldif");
		int port;
		// Binding port 0 lets the operating system choose a free port. The socket is closed at
		// once so Payara can bind that number.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		base = "http://127.0.0.1:" + port + "/letto/";
		File log = new File("payara-it.log");
		// Standard output and error are merged into payara-it.log in the working directory, and
		// the wait loop below reads that file.
		payara = new ProcessBuilder("java", "--add-exports", "java.naming/com.sun.jndi.ldap=ALL-UNNAMED", "--add-exports", "jdk.compiler/com.sun.tools.javac.file=ALL-UNNAMED", "-jar", "payara-micro.jar", "--nocluster", "--port", "" + port,
				"--prebootcommandfile", "../payara/pre-boot.txt", "--deploy", "letto.war", "--contextroot", "letto")
				.redirectErrorStream(true).redirectOutput(log).start();
		// The deadline is 300_000 ms, which is five minutes.
		long end = System.currentTimeMillis() + 300_000;
		// Polls the log once per second. The assertion fails as soon as the process has died or
		// the deadline has passed, so a crashed boot does not wait out the five minutes.
		while (!Files.readString(log.toPath()).contains(" ready in ")) {
			assertTrue(payara.isAlive() && System.currentTimeMillis() < end, "Payara Micro did not start, see target/payara-it.log");
			Thread.sleep(1000);
		}
		// die Online-Testarten liest das Programm einmal beim ersten Aufruf
		sql("INSERT INTO beurteilungsartGlobal (ID, NAME, ABK, ERLAUBTEVERSUCHE, CHECKPOSSIBLE, VISIBLE, ONLINE) VALUES (900001, 'Online-Test', 'OT', 0, 0, 1, 1), (900002, 'Test', 'T', 0, 0, 1, 1)");
		sql("INSERT INTO globalConfig (ID, NAME, TEXT, TYP, idSchule) VALUES (900001, 'LDAPServer', ?, 0, NULL)",
				"ldap://127.0.0.1:" + ldap.getListenPort());
	}

	@Override
	public void close() throws Exception {
		// Still null if start never launched the process.
		if (payara != null) {
			payara.destroy();
			// Waits at most 30 seconds for the process to exit.
			payara.waitFor(30, TimeUnit.SECONDS);
		}
		// The argument true also closes connections that are still open.
		if (ldap != null) ldap.shutDown(true);
	}

	static WebClient browser() {
		// Script errors do not throw, and CSS is not applied.
		WebClient w = new WebClient(BrowserVersion.FIREFOX);
		w.getOptions().setThrowExceptionOnScriptError(false);
		w.getOptions().setCssEnabled(false);
		return w;
	}

	static String path(HtmlPage p) {
		// Cuts everything from the first semicolon, so "/letto/x.jsf;jsessionid=AB" becomes
		// "/letto/x.jsf".
		return p.getUrl().getPath().replaceAll(";.*", "");
	}

	static HtmlPage login(WebClient w, String user, String pwd) throws Exception {
		// Returns the page the login button's click leads to, which may be the login page again
		// when the credentials are rejected.
		HtmlPage p = w.getPage(base + "letto/login.jsf");
		HtmlForm f = p.getFormByName("loginForm");
		f.getInputByName("loginForm:userName").setValue(user);
		f.getInputByName("loginForm:pwd").setValue(pwd);
		return p.getHtmlElementById("loginForm:loginButton").click();
	}

	static int count(String sql, Object... params) throws Exception {
		// A query that returns no row gives null, and the cast then throws NullPointerException.
		return ((Number) query(sql, params)).intValue();
	}

	/** the page shown once the requests and scripts running now have ended */
	static HtmlPage current(WebClient w) {
		// Waits up to 20 s for Ajax jobs to finish. It then takes the page shown in the current
		// window, which can differ from the page that was clicked after a navigation.
		w.waitForBackgroundJavaScript(20000);
		return (HtmlPage) w.getCurrentWindow().getEnclosedPage();
	}

	/** clicks e as a user does and waits for what the click starts; the page shown then */
	static HtmlPage click(WebClient w, HtmlElement e) throws Exception {
		e.click();
		return current(w);
	}

	static HtmlPage click(WebClient w, HtmlPage p, String id) throws Exception {
		return click(w, p.getHtmlElementById(id));
	}

	static void set(HtmlPage p, String id, String value) {
		HtmlElement e = p.getHtmlElementById(id);
		// Any element that is neither a textarea nor an input fails the cast with
		// ClassCastException.
		if (e instanceof HtmlTextArea)
			((HtmlTextArea) e).setText(value);
		else
			((HtmlInput) e).setValue(value);
	}

	/** Lädt eine Datei über das PrimeFaces-Upload-Feld (wie dessen Ajax-Upload) und liefert die Antwort */
	static String upload(HtmlPage p, String form, String field, String name, byte[] data) throws Exception {
		// The form's action is resolved against the page URL, and the page's hidden ViewState is
		// copied so the server restores that view.
		HtmlForm f = p.getFormByName(form);
		WebRequest r = new WebRequest(new URL(p.getUrl(), f.getActionAttribute()), HttpMethod.POST);
		r.setEncodingType(FormEncodingType.MULTIPART);
		// The Faces-Request header makes the server answer with a partial response rather than a
		// full page.
		r.setAdditionalHeader("Faces-Request", "partial/ajax");
		String id = form + ":" + field;
		List<NameValuePair> ps = new ArrayList<>();
		ps.add(new NameValuePair(form, form));
		ps.add(new NameValuePair("javax.faces.ViewState", f.getInputByName("javax.faces.ViewState").getValue()));
		ps.add(new NameValuePair("javax.faces.partial.ajax", "true"));
		ps.add(new NameValuePair("javax.faces.source", id));
		// Execute names only the upload component, and render names the whole form.
		ps.add(new NameValuePair("javax.faces.partial.execute", id));
		ps.add(new NameValuePair("javax.faces.partial.render", form));
		// The file part goes under the same client id, for example "f:up" for form "f" and field
		// "up", with no charset.
		KeyDataPair file = new KeyDataPair(id, null, name, "application/octet-stream", (Charset) null);
		file.setData(data);
		ps.add(file);
		r.setRequestParameters(ps);
		Page res = p.getWebClient().getPage(r);
		// Returns the raw response text; the page p is not updated.
		return res.getWebResponse().getContentAsString();
	}

	/** Schickt ein Ajax-Ereignis einer Komponente mit zusätzlichen Parametern, wie es PrimeFaces tut */
	static String ajax(HtmlPage p, String form, String source, String event, String... params) throws Exception {
		HtmlForm f = p.getFormByName(form);
		WebRequest r = new WebRequest(new URL(p.getUrl(), f.getActionAttribute()), HttpMethod.POST);
		r.setAdditionalHeader("Faces-Request", "partial/ajax");
		List<NameValuePair> ps = new ArrayList<>();
		ps.add(new NameValuePair(form, form));
		ps.add(new NameValuePair("javax.faces.ViewState", f.getInputByName("javax.faces.ViewState").getValue()));
		ps.add(new NameValuePair("javax.faces.partial.ajax", "true"));
		ps.add(new NameValuePair("javax.faces.source", source));
		ps.add(new NameValuePair("javax.faces.partial.execute", source));
		ps.add(new NameValuePair("javax.faces.behavior.event", event));
		ps.add(new NameValuePair("javax.faces.partial.event", event));
		// Extra params alternate name and value, so ("a","1","b","2") adds a=1 and b=2. An odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) ps.add(new NameValuePair(params[i], params[i + 1]));
		r.setRequestParameters(ps);
		return p.getWebClient().getPage(r).getWebResponse().getContentAsString();
	}
}

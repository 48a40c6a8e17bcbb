/*
 * Wraps one MariaDbDataSource and passes every DataSource call and every setter straight to it,
 * adding no pooling or state of its own. The url, user and password setters configure the driver
 * before the first getConnection.
 */
package daten.database;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Die Datenquelle der Anwendung (web.xml) ohne XA: die Verbindungen des MariaDB-Treibers, vom
 * Server mit lokalen Transaktionen geführt. In einer XA-Transaktion lehnt MariaDB die ALTER TABLE
 * der Datenbank-Updates beim Start (ConfigApplication.updateDatabase) ab.
 */
public class LettoDataSource implements DataSource {

	/**
	 * Created with the object and never replaced, so every connection comes from this one
	 * configured driver source.
	 */
	private final MariaDbDataSource ds = new MariaDbDataSource();

	/**
	 * Declared to throw SQLException because the driver's setter does; the value is passed on
	 * unchanged.
	 */
	public void setUrl(String url) throws SQLException {
		ds.setUrl(url);
	}

	public void setUser(String user) throws SQLException {
		ds.setUser(user);
	}

	public void setPassword(String password) throws SQLException {
		ds.setPassword(password);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return ds.getConnection();
	}

	@Override
	public Connection getConnection(String user, String password) throws SQLException {
		return ds.getConnection(user, password);
	}

	@Override
	public PrintWriter getLogWriter() {
		return ds.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) {
		ds.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) {
		ds.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() {
		return ds.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() {
		return ds.getParentLogger();
	}

	/**
	 * unwrap and isWrapperFor are answered by the driver source, so callers can reach the MariaDB
	 * type through them.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return ds.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return ds.isWrapperFor(iface);
	}
}

/*
 * Records how a question stands against the server: a status, the revision number, a checksum and,
 * on failure, an SQLException code. getErrMsg joins the status text with the database error text.
 */
package daten.database;

public class SQLSyncInfo {
	public static final int NoSync = 0;
	public static final int Sync = 1;
	public static final int Error = 2;
	public static final int corrected = 3;
	public static final int NoSQL = 4;
	public static final int Online = 5;
	public static final int notConnected = 6;
	
	/**
	 * Indexed by status; entries 7 and 8 have no named constant.
	 */
	public static String[] msg = {
			"Die Frage wurde nicht synchronisert, weil keine Verbindung zum Server besteht. (OFFLINE)",
			"Die Frage ist mit dem SQL-Server sysnchronisiert",
			"Bei der Synchronisation trat ein Fehler auf!", 
			"Die Frage wurde von einem anderen Benutzer korrigiert\n und die korrigierte Frage wird zur Übernahme vorgeschlagen",
			"Die SQL-Unterstützung wurde deaktiviert",
			"Online Modus\n\nAlle Informationen wurden direkt vom SQL-Server geladen",
			"Die Testfrage ist nicht mehr mit der Fragensammluing verbunden",
			"Sie haben keine Rechte zum Synchronisieren der Frage!",
			"Versionskonflikt: Die Frage wurde sowohl lokal als auch am Server geändert"
		};
	public int syncErrNr = 0;
	public int status = NoSync;
	public long revNr = 0;
	public String md5;
	/**
	 * For example, setError(SQLException.CannotLock) sets status 2 and code 11, so getErrMsg
	 * returns msg[2], a newline and SQLException.msg[11].
	 */
	public void setError(int ErrNr)
	{
		status = Error;
		syncErrNr = ErrNr;
	}
	
	public String getErrMsg(){
		return msg[status] + "\n" + SQLException.msg[syncErrNr];
	}
	public long idCorr = 0;
	String Kommentar="";
	/**
	 * Takes the checksum from the server copy; q_local is not read.
	 */
	public SQLSyncInfo(int ErrorNr, Question q_server, Question q_local){
		setError(ErrorNr);
		md5 = q_server.getMd5();
	}
	
	public SQLSyncInfo(int status, long revNr, String md5){
		this.status = status;
		this.revNr = revNr;
		this.md5 = md5;
	}
}

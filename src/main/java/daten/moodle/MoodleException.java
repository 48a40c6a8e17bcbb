package daten.moodle;

/**
 * Fehler beim Erzeugen eines Dokuments (etwa beim Übersetzen einer TeX-Datei); die Info wird dem
 * Benutzer statt eines Stacktraces angezeigt.
 */
public class MoodleException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String info;

	public MoodleException(String info) {
		super(info);
		this.info = info;
	}

	public String getInfo() {
		return info;
	}
}

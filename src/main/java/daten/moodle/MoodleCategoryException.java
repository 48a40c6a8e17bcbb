package daten.moodle;

/**
 * Eine Kategorie kann nicht angelegt werden (leerer Name oder schon vorhanden).
 */
public class MoodleCategoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public MoodleCategoryException(String msg) {
		super(msg);
	}
}

package plugins.codecheck.exceptions;

/**
 * Wird geworfen, wenn die Konfiguration der Bewertung ungültig ist.
 *
 */
public class KonfigurationValidationException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Konstruktor mit der Fehlermeldung */
  public KonfigurationValidationException(String message) {
    super(message);
  }

}

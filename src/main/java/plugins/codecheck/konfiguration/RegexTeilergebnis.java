package plugins.codecheck.konfiguration;

/**
 * Ein Regex-Ausdruck, der in der Ausgabe des Programmes gesucht wird, und seine Punkte
 *
 */
public class RegexTeilergebnis {

  /** Der Regex-Ausdruck */
  private String regex;

  /** Die Punkte */
  private int punkte;

  /** Konstruktor ohne Parameter */
  public RegexTeilergebnis() {
  }

  public RegexTeilergebnis(String regex, int punkte) {
    this.regex = regex;
    this.punkte = punkte;
  }

  public String getRegex() {
    return regex;
  }

  public void setRegex(String regex) {
    this.regex = regex;
  }

  public int getPunkte() {
    return punkte;
  }

  public void setPunkte(int punkte) {
    this.punkte = punkte;
  }

}

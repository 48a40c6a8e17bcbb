package plugins.codecheck.konfiguration;

/**
 * Punktevergabe eines Prüfmoduls
 *
 */
public class ModulConfiguration {

  /** Punkte bei fehlerfreiem Code */
  private int punkte;

  /** Bis zu wie vielen Fehlern Teilpunkte vergeben werden */
  private int teilpunkte;

  /** Ab mehr als so vielen Fehlern wird abgezogen */
  private int maxFehler;

  /** Abzug */
  private int abzug;

  /** Konstruktor */
  public ModulConfiguration() {
  }

  public ModulConfiguration(int punkte, int teilpunkte, int maxFehler, int abzug) {
    this.punkte = punkte;
    this.teilpunkte = teilpunkte;
    this.maxFehler = maxFehler;
    this.abzug = abzug;
  }

  public int getPunkte() {
    return punkte;
  }

  public void setPunkte(int punkte) {
    this.punkte = punkte;
  }

  public int getTeilpunkte() {
    return teilpunkte;
  }

  public void setTeilpunkte(int teilpunkte) {
    this.teilpunkte = teilpunkte;
  }

  public int getMaxFehler() {
    return maxFehler;
  }

  public void setMaxFehler(int maxFehler) {
    this.maxFehler = maxFehler;
  }

  public int getAbzug() {
    return abzug;
  }

  public void setAbzug(int abzug) {
    this.abzug = abzug;
  }

}

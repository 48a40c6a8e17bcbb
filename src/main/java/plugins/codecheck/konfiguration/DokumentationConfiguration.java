package plugins.codecheck.konfiguration;

/**
 * Konfiguration für die Prüfung der Dokumentation
 *
 */
public class DokumentationConfiguration extends ModulConfiguration {

  /** Flag ob auch die main-Methode dokumentiert sein muss */
  private boolean checkMainMethod;

  /** Konstruktor */
  public DokumentationConfiguration() {
  }

  public DokumentationConfiguration(int punkte, int teilpunkte, int maxFehler, int abzug,
      boolean checkMainMethod) {
    super(punkte, teilpunkte, maxFehler, abzug);
    this.checkMainMethod = checkMainMethod;
  }

  public boolean isCheckMainMethod() {
    return checkMainMethod;
  }

  public void setCheckMainMethod(boolean checkMainMethod) {
    this.checkMainMethod = checkMainMethod;
  }

}

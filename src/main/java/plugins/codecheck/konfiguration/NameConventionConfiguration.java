/*
 * Adds six flags to the point settings inherited from ModulConfiguration, one for each kind of
 * name: methods, classes, instance variables, local variables, constants and packages. Each flag
 * is read and written through a bean accessor.
 */
package plugins.codecheck.konfiguration;

/**
 * Konfiguration für die Prüfung der Naming-Conventions
 *
 */
public class NameConventionConfiguration extends ModulConfiguration {

  private boolean checkMethodenNamen;

  private boolean checkKlassenNamen;

  private boolean checkInstanzVariablenNamen;

  private boolean checkLocalVariablenNamen;

  private boolean checkKonstantenNamen;

  private boolean checkPackageNamen;

  /** Konstruktor */
  public NameConventionConfiguration() {
  }

  /**
   * Passes only the point values to ModulConfiguration, so all six name flags keep their default
   * false until their setters are called.
   */
  public NameConventionConfiguration(int punkte, int teilpunkte, int maxFehler, int abzug) {
    super(punkte, teilpunkte, maxFehler, abzug);
  }

  /**
   * The getters and setters follow the JavaBean is/set pattern, so each flag can be addressed by
   * its property name.
   */
  public boolean isCheckMethodenNamen() {
    return checkMethodenNamen;
  }

  public void setCheckMethodenNamen(boolean checkMethodenNamen) {
    this.checkMethodenNamen = checkMethodenNamen;
  }

  public boolean isCheckKlassenNamen() {
    return checkKlassenNamen;
  }

  public void setCheckKlassenNamen(boolean checkKlassenNamen) {
    this.checkKlassenNamen = checkKlassenNamen;
  }

  public boolean isCheckInstanzVariablenNamen() {
    return checkInstanzVariablenNamen;
  }

  public void setCheckInstanzVariablenNamen(boolean checkInstanzVariablenNamen) {
    this.checkInstanzVariablenNamen = checkInstanzVariablenNamen;
  }

  public boolean isCheckLocalVariablenNamen() {
    return checkLocalVariablenNamen;
  }

  public void setCheckLocalVariablenNamen(boolean checkLocalVariablenNamen) {
    this.checkLocalVariablenNamen = checkLocalVariablenNamen;
  }

  public boolean isCheckKonstantenNamen() {
    return checkKonstantenNamen;
  }

  public void setCheckKonstantenNamen(boolean checkKonstantenNamen) {
    this.checkKonstantenNamen = checkKonstantenNamen;
  }

  public boolean isCheckPackageNamen() {
    return checkPackageNamen;
  }

  public void setCheckPackageNamen(boolean checkPackageNamen) {
    this.checkPackageNamen = checkPackageNamen;
  }

}

package plugins.codecheck.konfiguration;

import daten.math.VarHash;
import daten.math.calculate.CalcToleranz;

import java.util.ArrayList;

/**
 * POJO für alle Konfigurationen der Bewertung des Code-Plugins
 *
 */
public class BewertungConfiguration {

  /** Die Programmiersprache */
  private String sprache;

  /** Breite in Prozentangabe */
  private String breite;

  /** Höhe in Prozentangabe */
  private String hoehe;

  /** Die Liste mit den Imports */
  private ArrayList<String> imports;

  // Flag ob die Imports geprüft werden sollen
  private boolean checkImports;

  /** Die Schlüsselwörter */
  private ArrayList<Schluesselwort> keywords;

  /** Die Konfiguration für die Dokumentation */
  private DokumentationConfiguration dokumentationConfig;

  /** Die Konfiguration für die Naming-Conventions */
  private NameConventionConfiguration nameConvConfiguration;

  /** Flag für den Abzug bei nicht geparseter Dateien */
  private boolean notParsableAbzug;

  /** Flag ob die dynamische Codeprüfung aktiviert ist */
  private boolean dynamicCodecheckActivated;

  /** Die Voreinstellung gemäß des Typs der dynamischen Prüfung */
  public enum DynamicCheckType {
    /**
     * The validator treats INTERNE_VARIABLEN differently. It uses dynamicCheckPunkte instead of
     * the test set list to decide whether regex results are needed.
     */
    SYSTEM_INPUT, PROGRAMMARGUMENTE, INTERNE_VARIABLEN
  };
  /**
   * There is no default. When the dynamic check is on, validateConfiguration rejects a null value.
   */
  private DynamicCheckType dynamicCheckType;

  /** Die Punkte für die dynamische Prüfung */
  private int dynamicCheckPunkte;

  /** Alle Eingabewerte bzw. Argumente des Mustercodes für die dynamische Prüfung */
  private String[] dynamicCheckEingabewerte;
  
  /** Die erwartete Lösung bei interner Variablenprüfung */
  private String dynamicLoesung;
  
  /** Die Liste der Testsets, bei denen jedes die zugehörige erwartete (cumulative) Lösung enthält */
  private ArrayList<TestSet> dynamicCheckTestsets;

  /** Flag ob das Ergebnis exakt ermittelt werden soll */
  private boolean ergebnisExakt = true;
  
  /** Die Liste der regex für die Ergebnisse */
  private ArrayList<RegexTeilergebnis> regexErgebnisse;

  /** Die Toleranz */
  private CalcToleranz toleranz;
  
  /** Die Liste der Methoden für den dynamischen Check */
  private ArrayList<CheckMethode> dynamicCheckMethoden;

  /** Der Mustercode für die gegebene Aufgabenstellung */
  private String mustercode;

  /** Flag ob der Sicherheitscheck aktiviert ist */
  private boolean activateSecurityCheck;
  
  /** Variablenübergabe */
  private VarHash vars = null;
  
  /** Flag ob ein Punkteschema gegeben wird */
  private boolean isScore = false;

  /* Getter und Setter */
  /** Konstruktor */
  public BewertungConfiguration() {

    // All lists and sub-configurations start out empty rather than null, so a fresh object passes
    // the validator's null checks. sprache, breite, hoehe, mustercode, dynamicLoesung, toleranz
    // and vars stay null. A fresh object with the dynamic check switched on still fails, because
    // mustercode is null.
    imports = new ArrayList<String>();
    keywords = new ArrayList<Schluesselwort>();
    dokumentationConfig = new DokumentationConfiguration();
    nameConvConfiguration = new NameConventionConfiguration();
    dynamicCheckMethoden = new ArrayList<CheckMethode>();
    regexErgebnisse = new ArrayList<RegexTeilergebnis>();
    // An empty array, not null, so the validator's loop over the input values runs zero times.
    dynamicCheckEingabewerte = new String[0];
    // Must stay non-null. When ergebnisExakt is false and the type is not INTERNE_VARIABLEN, the
    // validator calls size() on this list.
    dynamicCheckTestsets = new ArrayList<TestSet>();

  }

  /**
   * @return sprache
   * @see BewertungConfiguration#sprache
   */
  public String getSprache() {
    return sprache;
  }

  /**
   * @param sprache
   *            sprache to set
   */
  public void setSprache(String sprache) {
    this.sprache = sprache;
  }
  
  /**
   * @return breite in % / px
   */
  public String getBreite() {
	return breite;
  }
  
  /**
   * @param breite
   */
  public void setBreite(String breite) {
	this.breite = breite;
  }
    
  /**
   * @return höhe in % / px
   */
  public String getHoehe() {
	return hoehe;
  }
  
  /**
   * @param hoehe
   */
  public void setHoehe(String hoehe) {
	this.hoehe = hoehe;
  }

  /**
   * @return imports
   * @see BewertungConfiguration#imports
   */
  public ArrayList<String> getImports() {
    // Returns the stored list itself, so changes made by the caller change this configuration.
    return imports;
  }

  /**
   * @param imports
   *            imports to set
   */
  public void setImports(ArrayList<String> imports) {
    // Stores the reference as given. Passing null makes validateConfiguration fail.
    this.imports = imports;
  }

  /**
   * @return keywords
   * @see BewertungConfiguration#keywords
   */
  public ArrayList<Schluesselwort> getKeywords() {
    return keywords;
  }

  /**
   * @param keywords
   *            keywords to set
   */
  public void setKeywords(ArrayList<Schluesselwort> keywords) {
    // Passing null, or a keyword without expression or art, makes validateConfiguration fail.
    this.keywords = keywords;
  }

  /**
   * @return checkImports
   * @see BewertungConfiguration#checkImports
   */
  public boolean isCheckImports() {
    return checkImports;
  }

  /**
   * @param checkImports
   *            checkImports to set
   */
  public void setCheckImports(boolean checkImports) {
    this.checkImports = checkImports;
  }

  /**
   * @return dokumentationConfig
   * @see BewertungConfiguration#dokumentationConfig
   */
  public DokumentationConfiguration getDokumentationConfig() {
    return dokumentationConfig;
  }

  /**
   * @param dokumentationConfig
   *            dokumentationConfig to set
   */
  public void setDokumentationConfig(DokumentationConfiguration dokumentationConfig) {
    // A null value makes validateConfiguration fail.
    this.dokumentationConfig = dokumentationConfig;
  }

  /**
   * @return nameConvConfiguration
   * @see BewertungConfiguration#nameConvConfiguration
   */
  public NameConventionConfiguration getNameConvConfiguration() {
    return nameConvConfiguration;
  }

  /**
   * @param nameConvConfiguration
   *            nameConvConfiguration to set
   */
  public void setNameConvConfiguration(NameConventionConfiguration nameConvConfiguration) {
    // A null value makes validateConfiguration fail.
    this.nameConvConfiguration = nameConvConfiguration;
  }

  /**
   * @return notParsableAbzug
   * @see BewertungConfiguration#notParsableAbzug
   */
  public boolean isNotParsableAbzug() {
    return notParsableAbzug;
  }

  /**
   * @param notParsableAbzug
   *            notParsableAbzug to set
   */
  public void setNotParsableAbzug(boolean notParsableAbzug) {
    this.notParsableAbzug = notParsableAbzug;
  }

  /**
   * @return dynamicCodecheckActivated
   * @see BewertungConfiguration#dynamicCodecheckActivated
   */
  public boolean isDynamicCodecheckActivated() {
    return dynamicCodecheckActivated;
  }

  /**
   * @param dynamicCodecheckActivated
   *            dynamicCodecheckActivated to set
   */
  public void setDynamicCodecheckActivated(boolean dynamicCodecheckActivated) {
    this.dynamicCodecheckActivated = dynamicCodecheckActivated;
  }

  /**
   * @return dynamicCheckType
   * @see BewertungConfiguration#dynamicCheckType
   */
  public DynamicCheckType getDynamicCheckType() {
    return dynamicCheckType;
  }

  /**
   * @param dynamicCheckType
   *            dynamicCheckType to set
   */
  public void setDynamicCheckType(DynamicCheckType dynamicCheckType) {
    this.dynamicCheckType = dynamicCheckType;
  }

  /**
   * @return dynamicCheckPunkte
   * @see BewertungConfiguration#dynamicCheckPunkte
   */
  public int getDynamicCheckPunkte() {
    return dynamicCheckPunkte;
  }

  /**
   * @param dynamicCheckPunkte
   *            dynamicCheckPunkte to set
   */
  public void setDynamicCheckPunkte(int dynamicCheckPunkte) {
    this.dynamicCheckPunkte = dynamicCheckPunkte;
  }

  /**
   * @return dynamicCheckEingabewerte
   * @see BewertungConfiguration#dynamicCheckEingabewerte
   */
  public String[] getDynamicCheckEingabewerte() {
    // Returns the stored array itself, not a copy.
    return dynamicCheckEingabewerte;
  }

  /**
   * @param dynamicCheckEingabewerte
   *            dynamicCheckEingabewerte to set
   */
  public void setDynamicCheckEingabewerte(String[] dynamicCheckEingabewerte) {
    // With the dynamic check on, a null array or any null or empty entry fails validation.
    this.dynamicCheckEingabewerte = dynamicCheckEingabewerte;
  }

  /**
   * @return ergebnisExakt
   * @see BewertungConfiguration#ergebnisExakt
   */
  public boolean isErgebnisExakt() {
    // Defaults to true. While it is true, the validator never requires regex results.
    return ergebnisExakt;
  }

  /**
   * @param ergebnisExakt
   *            ergebnisExakt to set
   */
  public void setErgebnisExakt(boolean ergebnisExakt) {
    this.ergebnisExakt = ergebnisExakt;
  }

  /**
   * @return dynamicCheckMethoden
   * @see BewertungConfiguration#dynamicCheckMethoden
   */
  public ArrayList<CheckMethode> getDynamicCheckMethoden() {
    return dynamicCheckMethoden;
  }

  /**
   * @param dynamicCheckMethoden
   *            dynamicCheckMethoden to set
   */
  public void setDynamicCheckMethoden(ArrayList<CheckMethode> dynamicCheckMethoden) {
    // Each method needs a non-empty name, points above zero, non-null parameter and test set
    // lists, resolvable parameter types and convertible test values. This applies even with the
    // dynamic check off.
    this.dynamicCheckMethoden = dynamicCheckMethoden;
  }

  /**
   * @return mustercode
   * @see BewertungConfiguration#mustercode
   */
  public String getMustercode() {
    return mustercode;
  }

  /**
   * @param mustercode
   *            mustercode to set
   */
  public void setMustercode(String mustercode) {
    // Required and non-empty only when the dynamic check is on.
    this.mustercode = mustercode;
  }

  /**
   * @return regexErgebnisse
   * @see BewertungConfiguration#regexErgebnisse
   */
  public ArrayList<RegexTeilergebnis> getRegexErgebnisse() {
    return regexErgebnisse;
  }

  /**
   * @param regexErgebnisse
   *            regexErgebnisse to set
   */
  public void setRegexErgebnisse(ArrayList<RegexTeilergebnis> regexErgebnisse) {
    // Each entry must compile as a regex and carry points above zero. This is checked only under
    // the condition in validateConfiguration.
    this.regexErgebnisse = regexErgebnisse;
  }
  
  /**
 * @return the toleranz
 * @see BewertungConfiguration#toleranz
 */
public CalcToleranz getToleranz() {
	return toleranz;
}

/**
 * @param toleranz the toleranz to set
 */
public void setToleranz(CalcToleranz toleranz) {
	this.toleranz = toleranz;
}

/**
   * @return activateSecurityCheck
   * @see BewertungConfiguration#activateSecurityCheck
   */
  public boolean isActivateSecurityCheck() {
    return activateSecurityCheck;
  }

  /**
   * @param activateSecurityCheck
   *            activateSecurityCheck to set
   */
  public void setActivateSecurityCheck(boolean activateSecurityCheck) {
    this.activateSecurityCheck = activateSecurityCheck;
  }

  /**
   * @return dynamicCheckTestsets
   * @see BewertungConfiguration#dynamicCheckTestsets
   */
  public ArrayList<TestSet> getDynamicCheckTestsets() {
    return dynamicCheckTestsets;
  }

  /**
   * @param dynamicCheckTestsets
   *            dynamicCheckTestsets to set
   */
  public void setDynamicCheckTestsets(ArrayList<TestSet> dynamicCheckTestsets) {
    // Passing null breaks validation whenever the result is not exact and the type is not
    // INTERNE_VARIABLEN.
    this.dynamicCheckTestsets = dynamicCheckTestsets;
  }

  /**
   * @return dynamicLoesung
   * @see BewertungConfiguration#dynamicLoesung
   */
  public String getDynamicLoesung() {
    return dynamicLoesung;
  }

  /**
   * @param dynamicLoesung
   *            dynamicLoesung to set
   */
  public void setDynamicLoesung(String dynamicLoesung) {
    this.dynamicLoesung = dynamicLoesung;
  }
  
  /**
   * Für die Übergabe von Variablen
   * @param vars
   */
  public void setVars(VarHash vars) {
	  
	  // Stays null until set; the constructor does not create an empty VarHash.
	  this.vars = vars;
	  
  }
  
  /**
   * @return die übergebenen Variablen
   */
  public VarHash getVars() {
	  
	  return vars;
	  
  }

/**
 * @return für meta bzw. Score-Modus
 */
public boolean isScore() {
	return isScore;
}

/**
 * @param isScore
 */
public void setScore(boolean isScore) {
	this.isScore = isScore;
}
  
}

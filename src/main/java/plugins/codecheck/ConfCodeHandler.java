/*
 * Session-scoped JSF bean that backs the editor for a code-check question: each tab binds its
 * inputs to the fields here, and the button handlers build or trim lists of imports, keywords,
 * regex partial results, test sets and check methods. getAnswer packs all this form state into a
 * BewertungConfiguration, serializes it with Jackson and passes it through deQuoteJSON. setAnswer
 * reverses that step and reloads every field, but only while the configuring flag is false.
 * getAnswer clears that flag and setConfiguring sets it, so the order of these calls decides
 * whether stored answers overwrite the form. testeMustercodeBtnPressed serializes the current
 * form, adds tolerance and variables, runs the sample solution through a Bewerter and keeps a text
 * result for the view.
 */
package plugins.codecheck;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import daten.database.Question;
import daten.database.SubQuestion;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcToleranz;
import daten.plugins.PluginHandlerConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.enterprise.context.SessionScoped;
import javax.faces.event.AjaxBehaviorEvent;
import javax.inject.Named;

import org.primefaces.event.TabChangeEvent;

import plugins.codecheck.bewertungSprachen.Bewerter;
import plugins.codecheck.bewertungSprachen.Bewertung;
import plugins.codecheck.bewertungSprachen.JavaBewerter;
import plugins.codecheck.exceptions.KonfigurationValidationException;
import plugins.codecheck.konfiguration.BewertungConfiguration;
import plugins.codecheck.konfiguration.CheckMethode;
import plugins.codecheck.konfiguration.DokumentationConfiguration;
import plugins.codecheck.konfiguration.NameConventionConfiguration;
import plugins.codecheck.konfiguration.RegexTeilergebnis;
import plugins.codecheck.konfiguration.Schluesselwort;
import plugins.codecheck.konfiguration.TestSet;

/**
 * Registered for EL as "confCode" and kept per HTTP session, so every field below lives across
 * requests until the session ends. All form data is held in plain fields and lists; the persistent
 * form exists only as the string produced by getAnswer.
 */
@Named("confCode")
@SessionScoped
public class ConfCodeHandler extends PluginHandlerConfig implements Serializable {
  /**
   * Default UID.
   */
  private static final long serialVersionUID = 1L;

  //Allgemeine Konfiguration
  private String sprache;
  /**
   * Width and height are kept as strings and are passed unchanged into the configuration; these
   * defaults apply until setAnswer loads stored values.
   */
  private String breite = "70";
  private String hoehe = "30";


  //Solange konfiguriert wird, überschreibt setAnswer die Felder nicht
  private boolean configuring = false;

  /**
   * Once this is called, setAnswer ignores its input, so stored answers cannot overwrite values
   * being edited. getAnswer also clears the flag, not only stopConfiguring.
   */
  public void setConfiguring() {
    configuring = true;
  }

  /**
   * Lets the next setAnswer call reload the form from a stored configuration again.
   */
  public void stopConfiguring() {
    configuring = false;
  }

  //SPRACHE
  public void setSprache(String sprache) {
    this.sprache = sprache;
  }

  public String getSprache() {
    return sprache;
  }

  //BREITE
  public String getBreite() {
    return breite;
  }

  public void setBreite(String breite) {
    this.breite = breite;
  }

  //HOEHE
  public String getHoehe() {
    return hoehe;
  }

  public void setHoehe(String hoehe) {
    this.hoehe = hoehe;
  }

  // IMPORTS
  private String importsText;
  /**
   * Import entries kept in insertion order; addImportBtnPressed keeps them free of duplicates.
   */
  private ArrayList<String> imports = new ArrayList<>();
  private boolean importsCheckbox;

  public String getImportsText() {
    return importsText;
  }

  public void setImportsText(String importsText) {
    this.importsText = importsText;
  }

  public ArrayList<String> getImports() {
    return imports;
  }

  public void setImports(ArrayList<String> imports) {
    this.imports = imports;
  }

  /**
   * Adds the text field's value only when it is non-empty and not already listed. For example,
   * adding "java.util.*" twice leaves one entry, and an empty field adds nothing.
   */
  public void addImportBtnPressed(AjaxBehaviorEvent e) {
    if(importsText != null && !importsText.equals("")
        && !imports.contains(importsText)) {
      imports.add(importsText);
    }
  }

  public void removeImport(String imp) {
    imports.remove(imp);
  }

  // KEYWORDS

  private ArrayList<Schluesselwort> keywords = new ArrayList<>();
  // Für Textfelder:
  private String ausdruckTextfeld;
  /**
   * Default kind preselected in the keyword choice box; it stays at whatever was last chosen,
   * because addKeyword does not reset it.
   */
  private Schluesselwort.SchluesselwortArt artChoicebox = Schluesselwort.SchluesselwortArt.RELEVANT;
  private int vonTextfeld;
  private int bisTextfeld;
  private int punkteTextfeld;
  private int abzugTextfeld;
  private boolean teilpunkteCheckbox;
  // Für Style-Codecheck:
  private boolean styleAbzugSyntaxfehlerCheckbox;

  public String getAusdruckTextfeld() {
    return ausdruckTextfeld;
  }

  public void setAusdruckTextfeld(String ausdruckTextfeld) {
    this.ausdruckTextfeld = ausdruckTextfeld;
  }

  public Schluesselwort.SchluesselwortArt getArtChoicebox() {
    return artChoicebox;
  }

  public void setArtChoicebox(Schluesselwort.SchluesselwortArt artChoicebox) {
    this.artChoicebox = artChoicebox;
  }

  public int getVonTextfeld() {
    return vonTextfeld;
  }

  public void setVonTextfeld(int vonTextfeld) {
    this.vonTextfeld = vonTextfeld;
  }

  public int getBisTextfeld() {
    return bisTextfeld;
  }

  public void setBisTextfeld(int bisTextfeld) {
    this.bisTextfeld = bisTextfeld;
  }

  public int getPunkteTextfeld() {
    return punkteTextfeld;
  }

  public void setPunkteTextfeld(int punkteTextfeld) {
    this.punkteTextfeld = punkteTextfeld;
  }

  public int getAbzugTextfeld() {
    return abzugTextfeld;
  }

  public void setAbzugTextfeld(int abzugTextfeld) {
    this.abzugTextfeld = abzugTextfeld;
  }

  public ArrayList<Schluesselwort> getKeywords() {
    return keywords;
  }

  public void setKeywords(ArrayList<Schluesselwort> keywords) {
    this.keywords = keywords;
  }

  public Schluesselwort.SchluesselwortArt[] getSchluesselwortArten() {
    return Schluesselwort.SchluesselwortArt.values();
  }

  /**
   * Builds a Schluesselwort from the current text fields and appends it. The expression must be
   * non-empty and compile as a regular expression. Points and deduction must both be zero or more,
   * and at least one of them must be positive. For example, punkte 0 and abzug 2 is accepted,
   * while 0 and 0 is rejected. Von and bis are copied without checks, and duplicate expressions
   * are not filtered.
   */
  public void addKeyword() {
    if(ausdruckTextfeld != null && ausdruckTextfeld.length()>0
        && isRegex(ausdruckTextfeld) && punkteTextfeld >= 0
        && abzugTextfeld >= 0 && (punkteTextfeld > 0 || abzugTextfeld > 0)) {
      Schluesselwort newKeyword = new Schluesselwort();
      newKeyword.setAusdruck(ausdruckTextfeld);
      newKeyword.setArt(artChoicebox);
      newKeyword.setVon(vonTextfeld);
      newKeyword.setBis(bisTextfeld);
      newKeyword.setPunkte(punkteTextfeld);
      newKeyword.setAbzug(abzugTextfeld);
      newKeyword.setTeilpunkte(teilpunkteCheckbox);
      keywords.add(newKeyword);
    }
  }

  public void removeKeyword(Schluesselwort key) {
    keywords.remove(key);
  }

  public boolean isTeilpunkteCheckbox() {
    return teilpunkteCheckbox;
  }

  public void setTeilpunkteCheckbox(boolean teilpunkteCheckbox) {
    this.teilpunkteCheckbox = teilpunkteCheckbox;
  }

  public boolean isImportsCheckbox() {
    return importsCheckbox;
  }

  public void setImportsCheckbox(boolean importsCheckbox) {
    this.importsCheckbox = importsCheckbox;
  }

  /**
   * Returns true if the string compiles as a java.util.regex pattern. Any exception from compiling
   * counts as invalid, so callers can rely on a plain boolean.
   */
  private boolean isRegex(String regex) {
    boolean isRegex;

    try {
      Pattern.compile(regex);
      isRegex = true;
    } catch(Exception e) {
      isRegex = false;
    }
    return isRegex;
  }

  public boolean isStyleAbzugSyntaxfehlerCheckbox() {
    return styleAbzugSyntaxfehlerCheckbox;
  }

  public void setStyleAbzugSyntaxfehlerCheckbox(boolean styleAbzug) {
    this.styleAbzugSyntaxfehlerCheckbox = styleAbzug;
  }

  //DOKUMENTATION
  private int dokuPunkteSpinner;
  private int dokuTeilpunkteSpinner;
  private int dokuMaxFehlerSpinner;
  private int dokuAbzugSpinner;
  private boolean checkMainDokuCheckbox;

  public int getDokuPunkteSpinner() {
    return dokuPunkteSpinner;
  }

  public void setDokuPunkteSpinner(int dokuPunkteSpinner) {
    this.dokuPunkteSpinner = dokuPunkteSpinner;
  }

  public int getDokuTeilpunkteSpinner() {
    return dokuTeilpunkteSpinner;
  }

  public void setDokuTeilpunkteSpinner(int dokuTeilpunkteSpinner) {
    this.dokuTeilpunkteSpinner = dokuTeilpunkteSpinner;
  }

  public int getDokuMaxFehlerSpinner() {
    return dokuMaxFehlerSpinner;
  }

  public void setDokuMaxFehlerSpinner(int dokuMaxFehlerSpinner) {
    this.dokuMaxFehlerSpinner = dokuMaxFehlerSpinner;
  }

  public int getDokuAbzugSpinner() {
    return dokuAbzugSpinner;
  }

  public void setDokuAbzugSpinner(int dokuAbzugSpinner) {
    this.dokuAbzugSpinner = dokuAbzugSpinner;
  }

  public boolean isCheckMainDokuCheckbox() {
    return checkMainDokuCheckbox;
  }

  public void setCheckMainDokuCheckbox(boolean checkMainDokuCheckbox) {
    this.checkMainDokuCheckbox = checkMainDokuCheckbox;
  }
  //STIL
  private int nameConvPunkteSpinner;
  private int nameConvTeilpunkteSpinner;
  private int nameConvMaxFehlerSpinner;
  private int nameConvAbzugSpinner;

  private boolean checkMethodenNamenCheckbox;
  private boolean checkKlassenNamenCheckbox;
  private boolean checkInstanzVariablenNamenCheckbox;
  private boolean checkLocalVariablenNamenCheckbox;
  private boolean checkKonstantenNamenCheckbox;
  private boolean checkPackageNamenCheckbox;

  public int getNameConvPunkteSpinner() {
    return nameConvPunkteSpinner;
  }

  public boolean isCheckMethodenNamenCheckbox() {
    return checkMethodenNamenCheckbox;
  }

  public void setCheckMethodenNamenCheckbox(boolean checkMethodenNamenCheckbox) {
    this.checkMethodenNamenCheckbox = checkMethodenNamenCheckbox;
  }

  public boolean isCheckKlassenNamenCheckbox() {
    return checkKlassenNamenCheckbox;
  }

  public void setCheckKlassenNamenCheckbox(boolean checkKlassenNamenCheckbox) {
    this.checkKlassenNamenCheckbox = checkKlassenNamenCheckbox;
  }

  public boolean isCheckInstanzVariablenNamenCheckbox() {
    return checkInstanzVariablenNamenCheckbox;
  }

  public void setCheckInstanzVariablenNamenCheckbox(
      boolean checkInstanzVariablenNamenCheckbox) {
    this.checkInstanzVariablenNamenCheckbox = checkInstanzVariablenNamenCheckbox;
  }

  public boolean isCheckLocalVariablenNamenCheckbox() {
    return checkLocalVariablenNamenCheckbox;
  }

  public void setCheckLocalVariablenNamenCheckbox(
      boolean checkLocalVariablenNamenCheckbox) {
    this.checkLocalVariablenNamenCheckbox = checkLocalVariablenNamenCheckbox;
  }

  public boolean isCheckKonstantenNamenCheckbox() {
    return checkKonstantenNamenCheckbox;
  }

  public void setCheckKonstantenNamenCheckbox(boolean checkKonstantenNamenCheckbox) {
    this.checkKonstantenNamenCheckbox = checkKonstantenNamenCheckbox;
  }

  public boolean isCheckPackageNamenCheckbox() {
    return checkPackageNamenCheckbox;
  }

  public void setCheckPackageNamenCheckbox(boolean checkPackageNamenCheckbox) {
    this.checkPackageNamenCheckbox = checkPackageNamenCheckbox;
  }

  public void setNameConvPunkteSpinner(int nameConvPunkteSpinner) {
    this.nameConvPunkteSpinner = nameConvPunkteSpinner;
  }

  public int getNameConvTeilpunkteSpinner() {
    return nameConvTeilpunkteSpinner;
  }

  public void setNameConvTeilpunkteSpinner(int nameConvTeilpunkteSpinner) {
    this.nameConvTeilpunkteSpinner = nameConvTeilpunkteSpinner;
  }

  public int getNameConvMaxFehlerSpinner() {
    return nameConvMaxFehlerSpinner;
  }

  public void setNameConvMaxFehlerSpinner(int nameConvMaxFehlerSpinner) {
    this.nameConvMaxFehlerSpinner = nameConvMaxFehlerSpinner;
  }

  public int getNameConvAbzugSpinner() {
    return nameConvAbzugSpinner;
  }

  public void setNameConvAbzugSpinner(int nameConvAbzugSpinner) {
    this.nameConvAbzugSpinner = nameConvAbzugSpinner;
  }

  //DYNAMISCHE ÜBERPRÜFUNG

  private boolean dynamischAktiviertCheckBox;
  /**
   * Security checking starts enabled for a new configuration; setAnswer replaces this with the
   * stored value.
   */
  private boolean securityAktiviertCheckBox = true;
  /**
   * Default dynamic check type. testeMustercodeBtnPressed fills the input values from question
   * variables only when the type is INTERNE_VARIABLEN.
   */
  private BewertungConfiguration.DynamicCheckType dynamicCheckChoiceBox =
      BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN;
  private int dynamicCheckPunkteSpinner;
  private boolean dynamischErgebnisExaktCheckbox;

  // (Dynamic Calc)
  private String dynEingabewertText;
  /**
   * Input values for the dynamic check. getAnswer turns them into an array and setAnswer rebuilds
   * this list from that array.
   */
  private ArrayList<String> dynEingabewerte = new ArrayList<>();

  public boolean isDynamischAktiviertCheckBox() {
    return dynamischAktiviertCheckBox;
  }

  public void setDynamischAktiviertCheckBox(boolean dynamischAktiviertCheckBox) {
    this.dynamischAktiviertCheckBox = dynamischAktiviertCheckBox;
  }

  public BewertungConfiguration.DynamicCheckType getDynamicCheckChoiceBox() {
    return dynamicCheckChoiceBox;
  }

  public void setDynamicCheckChoiceBox(BewertungConfiguration.DynamicCheckType dynamicCheckChoiceBox) {
    this.dynamicCheckChoiceBox = dynamicCheckChoiceBox;
  }

  public int getDynamicCheckPunkteSpinner() {
    return dynamicCheckPunkteSpinner;
  }

  public void setDynamicCheckPunkteSpinner(int dynamicCheckPunkteSpinner) {
    this.dynamicCheckPunkteSpinner = dynamicCheckPunkteSpinner;
  }

  public boolean isDynamischErgebnisExaktCheckbox() {
    return dynamischErgebnisExaktCheckbox;
  }

  public void setDynamischErgebnisExaktCheckbox(boolean dynamischErgebnisExaktCheckbox) {
    this.dynamischErgebnisExaktCheckbox = dynamischErgebnisExaktCheckbox;
  }

  public String getDynEingabewertText() {
    return dynEingabewertText;
  }

  public void setDynEingabewertText(String dynEingabewertText) {
    this.dynEingabewertText = dynEingabewertText;
  }

  public ArrayList<String> getDynEingabewerte() {
    return dynEingabewerte;
  }

  public void setDynEingabewerte(ArrayList<String> dynEingabewerte) {
    this.dynEingabewerte = dynEingabewerte;
  }

  public BewertungConfiguration.DynamicCheckType[] getDynamicCheckTypes() {
    return BewertungConfiguration.DynamicCheckType.values();
  }

  public boolean isSecurityAktiviertCheckBox() {
    return securityAktiviertCheckBox;
  }

  public void setSecurityAktiviertCheckBox(boolean securityAktiviertCheckBox) {
    this.securityAktiviertCheckBox = securityAktiviertCheckBox;
  }

  // (TesterCode RegEx)
  private String dynRegexCheckTextField;
  private int dynRegexCheckPunkte;
  /**
   * Regex partial results added via addRegexTeilergebnisBtnPressed; each entry has a distinct
   * regex string.
   */
  private ArrayList<RegexTeilergebnis> regexTeilergebnisse =
      new ArrayList<>();

  public String getDynRegexCheckTextField() {
    return dynRegexCheckTextField;
  }

  public void setDynRegexCheckTextField(String dynRegexCheckTextField) {
    this.dynRegexCheckTextField = dynRegexCheckTextField;
  }

  public int getDynRegexCheckPunkte() {
    return dynRegexCheckPunkte;
  }

  public void setDynRegexCheckPunkte(int dynRegexCheckPunkte) {
    this.dynRegexCheckPunkte = dynRegexCheckPunkte;
  }

  public ArrayList<RegexTeilergebnis> getRegexTeilergebnisse() {
    return regexTeilergebnisse;
  }

  public void setRegexTeilergebnisse(ArrayList<RegexTeilergebnis> regexTeilergebnisse) {
    this.regexTeilergebnisse = regexTeilergebnisse;
  }

  public void removeRegexTeilergebnis(RegexTeilergebnis regexTeilergebnis) {
    regexTeilergebnisse.remove(regexTeilergebnis);
  }

  /**
   * Adds a regex partial result only if its points are positive and the text is non-empty and
   * compiles. An entry with an equal regex string already in the list blocks the add, even if its
   * points differ.
   */
  public void addRegexTeilergebnisBtnPressed(AjaxBehaviorEvent e) {
    if(dynRegexCheckPunkte > 0 && dynRegexCheckTextField != null
        && dynRegexCheckTextField.length() > 0) {

      try {
        // Used only to validate the pattern: a syntax error jumps to the catch below, and nothing
        // is added.
        Pattern.compile(dynRegexCheckTextField);
        boolean enthalten = false;
        Iterator<RegexTeilergebnis> iterator = regexTeilergebnisse.iterator();
        while(iterator.hasNext()) {
          RegexTeilergebnis reg = iterator.next();
          // The loop has no break, so it checks the whole list; it only records whether a match
          // exists.
          if(reg.getRegex().equals(dynRegexCheckTextField)) {
            enthalten = true;
          }
        }
        if(!enthalten) {
          regexTeilergebnisse.add(
              new RegexTeilergebnis(dynRegexCheckTextField, dynRegexCheckPunkte));
        }
      } catch(Exception e2) {
        // ungültiger regulärer Ausdruck wird ignoriert
      }
    }
  }

  public void removeDynEingabewert(String wert) {
    dynEingabewerte.remove(wert);
  }

  /**
   * Unlike imports, the same input value may be added more than once, because values are
   * positional arguments and can repeat.
   */
  public void addDynEingabewertBtnPressed(AjaxBehaviorEvent e) {
    if(dynEingabewertText != null && !dynEingabewertText.equals("")) {
      dynEingabewerte.add(dynEingabewertText);
    }
  }

  // (Dynamic Stub)
  private String dynMethodNameTextField;
  private int dynMethodPunkteSpinner;
  private boolean dynMethodIsVoidCheckbox;

  private String dynMethodParamTextField;
  private int dynMethodParamPositionSpinner;
  /**
   * Parameter list of the method being edited. Its size fixes how many test values a test set
   * needs in addDynMethodTestsetBtnPressed.
   */
  private ArrayList<String> dynMethodParams = new ArrayList<>();

  private String dynMethodTestwertTextField;
  private int dynMethodTestwertPositionSpinner;
  /**
   * Test values being collected for the next test set of the edited method. There are never more
   * of them than there are parameters, because addDynMethodTestwertBtnPressed stops adding at that
   * size.
   */
  private ArrayList<String> dynMethodTestwerte = new ArrayList<>();

  /**
   * Test sets of the method being edited. They are cloned into a CheckMethode when it is saved,
   * and cleared whenever the parameter list changes.
   */
  private ArrayList<TestSet> testsets = new ArrayList<>();

  /**
   * Saved check methods. Each name appears at most once, because addDynNewMethodBtnPressed
   * replaces an entry with the same name.
   */
  private ArrayList<CheckMethode> checkMethods = new ArrayList<>();

  private String dynMethodTestsetLoesungText;

  public void removeCheckMethode(CheckMethode method) {
    checkMethods.remove(method);
  }

  /**
   * Loads a saved method into the edit fields. The test sets are cloned one by one, so editing
   * them does not change the stored method until it is saved again. A test set that refuses
   * cloning aborts the load with a RuntimeException.
   */
  public void editCheckMethode(CheckMethode method) {
    dynMethodNameTextField = new String(method.getName());
    dynMethodPunkteSpinner = method.getPunkte();
    // Copies the list itself but shares its string elements; strings are immutable, so this
    // separation is enough.
    dynMethodParams = (ArrayList) method.getParameter().clone();
    testsets = new ArrayList<>();
    for(TestSet t : method.getTestSets()) {
      try {
        testsets.add(t.clone());
      } catch(CloneNotSupportedException e) {
        throw new RuntimeException("Testset kann nicht geklont werden!");
      }
    }
    dynMethodIsVoidCheckbox = method.isVoid();
  }

  /**
   * Saves the edited method. It needs a non-empty name, positive points, non-null lists, and at
   * least one test set unless the method has no parameters. If this check fails, no name is set,
   * so the add step below is skipped.
   */
  public void addDynNewMethodBtnPressed(AjaxBehaviorEvent e) {
    CheckMethode checkMethod = new CheckMethode();
    if(dynMethodNameTextField != null && dynMethodNameTextField.length() > 0
        && dynMethodPunkteSpinner > 0 && dynMethodParams != null
        && testsets != null
        && (testsets.size() > 0 || dynMethodParams.size() == 0)) {
      // Wird geklont, damit neu erzeugte Methoden nicht auf denselben Daten arbeiten wie ihre Vorlage
      checkMethod.setName(new String(dynMethodNameTextField));
      checkMethod.setPunkte(dynMethodPunkteSpinner);
      // Fresh copies of the parameter list and test sets, so later edits in the form cannot reach
      // the saved method.
      checkMethod.setParameter((ArrayList) dynMethodParams.clone());
      ArrayList<TestSet> ts = new ArrayList<>();
      for(TestSet t : testsets) {
        try {
          ts.add(t.clone());
        } catch(CloneNotSupportedException ex) {
          throw new RuntimeException("Testset kann nicht geklont werden!");
        }
      }
      checkMethod.setTestSets(ts);
      checkMethod.setVoid(dynMethodIsVoidCheckbox);
    }
    //Falls die Methode schon existiert wird der alte Eintrag gelöscht und der neue hinzugefügt
    if(checkMethod.getName() != null) {
      // Replaces an existing method with the same name. The break right after remove ends the
      // for-each loop, which would otherwise throw ConcurrentModificationException on its next
      // step. The new method goes to the end of the list, not into the old position.
      for(CheckMethode met : checkMethods) {
        if(met.getName().equals(checkMethod.getName())) {
          checkMethods.remove(met);
          break;
        }
      }
      checkMethods.add(checkMethod);
    }
  }

  /**
   * Inserts one test value at the chosen position, then advances the position so values entered in
   * a row keep their order.
   */
  public void addDynMethodTestwertBtnPressed(AjaxBehaviorEvent e) {
    if(dynMethodTestwertTextField != null) {
      // Clamps a position past the end to the end of the list. For example, with two stored values
      // and position 5, the insert goes to index 2.
      if(dynMethodTestwerte.size() < dynMethodTestwertPositionSpinner) {
        dynMethodTestwertPositionSpinner = dynMethodTestwerte.size();
      }
      // Allows at most one value per parameter. For example, with three parameters and three
      // values, further input is ignored until a value is removed or a test set is created.
      if(dynMethodTestwerte.size() < dynMethodParams.size()) {
        dynMethodTestwerte.add(dynMethodTestwertPositionSpinner,
            new String(dynMethodTestwertTextField));
        dynMethodTestwertPositionSpinner++;
      }
    }
  }

  public void removeDynMethodTestwert(String wert) {
    dynMethodTestwerte.remove(wert);
  }

  /**
   * Inserts a parameter at the clamped position and advances the position, in the same way test
   * values are inserted.
   */
  public void addDynMethodParamBtnPressed(AjaxBehaviorEvent e) {
    if(dynMethodParamTextField != null && !dynMethodParamTextField.equals("")) {
      if(dynMethodParams.size() < dynMethodParamPositionSpinner) {
        dynMethodParamPositionSpinner = dynMethodParams.size();
      }
      dynMethodParams.add(dynMethodParamPositionSpinner, dynMethodParamTextField);
      dynMethodParamPositionSpinner++;
      // Existing test sets no longer match the new number of parameters, so they are discarded.
      testsets = new ArrayList<>();
    }
  }

  /**
   * Removes the first equal parameter string. Collected test values and test sets are dropped,
   * because their count would no longer match the parameters.
   */
  public void removeDynMethodParam(String param) {
    dynMethodParams.remove(param);
    dynMethodTestwerte = new ArrayList<>();
    testsets = new ArrayList<>();
  }

  /**
   * Removes the test set and loads its values back into the input list, so removing works like
   * taking the set out for editing and adding it again.
   */
  public void removeTestset(TestSet testset) {
    testsets.remove(testset);
    dynMethodTestwerte = (ArrayList) testset.getTestwerte().clone();
  }

  /**
   * Copies the test set's values and solution into the inputs without removing the set, so adding
   * it again creates a second set.
   */
  public void editTestset(TestSet testset) {
    dynMethodTestwerte = new ArrayList<>();
    dynMethodTestwerte.addAll((Collection) testset.getTestwerte().clone());
    dynMethodTestsetLoesungText = testset.getLoesung();
  }

  /**
   * Builds a test set only when there is exactly one test value per parameter and at least one
   * value. Without an entered solution the set gets "0". The value list is then cleared for the
   * next set.
   */
  public void addDynMethodTestsetBtnPressed(AjaxBehaviorEvent e) {
    if(dynMethodTestwerte != null
        && dynMethodTestwerte.size() == dynMethodParams.size()
        && dynMethodTestwerte.size() > 0) {
      ArrayList<String> testwerte = new ArrayList<>();
      for(String testWert : dynMethodTestwerte) {
        testwerte.add(new String(testWert));
      }
      TestSet testset = new TestSet(testwerte);
      // Lösungstext wird nur übernommen, wenn das Feld nicht leer gelassen wurde
      if(dynMethodTestsetLoesungText != null && !dynMethodTestsetLoesungText.isEmpty())
        testset.setLoesung(dynMethodTestsetLoesungText);
      else
        testset.setLoesung("0");
      testsets.add(testset);
      dynMethodTestwerte = new ArrayList<>();
    }
  }

  /**
   * Loads a dynamic-check test set into the inputs: its values, points and solution text.
   */
  public void editDynTestset(TestSet testset) {
    // Kopiert die Werte des übergebenen Testsets in die Eingabefelder
    dynEingabewerte = new ArrayList<>();
    dynEingabewerte.addAll((Collection) testset.getTestwerte().clone());
    dynTestsetPunkteSpinner = testset.getPunkte();
    dynTestsetLoesungText = testset.getLoesung();
  }

  /**
   * Takes the set out of the list and loads it into the inputs for editing.
   */
  public void removeDynTestset(TestSet testset) {
    testsetsDynamicCheck.remove(testset);
    editDynTestset(testset);
  }

  /**
   * Appends a dynamic-check test set. The first stored set fixes how many values every later set
   * must have. For example, if the first set has two values, a later input of three values is
   * rejected. The points must be positive and at least one value must be entered.
   */
  public void addDynTestsetsBtnPressed(AjaxBehaviorEvent e) {
    if(testsetsDynamicCheck != null
        && (testsetsDynamicCheck.size() == 0
            || testsetsDynamicCheck.get(0).getTestwerte().size() == dynEingabewerte.size())
        && dynTestsetPunkteSpinner > 0 && dynEingabewerte != null && dynEingabewerte.size() > 0) {
      // Erzeuge neues "Set" von Testwerten samt Punktwert und füge es der Liste der Testsets hinzu
      ArrayList<String> testwerte = new ArrayList<>();
      for(String testWert : dynEingabewerte) {
        testwerte.add(new String(testWert));
      }
      // Builds the set from copied strings; without an entered solution the solution is an empty
      // string, whereas method test sets use "0".
      TestSet testset = new TestSet(testwerte);
      testset.setPunkte(dynTestsetPunkteSpinner);
      // Lösungstext wird nur übernommen, wenn das Feld nicht leer gelassen wurde
      if(dynTestsetLoesungText != null && !dynTestsetLoesungText.isEmpty())
        testset.setLoesung(dynTestsetLoesungText);
      else
        testset.setLoesung("");
      testsetsDynamicCheck.add(testset);
      dynEingabewerte = new ArrayList<>();
    }
  }

  public ArrayList<TestSet> getTestsets() {
    return testsets;
  }

  public void setTestsets(ArrayList<TestSet> testsets) {
    this.testsets = testsets;
  }

  public String getDynMethodNameTextField() {
    return dynMethodNameTextField;
  }

  public void setDynMethodNameTextField(String dynMethodNameTextField) {
    this.dynMethodNameTextField = dynMethodNameTextField;
  }

  public int getDynMethodPunkteSpinner() {
    return dynMethodPunkteSpinner;
  }

  public void setDynMethodPunkteSpinner(int dynMethodPunkteSpinner) {
    this.dynMethodPunkteSpinner = dynMethodPunkteSpinner;
  }

  public boolean isDynMethodIsVoidCheckbox() {
    return dynMethodIsVoidCheckbox;
  }

  public void setDynMethodIsVoidCheckbox(boolean dynMethodIsVoidCheckbox) {
    this.dynMethodIsVoidCheckbox = dynMethodIsVoidCheckbox;
  }

  public String getDynMethodParamTextField() {
    return dynMethodParamTextField;
  }

  public void setDynMethodParamTextField(String dynMethodParamTextField) {
    this.dynMethodParamTextField = dynMethodParamTextField;
  }

  public ArrayList<String> getDynMethodParams() {
    return dynMethodParams;
  }

  public void setDynMethodParams(ArrayList<String> dynMethodParams) {
    this.dynMethodParams = dynMethodParams;
  }

  public int getDynMethodParamPositionSpinner() {
    return dynMethodParamPositionSpinner;
  }

  public void setDynMethodParamPositionSpinner(int dynMethodParamPositionSpinner) {
    this.dynMethodParamPositionSpinner = dynMethodParamPositionSpinner;
  }

  public String getDynMethodTestwertTextField() {
    return dynMethodTestwertTextField;
  }

  public void setDynMethodTestwertTextField(String dynMethodTestwertTextField) {
    this.dynMethodTestwertTextField = dynMethodTestwertTextField;
  }

  public int getDynMethodTestwertPositionSpinner() {
    return dynMethodTestwertPositionSpinner;
  }

  public void setDynMethodTestwertPositionSpinner(int dynMethodTestwertPositionSpinner) {
    this.dynMethodTestwertPositionSpinner = dynMethodTestwertPositionSpinner;
  }

  public ArrayList<String> getDynMethodTestwerte() {
    return dynMethodTestwerte;
  }

  public void setDynMethodTestwerte(ArrayList<String> dynMethodTestwerte) {
    this.dynMethodTestwerte = dynMethodTestwerte;
  }

  public ArrayList<CheckMethode> getCheckMethods() {
    return checkMethods;
  }

  public void setCheckMethods(ArrayList<CheckMethode> checkMethods) {
    this.checkMethods = checkMethods;
  }

  public String getDynMethodTestsetLoesungText() {
    return dynMethodTestsetLoesungText;
  }

  public void setDynMethodTestsetLoesungText(String dynMethodTestsetLoesungText) {
    this.dynMethodTestsetLoesungText = dynMethodTestsetLoesungText;
  }

  // TESTCODECHECK

  private String mustercodeTextarea;
  /**
   * Test sets for the dynamic check as a whole, separate from the per-method test sets in
   * testsets. They are written to and read from the configuration under DynamicCheckTestsets.
   */
  private ArrayList<TestSet> testsetsDynamicCheck = new ArrayList<>();
  private int dynTestsetPunkteSpinner;
  private String dynTestsetLoesungText;

  /**
   * Placeholder result text; resetMustercodeTestErgebnis writes the same text back.
   */
  private String mustercodeTestErgebnisText =
      "Keine Prüfung der Konfiguration durchgeführt.";

  public String getMustercodeTextarea() {
    return mustercodeTextarea;
  }

  public void setMustercodeTextarea(String mustercodeTextarea) {
    this.mustercodeTextarea = mustercodeTextarea;
  }

  public ArrayList<TestSet> getTestsetsDynamicCheck() {
    return testsetsDynamicCheck;
  }

  public void setTestsetsDynamicCheck(ArrayList<TestSet> testsetsDynamicCheck) {
    this.testsetsDynamicCheck = testsetsDynamicCheck;
  }

  public int getDynTestsetPunkteSpinner() {
    return dynTestsetPunkteSpinner;
  }

  public void setDynTestsetPunkteSpinner(int dynTestsetPunkteSpinner) {
    this.dynTestsetPunkteSpinner = dynTestsetPunkteSpinner;
  }

  public String getDynTestsetLoesungText() {
    return dynTestsetLoesungText;
  }

  public void setDynTestsetLoesungText(String dynTestsetLoesungText) {
    this.dynTestsetLoesungText = dynTestsetLoesungText;
  }

  /**
   * Clears the previous test result when the tab with id "tabMustercode" is opened, so no result
   * from an earlier configuration is shown.
   */
  public void onTabChange(TabChangeEvent event) {
    if(event.getTab().getId().equals("tabMustercode")) {
      resetMustercodeTestErgebnis();
    }
  }

  public void resetMustercodeTestErgebnis() {
    mustercodeTestErgebnisText = "Keine Prüfung der Konfiguration durchgeführt.";
  }

  public String getMustercodeTestErgebnisText() {
    return mustercodeTestErgebnisText;
  }

  public void setMustercodeTestErgebnisText(String mustercodeTestErgebnisText) {
    this.mustercodeTestErgebnisText = mustercodeTestErgebnisText;
  }

  /**
   * Runs the sample solution against the current form. The form is serialized with getAnswer and
   * turned back into a BewertungConfiguration, the same way a stored answer would be read.
   * Tolerance and variables are added, and the result or an error message is stored in
   * mustercodeTestErgebnisText.
   */
  public void testeMustercodeBtnPressed() {

    Bewerter bewerter = null;
    String output = "";

    // Only "java" selects an evaluator; for any other language bewerter stays null.
    switch(sprache) {
      case "java":
        bewerter = new JavaBewerter();
        break;
    }

    // getAnswer clears the configuring flag, so setConfiguring must come after it to keep
    // setAnswer from reloading the form while the test runs.
    String config = getAnswer();

    // Damit die gleichen Variablen geladen werden beim Mustercode Testen
    setConfiguring();

    ObjectMapper mapper = new ObjectMapper();
    // getAnswer returns the quote-replaced form, which must be turned back into JSON before
    // Jackson can read it.
    config = reQuoteJSON(config);

    try {
      // Parsing here means the test uses exactly the configuration that would be stored, including
      // its field mapping and any validation in BewertungConfiguration.
      BewertungConfiguration bewertungConf =
          mapper.readValue(config, BewertungConfiguration.class);
      // Toleranz wird aus der Frage übernommen, falls vorhanden
      if(bewertungConf.getToleranz() == null) {
        try {
          // Looks for a tolerance in the question. Every sub-question marked as plugin overwrites
          // it with its first answer's tolerance, so the last such sub-question wins. Any failure
          // on the way, such as a sub-question without answers, leaves the tolerance unset.
          if(this.getQuestion() != null) {
            Question q = this.getQuestion();
            for(SubQuestion sq : q.getSubQuestions()) {
              if(sq.isPluginJSF()) {
                bewertungConf.setToleranz(sq.getAnswers().get(0).getToleranz());
              }
            }
          }
        } catch(Exception e) {
          // Keine Toleranz aus der Frage ermittelbar
        }
        // Falls noch keine Toleranz gesetzt wurde, wird 1% genommen
        if(bewertungConf.getToleranz() == null) {
          // Fallback when neither the configuration nor the question supplies a tolerance.
          bewertungConf.setToleranz(new CalcToleranz("1%"));
        }
      }

      VarHash vars = this.getVars();

      bewertungConf.setVars(vars);

      // For internal variables, the input values are the question variables v1, v2, … in unquoted
      // string form, taken up to the first missing name. For example, if v1, v2 and v4 exist, only
      // v1 and v2 are used.
      if(bewertungConf.getDynamicCheckType() == BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN) {
        ArrayList<String> inputVariablenList = new ArrayList<>();
        boolean otherVar = true;
        for(int i = 1; otherVar; i++) {
          String var = "v" + i;
          CalcErgebnis newVar = vars.getErgebnis(var);
          if(newVar == null) {
            otherVar = false;
          } else {
            inputVariablenList.add(newVar.toStringUnquoted());
          }
        }
        // Copies the list into an array, the form the configuration setter takes.
        String[] inputVariablen = new String[inputVariablenList.size()];
        int count = 0;
        for(String var : inputVariablenList) {
          inputVariablen[count] = var;
          count++;
        }
        bewertungConf.setDynamicCheckEingabewerte(inputVariablen);
      }

      // With an unsupported language, this call fails on the null evaluator, and the generic catch
      // below turns that into the error text.
      Bewertung bewertung = bewerter.testMustercode(bewertungConf);

      // For example, 7 of 10 points gives "Ergebnis: 7/10", followed by the textual rating (level
      // 0), a blank line, the "AUSGABE:" heading and the program output.
      output = "Ergebnis: " + bewertung.getErgebnis() + "/"
          + bewertung.getGesamtpunkte();
      output += CodeCheck.createTextualRating(bewertung, 0);
      output += "\n\nAUSGABE:\n";
      output += bewertung.getOutput();

    } catch(KonfigurationValidationException e) {
      // Configuration errors show only their own message, without the exception type.
      output = e.getMessage();
    } catch(Exception e) {
      output = "Konnte die Konfiguration nicht testen. Exception:" + e.toString();
    }

    mustercodeTestErgebnisText = output;
  }

  /**
   * Loads a stored configuration into the form fields, unless configuring is set. Input that is
   * not valid JSON after reQuoteJSON leaves every field unchanged.
   */
  @Override
  public void setAnswer(String param) {
    if(!configuring) {

      // Stored answers are in deQuoteJSON form, so the quote sequences must be turned back into
      // double quotes before parsing.
      param = reQuoteJSON(param);

      BewertungConfiguration copy = new BewertungConfiguration();

      ObjectMapper mapper = new ObjectMapper();
      try {
        copy = mapper.readValue(param, BewertungConfiguration.class);
      } catch(Exception e) {
        // Input war wohl kein JSON.
        return;
      }

      sprache = copy.getSprache();
      breite = copy.getBreite();
      hoehe = copy.getHoehe();
      // Lists are taken as returned by the parsed object rather than copied, so later form edits
      // change those same list objects.
      imports = copy.getImports();
      importsCheckbox = copy.isCheckImports();
      keywords = copy.getKeywords();
      nameConvAbzugSpinner = copy.getNameConvConfiguration().getAbzug();
      nameConvMaxFehlerSpinner = copy.getNameConvConfiguration().getMaxFehler();
      nameConvPunkteSpinner = copy.getNameConvConfiguration().getPunkte();
      nameConvTeilpunkteSpinner = copy.getNameConvConfiguration().getTeilpunkte();
      checkInstanzVariablenNamenCheckbox =
          copy.getNameConvConfiguration().isCheckInstanzVariablenNamen();
      checkLocalVariablenNamenCheckbox =
          copy.getNameConvConfiguration().isCheckLocalVariablenNamen();
      checkKlassenNamenCheckbox =
          copy.getNameConvConfiguration().isCheckKlassenNamen();
      checkKonstantenNamenCheckbox =
          copy.getNameConvConfiguration().isCheckKonstantenNamen();
      checkMethodenNamenCheckbox =
          copy.getNameConvConfiguration().isCheckMethodenNamen();
      checkPackageNamenCheckbox =
          copy.getNameConvConfiguration().isCheckPackageNamen();
      dokuAbzugSpinner = copy.getDokumentationConfig().getAbzug();
      dokuMaxFehlerSpinner = copy.getDokumentationConfig().getMaxFehler();
      dokuPunkteSpinner = copy.getDokumentationConfig().getPunkte();
      dokuTeilpunkteSpinner = copy.getDokumentationConfig().getTeilpunkte();
      checkMainDokuCheckbox = copy.getDokumentationConfig().isCheckMainMethod();
      styleAbzugSyntaxfehlerCheckbox = copy.isNotParsableAbzug();
      dynamicCheckPunkteSpinner = copy.getDynamicCheckPunkte();
      dynamicCheckChoiceBox = copy.getDynamicCheckType();
      checkMethods = copy.getDynamicCheckMethoden();

      // A new list is built from the stored array, because getAnswer writes the input values as an
      // array.
      dynEingabewerte = new ArrayList<>();
      dynamischErgebnisExaktCheckbox = copy.isErgebnisExakt();
      for(String wert : copy.getDynamicCheckEingabewerte()) {
        dynEingabewerte.add(wert);
      }
      testsetsDynamicCheck = copy.getDynamicCheckTestsets();
      setDynamischAktiviertCheckBox(copy.isDynamicCodecheckActivated());
      mustercodeTextarea = copy.getMustercode();
      securityAktiviertCheckBox = copy.isActivateSecurityCheck();
      regexTeilergebnisse = copy.getRegexErgebnisse();
    }
  }

  /**
   * Serializes the form into the stored answer string. The text is JSON from a
   * BewertungConfiguration, passed through deQuoteJSON. If serialization fails, the result is an
   * empty string, which setAnswer would later reject as not parsable.
   */
  @Override
  public String getAnswer() {
    // Clearing the flag here means that after every serialization, the next setAnswer call reloads
    // the form again.
    configuring = false;
    ObjectMapper mapper = new ObjectMapper();
    BewertungConfiguration copy = new BewertungConfiguration();
    copy.setSprache(getSprache());
    copy.setBreite(getBreite());
    copy.setHoehe(getHoehe());
    copy.setImports(getImports());
    copy.setKeywords(getKeywords());
    copy.setCheckImports(isImportsCheckbox());
    copy.setDokumentationConfig(new DokumentationConfiguration(
        dokuPunkteSpinner, dokuTeilpunkteSpinner,
        dokuMaxFehlerSpinner, dokuAbzugSpinner, checkMainDokuCheckbox));

    NameConventionConfiguration nameConfig = new NameConventionConfiguration(
        nameConvPunkteSpinner, nameConvTeilpunkteSpinner,
        nameConvMaxFehlerSpinner, nameConvAbzugSpinner);
    nameConfig.setCheckInstanzVariablenNamen(checkInstanzVariablenNamenCheckbox);
    nameConfig.setCheckLocalVariablenNamen(checkLocalVariablenNamenCheckbox);
    nameConfig.setCheckKlassenNamen(checkKlassenNamenCheckbox);
    nameConfig.setCheckKonstantenNamen(checkKonstantenNamenCheckbox);
    nameConfig.setCheckMethodenNamen(checkMethodenNamenCheckbox);
    nameConfig.setCheckPackageNamen(checkPackageNamenCheckbox);
    copy.setNameConvConfiguration(nameConfig);
    copy.setNotParsableAbzug(styleAbzugSyntaxfehlerCheckbox);
    copy.setDynamicCheckPunkte(dynamicCheckPunkteSpinner);

    copy.setDynamicCheckType(dynamicCheckChoiceBox);
    copy.setDynamicCheckMethoden(checkMethods);
    copy.setErgebnisExakt(dynamischErgebnisExaktCheckbox);

    // The configuration stores input values as an array, so the list is copied in order.
    String[] eingabewerte = new String[dynEingabewerte.size()];
    int count = 0;
    for(String wert : dynEingabewerte) {
      eingabewerte[count] = wert;
      count++;
    }
    copy.setDynamicCheckTestsets(testsetsDynamicCheck);
    copy.setDynamicCheckEingabewerte(eingabewerte);
    copy.setDynamicCodecheckActivated(isDynamischAktiviertCheckBox());
    copy.setMustercode(mustercodeTextarea);
    copy.setRegexErgebnisse(regexTeilergebnisse);
    copy.setActivateSecurityCheck(securityAktiviertCheckBox);
    try {
      // Jackson writes the configuration, and deQuoteJSON replaces every double quote in that
      // output.
      String output = mapper.writeValueAsString(copy);
      return deQuoteJSON(output);
    } catch(JsonProcessingException e) {
      return "";
    }
  }

  /**
   * Writes every hash sign as the JSON escape \u0023 and then swaps every double quote for the
   * three characters '#'. For example, {"a":1} becomes {'#'a'#':1}. reQuoteJSON must stay the
   * exact inverse, because getAnswer stores this form and setAnswer and the Mustercode test read
   * it back.
   */
  public static String deQuoteJSON(String json) {
    return json.replace("#", "\\u0023").replace("\"", "\'#\'");
  }

  public static String reQuoteJSON(String json) {
    return json.replace("\'#\'", "\"");
  }
}

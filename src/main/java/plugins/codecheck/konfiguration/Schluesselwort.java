package plugins.codecheck.konfiguration;

/**
 * Schlüsselwort, die relevant oder verboten sind.
 *
 */
public class Schluesselwort {

  /**
   * Die Art des Schlüsselwortes (relevant oder verboten).
   *
   */
  public static enum SchluesselwortArt {

    /**
     * Each constant carries its lower-case word, which toString returns in place of the constant
     * name.
     */
    RELEVANT("relevant"), VERBOTEN("verboten");

    private final String value;

    private SchluesselwortArt(String value) {

      this.value = value;

    }

    /**
     * Gives "relevant" or "verboten", not "RELEVANT" or "VERBOTEN". Code that compares against
     * name() and code that compares against toString() see different texts.
     */
    @Override
    public String toString() {

      return value;

    }

    public String getValue() {

      return value;

    }

  }


  /** Inhalt des tags */
  private String ausdruck;
  
  /** Die Art des Schlüsselwortes (relevant oder verboten) */
  private SchluesselwortArt art;
  
  /** Von wie vielen verschiedenen Typen muss das Schlüsselwort erkannt werden? 0 = egal */
  private int von;
  
  /** Von wie vielen verschiedenen Typen maximal darf das Schlüsselwort erkannt werden? 0 = egal */
  private int bis;
  
  /** Punktevergabe */
  private int punkte;
  
  /** Abzug */
  private int abzug;
  
  /** Teilpunkte */
  private boolean teilpunkte;
  
  /* Getter und Setter */

  /** Konstruktor */
  public Schluesselwort() {

  }

  /**
   * Nothing is checked here. The validator later requires ausdruck to compile as a regex and art
   * to be non-null.
   */
  public Schluesselwort(String ausdruck, SchluesselwortArt art, int von, int bis, int punkte,
      int abzug, boolean teilpunkte) {

    this.ausdruck = ausdruck;
    this.art = art;
    this.von = von;
    this.bis = bis;
    this.punkte = punkte;
    this.abzug = abzug;
    this.teilpunkte = teilpunkte;

  }

  /**
   * @return ausdruck
   * @see Schluesselwort#ausdruck
   */
  public String getAusdruck() {
    return ausdruck;
  }

  /**
   * @param ausdruck
   *            ausdruck to set
   */
  public void setAusdruck(String ausdruck) {
    // The validator compiles this as a regex, so regex metacharacters meant literally must be
    // escaped.
    this.ausdruck = ausdruck;
  }

  /**
   * @return art
   * @see Schluesselwort#art
   */
  public SchluesselwortArt getArt() {
    return art;
  }

  /**
   * @param art
   *            art to set
   */
  public void setArt(SchluesselwortArt art) {
    this.art = art;
  }

  /**
   * @return von
   * @see Schluesselwort#von
   */
  public int getVon() {
    return von;
  }

  /**
   * @param von
   *            von to set
   */
  public void setVon(int von) {
    this.von = von;
  }

  /**
   * @return bis
   * @see Schluesselwort#bis
   */
  public int getBis() {
    return bis;
  }

  /**
   * @param bis
   *            bis to set
   */
  public void setBis(int bis) {
    this.bis = bis;
  }

  /**
   * @return punkte
   * @see Schluesselwort#punkte
   */
  public int getPunkte() {
    return punkte;
  }

  /**
   * @param punkte
   *            punkte to set
   */
  public void setPunkte(int punkte) {
    this.punkte = punkte;
  }

  /**
   * @return abzug
   * @see Schluesselwort#abzug
   */
  public int getAbzug() {
    return abzug;
  }

  /**
   * @param abzug
   *            abzug to set
   */
  public void setAbzug(int abzug) {
    this.abzug = abzug;
  }

  /**
   * @return teilpunkte
   * @see Schluesselwort#teilpunkte
   */
  public boolean isTeilpunkte() {
    return teilpunkte;
  }

  /**
   * @param teilpunkte
   *            teilpunkte to set
   */
  public void setTeilpunkte(boolean teilpunkte) {
    this.teilpunkte = teilpunkte;
  }

  @Override
  public String toString() {
   
    // art appears in its lower-case form through SchluesselwortArt.toString.
    return "Schluesselwort [ausdruck=" + ausdruck + ", art=" + art + ", von=" + von + ", bis=" + bis
        + ", punkte=" + punkte + ", abzug=" + abzug + ", teilpunkte=" + teilpunkte + "]";
  
  }
  
}

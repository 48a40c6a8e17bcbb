package plugins.codecheck.konfiguration;

import java.util.ArrayList;

/**
 * Ein Testset für die Methodentests
 * 
 */
public class TestSet implements Cloneable {

  /** Die Liste mit den Testwerten als String */
  private ArrayList<String> testwerte;

  /** Die vom der Muster-Lösung-Plugin erwartete Lösung bei den gegegebenen Testwerten */
  private String loesung;

  /** Die erreichten Punkte */
  private int punkte;

  /** Konstruktor ohne Parameter */
  public TestSet() {
  }

  public TestSet(ArrayList<String> testwerte) {
    super();
    // testwerte stays null with the no-arg constructor. The validator rejects that, and
    // TestwerteString, werteArray and clone all need a non-null list.
    this.testwerte = testwerte;
  }

  public TestSet(ArrayList<String> testwerte, String loesung) {
    super();
    this.testwerte = testwerte;
    this.loesung = loesung;
  }

  /**
   * @return testwerte
   * @see TestSet#testwerte
   */
  public ArrayList<String> getTestwerte() {
    return testwerte;
  }

  /**
   * @return Konkatenierte testwerte
   */
  public String TestwerteString() {
    // Joins the values with " ; " inside brackets. For example, ["1", "2"] gives "[1 ; 2]" and an
    // empty list gives "[]".
    String ret = "";
    for (String s : this.testwerte) {
      if (ret.length() > 0)
        ret += " ; " + s;
      else
        ret = s;
    }

    return ("[" + ret + "]");
  }

  /**
   * @param testwerte
   *            testwerte to set
   */
  public void setTestwerte(ArrayList<String> testwerte) {
    this.testwerte = testwerte;
  }

  /**
   * @return loesung
   * @see TestSet#loesung
   */
  public String getLoesung() {
    return loesung;
  }

  /**
   * @param loesung
   *            loesung to set
   */
  public void setLoesung(String loesung) {
    this.loesung = loesung;
  }

  /**
   * @return punkte
   * @see TestSet#punkte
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
   * @return array representation of the Testwerte list
   */
  public String[] werteArray() {
    // The array is sized exactly, so toArray fills this array instead of allocating a new one.
    String[] werte = new String[this.testwerte.size()];
    this.testwerte.toArray(werte);
    return werte;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#clone()
   */
  @Override
  public TestSet clone() throws CloneNotSupportedException {

    TestSet ret = (TestSet) super.clone();
    // The list is copied, so the clone's values can change independently. The String elements are
    // shared; loesung and punkte are copied by super.clone.
    ret.testwerte = (ArrayList<String>) this.testwerte.clone();

    return ret;

  }

}

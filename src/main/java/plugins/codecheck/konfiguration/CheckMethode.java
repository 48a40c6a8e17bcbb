package plugins.codecheck.konfiguration;

import java.util.ArrayList;

import org.apache.commons.lang3.ClassUtils;

/**
 * Repräsentiert die Methoden für den dynamischen Code-Check
 *
 */
public class CheckMethode {

  /** Punkte, die bei Erfüllung der Methode erhalten werden */
  private int punkte;

  /** Liste der Parameter der Methode */
  private ArrayList<String> parameter;

  /** Flag ob die Methode den Wert void zurückgibt */
  private boolean isVoid;

  /** Name der Methode */
  private String name;

  /** Liste mit allen Testsets für die Methode. Dabei repräsentiert ein TestSet ein Test-Set mit allen Werten für verschiedene Argumente der Methode */
  private ArrayList<TestSet> testSets;

  /**
   * Cache filled by the first successful getParameterTypes call. Later changes to parameter are
   * not reflected.
   */
  private Class<?>[] parameterTypes;

  /* Getter und Setter */

  public CheckMethode(int punkte, ArrayList<String> parameter, boolean isVoid, String name,
      ArrayList<TestSet> testSets) {
    super();
    this.punkte = punkte;
    // The lists are stored as given. Null lists fail validation.
    this.parameter = parameter;
    this.isVoid = isVoid;
    this.name = name;
    this.testSets = testSets;
  }


  /**
   * Konstruktor ohne Parameter
   */
  public CheckMethode() {

    // name stays null and punkte stays 0, so an object left like this fails validation.
    testSets = new ArrayList<TestSet>();
    parameter = new ArrayList<String>();

  }

  /**
   * @return punkte
   * @see CheckMethode#punkte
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
   * @return parameter
   * @see CheckMethode#parameter
   */
  public ArrayList<String> getParameter() {
    return parameter;
  }

  /**
   * @param parameter
   *            parameter to set
   */
  public void setParameter(ArrayList<String> parameter) {
    this.parameter = parameter;
  }

  /**
   * @return isVoid
   * @see CheckMethode#isVoid
   */
  public boolean isVoid() {
    return isVoid;
  }

  /**
   * @param isVoid
   *            isVoid to set
   */
  public void setVoid(boolean isVoid) {
    this.isVoid = isVoid;
  }

  /**
   * @return name
   * @see CheckMethode#name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name
   *            name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return testSets
   * @see CheckMethode#testSets
   */
  public ArrayList<TestSet> getTestSets() {
    return testSets;
  }

  /**
   * @param testSets
   *            testSets to set
   */
  public void setTestSets(ArrayList<TestSet> testSets) {
    this.testSets = testSets;
  }

  /**
   * Generiert die Klassen für die Methodenparameter
   * 
   * @return die generierten Klassen
   * @throws ClassNotFoundException
   *             falls die Parameter-Typen nicht korrekt gewählt wurden.
   */
  public Class<?>[] getParameterTypes() throws ClassNotFoundException {

    int count = 0;
    Class<?>[] paramTypes;

    try {

      if (parameterTypes != null) {

        // The cached array is returned as is, so callers share it.
        return this.parameterTypes;

      }

      paramTypes = new Class[parameter.size()];

      for (String param : parameter) {

        // Resolved with ClassUtils.getClass, which also accepts primitive names such as "int".
        paramTypes[count] = ClassUtils.getClass(param);
        count++;

      }

      parameterTypes = paramTypes;

      return paramTypes;

    } catch (ClassNotFoundException e) {

      // count is increased only after a successful lookup, so it points at the failing entry. For
      // example, with ["int", "Foo"] and "Foo" unknown, count is 1 and "Foo" is reported. Nothing
      // is cached on failure, so the next call tries again.
      throw new ClassNotFoundException("Der Parameter " + parameter.get(count) + " konnte nicht konvertiert werden.");

    }

  }

}

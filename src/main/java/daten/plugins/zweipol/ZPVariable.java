/*
 * Wraps a parser Variable used as a component argument. Its value comes from a name-keyed table,
 * and setParserElement must run first.
 */
package daten.plugins.zweipol;

import daten.math.parser.Element;
import daten.math.parser.Variable;
import daten.math.parser.parse.ParseableClass;

import java.util.Hashtable;


public class ZPVariable extends ParseableClass {
  protected Variable parserElement = null;

  
  public Element getParserElement() {
    return parserElement;
  }

  
  public void setParserElement(Element e) {
    if (!(e instanceof Variable)) {
      throw new RuntimeException("Klasse des Werts passt nicht");
    }
    parserElement = (Variable) e;
  }

  
  public void checkElement(Element e) {
    if (!(e instanceof Variable)) {
      throw new RuntimeException("Element-Typ passt nicht zu ParserVariable!");
    }
  }

  /**
   * The lookup uses the variable's name, but the error message shows its text. Example: with vars
   * {"R1"→100.0}, name "R1" returns 100.0. An absent key or a null entry both throw.
   */
  public double getWert(Hashtable<String, Double> vars) {
    Double wert = vars.get(parserElement.getName());
    if (wert != null) {
      return wert;
    }
    throw new RuntimeException("Variable " + parserElement.getText()
        + " ist nicht bekannt!");
  }

  public String getParserString() {
        return null;
  }
}

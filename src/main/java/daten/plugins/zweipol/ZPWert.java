/*
 * Wraps a parser Wert used as a literal component argument. setParserElement must have stored the
 * Wert before getWert can read it.
 */
package daten.plugins.zweipol;

import daten.math.parser.Element;
import daten.math.parser.Wert;
import daten.math.parser.parse.ParseableClass;


public class ZPWert extends ParseableClass {
  protected Wert parserElement = null;

  
  public Element getParserElement() {
    return parserElement;
  }

  
  public void setParserElement(Element e) {
    if (!(e instanceof Wert)) {
      throw new RuntimeException("Klasse des Werts passt nicht");
    }
    parserElement = (Wert) e;
  }

  
  public void checkElement(Element e) {
    if (!(e instanceof Wert)) {
      throw new RuntimeException("Element-Typ passt nicht zu ParserWert!");
    }

  }

  /**
   * Returns the number held by the parser's Wert, with no table lookup.
   */
  public double getWert() {
    return parserElement.getWert();
  }

  public String getParserString() {
        return null;
  }
}

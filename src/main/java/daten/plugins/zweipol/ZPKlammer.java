/*
 * Node for a bracketed sub-expression. It keeps the parser's Klammer and adds the bracket's
 * content as a child, skipping past any directly nested brackets. setParserElement must be called
 * before clone, because clone copies parserElement.
 */
package daten.plugins.zweipol;

import daten.math.parser.Element;
import daten.math.parser.Klammer;


public class ZPKlammer extends Zweipol {
  private Klammer parserElement = null;

  public ZPKlammer() {
    super();
    type = ZPType.KLAMMER;
  }

  
  public Element getParserElement() {
    return parserElement;
  }

  @Override
  public Zweipol clone() {
    // The clone gets the result of parserElement.copy() rather than sharing the original's
    // Klammer.
    ZPKlammer ret = (ZPKlammer) super.clone();
    try {
      ret.parserElement = (Klammer) parserElement.copy();
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * Anything other than a Klammer is rejected with an exception. Each call appends one more child
   * to Z.
   */
  public void setParserElement(Element e) {
    Zweipol Zs;
    if (!(e instanceof Klammer)) {
      throw new RuntimeException("Klasse der Klammer passt nicht");
    }
    parserElement = (Klammer) e;
    // nested brackets are unwrapped down to the innermost two-terminal element
    Zs = (Zweipol) parserElement.getArgument().getParseableObject();
    // Example: for "((R1))", the child added is the object for R1, not the inner bracket node.
    while (Zs instanceof ZPKlammer) {
      Zs = (Zweipol) ((ZPKlammer) Zs).parserElement.getArgument()
          .getParseableObject();
    }
    Z.add(Zs);
  }

  
  /**
   * Validates the element type only; it stores nothing.
   */
  public void checkElement(Element e) {
    if (!(e instanceof Klammer)) {
      throw new RuntimeException("Element-Typ passt nicht zu ParserKlammer!");
    }

  }

  
}

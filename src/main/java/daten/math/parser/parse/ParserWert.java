package daten.math.parser.parse;

import daten.math.calculate.CalcWert;
import daten.math.parser.Element;

/**
* Stellt die Basis für Parser-Elemente dar<br />
* Klasse muss von Werten, die Parseable sein wollen, geerbt werden.
**/
public abstract class ParserWert extends ParseableClass
{
  /**
   * The field type is CalcWert, and getParserElement returns it as an Element.
   */
  protected CalcWert parserElement = null;
  
  public Element getParserElement()
  {
    return parserElement;
  }
  
  /**
  * Setzt ein Wert-Element des Parsers.<br />
  * Muss von ParseableClass-Erben überschrieben werden.
  * @throws RuntimeException, wenn das Element nicht passt
  **/
  public void setParserElement(final Element e)
  {
    // Only CalcWert elements are accepted; null is rejected too.
    if(!(e instanceof CalcWert)) throw new RuntimeException("Klasse des Werts passt nicht");
    parserElement = (CalcWert)e;
  }
  
  public void checkElement(final Element e)
  {
    if(!(e instanceof CalcWert)) throw new RuntimeException("Element-Typ passt nicht zu ParserWert!");
  }
}

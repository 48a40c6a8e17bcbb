package daten.math.parser.parse;

import daten.math.parser.Element;
import daten.math.parser.Variable;

/**
* Stellt die Basis für Parser-Elemente dar<br />
* Klasse muss von Variablen, die Parseable sein wollen, geerbt werden.
**/
public abstract class ParserVariable extends ParseableClass
{
  protected Variable parserElement = null;

  public Element getParserElement()
  {
    return parserElement;
  }
  
  /**
  * Setzt ein Variablen-Element des Parsers.<br />
  * Muss von ParseableClass-Erben überschrieben werden.
  * @throws RuntimeException, wenn das Element nicht passt
  **/
  public void setParserElement(final Element e)
  {
    // Null is rejected here as well, since it fails instanceof.
    if(!(e instanceof Variable)) throw new RuntimeException("Klasse des Werts passt nicht");
    parserElement = (Variable)e;
  }
  
  public void checkElement(final Element e)
  {
    if(!(e instanceof Variable)) throw new RuntimeException("Element-Typ passt nicht zu ParserVariable!");
  }
  
  /**
   * Before setParserElement has run, parserElement is null and this throws NullPointerException.
   */
  public String toString()
  {
    return parserElement.toString();
  }
}

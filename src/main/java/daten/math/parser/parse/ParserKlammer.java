package daten.math.parser.parse;

import daten.math.parser.Element;
import daten.math.parser.Klammer;

/**
* Stellt die Basis für Parser-Elemente dar<br />
* Klasse muss von Klammern, die Parseable sein wollen, geerbt werden.
**/
public abstract class ParserKlammer extends ParseableClass
{
  /**
   * Private, unlike the other element fields, so subclasses reach the Klammer only through
   * getParserElement.
   */
  private Klammer parserElement = null;
  protected Parseable argument = null;
  
  public Element getParserElement()
  {
    return parserElement;
  }
  
  /**
  * Setzt ein Klammer-Element des Parsers.<br />
  * Muss von ParseableClass-Erben überschrieben werden.
  * @throws RuntimeException, wenn das Element nicht passt
  **/
  public void setParserElement(final Element e)
  {
    if(!(e instanceof Klammer)) throw new RuntimeException("Klasse der Klammer passt nicht");
    parserElement = (Klammer)e;
    // Rebuilt on every set. There is no clone override, so a clone shares both the Klammer and
    // this argument.
    argument = parserElement.getArgument().getParseableObject();
  }
  
  public void checkElement(final Element e)
  {
    if(!(e instanceof Klammer)) throw new RuntimeException("Element-Typ passt nicht zu ParserKlammer!");
  }
}

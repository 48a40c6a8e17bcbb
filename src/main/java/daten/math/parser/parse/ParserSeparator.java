package daten.math.parser.parse;

import daten.math.parser.Element;
import daten.math.parser.Separator;

import java.util.Vector;

/**
* Stellt die Basis für Parser-Elemente dar<br />
* Klasse muss von Separatoren, die Parseable sein wollen, geerbt werden.
**/
public abstract class ParserSeparator extends ParseableClass
{
  protected Separator parserElement = null;
  protected Vector<Parseable> arguments;
  
  public Element getParserElement()
  {
    return parserElement;
  }
  
  /**
  * Setzt ein Separator-Element des Parsers.<br />
  * Muss von ParseableClass-Erben überschrieben werden.
  * @throws RuntimeException, wenn das Element nicht passt
  **/
  public void setParserElement(final Element e)
  {
    if(!(e instanceof Separator)) throw new RuntimeException("Klasse des Werts passt nicht");
    parserElement = (Separator)e;
    // A new vector on every call, in the same order as getArguments(). Entries are used unchecked,
    // so a null entry fails on getParseableObject.
    arguments = new Vector<Parseable>();
    for(Element pe : parserElement.getArguments())
      arguments.add(pe.getParseableObject());
    
  }
  
  public void checkElement(final Element e)
  {
    if(!(e instanceof Separator)) throw new RuntimeException("Element-Typ passt nicht zu ParserSeparator!");
  }
}

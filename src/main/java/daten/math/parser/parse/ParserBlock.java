/*
 * Wraps a Block element of the parser: setParserElement accepts only a Block and stores it,
 * getParserElement returns it, and checkElement applies the same type test without storing
 * anything.
 */
package daten.math.parser.parse;

import daten.math.parser.Block;
import daten.math.parser.Element;
import daten.math.parser.FormelParserException;

/**
* Stellt die Basis für Parser-Elemente dar<br />
* Klasse muss von Blöcken, die Parseable sein wollen, geerbt werden.
**/
public abstract class ParserBlock extends ParseableClass
{
  protected Block parserElement = null;
  
  /**
   * The copy shares the same Block reference as the original, since super.clone copies fields
   * without duplicating the objects they point to.
   */
  public ParserBlock clone() throws CloneNotSupportedException
  {
    ParserBlock ret = (ParserBlock)super.clone();
    
    return ret;
  }
  
  public Element getParserElement()
  {
    return parserElement;
  }
  
  public void setParserElement(final Element e) throws FormelParserException
  {
    if(!(e instanceof Block)) throw new RuntimeException("Klasse des Blocks passt nicht");
    parserElement = (Block)e;
  }
  
  public void checkElement(final Element e)
  {
    if(!(e instanceof Block)) throw new RuntimeException("Element-Typ passt nicht zu ParserBlock!");
  }
  
  
}

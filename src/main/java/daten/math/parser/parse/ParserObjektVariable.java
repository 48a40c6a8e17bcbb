/*
 * Wraps an ObjektVariable element whose value must be a Variable or a Wert, and keeps that value's
 * Parseable form in argument. setParserElement stores the element before it checks the value, so
 * the element stays set even when the value is rejected.
 */
package daten.math.parser.parse;

import daten.math.parser.Element;
import daten.math.parser.ObjektVariable;
import daten.math.parser.Variable;
import daten.math.parser.Wert;

public abstract class ParserObjektVariable extends ParseableClass
{
  protected ObjektVariable parserElement = null;
  protected Parseable argument;
  
  public Element getParserElement()
  {
    return parserElement;
  }
  
  /**
  * Setzt ein Objektvariablen-Element des Parsers.<br />
  * Muss von ParseableClass-Erben überschrieben werden.
  * @throws RuntimeException, wenn das Element nicht passt
  **/
  public void setParserElement(final Element e)
  {
    if(!(e instanceof ObjektVariable)) throw new RuntimeException("Klasse der Objektvariablen passt nicht");
    parserElement = (ObjektVariable)e;
    
    // A Variable or Wert value passes, and argument becomes its getParseableObject result; any
    // other value type throws.
    if(!(parserElement.getWert() instanceof Variable) && !(parserElement.getWert() instanceof Wert)) throw new RuntimeException("Falscher Parameter bei Objektvariable!");
    argument = parserElement.getWert().getParseableObject();
    
  }
  
  public void checkElement(final Element e)
  {
    if(!(e instanceof ObjektVariable)) throw new RuntimeException("Element-Typ passt nicht zu ParserObjektVariable!");
  }
}

/*
 * Wraps an Operator or Function element and turns its operands into a list of Parseable arguments,
 * in operand order, from each operand's getParseableObject result. setParserElement has to run
 * before clone, because clone reads both parserElement and arguments.
 */
package daten.math.parser.parse;

import daten.math.parser.Block;
import daten.math.parser.Element;
import daten.math.parser.Function;
import daten.math.parser.Operator;

import java.util.Vector;

/**
* Stellt die Basis für Parser-Elemente dar<br />
* Klasse muss von Funktionen, die Parseable sein wollen, geerbt werden.
**/
public abstract class ParserFunction extends ParseableClass
{
  protected Element parserElement = null;
  protected Vector<Parseable> arguments;
  
  public ParserFunction clone() throws CloneNotSupportedException
  {
    ParserFunction ret = (ParserFunction)super.clone();
    ret.parserElement = parserElement.clone();
    
    ret.arguments = new Vector<Parseable>();
    for(Parseable arg : arguments)
    {
      // Arguments that are ParseableClass are cloned, so the copy does not share them; other
      // Parseable implementations stay shared.
      if(arg instanceof ParseableClass) ret.arguments.add(((ParseableClass)arg).clone());
      else ret.arguments.add(arg);
    }
    
    return ret;
  }
  
  public Element getParserElement()
  {
    return parserElement;
  }
  
  public void setParserElement(final Element e)  // muss von allen Funktionsklassen geerbt werden
  {
    if(!(e instanceof Operator || e instanceof Function)) throw new RuntimeException("Klasse der Funktion passt nicht");
    parserElement = e;
    // The list is rebuilt on each call, so a second call replaces the earlier arguments instead of
    // adding to them.
    arguments = new Vector<Parseable>();
    if(parserElement instanceof Operator && ((Operator)parserElement).getType()==Operator.OperatorMode.PREFIX) arguments.add(((Operator)parserElement).getRight().getParseableObject());
    if(parserElement instanceof Operator && ((Operator)parserElement).getType()==Operator.OperatorMode.SUFFIX) arguments.add(((Operator)parserElement).getLeft().getParseableObject());
    // An infix operator yields two arguments, left then right; for a-b the list holds a, then b.
    if(parserElement instanceof Operator && ((Operator)parserElement).getType()==Operator.OperatorMode.INFIX)
    {
      arguments.add(((Operator)parserElement).getLeft().getParseableObject());
      arguments.add(((Operator)parserElement).getRight().getParseableObject());
    }
    
    if(parserElement instanceof Function)
    {
      Vector<Element> args = ((Function)parserElement).getArguments();
      for(Element pe : args)
      {
        // Null function arguments are skipped, so the list can be shorter than getArguments.
        if(pe!=null)arguments.add(pe.getParseableObject());
      }
      
    }
  }

  /**
   * Unlike setParserElement, this check also accepts a Block.
   */
  public void checkElement(final Element e)
  {
    if(e instanceof Function) return;
    if(e instanceof Operator) return;
    if(e instanceof Block) return;
    throw new RuntimeException("Element-Typ passt nicht zu ParserFunction!");
  }
}

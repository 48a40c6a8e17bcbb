package daten.math.parser.parse;

import java.lang.reflect.Constructor;

/**
* Stellt die Basis für Parser-Elemente dar<br />
* Klasse muss von Funktionen, die Parseable sein wollen, geerbt werden und dabei setParserElement, checkElement und getParserString überschreiben!
**/
public abstract class ParseableClass implements Parseable, Cloneable
{
  /**
  * Klon der Klasse erzeugen.
  * @throws CloneNotSupportedException 
  **/
  public ParseableClass clone() throws CloneNotSupportedException
  {
    // Object.clone makes a shallow copy. Subclasses must copy their own element and argument
    // fields themselves, as ParserFunction does.
    ParseableClass ret = (ParseableClass)super.clone();
    return ret;
  }

  /**
   * The raw Class and Constructor types cause the unchecked warning.
   */
  @SuppressWarnings("unchecked")
  public final Parseable getNewElement()
  {
    try
    {
      Class c = this.getClass();
      // The concrete class needs a public no-argument constructor. Any reflective failure becomes
      // a RuntimeException that keeps only this message.
      Constructor constructor = c.getConstructor();
      Parseable ret = (Parseable)constructor.newInstance();
      return ret;
    } catch(Exception e)
    {
      throw new RuntimeException("Parser kann Parseable-Element nicht erzeugen!");
    }
  }
}

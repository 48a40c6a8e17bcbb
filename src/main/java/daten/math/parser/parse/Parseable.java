package daten.math.parser.parse;

import daten.math.parser.Element;
import daten.math.parser.FormelParserException;

/**
 * Wraps one parser Element. Implementations check the element's type in checkElement and
 * setParserElement and throw RuntimeException when it does not match.
 */
public interface Parseable
{
  /**
  * Liefert das Element des Parsers.
  **/
  public Element getParserElement();
  /**
  * Setzt ein Element des Parsers.<br />
  * Muss von ParseableClass-Erben überschrieben werden.
  * @throws RuntimeException, wenn das Element nicht passt
  **/
  public void setParserElement(final Element me) throws FormelParserException;
  /**
  * Erzeugt ein neues Parseable-Objekt derselben Klasse.
  **/
  public Parseable getNewElement();
  /**
  * Prüft, ob das Element to zum Parseable-Objekt passt.<br />
  * Muss von ParseableClass-Erben überschrieben werden.
  * @throws RuntimeException, wenn das Element nicht passt
  **/
  public void checkElement(final Element to);
  /**
  * Liefert eine String-Repräsentation des Parseable-Objekts.
  **/
  public String getParserString();
}

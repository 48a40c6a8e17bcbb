/*
 * Variable node that looks its name up in the vars table at evaluation time. An unknown name
 * throws FormelParserException, and a null table fails on the get call.
 */
package daten.math.analysis;

import daten.math.parser.FormelParserException;
import daten.math.parser.parse.ParserVariable;

import java.util.Hashtable;

public class AnalysisVariable extends ParserVariable implements Calcable
{
  public double getWert(Hashtable<String, Double> vars)
  {
    Double wert = vars.get( parserElement.getName() );
    
    if( wert != null )
      return wert;
    else
      throw new FormelParserException( this, "Variable " + parserElement.getText() + " ist nicht bekannt!" );
  }
  
  public String getParserString()
  {
    return null;
  }
}

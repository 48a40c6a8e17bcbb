/*
 * Parses two-terminal circuits without adding any symbols of its own. parseSchaltung is overridden
 * with a covariant return type, so callers get a WSSchaltung directly.
 */
package daten.plugins.zweipol;

import daten.math.parser.Element;
import daten.plugins.elektrotechnik.WSSchaltung;

public class WSParser extends ZPParser {
  
  public WSParser() throws Exception {
    super();
  }

  

  
  @Override
  public WSSchaltung parseSchaltung(String s) throws Exception {
    // Only the text before the first semicolon is parsed; every part, including the expression
    // itself, goes to the circuit as parameters.
    String[] ts = s.split(";");
    Element e = this.parse(ts[0]);

    if (e == null) {
      throw new RuntimeException(s + " kann nicht geparst werden!");
    }
    WSSchaltung ret = new WSSchaltung(e);
    ret.setSchaltungsParameter(ts);
    return ret;
  }
}

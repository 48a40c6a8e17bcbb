/*
 * Base class for named components such as "R1" or "U=5". It binds to the parser's ObjektVariable
 * and keeps the parseable object of its argument, a variable or a literal value. setParserElement
 * must run before setVars, getIndex, getTexBezeichner, setIndex or isGesucht, since all of them
 * read parserElement or argument. A fixed value attached to a variable argument is converted into
 * the component value while binding.
 */
package daten.plugins.zweipol;

import daten.math.Werte;
import daten.math.calculate.CalcDouble;
import daten.math.parser.Element;
import daten.math.parser.ObjektVariable;
import daten.math.parser.Variable;
import daten.math.parser.Wert;
import daten.math.parser.parse.Parseable;

import java.util.Hashtable;


public abstract class ZPObjektVariable extends Zweipol {
  protected ObjektVariable parserElement = null;
  /**
   * Parseable object of the Variable or Wert argument. setVars, getIndex, setIndex and isGesucht
   * branch on whether it is a ZPVariable or a ZPWert.
   */
  protected Parseable argument;
  /**
   * Text of the fixed value. It stays null unless the argument is a Variable that carries a fixed
   * value.
   */
  protected String fixwert = null;
  
  public ZPObjektVariable() {
    super();
  }

  public Element getParserElement() {
    return parserElement;
  }

  @Override
  public Zweipol clone() {
    ZPObjektVariable ret = (ZPObjektVariable) super.clone();
    try {
      ret.parserElement = (ObjektVariable) parserElement.copy();
    } catch (Exception e) {
    }
    return ret;
  }

  
  public void setParserElement(Element e) {
    if (!(e instanceof ObjektVariable)) {
      throw new RuntimeException("Klasse der Objektvariablen passt nicht");
    }
    parserElement = (ObjektVariable) e;
    // The argument must be a Variable or a Wert, otherwise binding fails with an exception.
    if (!((parserElement.getWert() instanceof Variable) | (parserElement
        .getWert() instanceof Wert))) {
      throw new RuntimeException("Falscher Parameter bei Objektvariable!");
    }
    argument = parserElement.getWert().getParseableObject();
    if (parserElement.getWert() instanceof Variable) {
      if (parserElement.getFixwert() != null) {
        fixwert = parserElement.getFixwert().getArgument();
        // The fixed-value text is converted by Werte.parseWert and stored as the component's
        // value, wrapped in a CalcDouble.
        setBTWert(new CalcDouble(Werte.parseWert(fixwert)));
      }
    }
  }

  
  public void checkElement(Element e) {
    if (!(e instanceof ObjektVariable)) {
      throw new RuntimeException(
          "Element-Typ passt nicht zu ParserObjektVariable!");
    }

  }

  
  /**
   * A literal supplies its own number, and a variable is looked up in vars, where a missing name
   * throws. For any other argument, BTwert stays unchanged.
   */
  public void setVars(Hashtable<String, Double> vars) {
    if (argument instanceof ZPWert) {
      BTwert = ((ZPWert) argument).getWert();
    } else if (argument instanceof ZPVariable) {
      BTwert = ((ZPVariable) argument).getWert(vars);
    }
  }

  public String getIndex() {
    String n;
    if (argument instanceof ZPVariable) {
      n = ((ZPVariable) argument).parserElement.getName();
      // Example: component text "R" with variable name "R12" returns "12". The names "R" and "X5"
      // both return "".
      if (n.startsWith(parserElement.getText())) {
        n = n.substring(parserElement.getText().length());
        if (n.length() > 0) {
          return n;
        }
      }
    }
    return "";

  }
  
  public String getTexBezeichner() {
    String n;
    n = name;
    // Example: with text "R", the name "R1" gives "R_{1}", the name "R" gives "R", and the name
    // "X" gives "R_{X}".
    if (n.startsWith(parserElement.getText())) {
      n = n.substring(parserElement.getText().length());
      if (n.length() > 0) {
        return parserElement.getText() + "_{" + n + "}";
      }
      return parserElement.getText();
    }
    return parserElement.getText() + "_{" + n + "}";
  }
  
  public void setIndex(int index) {
    Variable v;
    String ges = "";

    // Must be checked before the text is rewritten below, because isGesucht reads the trailing
    // "?".
    if (isGesucht()) {
      ges = "?";
    }
    if (argument instanceof ZPVariable) {
      v = ((ZPVariable) argument).parserElement;
      // Example: text "R", index 3 and a searched value give "R3?". A literal argument is left
      // untouched.
      v.setText(parserElement.getText() + index + ges);
    }
  }

  public Boolean isGesucht() {
    if (argument instanceof ZPVariable) {
      // Only a variable argument can be marked as searched, and the marker is a trailing "?" in
      // the argument text.
      return parserElement.getWert().getText().endsWith("?");
    }
    return false;
  }

  
  public String getFixwert() {
    return fixwert;
  }
}

/*
 * Parser for two-terminal circuit expressions. It registers brackets, a quote block, a comma
 * separator, the series operator "+", four spellings of the parallel operator, named components
 * and the functions Par, Ser, B and BS. Names and numbers inside components are wrapped as
 * ZPVariable and ZPWert. parseZweipol turns the expression before the first semicolon into a
 * reduced, named Zweipol tree, and parseSchaltung wraps it in a GSSchaltung. The nested classes
 * configure sources and meters through type, reverse, mode and the arrow that is drawn.
 */
package daten.plugins.zweipol;

import daten.math.parser.Block;
import daten.math.parser.Element;
import daten.math.parser.Function;
import daten.math.parser.Klammer;
import daten.math.parser.ObjektVariable;
import daten.math.parser.OperatorInfix;
import daten.math.parser.Parser;
import daten.math.parser.Separator;
import daten.plugins.elektrotechnik.GSSchaltung;
import daten.plugins.elektrotechnik.Schaltung;


public class ZPParser extends Parser {

  public ZPParser() throws Exception {
    super();
    // ZPObjektVariable.setParserElement and setVars depend on arguments arriving as these two
    // wrapper types.
    setVariableClass(new ZPVariable());
    setWertClass(new ZPWert());

    // Priorities: "+" is 10, "*", "|" and "||" are 15, and ".*." is 200. B and BS share one bridge
    // prototype, and Par and Ser are the function forms of the parallel and series operators.
    this.register(new Klammer("(", ")", new ZPKlammer(), ""),
        new Block("'", null, ""), new Separator(",", ""),
        new OperatorInfix("+", 10, new ZPSerie(), "Serienschaltung"),
        new ObjektVariable("KS", new ZPKS(), "Kurzschluss"),
        new ObjektVariable("DB", new ZPDraht(), "Drahtbrücke ohne besondere Funktion"),
        new ObjektVariable("LL", new ZPLL(), "Leerlauf"),
        new OperatorInfix("*", 15, new ZPParallel(),
            "Parallelschaltung"),
        new OperatorInfix(".*.", 200, new ZPParallel(),
            "Parallelschaltung"),
        new OperatorInfix("|", 15, new ZPParallel(),
            "Parallelschaltung"),
        new OperatorInfix("||", 15, new ZPParallel(),
            "Parallelschaltung"),
        new ObjektVariable("R", new ZPR(), "ohmscher Widerstand"),
        new ObjektVariable("Z", new ZPZ(), "allgemeine komplexe Impedanz"),
        new ObjektVariable("C", new ZPC(), "Kondensator"),
        new ObjektVariable("L", new ZPL(), "Induktivität"),
        new ObjektVariable("U", new ZPU(), "ideale Spannungsquelle"),
        new ObjektVariable("UW", new ZPUw(), "ideale Wechselspannungsquelle"),
        new ObjektVariable("I", new ZPI(), "ideale Stromquelle"),
        new ObjektVariable("UR", new ZPUR(), "ideale Spannungsquelle in Rückwärtsrichtung"),
        new ObjektVariable("UWR", new ZPUwR(), "ideale Wechselspannungsquelle in Rückwärtsrichtung"),
        new ObjektVariable("IR", new ZPIR(), "ideale Stromquelle in Rückwärtsrichtung"),
        new ObjektVariable("BAT", new ZPBAT(), "ideale Spannungsquelle als Batterie"),
        new ObjektVariable("BATR", new ZPBATR(), "ideale Spannungsquelle als Batterie in Rückwärtsrichtung"),
        new ObjektVariable("A", new ZPAmpere(), "Amperemeter für die Strommmessung"),
        new ObjektVariable("AR", new ZPAmpereR(), "Amperemeter für die Strommmessung in Rückwärtsrichtung"),
        new ObjektVariable("V", new ZPVolt(), "Voltmeter für die Spannungsmessung"),
        new ObjektVariable("VR", new ZPVoltR(), "Voltmeter für die Spannungsmessung in Rückwärtsrichtung"),
        new Function("Par", new ZPParallel(), "Parallelschaltung"),
        new Function("Ser", new ZPSerie(), "Serienschaltung"),
        new Function("B", new ZPBruecke(), "Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)"),
        new Function("BS", new ZPBruecke(), "Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)")
        
        );
  }

  public Zweipol parseZweipol(String s) throws Exception {
    String[] ts = s.split(";");

    Element e = this.parse(ts[0]);
    if (e == null) {
      throw new RuntimeException(s + " kann nicht geparst werden!");
    }
    Zweipol ret = (Zweipol) e.getParseableObject();
    // Brackets must be removed before reduceSerPar, because series and parallel nodes flatten only
    // direct children of their own type, and a bracket node in between would block that.
    ret = ret.delKlammern();
    ret = ret.reduceSerPar();
    // Names are assigned after reduction, so they land on the final tree. Example: "R1+(R2+R3);x"
    // becomes one series node with three children, then receives ["R1+(R2+R3)", "x"] as
    // parameters.
    ret.setNames();
    ret.setSchaltungsParameter(ts);
    return ret;
  }
  
  public Schaltung parseSchaltung(String s) throws Exception {
    String[] ts = s.split(";");
    Element e = this.parse(ts[0]);

    if (e == null) {
      throw new RuntimeException(s + " kann nicht geparst werden!");
    }
    // This base version always builds a GSSchaltung, and subclasses override the method to choose
    // another circuit class.
    Schaltung ret = new GSSchaltung(e);
    ret.setSchaltungsParameter(ts);
    return ret;
  }

  /**
   * Ideal voltage source of type UQ that draws a voltage arrow. The variants below set reverse,
   * the mode or the current arrow instead.
   */
  public static class ZPU extends ZPObjektVariable {

    public ZPU() {
      super();
      type = ZPType.UQ;
      PaintUPfeil = new PaintPfeil(true);
    }
  }

  public static class ZPUR extends ZPObjektVariable {

    public ZPUR() {
      super();
      type = ZPType.UQ;
      reverse = true;
      PaintUPfeil = new PaintPfeil(true);
    }
  }

  public static class ZPI extends ZPObjektVariable {

    public ZPI() {
      super();
      type = ZPType.IQ;
      PaintIPfeil = new PaintPfeil(true);
    }
  }

  public static class ZPIR extends ZPObjektVariable {

    public ZPIR() {
      super();
      type = ZPType.IQ;
      reverse = true;
      PaintIPfeil = new PaintPfeil(true);
    }
  }

  /**
   * mode 1 marks the battery form of a voltage source, and mode 2 further down marks the AC
   * source, while the type stays UQ.
   */
  public static class ZPBAT extends ZPObjektVariable {

    public ZPBAT() {
      super();
      type = ZPType.UQ;
      mode = 1;
      PaintUPfeil = new PaintPfeil(true);
    }
  }

  public static class ZPBATR extends ZPObjektVariable {

    public ZPBATR() {
      super();
      type = ZPType.UQ;
      mode = 1;
      reverse = true;
      PaintUPfeil = new PaintPfeil(true);
    }
  }

  public static class ZPUw extends ZPObjektVariable {

    public ZPUw() {
      super();
      type = ZPType.UQ;
      mode = 2;
      PaintUPfeil = new PaintPfeil(true);
    }
  }

  public static class ZPUwR extends ZPObjektVariable {

    public ZPUwR() {
      super();
      type = ZPType.UQ;
      mode = 2;
      reverse = true;
      PaintUPfeil = new PaintPfeil(true);
    }
  }

  /**
   * Ammeters draw a current arrow and voltmeters a voltage arrow, matching the quantity they
   * measure.
   */
  public static class ZPAmpere extends ZPObjektVariable {

    public ZPAmpere() {
      super();
      type = ZPType.Ampere;
      PaintIPfeil = new PaintPfeil(true);
    }
  }

  public static class ZPAmpereR extends ZPObjektVariable {

    public ZPAmpereR() {
      super();
      type = ZPType.Ampere;
      reverse = true;
      PaintIPfeil = new PaintPfeil(true);
    }
  }

  public static class ZPVolt extends ZPObjektVariable {

    public ZPVolt() {
      super();
      type = ZPType.Volt;
      PaintUPfeil = new PaintPfeil(true);
    }
  }

  public static class ZPVoltR extends ZPObjektVariable {

    public ZPVoltR() {
      super();
      type = ZPType.Volt;
      reverse = true;
      PaintUPfeil = new PaintPfeil(true);
    }
  }
  
}

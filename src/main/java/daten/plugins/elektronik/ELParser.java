/*
 * Sets up the generic expression parser for circuit descriptions and turns a description string
 * into an ELSchaltung. The constructor registers the grammar: brackets, quoting, comma separators,
 * series and parallel operators, fixed elements such as short circuit and open circuit, component
 * letters, meters, switches, lamps, and the functions Par, Ser, B, BS and OPVI. parseELSchaltung
 * parses only the text before the first semicolon and passes all semicolon parts to the new
 * circuit as settings.
 */
package daten.plugins.elektronik;

import daten.math.parser.Block;
import daten.math.parser.Element;
import daten.math.parser.Function;
import daten.math.parser.Klammer;
import daten.math.parser.ObjektVariable;
import daten.math.parser.OperatorInfix;
import daten.math.parser.Parser;
import daten.math.parser.Separator;
import daten.plugins.zweipol.GSParser;
import daten.plugins.zweipol.ZPBruecke;
import daten.plugins.zweipol.ZPC;
import daten.plugins.zweipol.ZPDraht;
import daten.plugins.zweipol.ZPKS;
import daten.plugins.zweipol.ZPKlammer;
import daten.plugins.zweipol.ZPL;
import daten.plugins.zweipol.ZPLL;
import daten.plugins.zweipol.ZPParallel;
import daten.plugins.zweipol.ZPParser;
import daten.plugins.zweipol.ZPR;
import daten.plugins.zweipol.ZPSerie;
import daten.plugins.zweipol.ZPVariable;
import daten.plugins.zweipol.ZPWert;

public class ELParser extends Parser{

  public ELParser() throws Exception {
     this.setVariableClass(new ZPVariable());
     this.setWertClass(new ZPWert());

     // Several spellings map to the same builder: *, | and || all build ZPParallel with priority
     // 15, against 10 for the series +, while .*. uses priority 200. Lamp and X both make a lamp,
     // and B and BS both make a bridge. OPVI is the op-amp element from this same package.
     this.register(
                 new Klammer("(", ")", new ZPKlammer(),""),
                 new Block("'", null, ""),
                 new Separator(",",""),
                 new OperatorInfix ("+",10, new ZPSerie(),"Serienschaltung"),
                 new ObjektVariable("KS", new ZPKS(),"Kurzschluss"),
                 new ObjektVariable("DB", new ZPDraht(),"Drahtbrücke ohne besondere Funktion"),
                 new ObjektVariable("LL", new ZPLL(),"Leerlauf"),
                 new OperatorInfix ("*",15,new ZPParallel(),"Parallelschaltung"),
                 new OperatorInfix (".*.",200,new ZPParallel(),"Parallelschaltung"),
                 new OperatorInfix ("|",15,new ZPParallel(),"Parallelschaltung"),
                 new OperatorInfix ("||",15,new ZPParallel(),"Parallelschaltung"),

                 new ObjektVariable("R", new ZPR(),"ohmscher Widerstand"),
                 new ObjektVariable("C", new ZPC(),"Kondensator"),
                 new ObjektVariable("L", new ZPL(),"Induktivität"),
                 new ObjektVariable("U", new ZPParser.ZPUwR(),"ideale Spannungsquelle"),
                 new ObjektVariable("A", new ZPParser.ZPAmpere(),"Amperemeter für die Strommmessung"),
                 new ObjektVariable("AR", new ZPParser.ZPAmpereR(),"Amperemeter für die Strommmessung in Rückwärtsrichtung"),
                 new ObjektVariable("V", new ZPParser.ZPVolt(),"Voltmeter für die Spannungsmessung"),
                 new ObjektVariable("VR", new ZPParser.ZPVoltR(),"Voltmeter für die Spannungsmessung in Rückwärtsrichtung"),
                 new ObjektVariable("Lamp", new GSParser.ZPLamp(),"Glühbirne, Lampe"),
                 new ObjektVariable("X", new GSParser.ZPLamp(),"Glühbirne, Lampe"),
                 new ObjektVariable("S", new GSParser.ZPSchliesser(),"Schließender Schaltkontakt"),
                 new ObjektVariable("O", new GSParser.ZPOeffner(),"Öffnender Schaltkontakt"),
                 new Function("Par", new ZPParallel(),"Parallelschaltung"),
                 new Function("Ser", new ZPSerie(), "Serienschaltung"),
                 new Function("B", new ZPBruecke(), "Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)"),
                 new Function("BS", new ZPBruecke(), "Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)"),


                 //Operationsverstärker
                 new Function("OPVI", new OPVI(), "invertierende OPV-Schaltung OPVI(R1,R2)")
                  );

}

  public ELSchaltung parseELSchaltung(String s) throws Exception {
   // The first semicolon part is the circuit expression; for "OPVI(R1,R2);a;b", ts[0] is
   // "OPVI(R1,R2)", and the whole three-part array, expression included, goes to
   // setSchaltungsParameter.
   String[] ts=s.split(";");
   Element e=this.parse(ts[0]);
   // A null parse result becomes a RuntimeException that names the full input, so callers never
   // receive a circuit without an element.
   if(e==null) throw(new RuntimeException(s+" kann nicht geparst werden!"));
   ELSchaltung ret=new ELSchaltung(e);
   ret.setSchaltungsParameter(ts);
   return(ret);
 }}

/*
 * A symbolic prefix-operator term: an operator string with priority and associativity, applied to
 * one operand expression held in param. The printing methods emit the operator followed by the
 * operand text from Klammer or KlammerTex. optimize and toEinheit look the operator up in the
 * parser, switch it to prefix mode and hand the operand to the operator's calculate function.
 * Pre-increment and pre-decrement are handled separately by reading and writing the variable in
 * vars. Transforming methods return new instances instead of changing this one.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.CalcWert;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.functions.CalculateArithmeticOperators;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.Element;
import daten.math.parser.Operator;
import daten.math.parser.parse.Parseable;

import java.util.HashSet;
import java.util.Hashtable;

public class SymbolPrefix extends SymbolOperator
{
  /**
   * The only operand; the constructor rejects null, so every method below dereferences it without
   * a check.
   */
  private CalcErgebnis param;
  
  @Override public SymbolPrefix clone() throws CloneNotSupportedException
  {
    SymbolPrefix ret = (SymbolPrefix)super.clone();
    // Cloning param as well gives the copy its own operand tree rather than the same reference.
    ret.param = this.param.clone();
    return ret;
  }
  
  public SymbolPrefix(String operator, int priority, Operator.ASSOZIATIV assoziativ, CalcErgebnis param)
  {	
    super(operator, priority, assoziativ);
    this.param = param;
    // Checked after the super call, so a null operand raises a RuntimeException instead of
    // creating a term.
    if (param==null)
      throw new RuntimeException("Parameter eines Operators ist null!");
  }
  
  /**
   * Erzeugt ein identisches SymbolPrefix, aber ohne Einheit der Variablen
   * Zahl€ wird zur Zahl
   */
  @Override public CalcSymbol entferneEinheit(VarHash vars, CalcParams cp)
  {
    return new SymbolPrefix(operator, priority, assoziativ, param.entferneEinheit(vars, cp));
  }
  
  @Override public String toString(PrintPrecision printPrec)
  {
  	String ret=null;
    // If the operand text comes back null or empty, the whole method returns null rather than a
    // bare operator.
    String ps = Klammer(param, 1, 1,printPrec);
    if (ps!=null && ps.length()>0)
    {
      ret=operator;
      // A space separates word-like operators from the operand: operator "not" with operand "x"
      // gives "not x", while "-" with "x" gives "-x".
      if (operator.matches(".*[a-zA-Z0-9]$"))
        ret+=" ";
	      
      ret+=ps;
    }
    return ret;
  }
  
  @Override public String toString(ZielEinheit ze)
  {
    String ret=null;
    // Same layout as the PrintPrecision variant, with the operand rendered for a target unit.
    String ps = Klammer(param, 1,1,ze);
    if (ps!=null && ps.length()>0)
    {
      ret=operator;
      if (operator.matches(".*[a-zA-Z0-9]$"))
        ret+=" ";
      ret+=ps;
    }
    return ret;
  }
  
  @Override public String toTex(PrintPrecision printPrec)
  {
    String ret=null;
    // TeX output follows the same null and spacing rules as the plain-text methods.
    String ps = this.KlammerTex(param, 1, 1,printPrec);
    if (ps!=null && ps.length()>0)
    {
      ret=operator;
      if (operator.matches(".*[a-zA-Z0-9]$"))
        ret+=" ";
    
      ret+=ps;
    }
    return ret;
  }
  
  @Override public String toTex(ZielEinheit ze)
  {
    String ret=null;
    String ps = this.KlammerTex(param, 1, 1,ze);
    if (ps!=null && ps.length()>0)
    {
      ret=operator;
      if (operator.matches(".*[a-zA-Z0-9]$"))
        ret+=" ";
      
      ret+=ps;
    }
    return ret;
  }
  
  @Override public void getUsedVars(HashSet<String> vars)
  {
    this.param.getUsedVars(vars);
  }
  
  @Override public CalcErgebnis optimize(VarHash vars, CalcParams cp)
  {
    // Works on a copy of the parser's element, so setting prefix mode and the right operand below
    // leaves the parser's entry untouched.
    Element e = cp.parser.getElement(operator).copy();
    if (e instanceof Operator)
    {
      Operator o = (Operator)e;
      o.setOperatorType(Operator.OperatorMode.PREFIX);
      Parseable p = o.getOperatorClass().getNewElement();
      // The operand is optimized first; all branches below use this result.
      CalcErgebnis par = param.optimize(vars, cp);
      if (p instanceof CalculateArithmeticOperators.PreInc || p instanceof CalculateArithmeticOperators.PreDec)
      {
        // ++ and -- are evaluated only when the operand is a variable already present in vars and
        // the mode is at least NUMERIC; e.g. with x=4, ++x returns 5 and stores 5 under x.
        if (this.param instanceof SymbolVariable && cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && vars.containsKey(((SymbolVariable)this.param).name))
        {
          if (par!=null && par instanceof CalcNumerical)
          {
            if (p instanceof CalculateArithmeticOperators.PreInc)
            {
              CalcErgebnis erg = ((CalcNumerical)par).plus(cp, new CalcLong(1L));
              vars.put(((SymbolVariable)this.param).name, erg);
              return erg;
            }
            else if (p instanceof CalculateArithmeticOperators.PreDec)
            {
              CalcErgebnis erg = ((CalcNumerical)par).plus(cp, new CalcLong(-1L));
              vars.put(((SymbolVariable)this.param).name, erg);
              return erg;
            }
          }
        }
        // When it cannot be evaluated, the increment term is returned as it was, with its original
        // operand.
        return this;
      }
      // From ORDER mode upward, the optimized operand becomes the operator's right side and the
      // function optimizes the whole expression; other operator classes fall through to return
      // this.
      if (cp.optmode.ge(ZielEinheit.OPTMODE.ORDER))
      {
        o.setRight(new CalcWert(par, cp.parser.getWertClass()));
        p.setParserElement(e);
        //Wenn es eine richtige Funktion ist, dann optimieren und rausreichen.
        if (p instanceof CalculateFunction)
        {
          CalculateFunction cf = (CalculateFunction)p;
          return cf.optimize(vars, cp);
        }
      }
      else
        return new SymbolPrefix(operator, priority, assoziativ, par.optimize(vars, cp));
    }
    return this;
  }
  
  @Override public CalcErgebnis insertVars(VarHash vars, CalcParams cp)
  {
    try
    {
      // The clone keeps operator, priority and associativity; only the operand is replaced by its
      // substituted form.
      SymbolPrefix ret = this.clone();
      ret.param= this.param.insertVars(vars, cp);
      return ret;
    }
    catch (CloneNotSupportedException e)
    {
      throw new RuntimeException("Summe kann nicht geklont werden!");
    }
  }
  
  @Override public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp)  throws RuntimeException
  {
    Element e = cp.parser.getElement(operator).copy();
    if (e instanceof Operator)
    {
      Operator o = (Operator)e;
      o.setOperatorType(Operator.OperatorMode.PREFIX);
      Parseable p = o.getOperatorClass().getNewElement();
      // For ++ and --, the result has the operand's unit unchanged, because adding or subtracting
      // one does not change the unit; otherwise an exception is thrown.
      RechenEinheit par = param.toEinheit(vars, cp);
      if (p instanceof CalculateArithmeticOperators.PreInc || p instanceof CalculateArithmeticOperators.PreDec)
      {
        if (this.param instanceof SymbolVariable && vars.containsKey(((SymbolVariable)this.param).name))
        {
          if (par!=null)
          {
            if (p instanceof CalculateArithmeticOperators.PreInc)
            {
              return par;
            }
            else if (p instanceof CalculateArithmeticOperators.PreDec)
            {
              return par;
            }
          }
        }
        throw new RuntimeException("Einheit von SymbolSuffix nicht berechenbar!");
      }
      // Other operators receive the operand's unit result as their right side, and the function
      // computes the unit.
      o.setRight(new CalcWert(par.getCalcErgebnis(), cp.parser.getWertClass()));
      p.setParserElement(e);
      //Wenn es eine richtige Funktion ist, dann deren Einheit berechnen und rausreichen.
      if (p instanceof CalculateFunction)
      {
        CalculateFunction cf = (CalculateFunction)p;
        return cf.toEinheit(vars, cp);
      }
    }
    // Reached when the operator text is not an Operator or its class is not a CalculateFunction.
    throw new RuntimeException("Einheit von SymbolPrefix nicht berechenbar!");
  }
  
  @Override public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s, CalcToleranz toleranz)
  {
    if (s==null)
      return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    else if (!(s instanceof SymbolPrefix))
      return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    else
    {
      SymbolPrefix x = (SymbolPrefix)s;
      // Terms differ when operator text or priority differ; otherwise the result is the operand
      // comparison under the given tolerance.
      if (!this.operator.equals(x.operator))
        return CalcBewertung.EQUAL_WITH_EH.NotEqual;
      else if (this.priority!=x.priority)
        return CalcBewertung.EQUAL_WITH_EH.NotEqual;
      else
      {
        return this.param.equals(x.param, toleranz);
      }
    }
  }
  
  @Override public boolean isFloatingPoint(VarHash vars)
  {
    // Floating point depends only on the operand.
    if (this.param.isFloatingPoint(vars))
      return true;
    else
      return false;
  }

  
  @Override public boolean containsVar(String name)
  {
    // A variable is contained exactly when the operand contains it.
    if (this.param.containsVar(name))
      return true;
    else
      return false;
  }

}

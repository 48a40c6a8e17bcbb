/*
 * Represents a postfix operator applied to one operand (param) in a symbolic expression tree, with
 * the operator string, priority and associativity held by SymbolOperator. The four printing
 * methods render the operand first and then the operator. Operand-only methods such as insertVars,
 * entferneEinheit, getUsedVars, isFloatingPoint and containsVar recurse into the operand. optimize
 * and toEinheit look the operator string up in cp.parser and switch a copy to SUFFIX mode. They
 * handle increment/decrement against the variable table themselves; otherwise they hand the
 * operand, wrapped as a CalcWert left operand, to the operator's CalculateFunction.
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

public class SymbolSuffix extends SymbolOperator {

  /**
   * The single operand; the constructor rejects null, so no method checks it again.
   */
  private CalcErgebnis param;

  @Override
  public SymbolSuffix clone() throws CloneNotSupportedException {
    // The operand is cloned too, so insertVars can replace ret.param on the copy without sharing
    // the operand with this node.
    final SymbolSuffix ret = (SymbolSuffix) super.clone();
    ret.param = this.param.clone();
    return ret;
  }

  public SymbolSuffix(
          final String operator,
          final int priority,
          final Operator.ASSOZIATIV assoziativ,
          final CalcErgebnis param) {
    super(operator, priority, assoziativ);
    this.param = param;
    // The null check runs after the superclass constructor and fails with an unchecked
    // RuntimeException.
    if (param == null) {
      throw new RuntimeException("Parameter eines Operators ist null!");
    }
  }

  @Override
  public CalcSymbol entferneEinheit(final VarHash vars, final CalcParams cp) {
    // Builds a new node from the unit-free operand instead of changing this one.
    return new SymbolSuffix(this.operator, this.priority, this.assoziativ, this.param.entferneEinheit(vars, cp));
  }

  @Override
  public String toString(final PrintPrecision printPrec) {
    // ret stays null when the bracketed operand string is null or empty. Otherwise, for operand
    // "x" and operator "!", the result is "x!".
    String ret = null, ps = Klammer(this.param, 1, 1, printPrec);

    if (ps != null && ps.length() > 0) {
      ret = ps;
      // An operator beginning with an ASCII letter or digit gets a separating space: operand "x"
      // and operator "abc" give "x abc".
      if (this.operator.matches("^[a-zA-Z0-9].*")) {
        ret += " ";
      }
      ret += this.operator;
    }

    return ret;
  }

  @Override
  public String toString(final ZielEinheit ze) {
    // Same layout as the PrintPrecision variant, with the operand rendered for the target unit.
    String ret = null, ps = Klammer(this.param, 1, 1, ze);

    if (ps != null && ps.length() > 0) {
      ret = ps;
      if (this.operator.matches("^[a-zA-Z0-9].*")) {
        ret += " ";
      }
      ret += this.operator;
    }

    return ret;
  }

  @Override
  public String toTex(final PrintPrecision printPrec) {
    // TeX variant: the operand comes from KlammerTex, and the operator is appended the same way.
    String ret = null, ps = KlammerTex(this.param, 1, 1, printPrec);

    if (ps != null && ps.length() > 0) {
      ret = ps;
      if (this.operator.matches("^[a-zA-Z0-9].*")) {
        ret += " ";
      }
      ret += this.operator;
    }

    return ret;
  }

  @Override
  public String toTex(final ZielEinheit ze) {
    // TeX output for a target unit; the result is null when the operand renders empty.
    String ret = null, ps = KlammerTex(this.param, 1, 1, ze);

    if (ps != null && ps.length() > 0) {
      ret = ps;
      if (this.operator.matches("^[a-zA-Z0-9].*")) {
        ret += " ";
      }
      ret += this.operator;
    }

    return ret;
  }

  @Override
  public void getUsedVars(final HashSet<String> vars) {
    // Adds the operand's variable names to the caller's set.
    this.param.getUsedVars(vars);
  }

  @Override
  public CalcErgebnis optimize(final VarHash vars, final CalcParams cp) {
    // The element fetched for the operator string is copied before its mode and left operand are
    // changed below.
    final Element e = cp.parser.getElement(this.operator).copy();
    if (e instanceof Operator) {
      final Operator o = (Operator) e;
      o.setOperatorType(Operator.OperatorMode.SUFFIX);
      final Parseable p = o.getOperatorClass().getNewElement();

      // The operand is optimized once here, and the result is used by every branch that follows.
      final CalcErgebnis par = this.param.optimize(vars, cp);

      // Postfix increment/decrement is only evaluated for a bound variable with a numeric value in
      // at least NUMERIC mode; in every other case the node is returned unoptimized.
      if (p instanceof CalculateArithmeticOperators.SufInc || p instanceof CalculateArithmeticOperators.SufDec) {
        if (this.param instanceof SymbolVariable && cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)
                && vars.containsKey(((SymbolVariable) this.param).name) && par != null
                && par instanceof CalcNumerical) {
          if (p instanceof CalculateArithmeticOperators.SufInc) {
            // Postfix semantics: the variable table receives the changed value, but the old value
            // is returned. With x bound to 5, vars gets 6 and the result is 5.
            final CalcErgebnis erg = ((CalcNumerical) par).plus(cp, new CalcLong(1L));
            vars.put(((SymbolVariable) this.param).name, erg);
            return par;
          } else if (p instanceof CalculateArithmeticOperators.SufDec) {
            final CalcErgebnis erg = ((CalcNumerical) par).plus(cp, new CalcLong(-1L));
            vars.put(((SymbolVariable) this.param).name, erg);
            return par;
          }
        } else {
          return this;
        }
      }

      // From ORDER upward, the operator's function evaluates the optimized operand. Below ORDER,
      // the node is rebuilt around the operand, and that operand is passed through optimize again.
      if (cp.optmode.ge(ZielEinheit.OPTMODE.ORDER)) {
        o.setLeft(new CalcWert(par, cp.parser.getWertClass()));
        p.setParserElement(e);
        if (p instanceof CalculateFunction) {
          final CalculateFunction cf = (CalculateFunction) p;
          return cf.optimize(vars, cp);
        }
      } else {
        return new SymbolSuffix(this.operator, this.priority, this.assoziativ, par.optimize(vars, cp));
      }
    }
    // Reached when the element is not an Operator, or when its new element is not a
    // CalculateFunction.
    return this;
  }

  @Override
  public CalcErgebnis insertVars(final VarHash vars, final CalcParams cp) {
    try {
      // The clone's deep-copied operand is immediately replaced by the operand with variables
      // inserted.
      final SymbolSuffix ret = this.clone();
      ret.param = this.param.insertVars(vars, cp);
      return ret;
    } catch (final CloneNotSupportedException e) {
      // The checked clone exception is turned into an unchecked one.
      throw new RuntimeException("Summe kann nicht geklont werden!");
    }
  }

  @Override
  public RechenEinheit toEinheit(
          final Hashtable<String, RechenEinheit> vars,
          final CalcParams cp)
          throws RuntimeException {
    // Mirrors optimize: for increment/decrement the unit is the operand's own unit, and other
    // operators delegate to the function's toEinheit.
    final Element e = cp.parser.getElement(this.operator).copy();
    if (e instanceof Operator) {
      final Operator o = (Operator) e;
      o.setOperatorType(Operator.OperatorMode.SUFFIX);
      final Parseable p = o.getOperatorClass().getNewElement();

      final RechenEinheit par = this.param.toEinheit(vars, cp);

      if (p instanceof CalculateArithmeticOperators.SufInc || p instanceof CalculateArithmeticOperators.SufDec) {
        // The unit is only known when the operand is a variable with an entry in vars; any other
        // operand throws.
        if (this.param instanceof SymbolVariable && vars.containsKey(((SymbolVariable) this.param).name) && par != null) {
          if (p instanceof CalculateArithmeticOperators.SufInc) {
            return par;
          } else if (p instanceof CalculateArithmeticOperators.SufDec) {
            return par;
          }
        } else {
          throw new RuntimeException("Einheit von SymbolSuffix nicht berechenbar!");
        }
      }

      // The operand's unit is passed to the function as a CalcWert built from its CalcErgebnis.
      o.setLeft(new CalcWert(par.getCalcErgebnis(), cp.parser.getWertClass()));
      p.setParserElement(e);
      if (p instanceof CalculateFunction) {
        final CalculateFunction cf = (CalculateFunction) p;
        return cf.toEinheit(vars, cp);
      }
    }
    // Thrown when the operator string does not resolve to an Operator with a CalculateFunction.
    throw new RuntimeException("Einheit von SymbolSuffix nicht berechenbar!");
  }

  @Override
  public CalcBewertung.EQUAL_WITH_EH equals(final CalcErgebnis s, final CalcToleranz toleranz) {
    if (s == null) {
      return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }
    if (!(s instanceof SymbolSuffix)) {
      return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }
    final SymbolSuffix x = (SymbolSuffix) s;
    if (!this.operator.equals(x.operator)) {
      return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }
    if (this.priority != x.priority) {
      return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }
    return this.param.equals(x.param, toleranz);
  }

  @Override
  public boolean isFloatingPoint(final VarHash vars) {
    // The node is floating point exactly when its operand is.
    if (this.param.isFloatingPoint(vars)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean containsVar(String name) {
    // Delegates the name check to the operand.
    if (param.containsVar(name)) {
      return true;
    }
    return false;
  }
}

/*
 * Represents a symbolic equation "left = right" in the calculation tree, with printing,
 * comparison, simplification, substitution and solving for one variable. entferneEinheit, optimize
 * and insertVars each apply their operation to both sides and return a new result, leaving this
 * equation unchanged. Solving first rewrites the equation to "expression = 0" through
 * toLeftSideEquation. It then dispatches on the kind of the left expression: a bare variable, a
 * sum linear in the variable, a rational function whose numerator roots are computed, or a
 * product, power or fraction reduced to sub-equations that are solved recursively.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcComplex;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.complex.Nullstelle;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.Operator;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class SymbolGleichung extends SymbolOperator
{
    /**
     * Left and right sides; the one-argument constructor fixes the right side to the integer 0,
     * which is the form solve works on.
     */
    private CalcErgebnis L, R;

    /**
     * Priority and associativity are read from the parser's "=" operator, so cp.parser must know
     * "=" as an Operator or the cast fails.
     */
    public SymbolGleichung(CalcParams cp, CalcErgebnis links, CalcErgebnis rechts)
    {
        super("=",((Operator) cp.parser.getElement("=")).getInfixPriority(),((Operator) cp.parser.getElement("=")).getAssoziativ());
        L = links;
        R = rechts;
    }
    public SymbolGleichung(CalcParams cp, CalcErgebnis links)
    {
        super("=",((Operator) cp.parser.getElement("=")).getInfixPriority(),((Operator) cp.parser.getElement("=")).getAssoziativ());
        L = links;
        R = new CalcLong(0L);
    }

    /**
     * An equation always has the boolean unit, whatever the units of its sides.
     */
    public RechenEinheit toEinheit(@SuppressWarnings("unused") Hashtable<String, RechenEinheit> vars,@SuppressWarnings("unused")  CalcParams cp) throws RuntimeException
    {
            return RechenEinheit.BOOLSCH;
    }

    /**
     * The second and third arguments to Klammer mark the left operand as position 1 and the right
     * as position 2 of a binary operator, so brackets are added only where the side's priority
     * requires them.
     */
    public String toString(PrintPrecision printPrec)
    {
        String l = Klammer(L,1,2, printPrec);
        String r = Klammer(R,2,2, printPrec);
        String ret = l + "=" + r;
        return ret;
    }

    public String toString(ZielEinheit zielEinheit)
    {
        String l = Klammer(L,1,2, zielEinheit);
        String r = Klammer(R,2,2, zielEinheit);
        String ret = l + "=" + r;
        return ret;
    }

    public String toTex(PrintPrecision printPrec)
    {
        String l = KlammerTex(L,1,2, printPrec);
        String r = KlammerTex(R,2,2, printPrec);
        String ret = l + "=" + r;
        return ret;
    }

    public String toTex(ZielEinheit zielEinheit)
    {
        String l = KlammerTex(L,1,2, zielEinheit);
        String r = KlammerTex(R,2,2, zielEinheit);
        String ret = l + "=" + r;
        return ret;
    }

    /**
     * Removes units from both sides independently and builds a fresh equation from the results.
     */
    @SuppressWarnings("null")
    public CalcErgebnis entferneEinheit(VarHash vars,CalcParams cp)
    {
        CalcErgebnis links  = L.entferneEinheit(vars, cp);
        CalcErgebnis rechts = R.entferneEinheit(vars, cp);
        SymbolGleichung ret = new SymbolGleichung(cp,links,rechts);
        return ret;
    }

    /**
     * Compares side by side, so "a=b" and "b=a" count as NotEqual; both pairs must be Equal within
     * the tolerance.
     */
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s,CalcToleranz toleranz)
    {
        if      (s==null)                         return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        else if (!(s instanceof SymbolGleichung)) return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        else
        {
            SymbolGleichung x = (SymbolGleichung) s;
            if (    (this.L.equals(x.L,toleranz)== CalcBewertung.EQUAL_WITH_EH.Equal)
                &&  (this.R.equals(x.R,toleranz)== CalcBewertung.EQUAL_WITH_EH.Equal)   )
                return CalcBewertung.EQUAL_WITH_EH.Equal;
            else
                return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
    }

    /**
     * True as soon as either side would be evaluated in floating point.
     */
    public boolean isFloatingPoint(VarHash vars)
    {
        if  (L.isFloatingPoint(vars)) return true;
        if  (R.isFloatingPoint(vars)) return true;
        return false;
    }

    public boolean containsVar(String name)
    {
        if  (L.containsVar(name)) return true;
        if  (R.containsVar(name)) return true;
        return false;
    }

    public CalcErgebnis getLinks()
    {
        return L;
    }

    public CalcErgebnis getRechts()
    {
        return R;
    }

    /**
     * Returns the expression L - R, not an equation, so its zeros are the equation's solutions.
     */
    public CalcErgebnis getNullGleichung(CalcParams cp)
    {
        return L.sub(cp,R);
    }

    public CalcErgebnis optimize(VarHash vars, CalcParams cp)
    {
        CalcErgebnis L = this.L;
        CalcErgebnis R = this.R;
        // In recursive mode the sides are simplified first so the equality and numeric checks
        // below see reduced forms.
        if      (cp.rekursiv)
        {
            L = L.optimize(vars, cp);
            R = R.optimize(vars, cp);
        }
        // Identical sides give true, and two numeric sides that are not equal give false; all
        // other cases stay symbolic, with each side optimized again.
        if        (  L.equals(R))           return new CalcBoolean(true);
        else if   (  L.isNumeric()&&R.isNumeric())  return new CalcBoolean(false);
        return new SymbolGleichung(cp,L.optimize(vars, cp),R.optimize(vars, cp));
    }

    public CalcErgebnis insertVars(VarHash vars, CalcParams cp)
    {
        try
        {
            // Clone keeps the operator data of this node; only the two sides are replaced by their
            // substituted versions.
            SymbolGleichung ret = (SymbolGleichung)this.clone();
            ret.L = L.insertVars(vars, cp);
            ret.R = R.insertVars(vars, cp);
            return ret;
        }
        catch(CloneNotSupportedException e)
        {
            throw new RuntimeException("Summe kann nicht geklont werden!");
        }
    }

    public SymbolGleichung toLeftSideEquation(CalcParams cp)
    {
        CalcErgebnis g = L.sub(cp,R);
        // Only the numerator of a fraction is kept, because a fraction is zero where its numerator
        // is, e.g. 1/x = 2 gives L-R as (1-2x)/x and the result 1-2x = 0.
        if(g instanceof SymbolBruch) g = ((SymbolBruch)g).Z;
        return new SymbolGleichung(cp,g);
    }

    public Vector<CalcErgebnis>  solve(String name,CalcParams cp)
    {
        Vector<CalcErgebnis> ret = new Vector<CalcErgebnis>();
        CalcErgebnis g = this;
        // Moving everything to the left is done non-recursively so the subtraction is not deeply
        // simplified before the case analysis.
        if (!R.isNull()) g = toLeftSideEquation(cp.setRekursiv(false));

        // The result stays empty when the equation does not contain the variable or when the
        // rewrite produced something other than an equation.
        if      (g.containsVar(name)&&((g instanceof SymbolGleichung)))
        {
            SymbolGleichung G = (SymbolGleichung) g;
            if      (G.R.isNull())
            {
                Vector<String> v = getVars();

                // x = 0 has the single solution 0.
                if      (G.L instanceof SymbolVariable)
                {
                    ret.add(new CalcLong(0L));
                    return ret;
                }
                else if (G.L instanceof SymbolSumme)
                {
                    // linear case: split into terms with and without the variable
                    SymbolSumme S = (SymbolSumme) G.L;
                    Vector<CalcErgebnis> SL = new Vector<CalcErgebnis>();
                    Vector<CalcErgebnis> SR = new Vector<CalcErgebnis>();
                    for (CalcErgebnis e : S.terms)
                    {
                        if  (e.containsVar(name)) SL.add(e);
                        else                      SR.add(e.neg(cp));
                    }
                    boolean ok = true;
                    // Each variable term is divided by the variable; if any quotient still
                    // contains it, the sum is not linear. For 2x+3: SL=[2x] becomes [2] and
                    // SR=[-3], while x² leaves x and sets ok to false.
                    for (int i=0;i<SL.size()&&ok;i++)
                    {
                        SL.set(i, SL.get(i).div(cp, new SymbolVariable(name)));
                        if  (SL.get(i).containsVar(name)) ok = false;
                    }

                    if  (ok)
                    {
                        CalcErgebnis[] SR1 = new CalcErgebnis[SR.size()];
                        CalcErgebnis[] SL1 = new CalcErgebnis[SL.size()];
                        int i;

                        for (i=0;i<SR.size();i++) SR1[i] = SR.get(i);
                        for (i=0;i<SL.size();i++) SL1[i] = SL.get(i);

                        CalcErgebnis z,n,r;
                        // Builds the solution -(constant terms)/(sum of coefficients); for 2x+3 =
                        // 0 that gives z=-3, n=2 and r=-3/2.
                        if      (SR1.length==0)  z = new CalcLong(0L);
                        else if (SR1.length==1)  z = SR1[0];
                        else                     z = CalcErgebnis.newSymbolSumme(cp,SR1);

                        // Without variable terms the denominator would be zero, so ok is cleared
                        // and the method does not return here.
                        if      (SL1.length==0) { ok=false;n = new CalcLong(0L); }
                        else if (SL1.length==1)  n = SL1[0];
                        else                     n = CalcErgebnis.newSymbolSumme(cp,SL1);

                        r = CalcErgebnis.newSymbolBruch(cp,z,n);
                        ret.add(r);
                        // When ok is false at this point, ret already holds r and the checks below
                        // run next.
                        if  (ok) return ret;
                    }
                }
                // a sum that is not linear in the variable is solved as a polynomial
                if (G.L.isBruchRat())
                {
                    // The left side is converted to a rational function in the variable, and only
                    // the numerator polynomial's roots are used.
                    BruchRat B = G.L.toBruchrat(name);
                    for (Nullstelle N : B.Z.getNullstellen())
                    {
                        // Each root is added as often as its multiplicity anzahl. A complex root
                        // also adds its conjugate each time, and a real root is added as a
                        // CalcDouble of its real part.
                        for (int j=0;j<N.anzahl;j++)
                        {
                            if  (N.isComplex())
                            {
                                ret.add(new CalcComplex(N.getC()));
                                ret.add(new CalcComplex(N.getC().conj()));
                            }
                            else
                            {
                                ret.add(new CalcDouble (N.getC().getReal()));
                            }
                                
                        }
                    }
                    return ret;
                }
                else if (G.L instanceof SymbolProdukt)
                {
                    // A product is zero where any factor is, so the solutions of each "factor = 0"
                    // are concatenated.
                    SymbolProdukt P = (SymbolProdukt) G.L;
                    for     (CalcErgebnis e : P.factors)
                    {
                        Vector<CalcErgebnis> r = new SymbolGleichung(cp,e).solve(name, cp);
                        for (CalcErgebnis rx : r) ret.add(rx);
                    }
                    return ret;
                }
                else if (G.L instanceof SymbolPotenz)
                {
                    SymbolPotenz P = (SymbolPotenz) G.L;
                    // b^e = 0 is reduced to b = 0 only for a positive exponent; for a zero or
                    // negative exponent the result is empty.
                    if      (!P.exponent.isNegativ()&&!P.exponent.isNull())
                    {
                        ret =  new SymbolGleichung(cp,P.basis).solve(name, cp);
                    }
                    return ret;
                }
                else if (G.L instanceof SymbolBruch)
                {
                    SymbolBruch P = (SymbolBruch) G.L;
                    ret =  new SymbolGleichung(cp,P.Z).solve(name, cp);
                    return ret;
                }
                // v holds the variables of this equation, not of the rewritten G.
                if (v.size()==1)
                {
                    if      (v.get(0).equals(name)) return ret;
                }
            }
        }

        return ret;
    }

    /**
     * Adds the variables of both sides to the caller's set, so repeated names appear once.
     */
    public void getUsedVars(HashSet<String> vars)
    {
        L.getUsedVars(vars);
        R.getUsedVars(vars);
    }
}

/*
 * Represents a sum of one or more terms and simplifies it in optimize. That method flattens nested
 * sums and can switch to numeric evaluation. It sorts the terms, folds leading numeric terms
 * pairwise and drops zeros. It then merges like terms through SCTerm, may bring terms over a
 * common denominator, expands products and positive integer powers of sums, and factors out a
 * common factor found through STerm. The printing, equality, unit, variable and BruchRat methods
 * each walk the terms array in its stored order.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcComplex;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcErgebnisAlgebra;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcMatrix;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcPhysical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.CalcVector;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.einheiten.GrundEinheitOffset;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;
import daten.math.parser.Operator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends SymbolOperator with the "+" operator; every public method that returns a changed sum
 * builds a new object rather than editing this one's terms.
 */
public class SymbolSumme extends SymbolOperator {

    /**
     * Always holds at least one term, because the constructor rejects an empty list; the stored
     * order decides printing order and the position-wise comparison in equals.
     */
    protected CalcErgebnis[] terms;

    @Override
    public SymbolSumme clone() throws CloneNotSupportedException {
        SymbolSumme ret = (SymbolSumme) super.clone();
        // A fresh array with each term cloned, so replacing or changing terms in the copy does not
        // reach the original sum.
        ret.terms = new CalcErgebnis[this.terms.length];
        for (int i = 0; i < this.terms.length; i++) {
            ret.terms[i] = this.terms[i].clone();
        }
        ret.cs = null;
        return ret;
    }

    public SymbolSumme(CalcParams cp, CalcErgebnis... terms) {
        // Symbol, priority and associativity come from the parser's "+" element, so cp.parser must
        // return an Operator for "+" or the cast throws ClassCastException.
        super("+", ((Operator) cp.parser.getElement("+")).getInfixPriority(), ((Operator) cp.parser.getElement("+")).getAssoziativ());
        // An empty sum is refused here, which is what lets toBruchrat read terms[0] without a
        // check.
        if (terms.length == 0) {
            throw new RuntimeException("SymbolSumme: Summe kann nicht erstellt werden, da keine Elemente angegeben sind!");
        }
        // The varargs array is copied into a new one, so later writes to the caller's array do not
        // change this sum; the term objects themselves are shared.
        this.terms = new CalcErgebnis[terms.length];
        for (int i = 0; i < terms.length; i++) {
            this.terms[i] = terms[i];
        }
    }

    @Override
    public SymbolSumme entferneEinheit(VarHash vars, CalcParams cp) {
        SymbolSumme ret;
        try {
            // Cloning gives an independent array whose slots are then overwritten with the
            // unit-free form of each original term.
            ret = this.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("SymbolSumme: Einheit kann nicht entfernt werden, da clone nicht möglich ist!");
        }
        for (int i = 0; i < terms.length; i++) {
            ret.terms[i] = terms[i].entferneEinheit(vars, cp);
        }
        return ret;
    }

    @Override
    public void getUsedVars(HashSet<String> vars) {
        // Adds into the caller's set, so variables used by several terms appear only once.
        for (CalcErgebnis t : terms) {
            t.getUsedVars(vars);
        }
    }

    @Override
    public String toString(PrintPrecision printPrec) {
        String ret = "";
        for (int i = 0; i < terms.length; i++) {
            String ts = Klammer(terms[i], i + 1, terms.length, printPrec);
            if (ret.length() > 0) {
                if (ts.startsWith("-") == false) {
                    ret += "+";
                }
            }
            ret += ts;
        }
        if (ret.length() < 1) {
            return "0";
        }
        return ret;
    }

    @Override
    public String toString(ZielEinheit zielEinheit) {
        String ret = "";
        for (int i = 0; i < terms.length; i++) {
            String ts = Klammer(terms[i], i + 1, terms.length, zielEinheit);
            if (ret.length() > 0) {
                if (ts.startsWith("-") == false) {
                    ret += "+";
                }
            }
            ret += ts;
        }
        if (ret.length() < 1) {
            return "0";
        }
        return ret;
    }

    @Override
    public String toTex(PrintPrecision printPrec) {
        String ret = "";
        for (int i = 0; i < terms.length; i++) {
            String ts = KlammerTex(terms[i], i + 1, terms.length, printPrec);
            if (ret.length() > 0) {
                if (ts.startsWith("-") == false) {
                    ret += "+";
                }
            }
            ret += ts;
        }
        if (ret.length() < 1) {
            return "0";
        }
        return ret;
    }

    @Override
    public String toTex(ZielEinheit ze) {
        String ret = "";
        for (int i = 0; i < terms.length; i++) {
            String ts = KlammerTex(terms[i], i + 1, terms.length, ze);
            if (ret.length() > 0) {
                if (ts.startsWith("-") == false) {
                    ret += "+";
                }
            }
            ret += ts;
        }
        if (ret.length() < 1) {
            return "0";
        }
        return ret;
    }

    @Override
    public boolean isBruchRat() {
        // toBruchrat works in a single variable, so a sum that uses more than one variable cannot
        // be a BruchRat even if every term is.
        if (this.getVars().size() > 1) {
            return false;
        }
        for (CalcErgebnis f : terms) {
            if (f.isBruchRat() == false) {
                return false;
            }
        }
        return true;
    }

    @Override
    public BruchRat toBruchrat(String var) throws FormelParserException {
        BruchRat ret = null;
        ret = terms[0].toBruchrat(var);
        for (int i = 1; i < this.terms.length; i++) {
            ret = ret.add(this.terms[i].toBruchrat(var));
        }
        return ret;
    }

    /**
     * Multiplies x into every term without checking the terms, e.g. (a+b) times x becomes the sum
     * of a*x and b*x; newSymbolSumme decides the final object type.
     */
    public CalcErgebnis mulforce(CalcParams cp, CalcErgebnis x) {
        CalcErgebnis[] t = new CalcErgebnis[this.terms.length];
        for (int i = 0; i < this.terms.length; i++) {
            t[i] = terms[i].mul(cp, x);
        }
        CalcErgebnis ret = newSymbolSumme(cp, t);
        return ret;
    }

    /**
     * Wraps the terms in SCTerm and sorts them, so terms with the same compareString sit next to
     * each other. Neighbours are then merged with SCTerm.add. The vector passed in is left
     * unchanged and a new vector is returned.
     */
    private Vector<CalcErgebnis> addSymbolic(CalcParams cp, Vector<CalcErgebnis> terms) {
        Vector<SCTerm> termlist = new Vector<>();
        for (CalcErgebnis t : terms) {
            termlist.add(new SCTerm(t));
        }

        Collections.sort(termlist);
        for (int i = 0; i < termlist.size() - 1; i++) {
            if (termlist.get(i).compareString.equals(termlist.get(i + 1).compareString)) {
                // After a merge the index steps back with i--, so the merged term is compared with
                // its new neighbour again; 2a, 3a, a becomes 5a and then 6a.
                termlist.set(i, termlist.get(i).add(cp, termlist.get(i + 1)));
                termlist.remove(i + 1);
                // A merged term whose numeric part or element is zero is dropped; then position i
                // holds the following term, and the i-- makes it be compared with its next
                // neighbour.
                if (termlist.get(i).number != null && termlist.get(i).number.isNull()) {
                    termlist.remove(i);
                } else if (termlist.get(i).element.isNull()) {
                    termlist.remove(i);
                }
                i--;
            }
        }
        terms = new Vector<>();
        for (SCTerm t : termlist) {
            terms.add(t.element);
        }
        return terms;
    }

    /**
     * Expands this sum to the given power as a list of products without merging. Each round
     * prepends every term to every list built so far, so n terms give n^potenz products; (a+b)^2
     * yields a*a, b*a, a*b, b*b. A power of zero or less returns an empty vector.
     */
    public Vector<CalcErgebnis> potenz(CalcParams cp, long potenz) {
        Vector<CalcErgebnis> ret = new Vector<>();
        // Potenzen ausmultiplizieren
        Vector<Vector<CalcErgebnis>> P = new Vector<Vector<CalcErgebnis>>();
        for (int i = 0; i < potenz; i++) {
            if (P.size() == 0) {
                for (CalcErgebnis x : terms) {
                    Vector<CalcErgebnis> y = new Vector<CalcErgebnis>();
                    y.add(x);
                    P.add(y);
                }
            } else {
                Vector<Vector<CalcErgebnis>> neu = new Vector<Vector<CalcErgebnis>>();
                for (Vector<CalcErgebnis> p : P) {
                    for (CalcErgebnis x : terms) {
                        Vector<CalcErgebnis> y = new Vector<CalcErgebnis>();
                        y.add(x);
                        for (CalcErgebnis z : p) {
                            y.add(z);
                        }
                        neu.add(y);
                    }
                }
                P = neu;
            }
        }
        for (Vector<CalcErgebnis> p : P) {
            CalcErgebnis[] prod = new CalcErgebnis[p.size()];
            for (int i = 0; i < p.size(); i++) {
                prod[i] = p.get(i);
            }
            // Each ordered choice of factors becomes one product through newSymbolProdukt.
            CalcErgebnis produkt = newSymbolProdukt(cp, prod);
            ret.add(produkt);
        }
        return ret;
    }

    /**
     * Collects the terms of sum into terms and flattens nested sums when optmode is at least
     * ORDER; below ORDER a nested sum is kept as one term. The return value starts from the passed
     * flag and turns false as soon as any term, including one in a nested sum, is a double or
     * complex value.
     */
    private static boolean calcTerms(SymbolSumme sum, Vector<CalcErgebnis> terms, boolean numMathe, VarHash vars, CalcParams cp) {
        for (CalcErgebnis f : sum.terms) {
            if (cp.rekursiv) {
                // With rekursiv set, each term is optimized first with herausheben switched off,
                // so factoring out a common factor happens only on the outer sum.
                f = f.optimize(vars, cp.setHerausheben(false));
            }
            if (f instanceof CalcDouble || f instanceof CalcDoubleEinheit || f instanceof CalcComplex || f instanceof CalcComplexEinheit) {
                numMathe = false;
            }
            if (f instanceof SymbolSumme && cp.optmode.ge(ZielEinheit.OPTMODE.ORDER)) {
                numMathe = calcTerms((SymbolSumme) f, terms, cp.symbolicMode, vars, cp) && numMathe;
            } else {
                terms.add(f);
            }
        }
        return numMathe;
    }

    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        CalcErgebnis e;
        Vector<CalcErgebnis> terms = new Vector<>();
        // Zusammenziehen von Summen innerhalb von Summen
        boolean numMathe = calcTerms(this, terms, cp.symbolicMode, vars, cp);

        // When floating-point terms appear in symbolic mode, cp is replaced by a non-symbolic copy
        // and every term is re-optimized recursively with it. Every later step in this method then
        // works with the non-symbolic params.
        if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && cp.symbolicMode && !numMathe) {
            cp = cp.setSymbolicMode(false);
            for (int i = 0; i < terms.size(); i++) {
                terms.set(i, terms.get(i).optimize(cp.setRekursiv(true)));
            }
        }

        // If any term is a string, sorting is skipped throughout, because numeric folding joins
        // strings in term order.
        boolean isString = false;
        for (int i = 0; i < terms.size(); i++) {
            if (terms.get(i) instanceof CalcString) {
                isString = true;
            }
        }
        if (cp.optmode.ge(ZielEinheit.OPTMODE.ORDER) && !isString) {
            Collections.sort(terms);
        }
        // Folding only inspects the first two terms, so it only combines numeric terms at the
        // front of the list. Each pass replaces the two with their sum, until one term is left or
        // position 1 holds a non-numeric term.
        if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
            // Zahlen zusammenziehen
            while (terms.size() > 1 && terms.get(0) instanceof CalcNumerical && terms.get(1) instanceof CalcNumerical) {
                CalcErgebnis x1 = terms.get(0);
                CalcErgebnis x2 = terms.get(1);
                e = null;
                // A zero operand yields the other operand unchanged, so its type and unit are
                // kept.
                if (x1.isNull()) {
                    e = x2;
                } else if (x2.isNull()) {
                    e = x1;
                } else if (x1 instanceof CalcLong && x2 instanceof CalcLong) {
                    e = new CalcLong(x1.toLong() + x2.toLong());
                } else if (x1 instanceof CalcLong && x2 instanceof CalcRational) {
                    // Adds an integer n to Z/N as (n*N+Z)/N; 2 + 3/4 gives (8+3)/4 = 11/4, then
                    // reduced by kuerzen.
                    e = (new CalcRational(((((CalcLong) x1).toLong() * ((CalcRational) x2).getN()) + ((CalcRational) x2).getZ()), ((CalcRational) x2).getN())).kuerzen(cp);
                } else if (x1 instanceof CalcRational && x2 instanceof CalcLong) {
                    // Same as the line above with the operands swapped.
                    e = (new CalcRational(((((CalcLong) x2).toLong() * ((CalcRational) x1).getN()) + ((CalcRational) x1).getZ()), ((CalcRational) x1).getN())).kuerzen(cp);
                } else if (x1 instanceof CalcRational && x2 instanceof CalcRational) {
                    CalcRational r1 = (CalcRational) x1;
                    CalcRational r2 = (CalcRational) x2;
                    // Uses the least common multiple of the two denominators; 1/6 + 1/4 gives N =
                    // 12 and numerator 1*2 + 1*3 = 5, so 5/12.
                    long N = CalcLong.kgV(r1.getN(), r2.getN());
                    CalcRational r = new CalcRational(r1.getZ() * (N / r1.getN()) + r2.getZ() * (N / r2.getN()), N);
                    e = r.kuerzen(cp);
                } else if ((x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) && (x2 instanceof CalcLong || x2 instanceof CalcRational || x2 instanceof CalcDouble)) {
                    // Any mix of long, rational and double falls back to a double sum.
                    e = new CalcDouble(x1.toDouble() + x2.toDouble());
                } else if ((x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble || x1 instanceof CalcComplex)
                        && (x2 instanceof CalcLong || x2 instanceof CalcRational || x2 instanceof CalcDouble || x2 instanceof CalcComplex)) {
                    // A complex operand mixed with other plain numbers makes the result complex.
                    e = new CalcComplex(x1.toComplex().add(x2.toComplex()));
                } else if (x1.isSkalar() && x2.isVector()) {
                    // Scalar, vector and matrix combinations are handed to CalcErgebnisAlgebra,
                    // and the result is wrapped as a vector or a matrix.
                    e = CalcErgebnisAlgebra.newVektor(CalcErgebnisAlgebra.add(cp, x1, x2.getVector()));
                } else if (x1.isSkalar() && x2.isMatrix()) {
                    e = CalcErgebnisAlgebra.newMatrix(CalcErgebnisAlgebra.add(cp, x1, x2.getMatrix()));
                } else if (x1.isVector() && x2.isSkalar()) {
                    e = CalcErgebnisAlgebra.newVektor(CalcErgebnisAlgebra.add(cp, x1.getVector(), x2));
                } else if (x1.isVector() && x2.isVector()) {
                    e = CalcErgebnisAlgebra.newVektor(CalcErgebnisAlgebra.add(cp, x1.getVector(), x2.getVector()));
                } else if (x1.isVector() && x2.isMatrix()) {
                    e = CalcErgebnisAlgebra.newMatrix(CalcErgebnisAlgebra.add(cp, x1.getVector(), x2.getMatrix()));
                } else if (x1.isMatrix() && x2.isSkalar()) {
                    e = CalcErgebnisAlgebra.newMatrix(CalcErgebnisAlgebra.add(cp, x1.getMatrix(), x2));
                } else if (x1.isMatrix() && x2.isVector()) {
                    e = CalcErgebnisAlgebra.newMatrix(CalcErgebnisAlgebra.add(cp, x1.getMatrix(), x2.getVector()));
                } else if (x1.isMatrix() && x2.isMatrix()) {
                    e = CalcErgebnisAlgebra.newMatrix(CalcErgebnisAlgebra.add(cp, x1.getMatrix(), x2.getMatrix()));
                } else if (x1 instanceof CalcPhysical || x2 instanceof CalcPhysical) {
                    // Two values that both have no unit are added as a plain complex or double,
                    // with no unit attached.
                    if (((CalcNumerical) x1).isEinheitenlos() && ((CalcNumerical) x2).isEinheitenlos()) {
                        if (x1 instanceof CalcComplex || x2 instanceof CalcComplex
                                || x1 instanceof CalcComplexEinheit || x2 instanceof CalcComplexEinheit) {
                            e = new CalcComplex(x1.toComplex().add(x2.toComplex()));
                        } else {
                            e = new CalcDouble(x1.toDouble() + x2.toDouble());
                        }
                    } else {
                        RechenEinheitNumeric re = x1.getRechenEinheit();
                        // The computing units must be equal, otherwise the addition throws.
                        if (!re.equals(x2.getRechenEinheit())) {
                            throw new RuntimeException("Einheiten bei Addition passen nicht zusammen!");
                        }
                        // When both sides carry an offset unit, each value is shifted by its own
                        // offset first. If the shifted values differ in sign or one is zero, their
                        // sum is taken; otherwise the first offset is added back. With offset 5,
                        // values 10 and 20 give 5 + 15 + 5 = 25, while 10 and 2 give 5 + (-3) = 2.
                        // The result keeps only the computing unit.
                        if (x1.getOriginalEinheit() != null && x1.getOriginalEinheit() instanceof GrundEinheitOffset
                                && x2.getOriginalEinheit() != null && x2.getOriginalEinheit() instanceof GrundEinheitOffset) {
                            GrundEinheitOffset oe1 = (GrundEinheitOffset) x1.getOriginalEinheit();
                            GrundEinheitOffset oe2 = (GrundEinheitOffset) x2.getOriginalEinheit();
                            double wert1 = x1.toDouble() - oe1.getOffset();
                            double wert2 = x2.toDouble() - oe2.getOffset();
                            double wert;
                            if ((wert1 <= 0.0 && wert2 >= 0.0) || (wert1 >= 0.0 && wert2 <= 0.0)) {
                                wert = wert1 + wert2;
                            } else {
                                wert = wert1 + wert2 + oe1.getOffset();
                            }
                            e = new CalcDoubleEinheit(wert, x1.getRechenEinheit());
                        } else if (x1.getOriginalEinheit() != null && x1.getOriginalEinheit() instanceof GrundEinheitOffset) {
                            GrundEinheitOffset oe1 = (GrundEinheitOffset) x1.getOriginalEinheit();
                            e = new CalcDoubleEinheit(x1.toDouble() + x2.toDouble(), x2.getRechenEinheit(), oe1);
                        } else if (x2.getOriginalEinheit() != null && x2.getOriginalEinheit() instanceof GrundEinheitOffset) {
                            GrundEinheitOffset oe2 = (GrundEinheitOffset) x2.getOriginalEinheit();
                            e = new CalcDoubleEinheit(x2.toDouble() + x1.toDouble(), x1.getRechenEinheit(), oe2);
                        } else if (x1 instanceof CalcComplex || x2 instanceof CalcComplex
                                || x1 instanceof CalcComplexEinheit || x2 instanceof CalcComplexEinheit) {
                            // Otherwise the result keeps the first operand's computing and
                            // original unit, as a complex or a double.
                            e = new CalcComplexEinheit(x1.toComplex().add(x2.toComplex()), x1.getRechenEinheit(), x1.getOriginalEinheit());
                        } else {
                            e = new CalcDoubleEinheit(x1.toDouble() + x2.toDouble(), x1.getRechenEinheit(), x1.getOriginalEinheit());
                        }
                    }
                } else if (x1 instanceof CalcBoolean || x2 instanceof CalcBoolean) {
                    // For booleans, + means logical OR; a boolean added to a non-boolean throws.
                    if (x1 instanceof CalcBoolean && x2 instanceof CalcBoolean) {
                        e = new CalcBoolean(x1.toBoolean() || x2.toBoolean());
                    } else {
                        throw new RuntimeException("Boolean kann nicht addiert werden!");
                    }
                } else if (x1 instanceof CalcString || x2 instanceof CalcString) {
                    // Strings are joined without quotes, in term order, which is why sorting is
                    // skipped when strings are present.
                    e = new CalcString(x1.toStringUnquoted() + x2.toStringUnquoted());
                }
                // No case matched this pair of numeric terms, so the addition is refused.
                if (e == null) {
                    throw new RuntimeException("Addition von " + x1 + " + " + x2 + " nicht möglich !");
                }
                // The first two terms are replaced by their sum in place, and the loop tests the
                // new first pair.
                terms.set(0, e);
                terms.remove(1);
            }
        }

        for (int i = 0; i < terms.size(); i++) {
            // Zero terms are removed but one is kept, so a sum of only zeros leaves a single zero;
            // i-- makes up for the shift after each removal.
            if (terms.get(i).isNull() && terms.size() > 1) {
                terms.remove(i);
                i--;
            }
        }
        if (cp.optmode.ge(ZielEinheit.OPTMODE.SYMBOLIC)) {
            boolean ok;

            // gleichartige Terme zusammenfassen
            terms = addSymbolic(cp, terms);

            // Collects denominators into N from rationals, fractions, powers with a negative
            // exponent and exp with a negative argument. The last two are rewritten as 1/(...)
            // only while ok holds. If any addNenner fails, ok turns false and the common
            // denominator step is skipped, but terms rewritten before the failure stay in their
            // 1/(...) form.
            if (terms.size() > 1 && cp.optmode.ge(ZielEinheit.OPTMODE.BRUCH)) {
                // alle Terme auf Brüche bringen
                STerm N = new STerm();
                ok = true;
                // alle Nenner bestimmen
                for (int i = 0; i < terms.size(); i++) {
                    CalcErgebnis T = terms.get(i);
                    if (T instanceof CalcRational) {
                        CalcErgebnis Nenner = new CalcLong(((CalcRational) T).getN());
                        if (N.addNenner(cp, Nenner) == false) {
                            ok = false;
                        }
                    } else if (T instanceof SymbolBruch) {
                        SymbolBruch b = (SymbolBruch) T;
                        CalcErgebnis Nenner = b.N;
                        if (N.addNenner(cp, Nenner) == false) {
                            ok = false;
                        }
                    } else if (T instanceof SymbolPotenz) {
                        SymbolPotenz p = (SymbolPotenz) T;
                        if (p.exponent.isNegativ()) {
                            // T wird nun zu einem Bruch
                            SymbolBruch pn = new SymbolBruch(cp, new CalcLong(1L), new SymbolPotenz(cp, p.basis, p.exponent.neg(cp)));
                            if (N.addNenner(cp, pn.N) == false) {
                                ok = false;
                            }
                            if (ok) {
                                terms.set(i, pn);
                            }
                        }
                    } else if (T instanceof SymbolFunction && ((SymbolFunction) T).getName().equals("exp")) {
                        CalcErgebnis exponent = ((SymbolFunction) T).getParam(0) ;
                        if (exponent.isNegativ()) {
                            // T wird nun zu einem Bruch
                            SymbolBruch pn = new SymbolBruch(cp, new CalcLong(1L), new SymbolFunction("exp", exponent.neg(cp)));
                            if (N.addNenner(cp, pn.N) == false) {
                                ok = false;
                            }
                            if (ok) {
                                terms.set(i, pn);
                            }
                        }
                    }
                }
                if (ok) {
                    // A combined denominator of one or zero leaves the sum as it is. Otherwise
                    // every term is multiplied by it and the sum of products becomes the
                    // numerator. If the collected denominator is 2x, then 1/2 + 1/x becomes
                    // (1/2*2x + 1/x*2x)/(2x), and mul simplifies each product.
                    CalcErgebnis Nenner = N.toCalcErgebnis(cp);
                    if (!Nenner.isEins() && !Nenner.isNull()) {
                        // alle Terme mit dem Nenner malnehmen
                        CalcErgebnis Z;
                        CalcErgebnis[] termsZ = new CalcErgebnis[terms.size()];
                        for (int i = 0; i < terms.size(); i++) {
                            CalcErgebnis T = terms.get(i);
                            T = T.mul(cp, Nenner);
                            termsZ[i] = T;
                        }
                        Z = newSymbolSumme(cp, termsZ);
                        // A numerator that folds to a unitless zero over a unitless denominator
                        // returns the long 0 instead of 0/N.
                        if (Z.isNull() && Z instanceof CalcNumerical && ((CalcNumerical) Z).isEinheitenlos() && Nenner instanceof CalcNumerical && ((CalcNumerical) Nenner).isEinheitenlos()) {
                            return new CalcLong(0L);
                        }
                        CalcErgebnis ret = CalcErgebnis.newSymbolBruch(cp, Z, Nenner);
                        return ret;
                    }
                }
            }

            // Expansion only starts when some term is a product with a sum factor, a product with
            // a positive integer power of a sum, or itself such a power.
            if (terms.size() > 0 && cp.optmode.ge(ZielEinheit.OPTMODE.POLYNOM)) {
                // Summe ausmultiplizieren, falls es sich um Klammern hoch ganze Zahlen oder Klammern mal Klammern handelt
                boolean ausmult = false;
                for (int i = 0; i < terms.size(); i++) {
                    if (terms.get(i) instanceof SymbolProdukt) {
                        SymbolProdukt p = (SymbolProdukt) terms.get(i);
                        for (CalcErgebnis f : p.factors) {
                            if (f instanceof SymbolSumme) {
                                ausmult = true;
                            }
                            if (f instanceof SymbolPotenz) {
                                SymbolPotenz pot = (SymbolPotenz) f;
                                if (pot.basis instanceof SymbolSumme && pot.exponent instanceof CalcLong && pot.exponent.toLong() > 0) {
                                    ausmult = true;
                                }
                            }
                        }
                    }
                    if (terms.get(i) instanceof SymbolPotenz) {
                        SymbolPotenz p = (SymbolPotenz) terms.get(i);
                        if (p.basis instanceof SymbolSumme && p.exponent instanceof CalcLong && p.exponent.toLong() > 0) {
                            ausmult = true;
                        }
                    }
                }
                if (ausmult) {
                    // Once started, every product is expanded by ausmultiplizieren and every
                    // positive integer power of a sum by potenz. The term at k is removed and the
                    // results are inserted from k on, and k moves past them. The k-- offsets the
                    // loop increment, so inserted terms are not examined again.
                    for (int k = 0; k < terms.size(); k++) {
                        if (terms.get(k) instanceof SymbolProdukt) {
                            SymbolProdukt p = (SymbolProdukt) terms.get(k);
                            Vector<CalcErgebnis> sum = p.ausmultiplizieren(cp);
                            terms.remove(k);
                            for (int j = 0; j < sum.size(); j++, k++) {
                                terms.insertElementAt(sum.get(j), k);
                            }
                            k--;
                        } else if (terms.get(k) instanceof SymbolPotenz) {
                            SymbolPotenz p = (SymbolPotenz) terms.get(k);
                            if (p.basis instanceof SymbolSumme && p.exponent instanceof CalcLong && p.exponent.toLong() > 0L) {
                                SymbolSumme b = (SymbolSumme) p.basis;
                                long pot = ((CalcLong) p.exponent).toLong();
                                Vector<CalcErgebnis> sum = b.potenz(cp, pot);
                                terms.remove(k);
                                for (int j = 0; j < sum.size(); j++, k++) {
                                    terms.insertElementAt(sum.get(j), k);
                                }
                                k--;
                            }
                        }
                    }
                    // The expansion leaves duplicates such as b*a and a*b from (a+b)^2, and these
                    // are merged here when their SCTerm compare strings match.
                    terms = addSymbolic(cp, terms);
                }
            }

            // Faktor herausheben
            if (cp.herausheben) {
                // A non-null h is the common factor; every term is divided by it and h times the
                // reduced sum is returned. The remainder is a single term, 0 for an empty list, or
                // a new sum.
                CalcErgebnis h = herausheben(cp, terms);
                if (h != null) {
                    for (int i = 0; i < terms.size(); i++) {
                        CalcErgebnis f = terms.get(i);
                        terms.set(i, f.div(cp, h));
                    }
                    if (cp.optmode.ge(ZielEinheit.OPTMODE.ORDER) && !isString) {
                        Collections.sort(terms);
                    }
                    CalcErgebnis ret;
                    if (terms.size() == 1) {
                        ret = terms.get(0);
                    } else if (terms.size() == 0) {
                        ret = new CalcLong(0L);
                    } else {
                        CalcErgebnis[] f = new CalcErgebnis[terms.size()];
                        for (int i = 0; i < terms.size(); i++) {
                            f[i] = terms.get(i);
                        }
                        ret = new SymbolSumme(cp, f);
                    }
                    return new SymbolProdukt(cp, h, ret);
                }
            }
        }
        // Final ordering and packing. When all terms cancelled (a + -a), the result is 0; a single
        // remaining term is returned without a sum around it.
        if (cp.optmode.ge(ZielEinheit.OPTMODE.ORDER) && !isString) {
            Collections.sort(terms);
        }
        if (terms.size() == 1) {
            return terms.get(0);
        } else if (terms.size() == 0) {
            return new CalcLong(0L);
        } else {
            CalcErgebnis[] f = new CalcErgebnis[terms.size()];
            for (int i = 0; i < terms.size(); i++) {
                f[i] = terms.get(i);
            }
            CalcErgebnis ret = new SymbolSumme(cp, f);
            return ret;
        }
    }

    @Override
    public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
        try {
            SymbolSumme ret = clone();
            ret.terms = new CalcErgebnis[terms.length];
            for (int i = 0; i < terms.length; i++) {
                ret.terms[i] = terms[i].insertVars(vars, cp);
            }
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Summe kann nicht geklont werden!");
        }
    }

    /**
     * Returns null for fewer than two terms, or as soon as the running STerm ggT drops to one.
     * Otherwise it returns the ggT of all terms, each term built as an STerm with a new empty
     * VarHash. If the ggT of the STerms for 6a and 4ab is 2a, the result is 2a.
     */
    public static CalcErgebnis herausheben(CalcParams cp, Vector<CalcErgebnis> terms) {
        if (terms.size() < 2) {
            return null;
        }
        
        // Faktoren bestimmen, die herausgehoben werden könnten
        STerm term = new STerm(new VarHash(), cp, terms.get(0));
        for (int i = 1; i < terms.size(); i++) {
            CalcErgebnis f = terms.get(i);
            STerm ft = new STerm(new VarHash(), cp, f);
            term = term.ggT(cp, ft);
            if (term.isEins()) {
                return null;
            }
        }
        return term.toCalcErgebnis(cp);
    }

    /**
     * Copies the terms into a vector so the static version can be used on this sum without
     * changing it.
     */
    public CalcErgebnis herausheben(CalcParams cp) {
        Vector<CalcErgebnis> terms = new Vector<CalcErgebnis>();
        for (CalcErgebnis f : this.terms) {
            terms.add(f);
        }
        return herausheben(cp, terms);
    }

    /**
     * Returns the first numeric term that is not a matrix or a vector, such as the 3 in x+3,
     * rather than a coefficient of a product; 1 when there is none.
     */
    public CalcNumerical getFaktor() {
        for (CalcErgebnis t : this.terms) {
            if (t instanceof CalcNumerical && !(t instanceof CalcMatrix) && !(t instanceof CalcVector)) {
                return (CalcNumerical) t;
            }
        }
        return new CalcLong(1L);
    }

    @Override
    public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
        RechenEinheit e = null;
        for (CalcErgebnis t : terms) {
            if (e == null) {
                e = t.toEinheit(vars, cp);
            } else if (!e.equals(t.toEinheit(vars, cp))) {
                throw new RuntimeException("Einheit bei Summe passt nicht zusammen!");
            }
        }
        return e;
    }

    /**
     * Two sums count as equal exactly when their compare strings match.
     */
    public boolean equals(SymbolSumme t) {
        return getCompareString().equals(t.getCompareString());
    }

    @Override
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s, CalcToleranz toleranz) {
        if (s == null) {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
        if (!(s instanceof SymbolSumme)) {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
        SymbolSumme x = (SymbolSumme) s;
        if (terms.length != x.terms.length) {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }

        if (equals(x)) {
            return CalcBewertung.EQUAL_WITH_EH.Equal;
        }

        CalcBewertung.EQUAL_WITH_EH ret = CalcBewertung.EQUAL_WITH_EH.Equal;
        for (int i = 0; i < terms.length; i++) {
            ret = ret.and(terms[i].equals(x.terms[i], toleranz));
        }
        return ret;
    }

    @Override
    public boolean isFloatingPoint(VarHash vars) {
        // True as soon as any term is floating-point for the given variables.
        for (CalcErgebnis t : terms) {
            if (t.isFloatingPoint(vars)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsVar(String name) {
        // True if any term contains the variable.
        for (CalcErgebnis t : terms) {
            if (t.containsVar(name)) {
                return true;
            }
        }
        return false;
    }

    public CalcErgebnis[] getTerms() {
        // Returns a new array, so callers cannot reorder or replace this sum's terms, though the
        // term objects themselves are shared.
        CalcErgebnis[] ret = new CalcErgebnis[terms.length];
        for (int i = 0; i < terms.length; i++) {
            ret[i] = terms[i];
        }
        return ret;
    }
}

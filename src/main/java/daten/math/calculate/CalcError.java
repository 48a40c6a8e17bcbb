/*
 * Stands for a failed calculation inside the result hierarchy, carrying a kind and a message
 * instead of a value. Every text and TeX form renders the kind prefix followed by the message,
 * numeric conversions throw RuntimeException, and the numeric predicates answer false. sqrt,
 * insertVars and entferneEinheit hand back the same instance, so an error passes unchanged through
 * later steps, and comparisons never report equality.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;

import java.math.BigInteger;
import java.util.Hashtable;

public class CalcError extends CalcErgebnis
{
    /**
     * The kind of failure, which picks the text prefix in toString.
     */
    public static enum Fehler
    {
        BERECHNUNGSFEHLER,
        MUSTERFEHLER
        };
    /**
     * Both constructors overwrite this default, so it holds only until construction sets the
     * message.
     */
    private String meldung = "Error";
    private Fehler nr;
    /**
     * Without an explicit kind, the error counts as a calculation error.
     */
    public CalcError (String meldung)
    {
        this.meldung = meldung;
        nr = Fehler.BERECHNUNGSFEHLER;
    }
    public CalcError (Fehler nr, String meldung)
    {
        this.meldung = meldung;
        this.nr = nr;
    }
    @Override
    public String toString ()
    {
    	String ret = "";
    	// The prefix depends only on the kind: a MUSTERFEHLER with message x prints as
    	// "Musterfehler: x".
    	switch (nr)
    	{
    		case BERECHNUNGSFEHLER: ret = "Berechnungsfehler: "; break;
    		case MUSTERFEHLER: ret = "Musterfehler: "; break;
    		default: ret = "unbekannter Fehler: "; break;
    	}    			
        return ret +=meldung;
    }
    @Override
    public String toString (ZielEinheit zielEinheit)
    {
        // Target units, precision and TeX mode are ignored, so every rendering of an error is the
        // same prefixed text.
        return toString();
    }
    @Override
    public String toString (PrintPrecision printPrec)
    {
        return toString();
    }
    @Override
    public String toTex (PrintPrecision printPrec)
    {
    	return toString(printPrec);
    }
    @Override
    public String toTex (ZielEinheit zielEinheit)
    {
    	return toString();
    }
    @Override
    public double toDouble () throws FormelParserException
    {
        // Throws an unchecked RuntimeException rather than the declared FormelParserException, and
        // the other numeric conversions below do the same.
        throw new RuntimeException ("Kann einen Fehler nicht in eine Zahl umwandeln!");
    }
    @Override
    public long toLong () throws FormelParserException
    {
    	throw new RuntimeException ("Kann einen Fehler nicht in eine Zahl umwandeln!");
    }
    @Override
    public BigInteger toBigInteger ()
    {
        throw new RuntimeException ("Kann einen Fehler nicht in eine Zahl umwandeln!");
    }
    @Override
    public Complex toComplex () throws FormelParserException
    {
        throw new RuntimeException ("Kann einen Fehler nicht in eine Zahl umwandeln!");
    }
    @Override
    public Polynom toPolynom (String var) throws FormelParserException
    {
        throw new RuntimeException ("Kann einen Fehler nicht in eine Zahl umwandeln!");
    }
    @Override
    public BruchRat toBruchrat (String var) throws FormelParserException
    {
        throw new RuntimeException ("Kann einen Fehler nicht in eine Zahl umwandeln!");
    }
    @Override
    public Complex.SIGNUM sig ()
    {
        // The sign query reports ERROR instead of a direction.
        return Complex.SIGNUM.ERROR;
    }
    @Override
    public boolean isNumeric ()
    {
        return false;
    }
    @Override
    public boolean isEins ()
    {
        return false;
    }
    @Override
    public boolean isMinusEins ()
    {
        return false;
    }
    @Override
    public boolean isBruchRat ()
    {
        return false;
    }
    @Override
    public RechenEinheit toEinheit (Hashtable <String, RechenEinheit> vars, CalcParams cp) throws RuntimeException
    {
        // No unit can be derived from an error, so unit computation ends in an exception.
        throw new RuntimeException ("Fehler im Berechnungsausdruck -> keine Einheit berechenbar!");
    }
    @Override
    public CalcBewertung.EQUAL_WITH_EH equals (CalcErgebnis s, CalcToleranz toleranz)
    {
        // An error never compares equal, not even to another error with the same message.
        return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }
    @Override
    public ALGEBRA_TYPE getType ()
    {
        return ALGEBRA_TYPE.ERROR;
    }
    @Override
    public int getPriority ()
    {
        return 0;
    }
    @Override
    public boolean containsVar (String name)
    {
        return false;
    }

    public String getMeldung () 
    {
    	return meldung; 
    }
	@Override
	public boolean isFloatingPoint(VarHash vars) {
		return false;
	}
	@Override
	public CalcErgebnis sqrt(CalcParams cp, int n) {
		// Returns this instance unchanged, so taking a root, inserting variables or removing units
		// keeps the original error and its message.
		return this;
	}
	@Override
	public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
		return this;
	}
	@Override
	public CalcErgebnis entferneEinheit(VarHash vars, CalcParams cp) 
	{
		return this;
	}
}

/*
 * Holds a whole number of any size in a final BigInteger and wraps it as a calculation result.
 * Output follows the target unit's mode: decimal, hex, binary or dotted bytes. Conversion to
 * complex, polynomial and fraction types goes through double. Comparison accepts other result
 * kinds: rationals are reduced first, symbol constants are unwrapped, and floating values match
 * within a tolerance. Static helpers for powers, primes, gcd and lcm, significant-digit rounding,
 * double-to-integer conversion and root extraction work on plain long or BigInteger values without
 * an instance.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolKonstante;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalcLong extends CalcNumber
{
    /**
     * Final, so operations such as neg or roundRel create a new CalcLong instead of changing this
     * one.
     */
    private final BigInteger wert;
    public CalcLong (BigInteger l)
    {
        wert = l;
    }
    public CalcLong (long l)
    {
        wert = BigInteger.valueOf (l);
    }
    public CalcLong (String s) throws FormelParserException
    {
    	BigInteger b;
    	try
    	{
    		// Decimal digits with an optional sign parse here. On any failure the text goes
    		// through CalcString's toLong, so that path is limited to the long range.
    		b = new BigInteger(s, 10);
    	}
    	catch (Exception ex)
    	{
    		b = BigInteger.valueOf(new CalcString (s).toLong()); 
    	}
        wert = b;
    }
    @Override
    public String toString ()
    {
        return wert.toString();
    }
    @Override
    public String toString (ZielEinheit zielEinheit)
    {
        // A missing target gives plain decimal. HEX, BIN and IP modes pick the formats below, and
        // every other mode is left to the superclass.
        if (zielEinheit == null)
            return toString();
        if (zielEinheit.getMode() == ZielEinheit.MODE.HEX)
            return toHexString();
        if (zielEinheit.getMode() == ZielEinheit.MODE.BIN)
            return toBinaryString();
        if (zielEinheit.getMode() == ZielEinheit.MODE.IP)
            return toIP();
        return super.toString(zielEinheit);
    }
    @Override
    public String toString (PrintPrecision printPrec)
    {
        return wert.toString();
    }
    @Override
    public String toTex (PrintPrecision printPrec)
    {
    	return wert.toString();
    }
    @Override
    public String toTex (ZielEinheit zielEinheit)
    {
        if (zielEinheit == null)
            return toTex(new PrintPrecision(PrintPrecision.PRECISIONMODE.GANZ,0));
        if (zielEinheit.getMode() == ZielEinheit.MODE.HEX)
            return toHexString();
        if (zielEinheit.getMode() == ZielEinheit.MODE.BIN)
            return toBinaryString();
        if (zielEinheit.getMode() == ZielEinheit.MODE.IP)
            return toIP();
        return super.toTex(zielEinheit);
    }
    @Override
    public double toDouble () throws FormelParserException
    {
        // Beyond 2^53 the nearest double is returned, so large values lose their last digits.
        // Magnitudes too large for a double become infinity.
        return wert.doubleValue();
    }
    @Override
    public long toLong () throws FormelParserException
    {
    	// longValue keeps only the low 64 bits, so values outside the long range wrap instead of
    	// failing.
    	return wert.longValue();
    }    
    public String toHexString ()
    {
        String ret = "";
        // toByteArray gives two's-complement bytes, so a negative value prints as its complement
        // bytes without a minus sign: -2 is the single byte fe and prints 0xfe.
        byte[] b = wert.toByteArray ();
        for (int i = 0; i < b.length; i++)
        {
            String by = Integer.toHexString ((int) b[i] & 0xff);
            while (by.length () < 2)
                by = "0" + by;
            ret += by;    
        }
        // Leading zero digits are removed, including the 00 byte that toByteArray puts before a
        // set high bit (255 gives 00 ff, printed 0xff). Zero strips to empty and is restored as
        // "0".
        while (ret.startsWith ("0"))
            ret = ret.substring (1);
        if (ret.length () == 0)
            ret = "0";
        return ("0x" + ret);
    }
    public String toBinaryString ()
    {
        String ret = "";
        // Same byte walk as toHexString, with each byte padded to eight bits: 5 gives 00000101,
        // stripped to 0b101.
        byte[] b = wert.toByteArray ();
        for (int i = 0; i < b.length; i++)
        {
            String by = Integer.toBinaryString ((int) b[i] & 0xff);
            while (by.length () < 8)
                by = "0" + by;
            ret += by;    
        }
        while (ret.startsWith ("0"))
            ret = ret.substring (1);
        if (ret.length () == 0)
            ret = "0";
        return ("0b" + ret);
    }
    public String toOctalString ()
    {
    	String ret = "";
    	// Works on the magnitude, taking three bits per step from the low end, and puts the sign
    	// in front. -8 yields digits 1 and 0, printed -0o10; zero skips the loop and prints 0o0.
    	BigInteger x = wert.abs();
        while (!x.equals (BigInteger.valueOf (0)))
        {
        	int z = (x.and(BigInteger.valueOf(0x07))).intValue();
        	ret = z + ret;
        	x = x.shiftRight(3);
        }
    	while (ret.startsWith ("0"))
            ret = ret.substring (1);
        if (ret.length () == 0)
            ret = "0";
        return ((wert.signum() < 0 ? "-" : "") + "0o" + ret);
    }
    // untere 32 Bit als IPv4-Adresse in Punktnotation
    public String toIP ()
    {
    	// Each byte is cut out by shift and mask: 258 (0x0102) gives 0.0.1.2. On negative values
    	// the shift is arithmetic, so -1 prints 255.255.255.255.
    	long i4 = wert.shiftRight (24).and (BigInteger.valueOf (0xff)).longValue();
    	long i3 = wert.shiftRight (16).and (BigInteger.valueOf (0xff)).longValue();
    	long i2 = wert.shiftRight (8).and (BigInteger.valueOf (0xff)).longValue();
    	long i1 = wert.and (BigInteger.valueOf (0xff)).longValue();
    	return (i4 + "." + i3 + "." + i2 + "." + i1);
    }
    @Override
    public Complex toComplex () throws FormelParserException
    {
        return new Complex (toDouble());
    }
    @Override
    public Polynom toPolynom (String var) throws FormelParserException
    {
        return new Polynom (var, toDouble());
    }
    @Override
    public BruchRat toBruchrat (String var) throws FormelParserException
    {
        return new BruchRat (var, toDouble());
    }
    @Override
    public CalcNumerical neg(CalcParams cp)
    {
        // Negation is exact at any size, so the parameters are not needed.
        return new CalcLong (wert.negate());
    }
    @Override
    public Complex.SIGNUM sig ()
    {
        if (wert.signum() == 0)
            return Complex.SIGNUM.NULL;
        if (wert.signum () == -1)
            return Complex.SIGNUM.NEG;
        return Complex.SIGNUM.POS;
    }
    @Override
    public boolean isEins ()
    {
        return wert.equals (BigInteger.ONE);
    }
    @Override
    public boolean isMinusEins ()
    {
        return wert.equals (BigInteger.valueOf(-1));
    }
    @Override
    public CalcNumerical neg ()
    {
        return new CalcLong (wert.negate());
    }
    @Override
    public CalcNumerical inv ()
    {
        // The reciprocal is the fraction 1/wert, built from the long value.
        return new CalcRational (1, toLong());
    }
    public boolean isPrim()
    {
    	BigInteger b = wert;
    	if (this.wert.signum() == -1)
    		b = this.wert.negate ();
        // Primality is tested on the magnitude. The certainty argument keeps the chance of a
        // composite passing below 2^-1000000.
        return b.isProbablePrime (1000000);
    }
    public static long pow (long l, long n) 
    {
        // Negative exponents give 0 and n = 0 gives 1. Otherwise l is multiplied n times in long
        // arithmetic, so pow(3, 4) = 81 and results past the long range wrap.
        if (n < 0)
            return 0;
        long ret = 1;
        for (long i = 0; i < n; i++)
            ret *= l;
        return ret;
    }
    public static boolean isPrim (long l)
    {
        if (l < 0)
            return isPrim (-l);
        // p collects the candidates used as divisors so far, seeded with 2 and 3.
        long[] p = new long[100]; 
        // Small values are decided directly by the switch, without trial division.
        if (l < 5)
        	switch ((int)l)
        	{
        		case 0:
        		case 4:
        			return false;
        		default:
        			return true;
        	}
        if (l % 2 == 0 || l % 3 == 0)
            return false;
        int agpz = 2;
        p[0] = 2; 
        p[1] = 3;
        
        // Trial division by odd z from 5 while z*z <= l. A candidate is first checked against the
        // stored entries; only one that passes is tried on l and then stored. For 35, z = 5 passes
        // and divides 35, giving false. For 29, 5 does not divide it and 7*7 exceeds 29, giving
        // true.
        for (long z = 5; z*z <= l; z+=2)
        {
            boolean ip = true;
            for (int i = 1; i < agpz && (p[i]*p[i] < z) && ip; i++)
            {
                if ( z % p[i] == 0)
                    ip = false;
            }
            if (ip)
            {
            	if (l % z == 0)
            		return false;
            	// When p is full it is copied into an array ten times larger, so the list can keep
            	// growing.
            	if (agpz == p.length)
            		p = Arrays.copyOf(p, p.length*10);
            	p[agpz] = z;
            	agpz++;
            }
        }
        return true;
    }
    public static long kgV (long a, long b)
    {
    	if (a < 0)
    		a = -a;
    	if (b < 0)
    		b = -b;
    	// Both zero would divide by a zero gcd, so 0 is returned. With one zero the product is 0,
    	// so the result is 0. Example: kgV(4, 6) = 24 / 2 = 12.
    	if (a == 0 && b == 0)
    		return 0;
    	return (a*b) / ggT(a,b);
    }
    public static long kgV (long... a)
    {
    	// Starts from the first element and folds in the rest. Repeating a[0] is harmless since
    	// kgV(x, x) = x, and an empty array throws on a[0].
    	long ret = a[0];
    	for (long z : a)
    		ret = kgV(ret, z);
    	return ret;
    }
    public static long ggT (long a, long b)
    {
    	if (a < 0)
    		a = -a;
    	if (b < 0)
    		b = -b;
    	// Euclid's algorithm on the magnitudes: ggT(12, 18), then ggT(18, 12), then ggT(12, 6),
    	// then ggT(6, 0) = 6. ggT(0, 0) is 0.
    	if (b == 0)
    		return a;
    	return ggT (b, a % b);
    }
    public static long ggT (long... a)
    {
    	// Folds ggT over all elements, starting with a[0], so ggT(12, 18, 8) = 2. An empty array
    	// throws on a[0].
    	long ret = a[0];
    	for (long z : a)
    		ret = ggT(ret, z);
    	return ret;
    }
    @Override
    public RechenEinheit toEinheit (Hashtable <String, RechenEinheit> vars, CalcParams cp) throws RuntimeException
    {
        // A plain integer carries no unit, so the result is always the neutral EINS.
        return RechenEinheit.EINS;
    }
    @Override
    public CalcBewertung.EQUAL_WITH_EH equals (CalcErgebnis s1, CalcToleranz toleranz)
    {
    	// A missing tolerance falls back to the default CalcToleranz.
    	if (toleranz == null)
    		toleranz = new CalcToleranz();
        if (s1 == null)
        	return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        // A symbol constant is compared through the value it wraps.
        if (s1 instanceof SymbolKonstante)
        	s1 = ((SymbolKonstante)s1).wert;
        if (s1 instanceof CalcRational)
        {
        	// Rationals are reduced numerically. One that stays a CalcRational is not whole and
        	// cannot equal this; otherwise the reduced result goes on to the checks below.
        	s1 = ((CalcRational)s1).kuerzen(new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CalcParams.CALCMODE.EQUALS));
        	if (s1 instanceof CalcRational)
        		return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
        // Two integers must match exactly, with no tolerance.
        if (s1 instanceof CalcLong)
        	if (wert.equals(((CalcLong)s1).wert))
                return CalcBewertung.EQUAL_WITH_EH.Equal;
            else
                return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        else try
        {
            if (s1 instanceof CalcDouble && toleranz.equals (this.toDouble(), ((CalcDouble)s1).toDouble()))
                return CalcBewertung.EQUAL_WITH_EH.Equal;
            // A double with a unit matches only if that unit is neutral. A value match with any
            // other unit reports EinheitenErr, which separates a unit mismatch from a wrong
            // number.
            if (s1 instanceof CalcDoubleEinheit && toleranz.equals (this.toDouble(), ((CalcNumerical)s1).toDouble()))
                if (((CalcNumerical)s1).getRechenEinheit ().isEins())
                    return CalcBewertung.EQUAL_WITH_EH.Equal;
                else 
                    return CalcBewertung.EQUAL_WITH_EH.EinheitenErr;
            // Complex values count only when their imaginary part is zero and the real part is
            // within tolerance.
            if (s1 instanceof CalcComplex)
            {
                Complex c = ((CalcComplex)s1).toComplex();
                if (c.isreal() && toleranz.equals (this.toDouble(), c.getReal()))
                    return CalcBewertung.EQUAL_WITH_EH.Equal;
            }
            if (s1 instanceof CalcComplexEinheit)
            {
                Complex c = s1.toComplex();
                if (c.isreal() && toleranz.equals (this.toDouble(), c.getReal()))
                    if (((CalcNumerical)s1).getRechenEinheit ().isEins())
                        return CalcBewertung.EQUAL_WITH_EH.Equal;
                    else 
                        return CalcBewertung.EQUAL_WITH_EH.EinheitenErr;
            }

        }
        catch (Exception e)
        {};
        // Any conversion exception thrown above is swallowed and ends here as NotEqual, like every
        // unmatched type.
        return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }
    
    public static int ziffernCount (BigInteger x)
	{
		// Counts decimal digits without the sign: -1234 gives 4, and zero gives 1.
		String s = x.toString();
		if (s.startsWith("-"))
			s = s.substring(1);
		return s.length();
	}

	/**
	 * Rounds half up to the given number of significant digits and fills the rest with zeros. For
	 * 123556 with 3 digits: z = 6, dividing by 10^2 gives 1235, the last digit 5 lifts 123 to 124,
	 * and times 10^3 gives 124000. A carry can add a digit: 999 to 2 digits becomes 1000. Fewer
	 * than one digit, or at least as many as x has, leaves x unchanged.
	 */
	public static BigInteger roundRel (BigInteger x, int ziffern)
	{
		if (ziffern < 1)
			return x;
		// Negatives round their magnitude and are negated back, so halves go away from zero.
		if (x.signum() == -1)
			return roundRel (x.negate(), ziffern).negate();
		String s = x.toString();
		if (s.startsWith("-"))
			s = s.substring(1);
		int z = s.length();
		if (ziffern >= z)
			return x;
		BigInteger zehn = BigInteger.valueOf(10);
		x = x.divide(zehn.pow(z-ziffern-1));
		int r = x.mod (zehn).intValue();
		x = x.divide (zehn);
		if (r > 4)
			x = x.add (BigInteger.ONE);
		x = x.multiply(zehn.pow(z-ziffern));
		return x;
	}

	@Override
	public CalcNumerical roundRel (int ziffern) 
	{
		return new CalcLong (roundRel (wert, ziffern));
	}

	public static long DoubleToLong (double d)
	{
		// Adding ±0.5 and then truncating rounds halves away from zero: 2.5 gives 3 and -2.5 gives
		// -3. Values beyond the long range are clamped to its limits.
		double x = d + (d < 0 ? -0.5 : +0.5);
		if (x > Long.MAX_VALUE)
			return Long.MAX_VALUE;
		if (x < Long.MIN_VALUE)
			return Long.MIN_VALUE;
		return (long)x;
	}
	/**
	 * The patterns read the text of Double.toString. pGanz matches plain digits. pKomma matches
	 * digits with a fraction, where the first fraction digit decides rounding. pNKomma matches a
	 * fraction with no integer digits. pGK matches scientific notation with mantissa digit m,
	 * fraction k and exponent e.
	 */
	private static Pattern 	pGanz = Pattern.compile 	("^(?<w>[\\+\\-]?\\d+)\\.?$");
		private static Pattern 	pKomma = Pattern.compile 	("^(?<w>[\\+\\-]?\\d+)\\.(?<k>\\d)\\d*$");
	private static Pattern 	pNKomma = Pattern.compile 	("^(?<w>[\\+\\-]?)\\.(?<k>\\d)\\d*$");
	private static Pattern 	pGK = Pattern.compile 		("^(?<m>[\\+\\-]?\\d)(\\.(?<k>\\d+))?[eE](?<e>[\\+\\-]?\\d+)$");
	public static BigInteger DoubleToBigInteger (double d)
	{
		// Works on the decimal text, not the binary double, so the result follows the digits
		// Double.toString prints. Text that fits none of the patterns, such as NaN or Infinity,
		// leaves zero.
		String s = ""+d;
		BigInteger x = BigInteger.ZERO;
		Matcher m;
		if ((m = pGanz.matcher(s)).find())
		{
			x = new BigInteger (m.group("w"));
		}
		else if ((m = pKomma.matcher(s)).find())
		{
			x = new BigInteger (m.group("w"));
			// Only the first fraction digit decides, stepping away from zero: 2.5 becomes 3 and
			// -2.7 becomes -3.
			if (Integer.parseInt(m.group("k")) > 4)
			{
				if (m.group("w").startsWith ("-"))
					x = x.subtract(BigInteger.ONE);
				else
					x = x.add(BigInteger.ONE);
			}
		}
		else if ((m = pNKomma.matcher(s)).find())
		{
			x = BigInteger.ZERO;
			if (Integer.parseInt(m.group("k")) > 4)
			{
				if (m.group("w").startsWith ("-"))
					x = x.subtract(BigInteger.ONE);
				else
					x = x.add(BigInteger.ONE);
			}
		}
		else if ((m=pGK.matcher (s)).find())
		{
			String M = m.group("m");
			String K = "";
			try { K = m.group("k"); } catch (Exception e) {};
			int e = Integer.parseInt (m.group ("e"));
			// A negative exponent means a magnitude below one, returned as zero.
			if (e < 0)
				return BigInteger.ZERO;
			BigInteger round = BigInteger.ZERO;
			// Fraction digits shift into the integer part. 1.0E10 pads K to ten zeros, giving
			// 10000000000. For 1.23456789E7 the eighth digit 9 is cut off and rounds 12345678 up
			// to 12345679.
			if (K.length() <= e)
				while (K.length() < e)
					K += "0";
			else
			{
				int r = Integer.parseInt (K.substring(e,e+1));
				K = K.substring (0,e);
				if (r > 4)
				{
					round = BigInteger.ONE;
					if (M.startsWith ("-"))
						round = round.negate();
				}
			}
			s = M+K;
			x = new BigInteger (s);
			x = x.add (round);
		}
		return x;
	}
	public static BigInteger DoubleTruncToBigInteger (double d)
	{
		// Same pattern walk as DoubleToBigInteger, but fraction digits are dropped without
		// rounding: 2.9 gives 2, -2.9 gives -2, and 1.23456789E7 gives 12345678.
		String s = ""+d;
		BigInteger x = BigInteger.ZERO;
		Matcher m;
		if ((m = pGanz.matcher(s)).find())
		{
			x = new BigInteger (m.group("w"));
		}
		else if ((m = pKomma.matcher(s)).find())
		{
			x = new BigInteger (m.group("w"));
		}
		else if ((m = pNKomma.matcher(s)).find())
		{
			x = BigInteger.ZERO;
		}
		else if ((m=pGK.matcher (s)).find())
		{
			String M = m.group("m");
			String K = "";
			try { K = m.group("k"); } catch (Exception e) {};
			int e = Integer.parseInt (m.group ("e"));
			if (e < 0)
				return BigInteger.ZERO;
			BigInteger round = BigInteger.ZERO;
			if (K.length() <= e)
				while (K.length() < e)
					K += "0";
			else
			{
				K = K.substring (0,e);
			}
			s = M+K;
			x = new BigInteger (s);
			x = x.add (round);
		}
		return x;
	}
	public static BigInteger roundAbs (BigInteger x, int ziffern)
	{
		if (ziffern <= 0)
			return x;
		return x;
	}
	@Override
	public CalcNumerical roundAbs (int stelle) 
	{
		return new CalcLong (roundAbs (wert, stelle));
	}
	@Override
	public boolean isFloatingPoint(VarHash vars) {
		return false;
	}
	@Override
	public CalcErgebnis setEinheit(RechenEinheitNumeric re, Einheit e, boolean ehforce) 
	{
		// Attaching a unit turns the integer into a double-valued unit result, so exactness beyond
		// double precision is not kept.
		return new CalcDoubleEinheit (this.toDouble (), re, e, ehforce);
	}
	public CalcErgebnis sqrt (CalcLong n)
	{
		// Only the magnitude of the exponent is used for the exact attempt; its sign later decides
		// between the root and its reciprocal.
		long e = n.wert.longValue();
		if (e < 0)
			e = - e;
		if (e == 0)
			throw new RuntimeException ("0-te Wurzel ist nicht berechenbar!!");
		// The double root is nudged by 0.0001 before truncation so that values like
		// 2.9999999999999996 still reach 3, then checked by raising it back to the e-th power. 27
		// with n = 3 gives CalcLong 3, and with n = -3 gives CalcRational 1/3. 10 with n = 2 fails
		// the check (9).
		double d = Math.pow (this.wert.longValue(), 1.0/e);
		long dl = (long)(d + 0.0001);
		long x = 1;
		for (long i = 0; i < e; i++)
			x *= dl;
		if (x == this.wert.longValue())
			if (n.wert.longValue() < 0)
				return new CalcRational (1, dl);
			else
				return new CalcLong (dl);
		// Inexact roots fall back to a double power with the signed exponent, so a negative n
		// gives the reciprocal root.
		return new CalcDouble (Math.pow (this.wert.longValue(), 1.0/n.wert.longValue()));
	}
	// zerlegt x in ret[0]^n * ret[1]
	public static long[] wurzelHerausheben (long x, long n)
	{
		// The sign is removed here and put back only on the remainder ret[1], never on the
		// extracted factor.
		long vz = 1;
		if (x < 0)
		{
			vz = -1;
			x = -x;
		}
		long p;
		long[] ret = new long[2];
		ret[0] = 1;
		ret[1] = 1;
		// i-- retries the same base after a hit, so repeated factors are all taken out. For 72
		// with n = 2: 4 divides (ret[0] = 2, x = 18), then 9 divides (ret[0] = 6, x = 2), and the
		// loop stops when 3^2 exceeds 2, giving [6, 2].
		for (long i = 2; (p=pow (i, n)) <= x; i++)
		{
			if (x % p == 0)
			{
				ret[0] *= i;
				x /= p;
				i--;
			}
		}
		ret[1] = x*vz;
		return ret;
	}

	@Override
	public BigInteger toBigInteger() 
	{
		// Returns the stored BigInteger itself, which is immutable and can be shared.
		return wert;
	}
}

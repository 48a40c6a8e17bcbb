/*
 * Evaluates bitwise and logical operators, fixed-width inversion and two's complement, shifts, BCD
 * digit splitting, parity and block-parity encoding, bit packing, minimum Hamming distance and
 * binary-string output for formula expressions. Each nested class overrides optimize, which first
 * gets its arguments from getArgumentsOptimized. A concrete result is computed only when
 * cp.optmode is at least NUMERIC and the class's own type checks pass; otherwise the class returns
 * toCalcErgebnis(params), which keeps the call unevaluated. AND, OR, XOR and IMP use getBitmode to
 * choose between folding integers bitwise and folding booleans logically. Parity and BlockParity
 * share addParity, which appends one parity bit to each word, and countEinser, which counts set
 * bits.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalcVector;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolVariable;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;

import java.math.BigInteger;
import java.util.Vector;

public class CalculateBitOperators {

	/**
	 * Result of getBitmode: NONE for an empty argument list, BIT when every argument is a
	 * CalcLong, LOGIC when every one is a CalcBoolean, NUMBER when every one is some other
	 * CalcNumerical, and ERROR for any mix or any other type.
	 */
	public static enum BITMODE {
		NONE, BIT, LOGIC, NUMBER, ERROR
	}

	/**
	 * Folds the argument types from left to right. The mode only changes from NONE to the first
	 * argument's kind, or from a kind to ERROR, and ERROR never changes back. Repeating the
	 * current kind hits no switch case and keeps the mode. Example: (CalcLong 3, CalcLong 5) gives
	 * BIT, while (CalcBoolean, CalcLong) goes LOGIC, then ERROR.
	 */
	public static BITMODE getBitmode(CalcErgebnis... ergebnisList) {
		BITMODE ret = BITMODE.NONE;
		for(CalcErgebnis e : ergebnisList) {
			if (e instanceof CalcBoolean) {
				switch (ret) {
				case NONE:
					ret = BITMODE.LOGIC;
					break;
				case BIT:
				case NUMBER:
				case ERROR:
					ret = BITMODE.ERROR;
				}
			}
			else {
				// CalcLong is tested before CalcNumerical, so a value that matches both counts as
				// BIT, not NUMBER.
				if (e instanceof CalcLong) {
					switch (ret) {
					case NONE:
						ret = BITMODE.BIT;
						break;
					case LOGIC:
					case NUMBER:
					case ERROR:
						ret = BITMODE.ERROR;
					}
				}
				else if (e instanceof CalcNumerical) {
					switch (ret) {
					case NONE:
						ret = BITMODE.NUMBER;
						break;
					case BIT:
					case LOGIC:
					case ERROR:
						ret = BITMODE.ERROR;
					}
				}
				else {
					// Any non-numerical argument, such as a string or a symbol, makes the whole
					// list unusable for bit or logic folding.
					ret = BITMODE.ERROR;
				}
			}
		}
		return ret;
	}

	public static class AND extends Calculate.CalculateFunctionEins {
		/**
		 * Bitwise or logical AND over all arguments. Without NUMERIC mode, or when isNumeric
		 * rejects the arguments, the call is returned unevaluated.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
				BITMODE bm = getBitmode(params);

				switch (bm) {
				case BIT:
					BigInteger x = null;
					// The first argument seeds the accumulator and each later one is ANDed in,
					// e.g. 12 and 10 gives 1100 & 1010 = 1000 = 8.
					for (int i = 0; i < params.length; i++) {
						BigInteger y=null;
						y = params[i].toBigInteger();
						if (x != null) {
							x = x.and(y);
						}
						else {
							x = y;
						}
					}
					return new CalcLong(x);

				case LOGIC:
					CalcErgebnis ret = null;
					// With a single boolean argument, that argument itself is returned; a new
					// CalcBoolean is built only from the second argument on.
					for (int i = 0; i < params.length; i++) {
						if (ret != null) {
							ret = new CalcBoolean(ret.toBoolean() && params[i].toBoolean());
						}
						else {
							ret = params[i];
						}

					}
					return ret;

				// Mixed kinds, non-integer numbers and an empty argument list all end in a
				// RuntimeException here rather than staying symbolic.
				case ERROR:
				case NONE:
				case NUMBER:
				default:
					throw new RuntimeException("Bitweise oder logische Operation nicht möglich!");
				}

			}
			else
				return toCalcErgebnis(params);
		}
	}

	public static class OR extends Calculate.CalculateFunctionEins {
		/**
		 * Same scheme as AND with OR: integers 12 and 3 give 1100 | 0011 = 15, and booleans give
		 * true if any argument is true.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
				CalcErgebnis ret = null;
				BITMODE bm = getBitmode(params);

				switch (bm) {
				case BIT:
					BigInteger x = null;
					for (int i = 0; i < params.length; i++) {
						BigInteger y=null;
						y = params[i].toBigInteger();
						if (x != null) {
							x = x.or(y);
						}
						else {
							x = y;
						}
					}
					return new CalcLong(x);

				case LOGIC:
					for (int i = 0; i < params.length; i++) {
						if (ret != null) {
							ret = new CalcBoolean(ret.toBoolean() || params[i].toBoolean());
						}
						else {
							ret = params[i];
						}

					}
					// The logical result leaves the switch through break and is returned after it,
					// while the BIT case returns directly.
					break;

				case ERROR:
				case NONE:
				case NUMBER:
				default:
					throw new RuntimeException("Bitweise oder logische Operation nicht möglich!");
				}
				return ret;

			}
			else
				return toCalcErgebnis(params);
		}
	}

	public static class XOR extends Calculate.CalculateFunctionEins {
		/**
		 * Same scheme with XOR: integers 12 and 10 give 1100 ^ 1010 = 0110 = 6. Booleans are
		 * folded pairwise, so the result is true when an odd number of arguments are true.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
				CalcErgebnis ret = null;
				BITMODE bm = getBitmode(params);

				switch (bm) {
				case BIT:
					BigInteger x = null;
					for (int i = 0; i < params.length; i++) {
						BigInteger y=null;
						y = params[i].toBigInteger();
						if (x != null) {
							x = x.xor(y);
						}
						else {
							x = y;
						}
					}
					return new CalcLong(x);

				case LOGIC:
					for (int i = 0; i < params.length; i++) {
						if (ret != null) {
							ret = new CalcBoolean(ret.toBoolean() ^ params[i].toBoolean());
						}
						else {
							ret = params[i];
						}

					}
					break;

				case ERROR:
				case NONE:
				case NUMBER:
				default:
					throw new RuntimeException("Bitweise oder logische Operation nicht möglich!");
				}
				return ret;

			}
			else
				return toCalcErgebnis(params);
		}
	}

	public static class IMP extends Calculate.CalculateFunctionEins {
		/**
		 * Implication (not a) or b. Exactly two arguments are required, and the count is checked
		 * before the mode, so a wrong count throws even when the expression would otherwise stay
		 * symbolic.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length == 2) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
					CalcErgebnis ret = null;
					BITMODE bm = getBitmode(params);

					switch (bm) {
					case BIT:
						BigInteger x = null;
						for (int i = 0; i < params.length; i++) {
							BigInteger y=null;
							y = params[i].toBigInteger();
							if (x != null) {
								// BigInteger.not is unbounded, so the integer result can be
								// negative: 12 imp 10 is ~12 | 10 = -13 | 10 = -5.
								x = x.not().or(y);
							}
							else {
								x = y;
							}
						}
						return new CalcLong(x);

					case LOGIC:
						for (int i = 0; i < params.length; i++) {
							if (ret != null) {
								// The result is false only when the first value is true and the
								// second is false.
								ret = new CalcBoolean( (!ret.toBoolean()) || params[i].toBoolean());
							}
							else {
								ret = params[i];
							}

						}
						break;

					case ERROR:
					case NONE:
					case NUMBER:
					default:
						throw new RuntimeException("Bitweise oder logische Operation nicht möglich!");
					}
					return ret;

				}
				else
					return toCalcErgebnis(params);
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
		}
	}

	/*
	 * binary coded decimal
	 */
	public static class BCD extends Calculate.CalculateFunctionEins {
		/**
		 * Splits the absolute value of one integer into its decimal digits, most significant
		 * first, and returns them as a vector. For example, 1203 gives (1, 2, 0, 3) and -45 gives
		 * (4, 5).
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);

			if (params.length == 1) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
					// In NUMERIC mode a non-integer argument throws instead of staying symbolic,
					// because the digit split needs an exact integer.
					if (params[0] instanceof CalcLong == false)
						throw new FormelParserException(this, "BCD kann nur aus einer Ganzzahl ermittelt werden!");

					Vector<Integer> ziffern = new Vector<Integer>();
					BigInteger x = params[0].toBigInteger();
					if (x.signum()==-1)
						x=x.negate();

					// Digits are collected least significant first by repeated mod and divide by
					// 10. An input of 0 skips the loop and yields an empty vector.
					while (x.equals(BigInteger.ZERO) == false) {
						ziffern.add(x.mod(BigInteger.valueOf(10)).intValue());
						x = x.divide(BigInteger.valueOf(10));
					}

					CalcLong[] ret = new CalcLong[ziffern.size()];
					for (int i = 0; i < ziffern.size(); i++) {
						// Reading the list backwards puts the most significant digit at index 0.
						ret[i] = new CalcLong(ziffern.get(ziffern.size() - 1 - i));
					}
					return new CalcVector((ret));
				}
				else
					return toCalcErgebnis(params);
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl bei BCD");
		}
	}

	public static class INV8 extends Calculate.CalculateFunctionEins {
		/**
		 * Inverts all bits and keeps only the low 8. For example, 5 gives 255 - 5 = 250, and -1
		 * gives 0, because BigInteger.not of -1 is 0.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length == 1) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
					BigInteger x = params[0].toBigInteger();
					// setBit(8) minus one builds the mask 0xFF. Without the mask, BigInteger.not
					// of a non-negative value would be negative, with unlimited leading ones.
					x = x.not().and(BigInteger.ZERO.setBit(8).subtract(BigInteger.ONE));
					return new CalcLong(x);
				}
				else
					return toCalcErgebnis(params);
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
		}
	}

	public static class INV16 extends Calculate.CalculateFunctionEins {
		/**
		 * Same inversion as INV8 with a 16-bit mask, so 0 gives 65535.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length == 1) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
					BigInteger x = params[0].toBigInteger();
					x = x.not().and(BigInteger.ZERO.setBit(16).subtract(BigInteger.ONE));
					return new CalcLong(x);
				}
				else
					return toCalcErgebnis(params);
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
		}
	}

	public static class INV32 extends Calculate.CalculateFunctionEins {
		/**
		 * Same inversion limited to 32 bits, so 0 gives 4294967295, a value beyond the signed int
		 * range that BigInteger still holds exactly.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length == 1) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
					BigInteger x = params[0].toBigInteger();
					x = x.not().and(BigInteger.ZERO.setBit(32).subtract(BigInteger.ONE));
					return new CalcLong(x);
				}
				else
					return toCalcErgebnis(params);
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
		}
	}

	public static class INV64 extends Calculate.CalculateFunctionEins {
		/**
		 * Same inversion limited to 64 bits. The BigInteger arithmetic keeps 0 -> 2^64 - 1 exact.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length == 1) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
					BigInteger x = params[0].toBigInteger();
					x = x.not().and(BigInteger.ZERO.setBit(64).subtract(BigInteger.ONE));
					return new CalcLong(x);
				}
				else
					return toCalcErgebnis(params);
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
		}
	}

	/*
	 * Komplement bilden mit angegebener Limitierung der Bits (Standard 32)
	 */
	public static class Komplement extends Calculate.CalculateFunctionEins {
		/**
		 * Returns the two's-complement bit pattern of an integer within a width given by the
		 * optional second argument, 32 by default. A negative width is taken as its absolute
		 * value.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length >= 1 && params.length <= 2) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
					long bit = 32;
					if (params.length == 2)
						bit = params[1].toLong();
					if (bit < 0)
						bit = -bit;

					// The width is read before this type check, so in NUMERIC mode a non-integer
					// first value still throws a parser error rather than staying symbolic.
					if (params[0] instanceof CalcLong == false)
						throw new FormelParserException(this, "Komplement ist nur mit Ganzzahlen möglich!");

					BigInteger x = params[0].toBigInteger();
					BigInteger mask = BigInteger.ZERO.setBit((int)bit).subtract(BigInteger.ONE);
					// For a negative value the pattern is built by hand: mask the magnitude, flip
					// all bits within the mask, then add one. With 8 bits, -5 becomes 5, then 5
					// xor 255 = 250, then 251, the 8-bit pattern of -5.
					if (x.signum() == -1) {
						x = x.negate();
						x = x.and(mask);
						x = x.xor(mask);
						x = x.add(BigInteger.ONE);
					}
					else
						x = x.and(mask);
					return new CalcLong(x);

				}
				else
					return toCalcErgebnis(params);
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl");

		}
	}

	/*
	 * shift right
	 */
	public static class SHR extends Calculate.CalculateFunctionEins {
		/**
		 * Shifts an integer right by the second argument, or by 1 when it is missing; 13 shr 2
		 * gives 3. BigInteger.shiftRight rounds toward negative infinity, so -5 shr 1 gives -3,
		 * and a negative count shifts left instead.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length >= 1 && params.length <= 2) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
					int shift = 1;
					if (params.length == 2)
						shift = (int) params[1].toLong();

					// The integer check comes after isNumeric, so a non-integer number throws a
					// plain RuntimeException here.
					if (params[0] instanceof CalcLong == false)
						throw new RuntimeException("Funktion shr ist nur mit Ganzzahlen möglich");
					return new CalcLong(params[0].toBigInteger().shiftRight(shift));

				}
				else
					return toCalcErgebnis(params);
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
		}
	}
	
	/*
	 * shift left
	 */
	public static class SHL extends Calculate.CalculateFunctionEins {
		/**
		 * Shifts left by the second argument, or by 1 when it is missing; 3 shl 4 gives 48. No
		 * bits fall off, because the BigInteger grows as needed, and a negative count shifts
		 * right.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length >= 1 && params.length <= 2) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
					int shift = 1;
					if (params.length == 2)
						shift = (int) params[1].toLong();

					if (params[0] instanceof CalcLong == false)
						throw new RuntimeException("Funktion shl ist nur mit Ganzzahlen möglich");
					return new CalcLong(params[0].toBigInteger().shiftLeft(shift));

				}
				else
					return toCalcErgebnis(params);
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
		}
	}

	
	/**
	 * Counts the set bits with BigInteger.bitCount. For a negative argument, bitCount counts the
	 * bits that differ from the sign bit, that is, the zero bits.
	 */
	private static long countEinser(BigInteger x)
	{
		return x.bitCount();
	}
	
	/* fügt das Parity-Bit zu einem Bitmuster hinzu (als niedrigstes oder höchstes Bit, bei gerader oder ungerader Anzahl) */
	private static BigInteger addParity(BigInteger x,int bitanzahl,int parity)
	{
		// The mode is folded into 0..3 by absolute value and modulo 4, so -1 and 5 both select odd
		// parity in the low bit.
		parity=parity < 0 ? -parity:parity;
		parity=parity%4;
		
		// Bits above bitanzahl are cut off first, so the parity covers exactly the stored word,
		// and every result is bitanzahl + 1 bits wide.
		BigInteger mask1 = BigInteger.ZERO.setBit(bitanzahl).subtract(BigInteger.ONE);
		x=x.and(mask1);
		// Example with x = 1011 and bitanzahl 4 (three ones): mode 0 gives 10111 = 23, mode 1
		// gives 10110 = 22, mode 2 gives 11011 = 27 and mode 3 gives 01011 = 11.
		switch (parity) {
		case 1:
			// ungerade, Parity-Bit als niedrigstes Bit
			return x.shiftLeft(1).add(BigInteger.valueOf((countEinser(x)+1)%2));
		
		// Adding the shifted parity bit has the same effect as setting it, because x was masked
		// below bit bitanzahl and that position is empty.
		case 2:
			// gerade, Parity-Bit als höchstes Bit
			return x.add(BigInteger.valueOf((countEinser(x)+0)%2).shiftLeft(bitanzahl));
		
		case 3:
			// ungerade, Parity-Bit als höchstes Bit
			return x.add(BigInteger.valueOf((countEinser(x)+1)%2).shiftLeft(bitanzahl));
		
		case 0:		
		default:
			// gerade, Parity-Bit als niedrigstes Bit
			return x.shiftLeft(1).add(BigInteger.valueOf((countEinser(x)+0)%2));
		}
	}
	
	/* BlockParity even=0 odd=1 evenhigh=2 oddhigh=3 */
	public static class BlockParity extends Calculate.CalculateFunctionEins {
		/**
		 * Arguments are the mode, the bits per word, the words per block, and then the data. Each
		 * data value becomes a parity-extended word, and after every block a check word of column
		 * parities is appended. All words are packed into one integer, first word highest.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length>=4) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
					boolean auswerten = true;
					int mode=0;

					// The mode may be a number (folded to 0..3 as in addParity), a string name, or
					// a symbol named like one of the four modes. Any other first argument leaves
					// mode 0, even parity in the low bit.
					if (params[0] instanceof CalcLong) {
						mode=(int)params[0].toLong();
						mode=mode<0?-mode:mode;
						mode=mode%4;
					} 
					else if (params[0] instanceof CalcString) {
						String s=((CalcString)params[0]).toStringUnquoted().toLowerCase();
						switch(s) {
						case "even":
							mode=0;
							break;
						case "odd":
							mode=1;
							break;
						case "evenhigh":
							mode=2;
							break;
						case "oddhigh":
							mode=3;
							break;
							default:
								throw new FormelParserException(this,"falscher Parity Mode-Parameter");
						}							
					} 
					else if (params[0] instanceof SymbolVariable) {
						String s=((SymbolVariable)params[0]).toString().toLowerCase();
						switch(s) {
						case "even":
							mode=0;
							break;
						case "odd":
							mode=1;
							break;
						case "evenhigh":
							mode=2;
							break;
						case "oddhigh":
							mode=3;
							break;
							default:
								auswerten=false;
						}							
					}


					
					
					// A non-numerical data argument, or a vector holding something other than
					// integers and strings, keeps the whole call symbolic instead of raising an
					// error.
					for (int i=1;i<params.length;i++)
					{
						if (params[i] instanceof CalcNumerical== false)
							auswerten=false;
						if (params[i] instanceof CalcVector) {
							CalcVector v=(CalcVector)params[i];
							for (int j=0;j<v.getDimension();j++)
								if (v.get(j) instanceof CalcLong== false && v.get(j) instanceof CalcString== false)
									auswerten=false;								
						}
					}
					
					if (auswerten) {
						int bit=8;
						int wort;
						
						// The word width is limited to 1..32 bits and the block length to 2..100
						// words. Both limits are checked only after the type checks above have
						// passed.
						if (params[1] instanceof CalcLong) {
							bit=(int) params[1].toLong();
							if (bit<1 || bit>32)
								throw new FormelParserException(this,"Bitanzahl muss zwischen 1 und 32 sein!!");
						}
						else
							throw new FormelParserException(this,"2.Parameter von parity muss die Bitanzahl sein!!");
						
							wort=2;
						if (params[2] instanceof CalcLong) {
							wort=(int) params[2].toLong();
							if (wort<2 || wort>100)
								throw new FormelParserException(this,"Wortanzahl muss zwischen 2 und 100 sein!!");
						}
						else
							throw new FormelParserException(this,"3.Parameter von parity muss die Wortanzahl sein!!");

						Vector<BigInteger> cw=new Vector<BigInteger>();
						// Data from index 3 on is flattened in order: an integer gives one word, a
						// string gives one word per character code, and a vector gives one word
						// per integer element and per character of its string elements.
						for (int k=3;k<params.length;k++)
						{
							if (params[k] instanceof CalcLong)
								cw.add(addParity(params[k].toBigInteger(), bit, mode));
							else
							if (params[k] instanceof CalcString) {
								for (char c:params[k].toStringUnquoted().toCharArray())										
									cw.add(addParity(BigInteger.valueOf(c), bit, mode));								
							}
							else
							if (params[k] instanceof CalcVector) {
								CalcVector v=(CalcVector)params[k];
								for (int j=0;j<v.getDimension();j++)
								{
									if (v.get(j) instanceof CalcLong)
										cw.add(addParity(v.get(j).toBigInteger(), bit, mode));
									else
										if (v.get(j) instanceof CalcString) {
											for (char c:v.get(j).toStringUnquoted().toCharArray())										
												cw.add(addParity(BigInteger.valueOf(c), bit, mode));								
										}
								}
							}
							else
								throw new FormelParserException(this,"Nur Bitmuster aus ASCii-Zeichen oder Ganzzahlen können bei parity verwendet werden!!");
						}
						
						BigInteger ret=BigInteger.valueOf(0);
						int w=0;
						// After addParity every word is bit + 1 bits wide, so the column mask and
						// every shift use bit + 1.
						BigInteger mask = BigInteger.ZERO.setBit(bit+1).subtract(BigInteger.ONE);
						BigInteger p=BigInteger.ZERO;
						
						/* m berechnen mit Restwörtern */
						int m=((cw.size()/wort)*wort);
						m+=wort*(cw.size()%wort>0?1:0);
						for (int k=0;k<m;k++)
						{
							BigInteger c;
							if (k>=cw.size())
								c=addParity(BigInteger.ZERO, bit, mode);
							else
								c=cw.get(k);
									
							w++;
							// Each word is shifted in behind the previous ones and xored into p,
							// so p holds the even parity of every bit column of the current block.
							ret=ret.shiftLeft(bit+1).add(c);
							p=p.xor(c);
							if (w==wort)
							{
								// In the odd modes every column bit of the check word is inverted
								// through the (bit + 1)-bit mask. Example: mode 0, bit 2, wort 2
								// and data 1, 3 give the words 011 = 3 and 110 = 6 and the check
								// word 3 xor 6 = 101, so the result is 011 110 101 = 245.
								if (mode%2==1)
									p=p.xor(mask);
								ret=ret.shiftLeft(bit+1).add(p);
								w=0;
								p=BigInteger.ZERO;
							}
						}
						// Because m is a multiple of wort, the loop ends with w back at 0; this
						// check guards that invariant.
						if (w!=0)
							throw new FormelParserException(this,"Fehler im Algorithmus des Blockparität!");
						return new CalcLong(ret);
					}
				}
			}
			else 
				throw new FormelParserException(this, "falsche Parameter-Anzahl bei BlockParity");

			// Reached when the mode is below NUMERIC or a check cleared auswerten; the call is
			// then returned unevaluated.
			return toCalcErgebnis(params);
		}
	}
	
	public static class Parity extends Calculate.CalculateFunctionEins {
		/**
		 * Arguments are the mode, the bits per word (1..32) and then the data. Each value is cut
		 * to that many bits, given one parity bit by addParity, and packed into one integer at bit
		 * + 1 bits per word, first value highest. Unlike BlockParity, no check words or padding
		 * are added.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length>=3) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
					boolean auswerten = true;
					int mode=0;

					if (params[0] instanceof CalcLong) {
						mode=(int)params[0].toLong();
						mode=mode<0?-mode:mode;
						mode=mode%4;
					} 
					else if (params[0] instanceof CalcString) {
						String s=((CalcString)params[0]).toStringUnquoted().toLowerCase();
						switch(s) {
						case "even":
							mode=0;
							break;
						case "odd":
							mode=1;
							break;
						case "evenhigh":
							mode=2;
							break;
						case "oddhigh":
							mode=3;
							break;
							default:
								throw new FormelParserException(this,"falscher Parity Mode-Parameter");
						}							
					} 
					else if (params[0] instanceof SymbolVariable) {
						String s=((SymbolVariable)params[0]).toString().toLowerCase();
						switch(s) {
						case "even":
							mode=0;
							break;
						case "odd":
							mode=1;
							break;
						case "evenhigh":
							mode=2;
							break;
						case "oddhigh":
							mode=3;
							break;
							default:
								auswerten=false;
						}							
					}

					// Only the arguments after the mode are type-checked, so the mode may be a
					// symbol or a string while the data must be numerical.
					for (int i=1;i<params.length;i++)
					{
						if (params[i] instanceof CalcNumerical== false)
							auswerten=false;
						if (params[i] instanceof CalcVector) {
							CalcVector v=(CalcVector)params[i];
							for (int j=0;j<v.getDimension();j++)
								if (v.get(j) instanceof CalcLong== false && v.get(j) instanceof CalcString== false)
									auswerten=false;								
						}
					}
					
					if (auswerten) {
						int bit=8;
						if (params[1] instanceof CalcLong) {
							bit=(int) params[1].toLong();
							if (bit<1 || bit>32)
								throw new FormelParserException(this,"Bitanzahl muss zwischen 1 und 32 sein!!");
						}
						else
							throw new FormelParserException(this,"2.Parameter von parity muss die Bitanzahl sein!!");
						
						BigInteger ret=BigInteger.valueOf(0);
						BigInteger mask = BigInteger.ZERO.setBit(bit).subtract(BigInteger.ONE);
						for (int k=2;k<params.length;k++)
						{
							// Example: parity(0, 4, 11, 1). 1011 has three ones and becomes 10111
							// = 23, 0001 becomes 00011 = 3, and the result is 23 * 32 + 3 = 739.
							if (params[k] instanceof CalcLong)
								ret=ret.shiftLeft(bit+1).add(addParity(params[k].toBigInteger().and(mask), bit, mode));
							else
							if (params[k] instanceof CalcString) {
								// Each character contributes its code, masked to bit bits, so a
								// narrow width drops the high bits of each character.
								for (char c:params[k].toStringUnquoted().toCharArray())										
									ret=ret.shiftLeft(bit+1).add(addParity(BigInteger.valueOf(c).and(mask), bit, mode));								
							}
							else
							if (params[k] instanceof CalcVector) {
								CalcVector v=(CalcVector)params[k];
								for (int j=0;j<v.getDimension();j++)
								{
									if (v.get(j) instanceof CalcLong)
										ret=ret.shiftLeft(bit+1).add(addParity(v.get(j).toBigInteger().and(mask), bit, mode));
									else
										if (v.get(j) instanceof CalcString) {
											for (char c:v.get(j).toStringUnquoted().toCharArray())										
												ret=ret.shiftLeft(bit+1).add(addParity(BigInteger.valueOf(c).and(mask), bit, mode));								
										}
								}
							}
							else
								throw new FormelParserException(this,"Nur Bitmuster aus ASCii-Zeichen oder Ganzzahlen können bei parity verwendet werden!!");
						}
						// The result keeps every word, however wide the packed value grows.
						return new CalcLong(ret);
					}
				}
			}
			else 
				throw new FormelParserException(this, "falsche Parameter-Anzahl bei Parity");

			return toCalcErgebnis(params);
		}
	}
	
	/*
	 * setzt Zahlen, Zeichen und Vektoren mit fester Bitanzahl je Wert zu einer Zahl zusammen
	 */
	public static class Code extends Calculate.CalculateFunctionEins {
		/**
		 * The first argument is the width and must be an integer. Every argument, width included,
		 * must pass the numerical check, or the call stays symbolic.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length>=2) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
					boolean auswerten = true;

					for (int i=0;i<params.length;i++)
					{
						if (params[i] instanceof CalcNumerical== false)
							auswerten=false;
						if (params[i] instanceof CalcVector) {
							CalcVector v=(CalcVector)params[i];
							for (int j=0;j<v.getDimension();j++)
								if (v.get(j) instanceof CalcLong== false && v.get(j) instanceof CalcString== false)
									auswerten=false;								
						}
					}
					
					if (auswerten) {
						int bit=8;
						// The width may be 1..1024 bits. Each value is masked to it, so wider
						// values lose their high bits.
						if (params[0] instanceof CalcLong) {
							bit=(int) params[0].toLong();
							if (bit<1 || bit>1024)
								throw new FormelParserException(this,"Bitanzahl muss zwischen 1 und 1024 sein!!");
						}
						else
							throw new FormelParserException(this,"1.Parameter von code muss die Bitanzahl sein!!");
						
						BigInteger ret=BigInteger.valueOf(0);
						BigInteger mask = BigInteger.ZERO.setBit(bit).subtract(BigInteger.ONE);
						// Values are cut to bit bits and packed with the first value highest:
						// code(4, 1, 2, 3) gives 0x123 = 291. The packed result keeps all its
						// bits, even though bit may be up to 1024.
						for (int k=1;k<params.length;k++)
						{
							if (params[k] instanceof CalcLong)
								ret=ret.shiftLeft(bit).add(params[k].toBigInteger().and(mask));
							else
							if (params[k] instanceof CalcString) {
								// Strings are split into character codes, e.g. code(8, "AB") gives
								// 0x4142 = 16706.
								for (char c:params[k].toStringUnquoted().toCharArray())										
									ret=ret.shiftLeft(bit).add(BigInteger.valueOf(c).and(mask));								
							}
							else
							if (params[k] instanceof CalcVector) {
								CalcVector v=(CalcVector)params[k];
								for (int j=0;j<v.getDimension();j++)
								{
									if (v.get(j) instanceof CalcLong)
										ret=ret.shiftLeft(bit).add(v.get(j).toBigInteger().and(mask));
									else
										if (v.get(j) instanceof CalcString) {
											for (char c:v.get(j).toStringUnquoted().toCharArray())										
												ret=ret.shiftLeft(bit).add(BigInteger.valueOf(c).and(mask));								
										}
								}
							}
							else
								throw new FormelParserException(this,"Nur Bitmuster aus ASCii-Zeichen oder Ganzzahlen können bei parity verwendet werden!!");
						}
						return new CalcLong(ret);
					}
				}
			}
			else 
				throw new FormelParserException(this, "falsche Parameter-Anzahl bei Parity");

			return toCalcErgebnis(params);
		}
	}
	
	
	public static class Hamming extends Calculate.CalculateFunctionEins {
		/**
		 * Returns the smallest Hamming distance over all pairs of code words. Every argument,
		 * including the first, is a code word, and vectors are flattened into their elements.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length>=2) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
					boolean auswerten = true;

					for (int i=0;i<params.length;i++)
					{
						// Non-numerical arguments keep the call symbolic, but numerical values
						// that are not integers throw below.
						if (params[i] instanceof CalcNumerical== false)
							auswerten=false;
						if (params[i] instanceof CalcVector) {
							CalcVector v=(CalcVector)params[i];
							for (int j=0;j<v.getDimension();j++)
								if (v.get(j) instanceof CalcNumerical== false)
									auswerten=false;								
						}
					}
					
					if (auswerten) {
						Vector<BigInteger> cw=new Vector<BigInteger>();
						for (int k=0;k<params.length;k++)
						{
							if (params[k] instanceof CalcLong)
								cw.add(params[k].toBigInteger());
							else
							if (params[k] instanceof CalcVector) {
								CalcVector v=(CalcVector)params[k];
								for (int j=0;j<v.getDimension();j++)
								{
									if (v.get(j) instanceof CalcLong)
										cw.add(v.get(j).toBigInteger());
									else
										throw new FormelParserException(this,"Der Hammingabstand kann nur von Codes aus Ganzzahlen gebildet werden!!");
								}
							}
							else
								throw new FormelParserException(this,"Der Hammingabstand kann nur von Codes aus Ganzzahlen gebildet werden!!");
						}
						
						// kleinster Abstand aller Codewort-Paare
						long ha=1000000000000000000l;
						// Each pair is compared once through the bit count of its xor: 5 (101) and
						// 3 (011) differ in 110, distance 2, and for 0, 3 and 5 every pair differs
						// in 2 bits, so the result is 2. ha starts at 10^18, so the first pair
						// always replaces it.
						for (int i=0;i<cw.size()-1;i++)
							for (int j=i+1;j<cw.size();j++)
							{
								long h = countEinser(cw.get(i).xor(cw.get(j)));
								if (h<ha)
									ha=h;
							}
						return new CalcLong(ha);
					}
				}
			}
			else 
				throw new FormelParserException(this, "falsche Parameter-Anzahl bei hamming");
			return toCalcErgebnis(params);
		}
	}
	


	/* Bitmuster als Zeichenkette aus 0 und 1 mit angegebener Bitanzahl */
	public static class BitStream extends Calculate.CalculateFunctionEins {
		/**
		 * Takes an integer and a width, and returns the width-bit two's-complement pattern as a
		 * string of 0 and 1. It uses the same masking as Komplement, and a negative width counts
		 * as its absolute value; for example, -1 at width 4 becomes 1, 14, 15, and then "1111".
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length==2) {
				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && isNumeric(params)) {
					long bit=params[1].toLong();
					if (bit < 0)
						bit = -bit;

					if (params[0] instanceof CalcLong == false)
						throw new FormelParserException(this, "bitstream ist nur mit Ganzzahlen möglich!");

					BigInteger x = params[0].toBigInteger();
					BigInteger mask = BigInteger.ZERO.setBit((int)bit).subtract(BigInteger.ONE);
					if (x.signum() == -1) {
						x = x.negate();
						x = x.and(mask);
						x = x.xor(mask);
						x = x.add(BigInteger.ONE);
					}
					else
						x = x.and(mask);
				
					CalcLong ret=new CalcLong(x);
					// The first two characters of toBinaryString are dropped and the rest is
					// left-padded with zeros up to the width, so a three-character remainder at
					// width 8 gets five leading zeros.
					String s=ret.toBinaryString().substring(2);
					while (s.length()<bit)
						s="0"+s;
					
					return new CalcString(s);
				}
				else
					return toCalcErgebnis(params);				
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl bei bitstream");
		}
	}

	
}

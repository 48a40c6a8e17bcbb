/*
 * Collects static helpers for reading and writing numbers as text. Regex building blocks and
 * precompiled patterns recognise real, rational, prefixed-integer, complex and constant tokens at
 * the start of a string, and leave the unparsed tail in a named group rest. Parsers read
 * SI-prefixed values, bracketed arrays and resistor colour codes. doubleToString formats doubles
 * under a PrintPrecision mode, get snaps values onto a series of mantissas, and there are relative
 * rounding, tolerant comparisons and a reversible escape scheme for strings. The only shared
 * mutable setting is the public PRINTPREC, which caps the digits in doubleToString and sets the
 * default tolerance of equals, lessEquals and greaterEquals.
 */
package daten.math;

import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.ZielEinheit;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Werte
{

	/**
	 * Global cap on significant digits in the relative modes of doubleToString, and the exponent
	 * of the default tolerance 10^-PRINTPREC in equals; changing it affects every caller at once.
	 */
	public static int PRINTPREC = 14;

	/**
	 * Body of a character class shared by stdASCiiChars and stdNotASCiiChars, so the two classes
	 * stay exact complements whenever this list changes.
	 */
	private static String stdASCiiCharsList = "a-zA-Z0-9\\s\\+\\-_\\*\\/\\.\\,\\:\\#!§\\$\\%\\&\\(\\)\\[\\]\\{\\}\\'";
	public static String stdASCiiChars = "[" + (stdASCiiCharsList) + "]";
	public static String stdNotASCiiChars = "[^" + (stdASCiiCharsList) + "]";

	/**
	 * Optional plus or minus followed by optional spaces; being a capturing group, it shifts the
	 * numbering of later unnamed groups, so the patterns below read their results by name.
	 */
	public static final String VZ = "([\\+\\-]\\s*)?";

	/**
	 * Unsigned decimal with optional digits before the point and an optional exponent, with spaces
	 * allowed around the e; the exponent branch is tried first so '1.5e3' is not cut at '1.5'. A
	 * number ending in a point, such as '3.', is not matched whole.
	 */
	public static final String zahl = "((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))";
	/**
	 * Like zahl, but the branch without an exponent requires a decimal point, so a plain integer
	 * such as '12' does not match; only literals with a point or an exponent qualify.
	 */
	public static final String GKzahl = "((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.\\d+))";

	/**
	 * Unit token: either any text in single quotes or a word starting with a letter, $ or €; EHL
	 * additionally allows ° and % in the word.
	 */
	public static final String EH = "(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*))";
	public static final String EHL = "(('[^']*')|([a-zA-Z\\$€°\\%]+[a-zA-Z0-9\\$€°\\%]*))";

	public static final String wertPatternN = "[1-9]\\d*";
	public static final String wertPatternLong = "[+-]?\\d+";

	/**
	 * The patterns ending in Ovz carry no sign, while wertPatternDouble adds an optional one; a
	 * comma or a point is accepted as the decimal separator, and the Exp variant makes the
	 * exponent mandatory.
	 */
	public static final String wertPatternDoubleOvz = "\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?";
	public static final String wertPatternDoubleExpOvz = "\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)";
	public static final String wertPatternDouble = "[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?";
	/**
	 * Unsigned complex literal as alternatives: b*i, i*b, a±i*b, a±b*i, polar r*e^(...) with or
	 * without parentheses and with an optional degree sign, r arg phi, or a bare number; the bare
	 * number is the last alternative, so the longer forms are tried first.
	 */
	public static final String wertPatternComplexOvz = "((" + (zahl) + "\\s*\\*?[ij])|([ij]\\s*\\*?" + (zahl)
			+ ")|(" + (zahl) + "\\s*[+-]\\s*[ij]\\s*\\*?" + (zahl) + ")|(" + (zahl) + "\\s*[+-]\\s*" + (zahl)
			+ "\\s*\\*?[ij])|(" + (zahl) + "\\s*\\*\\s*e\\^\\s*[+\\-]?\\([+\\-]?\\s*[ij]?\\*?\\s*" + (VZ)
			+ (zahl) + "\\s*°?\\s*\\*?[ij]?\\s*\\))|(" + (zahl) + "\\s*\\*\\s*e\\^\\s*[+\\-]?\\s*[ij]?\\s*" + (zahl)
			+ "\\s*°?\\s*[ij]?\\s*)|(" + (zahl) + "\\s*arg((\\(\\s*" + (VZ) + (zahl) + "\\s*°?\\s*\\))|(\\s*"
			+ (zahl) + "\\s*°?\\s*)))|" + (zahl) + ")";
	/**
	 * Loose prefilter only: a digit followed by any mix of characters that occur in complex
	 * notation, without checking structure.
	 */
	public static final String wertPatternComplexOvz1 = "\\d+[\\s\\d\\.argijexpE\\(\\)\\^\\*\\-\\+]*";
	public static final String wertPatternComplex = "[+-]?" + wertPatternComplexOvz;

	/**
	 * Bracketed list of signed reals separated by optional commas and spaces; the matrix pattern
	 * nests this list one level deeper.
	 */
	public static final String wertPatternListe = "\\[((" + (wertPatternDouble) + ")\\,?\\s*)+\\]";
	public static final String wertPatternMatrix = "\\[(\\[((" + (wertPatternDouble) + ")\\,?\\s*)+\\]\\,?\\s*)+\\]";

	public static final String wertPatternVar = "[a-zA-Z][a-zA-Z_0-9]*";

	public static final String wertPatternEinheit = "(('[^']*')|([a-zA-Z\\$€°\\%]+[a-zA-Z0-9\\$€°\\%]*))";

	/**
	 * Named wrappers, so a caller can tell which alternative matched by testing the groups val,
	 * cval, list or matr.
	 */
	public static final String wertPatternDoubleVal = "(?<val>" + wertPatternDouble + ")";
	public static final String wertPatternComplexVal = "(?<cval>" + wertPatternComplex + ")";
	public static final String wertPatternListeVal = "(?<list>" + wertPatternListe + ")";
	public static final String wertPatternMatrixVal = "(?<matr>" + wertPatternMatrix + ")";
	public static final Pattern P_HatVorzeichen = Pattern.compile("^[\\+\\-].*$");

	/**
	 * Cartesian complex with mandatory signs on both parts and an optional unit after each number,
	 * real part first or imaginary part first. The indices 1 to 4 on im and i, and 1 and 2 on re
	 * and VR, keep group names unique across the alternatives. rest captures everything after the
	 * number.
	 */
	public static final String PatternComplexKartEH ="((("+VR( 1 )+ReE( 1 )+")"+VI( 1 )+"(((?<i1>[ij])\\s*\\*\\s*"+ImE( 1 )+")|("+ImE( 2 )+"\\s*\\*?\\s*(?<i2>[ij]))))|("+VI( 2 )+"(((?<i3>[ij])\\s*\\*\\s*"+ImE( 3 )+")|("+ImE( 4 )+"\\s*\\*?\\s*(?<i4>[ij])))("+VR( 2 )+ReE( 2 )+")))(?<rest>.+)?";
	public static final Pattern P_ComplexKartEH = Pattern.compile("^"+PatternComplexKartEH+"$");
	/**
	 * Variant in which the imaginary unit letter follows its sign directly, with no coefficient,
	 * and an optional unit may follow the letter, e.g. '+3 -j'.
	 */
	public static final Pattern P_ComplexKart = Pattern.compile("^((("+VR( 1 )+ReE( 1 )+")"+VI( 1 )+"(?<i1>[ij])\\s*(?<ehim1>"+EHL+")?\\s*)|("+VI( 2 )+"(?<i2>[ij])\\s*(?<ehim2>"+EHL+")?\\s*("+VR( 2 )+ReE( 2 )+")))(?<rest>.+)?$");
	/**
	 * Pure imaginary written as i*number. rest must be empty or start with a non-digit, so
	 * backtracking cannot split 'j*25' into the number 2 and the rest 5.
	 */
	public static final Pattern P_ComplexImagIZ = Pattern.compile("^(?<vz>" + VZ + ")(?<i>[ij])\\s*\\*\\s*(?<zahl>"
			+ (zahl) + ")(?<rest>([^\\d]+.*$)|$)");
	/**
	 * number*i; rest must not begin with a letter or digit, so an i or j that starts a longer word
	 * is not taken as the imaginary unit.
	 */
	public static final Pattern P_ComplexImagZI = Pattern.compile(
			"^(?<zahl>" + (VZ) + (zahl) + ")\\s*\\*\\s*(?<i>[ij])(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	/**
	 * Only a sign and the unit letter, e.g. '-j', with rest again barred from starting with a
	 * letter or digit.
	 */
	public static final Pattern P_ComplexImag = Pattern
			.compile("^(?<vz>" + (VZ) + ")(?<i>[ij])(?<rest>((([^a-zA-Z\\d]+.*)$)|$))");
	/**
	 * The P_2... patterns read polar form abs*e^(i*arg) or exp(...) in eight layouts: i before or
	 * after the angle, with or without parentheses, and the unit either mandatory after the
	 * exponential or optional directly after abs; grad captures a degree sign on the angle.
	 */
	public static final Pattern P_2eWinkeljEHKl = Pattern.compile(
			"^(?<abs>" + (VZ) + (zahl) + ")\\s*\\*?\\s*((e\\s*\\^)|exp)\\s*\\(\\s*(?<i>[ij])\\s*\\*?\\s*(?<arg>" + (VZ) + (zahl)
					+ ")(?<grad>°)?\\s*\\)\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))\\s*(?<rest>.*)$");
	public static final Pattern P_2ejWinkelEHKl = Pattern.compile(
			"^(?<abs>" + (VZ) + (zahl) + ")\\s*\\*?\\s*((e\\s*\\^)|exp)\\s*\\(\\s*(?<arg>" + (VZ) + (zahl)
					+ ")(?<grad>°)?\\s*\\*?\\s*(?<i>[ij])\\s*\\)\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))\\s*(?<rest>.*)$");
	public static final Pattern P_2ejWinkelEH = Pattern.compile(
			"^(?<abs>" + (VZ) + (zahl) + ")\\s*\\*?\\s*((e\\s*\\^)|exp)\\s*(?<i>[ij])\\s*(?<arg>" + (VZ)
					+ (zahl) + ")(?<grad>°)?\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))(?<rest>.*)$");
	public static final Pattern P_2eWinkeljEH = Pattern.compile(
			"^(?<abs>" + (VZ) + (zahl) + ")\\s*\\*?\\s*((e\\s*\\^)|exp)\\s*(?<arg>" + (VZ) + (zahl)
					+ ")(?<grad>°)?\\s*\\*?\\s*(?<i>[ij])\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))(?<rest>.*)$");
	public static final Pattern P_2EHejWinkelKl = Pattern.compile(
			"^(?<abs>" + (VZ) + (zahl) + ")\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))?\\s*\\*?\\s*((e\\s*\\^)|exp)\\s*\\(\\s*(?<i>[ij])\\s*\\*?\\s*(?<arg>" + (VZ)
					+ (zahl) + ")(?<grad>°)?\\s*\\)(?<rest>.*)$");
	public static final Pattern P_2EHeWinkeljKl = Pattern.compile(
			"^(?<abs>" + (VZ) + (zahl) + ")\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))?\\s*\\*?\\s*((e\\s*\\^)|exp)\\s*\\(\\s*(?<arg>" + (VZ) + (zahl)
					+ ")(?<grad>°)?\\s*\\*?\\s*(?<i>[ij])\\s*\\)(?<rest>.*)$");
	public static final Pattern P_2EHejWinkel = Pattern.compile(
			"^(?<abs>" + (VZ) + (zahl) + ")\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))?\\s*\\*?\\s*((e\\s*\\^)|exp)\\s*(?<i>[ij])\\s*(?<arg>" + (VZ)
					+ (zahl) + ")(?<grad>°)?\\s*(?<rest>.*)$");
	public static final Pattern P_2EHeWinkelj = Pattern.compile(
			"^(?<abs>" + (VZ) + (zahl) + ")\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))?\\s*\\*?\\s*((e\\s*\\^)|exp)\\s*(?<arg>" + (VZ) + (zahl)
					+ ")(?<grad>°)?\\s*(?<i>[ij])\\s*(?<rest>.*)$");
	/**
	 * Same shape as P_ComplexImagIZ, with the sign in the separate group vz.
	 */
	public static final Pattern P_ComplexjZ = Pattern.compile(
			"^(?<vz>" + (VZ) + ")(?<i>[ij])\\s*\\*\\s*(?<zahl>" + (zahl) + ")(?<rest>([^\\d]+.*$)|$)");
	/**
	 * Same as P_ComplexImagZI but the multiplication sign is optional, so '3j' also matches.
	 */
	public static final Pattern P_ComplexZj = Pattern.compile(
			"^(?<zahl>" + (VZ) + (zahl) + ")\\s*\\*?\\s*(?<i>[ij])(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	/**
	 * Signed, parenthesised cartesian complex such as '-(1+2j) V': the outer sign goes to vz, the
	 * sign of the first inner part is optional, and a unit after the closing parenthesis lands in
	 * eh.
	 */
	public static final Pattern P_ComplexKartEHKl = Pattern.compile(
		"^(?<vz>" + (VZ) + "\\s*)\\(\\s*((((" + (VR( 1 )) + ")?" + (Re( 1 )) + ")"+ (VI(
	    1 )) + "(((?<i1>[ij])\\s*\\*\\s*" + (Im( 1 )) + ")|(" + (Im( 2 )) + "\\*?\\s*(?<i2>[ij]))))"+"|((" + (VI(
	    2 )) + ")?(((?<i3>[ij])\\s*\\*\\s*" + (Im( 3 )) + ")|(" + (Im( 4 )) + "\\*?\\s*(?<i4>[ij]))\\s*)" + (VR(
	    2 )) + (Re( 2 )) + "))\\)" + "\\s*(?<eh>" + (EHL) + ")?(?<rest>.*)$");
	/**
	 * Parenthesised form whose imaginary part is a bare unit letter with no coefficient, e.g.
	 * '(2-j)'.
	 */
	public static final Pattern P_ComplexKartEHKloIm = Pattern.compile(
			"^(?<vz>" + (VZ) + "\\s*)\\(\\s*((((" + (VR( 1 )) + ")?" + (Re( 1 )) + ")" + (VI( 1 )) + "(?<i1>[ij]))|((" + (VI(
			    2 )) + ")?(?<i2>[ij])" + (VR( 2 )) + (Re( 2 )) + "))\\s*\\)" + "\\s*(?<eh>" + (EHL) + ")?(?<rest>.*)$");
	/**
	 * The arg patterns read magnitude, the word arg and an angle. VZ variants allow a sign on the
	 * magnitude, ArgKl variants put the angle in parentheses, and KlComplex variants wrap the
	 * whole expression, with P_KlComplexArgVZ requiring a leading '+'. EH variants take an
	 * optional unit before arg instead of a mandatory one after the angle.
	 */
	public static final Pattern P_ComplexArgVZ = Pattern
			.compile("^(?<abs>" + (VZ) + (zahl) + ")\\s*arg\\s*(?<arg>" + (VZ) + (zahl)
					+ ")(?<grad>°)?\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))(?<rest>.*)$");
	public static final Pattern P_ComplexArg = Pattern
			.compile("^(?<abs>" + (zahl) + ")\\s*arg\\s*(?<arg>" + (VZ) + (zahl) + ")(?<grad>°)?\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))(?<rest>.*)$");
	public static final Pattern P_KlComplexArgVZ = Pattern
			.compile("^\\+\\s*\\((?<abs>" + (VZ) + (zahl) + ")\\s*arg\\s*(?<arg>" + (VZ) + (zahl)
					+ ")(?<grad>°)?\\s*\\)\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))(?<rest>.*)$");
	public static final Pattern P_KlComplexArg = Pattern.compile("^\\((?<abs>" + (VZ) + (zahl) + ")\\s*arg\\s*(?<arg>" + (VZ)
			+ (zahl) + ")(?<grad>°)?\\s*\\)\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))(?<rest>.*)$");
	public static final Pattern P_ComplexArgKlVZ = Pattern
			.compile("^(?<abs>" + (VZ) + (zahl) + ")\\s*arg\\s*\\(\\s*(?<arg>" + (VZ) + (zahl)
					+ ")(?<grad>°)?\\s*\\)\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))(?<rest>.*)$");
	public static final Pattern P_ComplexArgKl = Pattern
			.compile("^(?<abs>" + (zahl) + ")\\s*arg\\s*\\(\\s*(?<arg>" + (VZ) + (zahl)
					+ ")(?<grad>°)?\\s*\\)\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))(?<rest>.*)$");
	public static final Pattern P_ComplexEHArgVZ = Pattern
			.compile("^(?<abs>" + (VZ) + zahl + ")\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))?\\s*arg\\s*(?<arg>"
					+ (VZ) + (zahl) + ")\\s*(?<grad>°)?(?<rest>.*)$");
	public static final Pattern P_ComplexEHArg = Pattern
			.compile("^(?<abs>" + (zahl) + ")\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))?\\s*arg\\s*(?<arg>"
					+ (VZ) + (zahl) + ")\\s*(?<grad>°)?(?<rest>.*)$");
	public static final Pattern P_ComplexEHArgKlVZ = Pattern
			.compile("^(?<abs>" + (VZ) + zahl + ")\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))?\\s*arg\\s*\\(" + "\\s*"
					+ "(?<arg>" + (VZ) + (zahl) + ")(?<grad>°)?" + "\\s*\\)(?<rest>.*)$");
	public static final Pattern P_ComplexEHArgKl = Pattern
			.compile("^(?<abs>" + (zahl) + ")\\s*(?<eh>(('[^']*')|([a-zA-Z\\$€]+[a-zA-Z0-9\\$€]*)))?\\s*arg\\s*\\(" + "\\s*" + "(?<arg>"
					+ (VZ) + (zahl) + ")(?<grad>°)?" + "\\s*\\)(?<rest>.*)$");

	/**
	 * Constants %pi, %e and %i: the P_4 patterns need a number before the constant, while the
	 * others allow at most a sign, leaving zahl empty or holding only that sign; rest must not
	 * continue the word.
	 */
	public static final Pattern P_4ProzPiVZ = Pattern
			.compile("^(?<zahl>" + (VZ) + (zahl) + ")\\s*\\%pi(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	public static final Pattern P_4ProzPi = Pattern
			.compile("^(?<zahl>" + (zahl) + ")\\s*\\%pi(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	public static final Pattern P_4ProzEVZ = Pattern
			.compile("^(?<zahl>" + (VZ) + (zahl) + ")\\s*\\%e(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	public static final Pattern P_4ProzE = Pattern
			.compile("^(?<zahl>" + (zahl) + ")\\s*\\%e(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	public static final Pattern P_4ProzIVZ = Pattern
			.compile("^(?<zahl>" + (VZ) + (zahl) + ")\\s*\\s*\\%i(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	public static final Pattern P_4ProzI = Pattern
			.compile("^(?<zahl>" + (zahl) + ")\\s*\\s*\\%i(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	public static final Pattern P_ProzPiVZ = Pattern
			.compile("^(?<zahl>" + (VZ) + ")\\s*\\%pi(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	public static final Pattern P_ProzPi = Pattern
			.compile("^(?<zahl>)\\s*\\%pi(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	public static final Pattern P_ProzEVZ = Pattern
			.compile("^(?<zahl>" + (VZ) + ")\\s*\\%e(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	public static final Pattern P_ProzE = Pattern.compile("^(?<zahl>)\\s*\\%e(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	public static final Pattern P_ProzIVZ = Pattern
			.compile("^(?<zahl>" + (VZ) + ")\\s*\\%i(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	public static final Pattern P_ProzI = Pattern
			.compile("^(?<zahl>)\\s*\\%i(?<rest>([^a-zA-Z\\d]+.*$)|$)");
	/**
	 * %i at the very start with nothing before it.
	 */
	public static final Pattern P_ProzIoV = Pattern.compile("^\\%i(?<rest>((([^a-zA-Z\\d]+.*)$)|$))");
	public static final Pattern P_GKVZ = Pattern.compile("^(?<zahl>" + (VZ) + (GKzahl) + ")(?<rest>[^\\d]*.*)$");
	public static final Pattern P_GK = Pattern.compile("^(?<zahl>" + (GKzahl) + ")(?<rest>[^\\d]*.*)$");
	/**
	 * Fraction z/n with an optional sign on numerator and denominator, spaces allowed around the
	 * slash.
	 */
	public static final Pattern P_RationalVZ = Pattern
			.compile("^(?<z>" + (VZ) + "\\d+)\\s*\\/\\s*(?<n>" + (VZ) + "\\d+)(?<rest>[^\\d]*.*)$");
	public static final Pattern P_Rational =
			Pattern.compile("^(?<z>\\d+)\\s*\\/\\s*(?<n>\\d+)(?<rest>[^\\d]*.*)$");
	/**
	 * Integer literal with prefix 0x, 0b, 0o, or a leading zero followed by more digits; a lone
	 * '0' does not match.
	 */
	public static final Pattern P_LongVZ =
			Pattern.compile("^(?<zahl>" + (VZ) + "((0x[a-fA-F\\d]+)|(0b\\d+)|(0o\\d+)|(0\\d+)))(?<rest>[^a-fA-F\\d\\.]*.*)$");
	public static final Pattern P_Long = Pattern.compile("^(?<zahl>((0x[a-fA-F\\d]+)|(0b\\d+)|(0o\\d+)|(0\\d+)))(?<rest>[^a-fA-F\\d\\.]*.*)$");
	public static final Pattern P_GZVZ = Pattern.compile("^(?<zahl>" + (VZ) + "\\d+)(?<rest>[^\\d]*.*)$");
	public static final Pattern P_GZ = Pattern.compile("^(?<zahl>\\d+)(?<rest>[^\\d]*.*)$");

	/**
	 * Named sign group for a real part; the index makes the name unique when the same piece occurs
	 * in several alternatives, since Java rejects duplicate group names within one pattern.
	 */
	public static final String VR( int i )
	{
		return "(?<VR" + i + ">[\\+\\-])\\s*";
	}

	/**
	 * Named sign group for an imaginary part, indexed for the same reason as VR.
	 */
	public static final String VI( int i )
	{
		return "(?<VI" + i + ">[\\+\\-])\\s*";
	}

	/**
	 * Real part with an optional unit in group ehre plus the index; Re is the same without the
	 * unit.
	 */
	public static final String ReE( int i )
	{
		return "(?<re" + i + ">" + zahl + ")\\s*(?<ehre" + i + ">" + ((EHL)) + ")?\\s*";
	}

	public static final String Re( int i )
	{
		return "(?<re" + i + ">" + zahl + ")\\s*";
	}

	/**
	 * Imaginary coefficient with an optional unit in group ehim plus the index; Im omits the unit.
	 */
	public static final String ImE( int i )
	{
		return "(?<im" + i + ">" + zahl + ")\\s*(?<ehim" + i + ">" + ((EHL)) + ")?\\s*";
	}

	public static final String Im( int i )
	{
		return "(?<im" + i + ">" + zahl + ")\\s*";
	}

	/**
	 * Reads a number with at most one trailing SI prefix letter: '4.7k' gives 4.7 * 1e3 = 4700.0,
	 * and '2,5m' gives 0.0025 once the comma has become a point. Any input the pattern rejects, or
	 * that Double.parseDouble cannot read, yields 0, so a result of 0 does not distinguish zero
	 * from an error.
	 */
	public static double parseWert( String s )
	{
		// Group 1 accepts signs and digits in any order, so text like '1-2' passes here and is
		// only rejected by parseDouble; group 2 is anchored at the end, so '4.7kV' does not match
		// at all.
		final Pattern p = Pattern.compile("^([\\+\\-\\d]*\\.?\\d*(?:[eE][\\+\\-]?\\d+)?)([cdmunpfazyhkMGTPEZY]?)$");
		s = s.replace(",", ".");
		final Matcher m = p.matcher(s);
		if (m.find())
		{
			double f = 1;
			final MatchResult r = m.toMatchResult();
			final String F = r.group(2);
			// An empty prefix group leaves the factor at 1.
			if (F.length() == 1)
				switch (F.charAt(0))
				{
					case 'y':
						f = 1e-24;
						break;
					case 'z':
						f = 1e-21;
						break;
					case 'a':
						f = 1e-18;
						break;// Trillionstel
					case 'f':
						f = 1e-15;
						break;
					case 'p':
						f = 1e-12;
						break;// Billionstel
					case 'n':
						f = 1e-9;
						break;// Milliardstel
					case 'u':
						f = 1e-6;
						break;// Millionstel
					case 'm':
						f = 1e-3;
						break;// Tausendstel
					case 'd':
						f = 1e-1;
						break;// Zehntel
					case 'c':
						f = 1e-2;
						break;// Hundertstel
					case 'h':
						f = 1e+2;
						break;// Hundert
					case 'k':
						f = 1e+3;
						break;// Tausend
					case 'M':
						f = 1e+6;
						break;// Million
					case 'G':
						f = 1e+9;
						break;// Milliarde
					case 'T':
						f = 1e+12;
						break;// Billion
					case 'P':
						f = 1e+15;
						break;
					case 'E':
						f = 1e+18;
						break;// Trillion
					case 'Z':
						f = 1e+21;
						break;
					case 'Y':
						f = 1e+24;
						break;
				}
			try
			{
				String w = r.group(1);
				w = w.replaceAll("\\s", "");
				final double d = Double.parseDouble(w);
				return d * f;
			} catch (final NumberFormatException nfe)
			{
			}
		}
		// Reached on no match and on a NumberFormatException.
		return 0;
	}

	/**
	 * Parses '[1, 2.5, 3]' into {1.0, 2.5, 3.0}. The brackets are mandatory, elements are split
	 * only on commas and trimmed, and a malformed element throws NumberFormatException. '[]'
	 * splits into one empty element and therefore throws as well.
	 */
	public static double[] parsedoubleArray( String s )
	{
		s = s.trim();
		if (s.startsWith("[") && s.endsWith("]"))
		{
			s = s.substring(1, s.length() - 1);
			final String[] sa = s.split(",");
			final double[] ret = new double[sa.length];
			for (int i = 0; i < sa.length; i++)
				ret[i] = Double.parseDouble(sa[i].trim());
			return ret;
		}
		throw new RuntimeException("String kann nicht in ein Feld von double-Werten geparste werden.");
	}

	/**
	 * Same scheme as parsedoubleArray; here, and in parselongArray, values outside the target
	 * range also throw NumberFormatException.
	 */
	public static int[] parseintArray( String s )
	{
		s = s.trim();
		if (s.startsWith("[") && s.endsWith("]"))
		{
			s = s.substring(1, s.length() - 1);
			final String[] sa = s.split(",");
			final int[] ret = new int[sa.length];
			for (int i = 0; i < sa.length; i++)
				ret[i] = Integer.parseInt(sa[i].trim());
			return ret;
		}
		throw new RuntimeException("String kann nicht in ein Feld von int-Werten geparste werden.");
	}

	public static long[] parselongArray( String s )
	{
		s = s.trim();
		if (s.startsWith("[") && s.endsWith("]"))
		{
			s = s.substring(1, s.length() - 1);
			final String[] sa = s.split(",");
			final long[] ret = new long[sa.length];
			for (int i = 0; i < sa.length; i++)
				ret[i] = Long.parseLong(sa[i].trim());
			return ret;
		}
		throw new RuntimeException("String kann nicht in ein Feld von long-Werten geparste werden.");
	}

	public static String doubleToString( double d )
	{
		final PrintPrecision printPrec = new PrintPrecision();
		return doubleToString(d, printPrec, false);
	}

	/**
	 * Formats d under printPrec.mode and printPrec.stellen, as plain text or as LaTeX when tex is
	 * set. Infinity and NaN get fixed spellings; then mode and digit count are normalised, BRUCH,
	 * GANZ, ABS and ABSFIX return through their own paths, and the remaining modes share one
	 * rounding step. That step yields the digits Z and the decimal exponent pot, from which either
	 * the positional layout or the mantissa-exponent layout is built.
	 */
	public static String doubleToString( double d, final PrintPrecision printPrec, final boolean tex )
	{
		if (d == Double.POSITIVE_INFINITY)
			return tex ? "\\infty " : "%Infinity";
		if (d == Double.NEGATIVE_INFINITY)
			return tex ? "-\\infty " : "%NegativeInfinity";
		if (Double.isNaN(d))
			return tex ? "\\mathrm{NaN} " : "%NaN";
		// NORMAL and NONE switch to EXP when the magnitude is above 1e5 or below 1e-4, except that
		// magnitudes up to 1e-199 keep their mode.
		PrintPrecision.PRECISIONMODE mode =
				(printPrec.mode == PrintPrecision.PRECISIONMODE.NORMAL
						|| printPrec.mode == PrintPrecision.PRECISIONMODE.NONE)
								&& (Math.abs(d) > 100000 || Math.abs(d) < 0.0001) && Math.abs(d) > 1e-199
										? PrintPrecision.PRECISIONMODE.EXP
										: printPrec.mode;
		int stellen = printPrec.stellen;
		// stellen 0 means the default: the absolute modes round to whole numbers, and every other
		// mode uses PRINTPREC digits.
		if (stellen == 0)
		{
			if (mode == PrintPrecision.PRECISIONMODE.ABS || mode == PrintPrecision.PRECISIONMODE.ABSFIX)
				mode = PrintPrecision.PRECISIONMODE.GANZ;
			else
				stellen = PRINTPREC;
		}
		// Negative digit counts give whole-number output.
		if (stellen < 0)
		{
			stellen = 0;
			mode = PrintPrecision.PRECISIONMODE.GANZ;
		}
		// Only the non-absolute modes are capped at PRINTPREC; ABS and ABSFIX may ask for more
		// decimals.
		if (stellen > PRINTPREC && (mode != PrintPrecision.PRECISIONMODE.ABS
				&& mode != PrintPrecision.PRECISIONMODE.ABSFIX))
			stellen = PRINTPREC;

		// Fraction output: d is scaled by N = 10^stellen and rounded half away from zero. For d =
		// 0.75 and stellen 2, Z = 75 and N = 100; that CalcRational is passed to kuerzen and the
		// returned value is printed. More than 10 digits, or a scaled value of magnitude 1e15 or
		// more, falls back to NORMAL.
		if (mode == PrintPrecision.PRECISIONMODE.BRUCH)
			if (stellen <= 10)
			{
				long N = 1;
				for (int i = 0; i < stellen; i++)
					N *= 10;
				final double d1 = d * N + (d < 0 ? -0.5 : 0.5);
				if (d1 <= -1e15 || d1 >= 1e15)
				{
					// Zaehler zu gross fuer eine exakte Darstellung (double hat 53 Bit Mantisse)
					mode = PrintPrecision.PRECISIONMODE.NORMAL;
				} else
				{
					final long Z = (long) d1;
					final CalcRational rat = new CalcRational(Z, N);
					final CalcNumerical r = rat.kuerzen(new CalcParams(ZielEinheit.OPTMODE.NUMERIC
							, CalcParams.CALCMODE.MAXIMA));
					return tex ? r.toTex(printPrec) : r.toString(printPrec);
				}
			} else
				mode = PrintPrecision.PRECISIONMODE.NORMAL;

		// NONE falls through into the BRUCH branch and so continues as NORMAL with PRINTPREC
		// digits.
		switch (mode)
		{
			case NONE:
				stellen = PRINTPREC;
			case BRUCH:
				mode = PrintPrecision.PRECISIONMODE.NORMAL;
				break;
			case NORMAL:
			case REL:
			case RELFIX:
			case EXP:
			case EXPFIX:
			case POT:
			case POTFIX:
			case DEZ:
			case DEZFIX:
				break;
			case GANZ:
			{
				return doubleToStringGanz(d);
			}
			case ABS:
			{
				return doubleToStringAbs(d, stellen, false);
			}
			case ABSFIX:
			{
				return doubleToStringAbs(d, stellen, true);
			}
			// Modes not listed use Java's default double text.
			default:
				return d + "";
		}
		// Magnitudes below 1e-200 print as '0', except RELFIX, EXPFIX and POTFIX with more than
		// one digit, which pad zeros: stellen 4 gives '0.000'.
		if (Math.abs(d) < 1e-200)
		{
			if (!((mode == PrintPrecision.PRECISIONMODE.RELFIX || mode == PrintPrecision.PRECISIONMODE.EXPFIX
					|| mode == PrintPrecision.PRECISIONMODE.POTFIX) && stellen > 1))
				return "0";
			String ret = "0.";
			for (int i = 1; i < stellen; i++)
				ret += "0";
			return ret;
		}
		final String vz = d < 0 ? "-" : "";
		// st1 is floor(log10 |d|); the +1000 offset makes the int cast truncate correctly for
		// negative logarithms. Half a unit of the last kept digit is added, and st1 is recomputed
		// because rounding can carry into the next decade. For 9.96 with stellen 2: st1 0, dr
		// 10.01, new st1 1, pot 0, Z 10, printed '10'; without the recomputation Z would have
		// three digits.
		int st1 = (int) (Math.log10(Math.abs(d)) + 1000) - 1000;
		final int st2 = st1 - stellen;
		final double dr = Math.abs(d) + 5 * Math.pow(10, st2);
		st1 = (int) (Math.log10(dr) + 1000) - 1000;
		final int st3 = st1 - stellen;
		int pot = st3 + 1;
		// Z holds stellen significant digits and d is about Z * 10^pot.
		final long Z = (long) (dr * Math.pow(10, -pot));

		// NORMAL continues in the REL layout.
		if (mode == PrintPrecision.PRECISIONMODE.NORMAL)
		{
			if (pot > 0)
				mode = PrintPrecision.PRECISIONMODE.POT;
			if (-pot > stellen + 1)
				mode = PrintPrecision.PRECISIONMODE.POT;
			mode = PrintPrecision.PRECISIONMODE.REL;
		}
		if (mode == PrintPrecision.PRECISIONMODE.REL || mode == PrintPrecision.PRECISIONMODE.RELFIX)
		{
			// Exponents above PRINTPREC, or far enough below zero that long runs of leading zeros
			// would be needed, move to the power layout while keeping a FIX variant as FIX.
			if (pot > PRINTPREC || pot < -PRINTPREC - stellen)
			{
				if (mode == PrintPrecision.PRECISIONMODE.RELFIX)
				{
					mode = PrintPrecision.PRECISIONMODE.POTFIX;
				} else
					mode = PrintPrecision.PRECISIONMODE.POT;
			} else
			{
				// Positional layout: positive pot appends zeros, and negative pot places the
				// point. For pi with stellen 3: Z 314, pot -2, and since 2 < 3 the point goes
				// after the first digit, giving '3.14'.
				String ret = Z + "";
				if (pot > 0)
				{
					for (int i = 0; i < pot; i++)
						ret += "0";
					return vz + ret;
				} else if (pot == 0)
					return vz + ret;
				else if (-pot < (stellen + 0))
				{
					ret = ret.substring(0, (stellen + pot)) + "." + ret.substring(stellen + pot);
				} else if (-pot == (stellen + 0))
					ret = "0." + ret;
				else
				{
					// The point lies left of all digits, so zeros are prepended: Z 12, stellen 2
					// and pot -4 give '0012', then '0.0012'.
					for (int i = 0; i < -pot - stellen; i++)
						ret = "0" + ret;
					ret = "0." + ret;
				}
				// REL strips trailing zeros and a bare point; RELFIX keeps exactly stellen digits.
				if (mode == PrintPrecision.PRECISIONMODE.REL)
				{
					while (ret.endsWith("0"))
						ret = ret.substring(0, ret.length() - 1);
					if (ret.endsWith("."))
						ret = ret.substring(0, ret.length() - 1);
				}
				return vz + ret;
			}
		}

		// Mantissa-exponent layout with one digit before the point. For 123456 with stellen 3: Z
		// 123, pot 3 becomes 5, and the text is '1.23'.
		pot = pot + stellen - 1;
		String ret = Z + "";
		ret = ret.substring(0, 1) + "." + ret.substring(1);
		// Trailing zeros are dropped for EXP and POT, and for EXPFIX and POTFIX only when stellen
		// was left at its default of 0.
		if (mode == PrintPrecision.PRECISIONMODE.EXP || mode == PrintPrecision.PRECISIONMODE.POT
				|| (mode == PrintPrecision.PRECISIONMODE.EXPFIX && printPrec.stellen == 0)
				|| (mode == PrintPrecision.PRECISIONMODE.POTFIX && printPrec.stellen == 0))
		{
			while (ret.endsWith("0"))
				ret = ret.substring(0, ret.length() - 1);
			if (ret.endsWith("."))
				ret = ret.substring(0, ret.length() - 1);
		}

		// An exponent of 0 is omitted except in the EXP and POT families.
		if (pot != 0 || mode == PrintPrecision.PRECISIONMODE.EXP || mode == PrintPrecision.PRECISIONMODE.EXPFIX
				|| mode == PrintPrecision.PRECISIONMODE.POT || mode == PrintPrecision.PRECISIONMODE.POTFIX)
		{
			// In TeX a negative exponent is written with a text minus after a thin space, and EXP
			// puts a thin space before a non-negative exponent.
			final String spot = tex ? pot >= 0
					? mode == PrintPrecision.PRECISIONMODE.EXP || mode == PrintPrecision.PRECISIONMODE.EXPFIX
							? "\\," + pot
							: pot + ""
					: "\\,\\text{-}" + (-pot) : pot + "";
			// EXP appends 'E' and POT appends '*10^', giving '1.23E5' or '1.23*10^5' in plain
			// text.
			if (mode == PrintPrecision.PRECISIONMODE.EXP || mode == PrintPrecision.PRECISIONMODE.EXPFIX)
				ret += tex ? "{\\small E}" + spot : "E" + spot;
			else
				ret += tex ? "\\cdot " + "10^{" + spot + "}" : "*10^" + spot;
		}
		return vz + ret;
	}

	/**
	 * Whole-number output through CalcLong.DoubleTruncToBigInteger; BigInteger has no size limit,
	 * so large magnitudes print without an exponent.
	 */
	private static String doubleToStringGanz( double d )
	{
		final BigInteger l = CalcLong.DoubleTruncToBigInteger(d);
		return l + "";
	}

	/**
	 * Fixed number of decimals: d * 10^ziffern is converted by CalcLong.DoubleToBigInteger,
	 * zero-padded to at least ziffern+1 digits, and a point is inserted ziffern places from the
	 * right. For 0.05 with 3 decimals: 50, then '0050', then '0.050', shortened to '0.05' unless
	 * fix is set.
	 */
	private static String doubleToStringAbs( double d, final int ziffern, final boolean fix )
	{
		// Negative values recurse on the magnitude, so the padding logic only sees non-negative
		// numbers.
		if (d < 0)
			return "-" + doubleToStringAbs(-d, ziffern, fix);
		if (ziffern <= 0)
			return doubleToStringGanz(d);
		final BigInteger st = CalcLong.DoubleToBigInteger(d * Math.pow(10, ziffern));
		String ret = st + "";
		while (ret.length() < ziffern + 1)
			ret = "0" + ret;
		ret = ret.substring(0, ret.length() - ziffern) + "." + ret.substring(ret.length() - ziffern, ret.length());
		if (!fix)
		{
			while (ret.endsWith("0"))
				ret = ret.substring(0, ret.length() - 1);
			if (ret.endsWith("."))
				ret = ret.substring(0, ret.length() - 1);
			return ret;
		}
		return ret;
	}

	/**
	 * Snaps w onto a mantissa series that repeats in every decade: richtung < 0 picks the series
	 * value at or below |w|, > 0 the one at or above, and 0 the nearer one. Signs are mirrored,
	 * and 0 and +infinity return unchanged. For getWert(5, E6), 5 lies between 4.7 and 6.8; the
	 * ratio test picks 4.7, while getAuf would give 6.8. An empty series throws for nonzero finite
	 * w.
	 */
	public static double get( double w, final int richtung, final double... reihe )
	{
		if (w < 0)
			return -get(-w, richtung, reihe);
		if (w == 0)
			return w;
		final double[] Rx = new double[reihe.length];
		for (int i = 0; i < reihe.length; i++)
			Rx[i] = Math.abs(reihe[i]);
		Arrays.sort(Rx);
		if (w == Double.POSITIVE_INFINITY)
			return w;
		int e = 0;
		while (w > Rx[Rx.length - 1])
		{
			w /= 10;
			e++;
		}
		while (w < Rx[0])
		{
			w *= 10;
			e--;
		}
		double[] R = new double[Rx.length + 1];
		for (int i = 0; i < Rx.length; i++)
			R[i] = Rx[i];
		// An extra entry one decade above the smallest closes the gap between the largest value
		// and the next decade, so a w just below 10 can snap up; E6 gains 10 after 6.8. If the
		// series already ends on that value, the copy without the extra entry is used.
		R[Rx.length] = R[0] * 10;
		// hier ist es notwendig auf jeden Fall mindestens eine zusätzliche Dekade einzufügen!
		while (R[Rx.length] < R[Rx.length - 1])
			R[Rx.length] *= 10;
		if (R[Rx.length] == R[Rx.length - 1])
			R = Rx;
		boolean log = false;
		// A series whose first three entries step by nearly the same ratio counts as logarithmic,
		// and the nearer neighbour is then chosen by ratio rather than difference: for E6, 1.5/1
		// and 2.2/1.5 differ by about 0.033, which is below 0.04.
		if (R.length > 2 && Math.abs((R[2] / R[1] - R[1] / R[0])) < 0.04)
			log = true;
		double left = 0;
		double right = 0;
		for (int i = 0; i < R.length - 1; i++)
		{
			if (w == R[i])
			{
				left = R[i];
				right = left;
			}
			if (R[i] < w && w < R[i + 1])
			{
				left = R[i];
				right = R[i + 1];
			}
		}
		if (w == R[R.length - 1])
		{
			left = R[R.length - 1];
			right = left;
		}
		double ret;
		// left or right stays 0 only when no bracketing pair was found, and then the scaled w is
		// kept.
		if (left == 0 || right == 0)
			ret = w;
		else
		{
			if (richtung < 0)
				ret = left;
			else if (richtung > 0)
				ret = right;
			else
			{
				if (log)
				{
					if (Math.abs(w / left) < Math.abs(right / w))
						ret = left;
					else
						ret = right;
				} else
				{
					if (Math.abs(w - left) < Math.abs(right - w))
						ret = left;
					else
						ret = right;
				}
			}
		}
		return ret * Math.pow(10, e);
	}

	/**
	 * Always the series value at or below the magnitude, so negative w rounds toward zero.
	 */
	public static double getAbrunden( final double w, final double... R )
	{
		return get(w, -1, R);
	}

	/**
	 * Always the series value at or above the magnitude.
	 */
	public static double getAuf( final double w, final double... R )
	{
		return get(w, 1, R);
	}

	/**
	 * Nearest series value, compared by ratio or by difference as decided in get.
	 */
	public static double getWert( final double w, final double... R )
	{
		return get(w, 0, R);
	}

	/**
	 * Engineering notation with an SI prefix: w is rounded to four significant digits, the
	 * exponent is lowered to a multiple of three while the mantissa is scaled up, and then
	 * corrected so the mantissa lies between 1 and 1000. 4700 gives ' 4.7k', because %6.3f pads to
	 * six characters. Exponents outside -18 to 18 are written as 'e' plus the exponent, and zero
	 * or magnitudes below 1e-50 print as ' 0'.
	 */
	public static String w2s( final double w )
	{
		String s = "";
		final double ee = Math.log10(Math.abs(w));
		int e = (int) ee;
		// The int cast of log10 truncates toward zero: for 0.0047, e is -2 and m = round(470)/1000
		// = 0.47; the loop then lowers e to -3 and raises m to 4.7.
		double m = ((int) (Math.round(w / Math.pow(10, e - 3)))) / 1000.0;
		while (e % 3 != 0)
		{
			e--;
			m *= 10;
		}
		if (Math.abs(m) < 1)
		{
			e -= 3;
			m *= 1000;
		}
		if (Math.abs(m) > 1000)
		{
			e += 3;
			m /= 1000;
		}
		if (ee < -50)
		{
			m = 0;
			e = 0;
		}
		switch (e)
		{
			case (-18):
				s = "a";
				break;
			case (-15):
				s = "f";
				break;
			case (-12):
				s = "p";
				break;
			case (-9):
				s = "n";
				break;
			case (-6):
				s = "u";
				break;
			case (-3):
				s = "m";
				break;
			case (0):
				s = "";
				break;
			case (3):
				s = "k";
				break;
			case (6):
				s = "M";
				break;
			case (9):
				s = "G";
				break;
			case (12):
				s = "T";
				break;
			case (15):
				s = "P";
				break;
			case (18):
				s = "E";
				break;
			default:
				s = "e" + e;
				break;
		}
		String sz = String.format("%6.3f", m);
		// String.format uses the default locale, which may write a decimal comma.
		sz = sz.replaceAll("\\,", "\\.");
		while (sz.length() > 0 && sz.charAt(sz.length() - 1) == '0')
			sz = sz.substring(0, sz.length() - 1);
		if (sz.charAt(sz.length() - 1) == '.')
			sz = sz.substring(0, sz.length() - 1);
		return sz + s;
	}

	/**
	 * Decimal exponent of the prefix letter in the first character. Letters without a case here,
	 * such as 'h', 'd', 'c' or 'z', give 0, and an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static int getMult( final String s )
	{
		int x;
		switch (s.charAt(0))
		{
			case ('a'):
				x = -18;
				break;
			case ('f'):
				x = -15;
				break;
			case ('p'):
				x = -12;
				break;
			case ('n'):
				x = -9;
				break;
			case ('u'):
				x = -6;
				break;
			case ('m'):
				x = -3;
				break;
			case ('k'):
				x = 3;
				break;
			case ('M'):
				x = 6;
				break;
			case ('G'):
				x = 9;
				break;
			case ('T'):
				x = 12;
				break;
			case ('P'):
				x = 15;
				break;
			case ('E'):
				x = 18;
				break;
			default:
				x = 0;
				break;
		}
		return x;
	}

	/**
	 * Same computation as w2s, but the mantissa text goes to ret[0] and the prefix to ret[1], so a
	 * unit can be placed between them.
	 */
	public static String[] w2sE( final double w )
	{
		final String[] ret = new String[2];
		final double ee = Math.log10(Math.abs(w));
		int e = (int) ee;
		double m = ((int) (Math.round(w / Math.pow(10, e - 3)))) / 1000.0;
		while (e % 3 != 0)
		{
			e--;
			m *= 10;
		}
		if (Math.abs(m) < 1)
		{
			e -= 3;
			m *= 1000;
		}
		if (Math.abs(m) > 1000)
		{
			e += 3;
			m /= 1000;
		}
		if (ee < -50)
		{
			m = 0;
			e = 0;
		}
		switch (e)
		{
			case (-18):
				ret[1] = "a";
				break;
			case (-15):
				ret[1] = "f";
				break;
			case (-12):
				ret[1] = "p";
				break;
			case (-9):
				ret[1] = "n";
				break;
			case (-6):
				ret[1] = "u";
				break;
			case (-3):
				ret[1] = "m";
				break;
			case (0):
				ret[1] = "";
				break;
			case (3):
				ret[1] = "k";
				break;
			case (6):
				ret[1] = "M";
				break;
			case (9):
				ret[1] = "G";
				break;
			case (12):
				ret[1] = "T";
				break;
			case (15):
				ret[1] = "P";
				break;
			case (18):
				ret[1] = "E";
				break;
			default:
				ret[1] = "e" + e;
				break;
		}
		ret[0] = String.format("%6.3f", m);
		ret[0] = ret[0].replaceAll("\\,", "\\.");
		while (ret[0].length() > 0 && ret[0].charAt(ret[0].length() - 1) == '0')
			ret[0] = ret[0].substring(0, ret[0].length() - 1);
		if (ret[0].charAt(ret[0].length() - 1) == '.')
			ret[0] = ret[0].substring(0, ret[0].length() - 1);
		return ret;
	}

	/**
	 * Uses the caller-chosen prefix ZE instead of the automatic one: 4700 with 'k' gives m = 4.7,
	 * which is formatted by CalcDouble.toString, and ZE is returned unchanged. An unknown prefix
	 * scales by 1.
	 */
	public static String[] w2sZE( final double w, final String ZE )
	{
		final String[] ret = new String[2];
		final int e = getMult(ZE);
		final double m = w / Math.pow(10, e);
		ret[0] = new CalcDouble(m).toString();
		ret[0] = ret[0].replaceAll("\\,", "\\.");
		ret[1] = ZE;
		while (ret[0].length() > 0 && ret[0].charAt(ret[0].length() - 1) == '0')
			ret[0] = ret[0].substring(0, ret[0].length() - 1);
		if (ret[0].charAt(ret[0].length() - 1) == '.')
			ret[0] = ret[0].substring(0, ret[0].length() - 1);
		return ret;
	}

	public static String w2s( final double w, final String einheit )
	{
		return w2s(w) + einheit;
	}

	/**
	 * Accepts Java double syntax after all whitespace is removed, so 'NaN', 'Infinity' and '1e3'
	 * count, while a decimal comma does not; null gives false through the caught
	 * NullPointerException.
	 */
	public static boolean isDouble( final String s )
	{
		try
		{
			Double.parseDouble(s.replaceAll("\\s", ""));
			if (s.length() <= 0)
				return false;
			return true;
		} catch (NullPointerException | NumberFormatException nf)
		{
		}
		return false;
	}

	/**
	 * No whitespace is removed here, so ' 1' is rejected, as are values outside the int range.
	 */
	public static boolean isInt( final String s )
	{
		try
		{
			Integer.parseInt(s);
			if (s.length() <= 0)
				return false;
			return true;
		} catch (NullPointerException | NumberFormatException nf)
		{
		}
		return false;
	}

	/**
	 * Always two decimals with a point, whatever the default locale: 3.14159 gives '3.14' and 12
	 * gives '12.00'; DecimalFormat rounds HALF_EVEN by default.
	 */
	public static String format2Komma( final double d )
	{
		final DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		dfs.setDecimalSeparator('.');
		final DecimalFormat f = new DecimalFormat("#0.00", dfs);
		return f.format(d);
	}

	/**
	 * Each row is one naming scheme and each column one ring value: columns 0 to 9 are the digit
	 * colours, and 10 and 11 stand for the multipliers 10^-1 and 10^-2 in farbCode and
	 * parseFarbCode. The same word can appear in several rows, and parseFarbCode takes the first
	 * row that contains it.
	 */
	public static String[][] colorName =
	{
			{ "schwarz", "braun", "rot", "orange", "gelb", "grün", "blau", "violett", "grau", "weiss", "silber", "gold" },
			{ "swz", "brn", "rot", "ora", "gel", "grn", "bla", "vlt", "gra", "wei", "sil", "gol" },
			{ "sw", "br", "rt", "or", "ge", "gn", "bl", "vt", "gr", "ws", "si", "gd" },
			{ "bk", "br", "rd", "or", "ye", "gn", "bl", "mg", "gr", "wt", "si", "gd" },
			{ "blk", "brn", "red", "ora", "yel", "grn", "blu", "mag", "gre", "wht", "sil", "gol" },
			{ "black", "brown", "red", "orange", "yellow", "green", "blue", "magenta", "grey", "white", "silver",
					"gold" },
			{ "schwz", "braun", "rot", "orange", "gelb", "gruen", "blau", "violet", "grau", "weiß", "silber", "gold" },
	};

	/**
	 * The D arrays are ascending mantissas within one decade, usable as the reihe argument of get
	 * and its wrappers.
	 */
	public static double[] D2 =
	{ 1, 5 };
	public static double[] D3 =
	{ 1, 2, 5 };
	public static double[] D4 =
	{ 1, 2, 4, 8 };
	public static double[] D10 =
	{ 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	public static double[] D20 =
	{ 1, 1.5, 2, 2.5, 3, 3.5, 4, 4.5, 5, 5.5, 6, 6.5, 7, 7.5, 8, 8.5, 9, 9.5 };
	public static double[] D40 =
	{ 1, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.7, 1.8, 1.9, 2, 2.1, 2.2, 2.3, 2.4, 2.5, 2.6, 2.8, 3, 3.2, 3.4, 3.5, 3.6, 3.8,
			4, 4.5, 5, 5.5, 6, 6.5, 7, 7.5, 8, 8.5, 9, 9.5 };

	/**
	 * E3 to E48 hold the E-series preferred values, again one decade long.
	 */
	public static double[] E3 =
	{ 1, 2.2, 4.7 };
	public static double[] E6 =
	{ 1, 1.5, 2.2, 3.3, 4.7, 6.8 };
	public static double[] E12 =
	{ 1, 1.2, 1.5, 1.8, 2.2, 2.7, 3.3, 3.9, 4.7, 5.6, 6.8, 8.2 };
	public static double[] E24 =
	{ 1, 1.1, 1.2, 1.3, 1.5, 1.6, 1.8, 2.0, 2.2, 2.4, 2.7, 3.0, 3.3, 3.6, 3.9, 4.3, 4.7, 5.1, 5.6, 6.2, 6.8, 7.5, 8.2,
			9.1 };
	public static double[] E48 =
	{ 1, 1.05, 1.1, 1.15, 1.21, 1.27, 1.33, 1.4, 1.47, 1.54, 1.62, 1.69, 1.78, 1.87, 1.96, 2.05, 2.15, 2.26, 2.37, 2.49,
			2.61, 2.74, 2.87, 3.01, 3.16, 3.32, 3.48, 3.65, 3.83, 4.02, 4.22, 4.42, 4.64, 4.87, 5.11, 5.36, 5.62, 5.90,
			6.19, 6.49, 6.81, 7.15, 7.5, 7.87, 8.25, 8.66, 9.09, 9.53 };

	/**
	 * Rounds x to ringe-1 significant digits and lowers potenz so that mantissa * 10^potenz
	 * approximates x. For x = 4700 and ringe 4: potenz 3, mantissa round(470) = 470, potenz 3 - 2
	 * = 1, which gives 'gelb,violett,schwarz,braun' in mode 0.
	 */
	public static String farbCode( final double x, int ringe, final int mode )
	{
		/*
		 * Erstelle einen Farbcode, der beschreibt wie der Widerstand mit ringe Strichen
		 * und der gewünschten Farbcodierung aussieht
		 */
		if (x < 0.01)
			throw new RuntimeException("Farbcode für kleiner als 0.01 ist nicht definiert!!");
		// The ring count is clamped to the range 3 to 8.
		if (ringe < 3)
			ringe = 3;
		if (ringe > 8)
			ringe = 8;
		// The small offset keeps a log10 result lying just below an integer from dropping a whole
		// decade.
		long potenz = (long) Math.floor(Math.log10(x) + 1e-13);
		long mantisse = (long) ((x * Math.pow(10, ringe - 2 - potenz)) + (0.5));
		potenz -= ringe - 2;
		// Rounding can carry into one extra digit, e.g. 9.996 with ringe 3 gives 100 with potenz
		// -1; one digit is then dropped, giving 10 with potenz 0.
		if (mantisse >= Math.pow(10, ringe - 1) - 0.01)
		{
			mantisse /= 10;
			potenz++;
		}
		if (potenz < -2)
			throw new RuntimeException("Farbcode für kleiner als 10^-2 ist nicht definiert!!");

		String code = "";
		if (mode > 5 || mode < 0)
			throw new RuntimeException("Mode für Farbcode falsch!");
		// Digits are taken from the least significant end and prepended, so the text reads most
		// significant first; mantissa is at least 10^(ringe-2), so at least one digit is always
		// produced.
		while (mantisse > 0)
		{
			final int z = (int) (mantisse % 10);
			mantisse /= 10;
			if (code.length() == 0)
				code = colorName[mode][z];
			else
				code = colorName[mode][z] + "," + code;
		}
		if (potenz > 9)
			throw new RuntimeException("Farbcode für größer als 10^9 ist nicht definiert!!");
		code += ",";
		// Multiplier ring: exponents -1 and -2 use columns 10 and 11, and exponents 0 to 9 use the
		// digit colours directly.
		switch ((int) potenz)
		{
			case -2:
				code += colorName[mode][11];
				break;
			case -1:
				code += colorName[mode][10];
				break;
			default:
				code += colorName[mode][(int) potenz];
				break;
		}
		return code;
	}

	/**
	 * Inverse of farbCode. It maps each word to its column in the first row containing it, reads
	 * all rings but the last as decimal digits, and reads the last ring as the exponent. 'gelb
	 * violett schwarz braun' gives 470 * 10^1 = 4700. A single word, an unknown word, or a digit
	 * ring whose column is 10 or 11 throws.
	 */
	public static double parseFarbCode( final String s )
	{
		Vector<Integer> ringe = new Vector<>();
		boolean ok = true;
		String sx;
		// Input is lowercased and split on hyphen, comma, point, semicolon or whitespace, with
		// surrounding spaces absorbed.
		final String[] sp = s.toLowerCase().split("\\s*[\\-\\,\\.\\;\\s]\\s*");
		if (sp.length > 1)
		{
			for (final String element : sp)
			{
				sx = element;
				boolean found = false;
				for (int i = 0; i < colorName.length; i++)
				{
					for (int j = 0; j < colorName[i].length; j++)
						if (colorName[i][j].equals(sx))
						{
							ringe.add(j);
							j = colorName[i].length - 1;
							i = colorName.length - 1;
							found = true;
						}
				}
				if (!found)
					ok = false;
			}
			double ret = 0;
			if (ringe.size() == sp.length)
			{
				for (int i = 0; i < ringe.size() - 1; i++)
				{
					if (ringe.get(i) >= 0 && ringe.get(i) <= 9)
					{
						ret = ret * 10 + ringe.get(i);
					} else
						ok = false;
				}
				// In the last ring, column 10 means exponent -1 and column 11 means exponent -2.
				int pot = ringe.get(ringe.size() - 1);
				if (pot == 10)
					pot = -1;
				if (pot == 11)
					pot = -2;
				if (pot >= -2 && pot <= 9)
					ret = ret * Math.pow(10, pot);
				else
					ok = false;
			}
			if (ok)
				return ret;
		}
		throw new RuntimeException(
				"Der String " + s + " konnte nicht als Widerstandsfarbcode geparst werden!");
	}

	/**
	 * Rounds half away from zero to ziffern significant digits: for 3.14159 with ziffern 3, fs is
	 * 1, f is 10^-2, n is 314.159, m is 314, and the result is 3.14. Zero returns unchanged.
	 */
	public static double roundRel( double x, final int ziffern )
	{
		final int vz = x < 0 ? -1 : 1;
		x = x < 0 ? -x : x;
		if (x == 0)
			return x;
		// fs is floor(log10 x) + 1; the +1000 offset makes the truncating cast work for negative
		// logarithms.
		final int fs = (int) (Math.log10(x) + 1000) + -999;
		final double f = Math.pow(10, fs - ziffern);
		final double n = x / f;
		// Quotients above 1e18 would not fit a long, so x is returned unrounded.
		if (n > 1e18)
			return x * vz;
		final long m = (long) (n + 0.5);
		return m * f * vz;
	}

	/**
	 * Rounds half away from zero to a multiple of 10^stelle: 1234.5 with stelle 2 gives 1200, and
	 * 3.14159 with stelle -2 gives about 3.14.
	 */
	public static double roundAbs( double x, final int stelle )
	{
		final int vz = x < 0 ? -1 : 1;
		x = x < 0 ? -x : x;
		final double f = Math.pow(10, stelle);
		final double n = x / f;
		if (n > 1e18)
			return x * vz;
		final long m = (long) (n + 0.5);
		return m * f * vz;
	}

	/**
	 * The long cast truncates toward zero, so negative non-integers come out one too high and are
	 * corrected: -2.5 gives -2, then -3. Values beyond the long range saturate in the cast.
	 */
	public static long floor( final double x )
	{
		final long f = (long) x;
		if (f > x)
			return f - 1;
		return f;
	}

	public static long trunc( final double x )
	{
		final long f = (long) x;
		return f;
	}

	/**
	 * Halves round upward: 2.5 gives 3, and -2.5 gives -2.
	 */
	public static long round( final double x )
	{
		return floor(x + 0.5);
	}

	public static long ceiling( final double x )
	{
		final long f = floor(x);
		if (f == x)
			return f;
		return f + 1;
	}

	/**
	 * Relative comparison: the difference divided by the larger magnitude must be below
	 * |schranke|. 1.0 and 1.0000001 with 1e-6 differ by about 1e-7 relatively and count as equal.
	 * The exact check first handles two zeros, where the division would be 0/0. A nonzero value
	 * never equals 0 unless |schranke| exceeds 1.
	 */
	public static boolean equals( double x1, double x2, final double schranke )
	{
		if (x1 == x2)
			return true;
		if (Math.abs(x1 - x2) / Math.max(Math.abs(x1), Math.abs(x2)) < Math.abs(schranke))
			return true;
		return false;
	}

	/**
	 * With the initial PRINTPREC of 14, the tolerance is 1e-14.
	 */
	public static boolean equals( final double x1, final double x2 )
	{
		return equals(x1, x2, (Math.pow(10, -PRINTPREC)));
	}

	/**
	 * Strictly less, or equal within the relative tolerance; greaterEquals mirrors this.
	 */
	public static boolean lessEquals( final double x1, final double x2, final double schranke )
	{
		if (x1 < x2 || equals(x1, x2, schranke))
			return true;
		return false;
	}

	public static boolean lessEquals( final double x1, final double x2 )
	{
		if (x1 < x2 || equals(x1, x2))
			return true;
		return false;
	}

	public static boolean greaterEquals( final double x1, final double x2, final double schranke )
	{
		if (x1 > x2 || equals(x1, x2, schranke))
			return true;
		return false;
	}

	public static boolean greaterEquals( final double x1, final double x2 )
	{
		if (x1 > x2 || equals(x1, x2))
			return true;
		return false;
	}

	/**
	 * Escapes s: letters, digits and space stay as they are, a backslash becomes \b, a newline
	 * becomes \n, and every other char becomes a backslash plus its decimal code padded to five
	 * digits, so '.' becomes \00046. Five digits always suffice because a char is at most 65535.
	 * The buffer starts 1000 chars longer than s, setCh grows it on demand, and only the first i
	 * chars are returned.
	 */
	public static String stringToCodedString( final String s ) // \nnnnn
	{
		char[] ret = new char[s.length() + 1000];
		int i = 0;
		for (final char c : s.toCharArray())
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == ' '))
				ret = setCh(ret, i++, c);
			else if (c == '\\')
			{
				ret = setCh(ret, i++, '\\');
				ret = setCh(ret, i++, 'b');
			} else if (c == '\n')
			{
				ret = setCh(ret, i++, '\\');
				ret = setCh(ret, i++, 'n');
			} else
			{
				final int ci = c;
				String cs = ci + "";
				while (cs.length() < 5)
					cs = "0" + cs;
				ret = setCh(ret, i++, '\\');
				if (cs.length() == 5)
					for (int j = 0; j < 5; j++)
						ret = setCh(ret, i++, cs.charAt(j));
			}
		final String rets = String.valueOf(ret, 0, i);
		return rets;
	}

	/**
	 * Writes c at position i. When i is past the end, the array is replaced by a copy of length
	 * i+100 padded with spaces, so callers must keep the returned array.
	 */
	private static char[] setCh( final char[] ca, final int i, final char c )
	{
		if (i < ca.length)
			ca[i] = c;
		else
		{
			final char[] ret = new char[i + 100];
			for (int j = 0; j < ca.length; j++)
				ret[j] = ca[j];
			for (int j = ca.length; j < ret.length; j++)
				ret[j] = ' ';
			ret[i] = c;
			return ret;
		}
		return ca;
	}

	/**
	 * Reverses stringToCodedString. Numeric escapes are decoded first, then \n, and \b last: an
	 * escaped backslash followed by a literal n is stored as \bn, and decoding \b first would turn
	 * it into a newline.
	 */
	public static String codedStringToString( final String s )
	{
		String ret = s;
		ret = replaceCode(ret);
		ret = ret.replaceAll("\\\\n", "\n");
		ret = ret.replaceAll("\\\\b", "\\\\");

		return ret;
	}

	/**
	 * The greedy pre group makes each match take the last escape in the string. replaceCode then
	 * recurses into pre and suf, so every escape is decoded, and a decoded character is never
	 * scanned again.
	 */
	private static Pattern pStringCode = Pattern
			.compile("^(?<pre>.*)\\\\(?<c>[0-9][0-9][0-9][0-9][0-9])(?<suf>.*)$");

	private static String replaceCode( final String s )
	{
		final Matcher m = pStringCode.matcher(s);
		if (m.find())
		{
			final String code = m.group("c");
			final char c = (char) Integer.parseInt(code);
			return replaceCode(m.group("pre")) + c + replaceCode(m.group("suf"));
		}
		return s;
	}

	/**
	 * Maps a radian angle into the range 0 to 2π inclusive. rot counts full turns, and one more is
	 * subtracted for negative w so the remainder is non-negative: -1 gives rot -1 and ret -1 + 2π,
	 * about 5.283. Magnitudes beyond the long range, and results still outside the range after one
	 * correction, return w unchanged.
	 */
	public static double normiereWinkel( final double w )
	{
		long rot;
		double ret = 0;
		if (w > Long.MAX_VALUE || w < Long.MIN_VALUE)
			return w;
		rot = (long) (w / 2 / Math.PI);
		if (w < 0)
			rot--;
		if (rot != 0)
			ret = w - rot * 2 * Math.PI;
		else
			ret = w;
		if (ret > 2 * Math.PI)
			ret -= 2 * Math.PI;
		if (ret < 0)
			ret += 2 * Math.PI;
		if (ret > 2 * Math.PI || ret < 0)
		{
			return w;
		}
		return ret;
	}

	/**
	 * Returns s from the first character in the listed set onward: letters including umlauts and
	 * ß, digits, common punctuation and whitespace. Any leading characters outside the set are cut
	 * off, and if no match is found s is returned whole.
	 */
	public static String removeUnknownStartingChars( final String s )
	{
		final Matcher m = Pattern.compile("[a-zA-Z0-9öäüÖÄÜß\\;\\,\\.\\:\\-\\_\\+\\*\\#\\~\\\"\\'\\!\\§\\$\\%\\&\\/\\(\\)\\[\\]\\{\\}\\?\\\\\\s].*$").matcher(s);
		if (m.find())
			return m.group(0);
		return s;
	}
}

/*
 * Turns a text expression into a tree of Element objects, using a registry of operators, brackets,
 * functions, separators, blocks and object variables filled by register. parse sends strings
 * shorter than three characters straight to the character-search scanner parseBis. Longer strings
 * run under TimerCall with the parser timer: prepareParser first compiles one alternation regex
 * from the registry, and parseBisNew then walks the string by index. Both scanners recurse into
 * brackets, functions and blocks and hand each level's flat token list to reduce. reduce splits at
 * separators, fixes operator modes, inserts implicit operators, splits object-variable names, and
 * then repeatedly binds the strongest operator until one element is left. Elements must be
 * registered before parse, because both scanners and prepareParser read vElements.
 */
package daten.math.parser;

import daten.math.calculate.CalcComplex;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcWert;
import daten.math.complex.Complex;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.Operator.OperatorMode;
import daten.math.parser.parse.Parseable;
import daten.tools.RegExp;
import daten.tools.threads.CallAdapter;
import daten.tools.threads.LettoTimer;
import daten.tools.threads.TimerCall;
import daten.tools.threads.TimerCall.RESULT;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base whose protected fields (wortzeichen, help, the Parseable classes and the number
 * flags) are the settings a subclass can change.
 */
public abstract class Parser
{

	/**
	 * Wraps an element so that getHelp can sort the non-operator help rows alphabetically by text.
	 */
	private static class SElement implements Comparable<SElement>
	{
		Element e;

		SElement(Element e)
		{
			this.e = e;
		}

		@Override
		public int compareTo(SElement e)
		{
			// Elements with equal text compare as equal, so their relative order after sorting is
			// whatever Collections.sort keeps for ties.
			return this.e.text.compareTo(e.e.text);
		}
	}

	/**
	 * Help row for one mode of an operator; sorts by priority descending, then text ascending, so
	 * a priority 5 row comes before a priority 3 row.
	 */
	private static class SOElement implements Comparable<SOElement>
	{
		/**
		 * Priority of the single mode (prefix, infix or suffix) this row stands for; one merged
		 * operator can produce up to three rows with different priorities.
		 */
		int priority;
		Operator e;

		SOElement(Operator e, int priority)
		{
			this.e = e;
			this.priority = priority;
		}

		@Override
		public int compareTo(SOElement e)
		{
			// The signs are inverted on purpose: a higher priority returns -1 and therefore sorts
			// first.
			if (this.priority < e.priority) return 1;
			if (this.priority > e.priority) return -1;
			return this.e.text.compareTo(e.e.text);
		}
	}

	/**
	 * Pairs an object variable with its registry key, so getHelp can list object variables sorted
	 * by that key.
	 */
	private static class VElement implements Comparable<VElement>
	{
		String name;
		ObjektVariable e;

		VElement(String name, ObjektVariable e)
		{
			this.name = name;
			this.e = e;
		}

		@Override
		public int compareTo(VElement e)
		{
			return this.name.compareTo(e.name);
		}
	}

	/**
	 * Upper bound on the window that parseBisNew cuts from the current position before running the
	 * number and complex regexes; a literal longer than 50 characters is consumed in several
	 * pieces.
	 */
	private final static int MAX_PARSABLE_LENGTH = 50;
	/**
	 * Unsigned decimal with an optional exponent, e.g. "2.5e-3" or ".5"; P_VZnumber also allows a
	 * leading sign and is used only for angles.
	 */
	private static final String P_number = "\\d*\\.?\\d+([eE][+\\-]?\\d+)?";
	private static final String P_VZnumber = "[+\\-]?\\d*\\.?\\d+([eE][+\\-]?\\d+)?";

	/**
	 * Polar literal without parentheses, such as "2arg30°" or "2 arg -1.5"; group b is the
	 * magnitude, w the angle, and g holds "°" or nothing.
	 */
	private final static Pattern P_komplexBW = Pattern.compile("^(?<b>" + P_number + ")\\s*[aA]rg\\s*(?<w>" + P_VZnumber + ")(?<g>°?)");
	/**
	 * Polar literal with the angle in parentheses, such as "2 arg(30°)".
	 */
	private final static Pattern P_komplexBWaK = Pattern.compile("^(?<b>" + P_number + ")\\s*[aA]rg\\s*\\(\\s*(?<w>" + P_VZnumber + ")(?<g>°?)\\s*\\)");
	/**
	 * Polar literal fully in parentheses, such as "(2 arg 30°)"; only tried when the current
	 * character is '('.
	 */
	private final static Pattern P_komplexBWK = Pattern.compile("^\\(\\s*(?<b>" + P_number + ")\\s*[aA]rg\\s*(?<w>" + P_VZnumber + ")(?<g>°?)\\s*\\)");
	/**
	 * Polar literal in outer parentheses with the angle also parenthesised, such as "(2 arg
	 * (30))".
	 */
	private final static Pattern P_komplexBWKaK = Pattern.compile("^\\(\\s*(?<b>" + P_number + ")\\s*[aA]rg\\s*\\(\\s*(?<w>" + P_VZnumber + ")(?<g>°?)\\s*\\)\\s*\\)");
	/**
	 * Rectangular literal with i or j between the parts, such as "3j4" or "3 i 4"; neither part
	 * may carry a sign.
	 */
	private final static Pattern P_komplexRI = Pattern.compile("^(?<r>" + P_number + ")\\s*[ij]\\s*(?<i>" + P_number + ")");
	/**
	 * Parenthesised rectangular literal, such as "(3j4)".
	 */
	private final static Pattern P_komplexRIK = Pattern.compile("^\\(\\s*(?<r>" + P_number + ")\\s*[ij]\\s*(?<i>" + P_number + ")\\s*\\)");

	/**
	 * All number patterns split into group 1 (the number) and group 2 (everything after it, across
	 * lines because of DOTALL); e.g. "1.5e3+x" gives "1.5e3" and "+x". This one needs an exponent
	 * and must be tried before P_kommazahl, which would otherwise take "1.5" and leave "e3+x".
	 */
	private final static Pattern P_Gleitkomma = Pattern.compile("^(\\d*\\.?\\d+[eE][+-]?\\d+)([^\\d]*.*)$", Pattern.DOTALL);
	/**
	 * Must be tried before P_ganzzahl, which would otherwise read "0x1F" as "0" followed by the
	 * name "x1F"; the same holds for the 0b and 0o forms.
	 */
	private final static Pattern P_hex = Pattern.compile("^(0x[a-fA-F\\d]+)([^a-fA-F\\d]*.*)$", Pattern.DOTALL);
	private final static Pattern P_dual = Pattern.compile("^(0b[01]+)([^01]*.*)$", Pattern.DOTALL);
	private final static Pattern P_oktal = Pattern.compile("^(0o[0-7]+)([^0-7]*.*)$", Pattern.DOTALL);
	/**
	 * Decimal without exponent, e.g. "3.25" or ".5"; P_ganzzahl below takes plain digit runs.
	 */
	private final static Pattern P_kommazahl = Pattern.compile("^(\\d*\\.\\d+)([^\\d]*.*)$", Pattern.DOTALL);
	private final static Pattern P_ganzzahl = Pattern.compile("^(\\d+)([^\\d]*.*)$", Pattern.DOTALL);

	/**
	 * Contents of a regex character class (without brackets), spliced into "[...]" by parseBis to
	 * decide whether a search string is word-like and therefore has to stand as a whole word.
	 */
	protected String wortzeichen = "a-zA-Z";

	/**
	 * Registered elements keyed by text; an operator that has prefix, infix and suffix forms under
	 * one text is a single merged entry here. vElements is the sorted list that register rebuilds
	 * and that both scanners iterate.
	 */
	private Hashtable<String, Element> elements = new Hashtable<String, Element>();
	private Vector<Element> vElements = new Vector<Element>();

	/**
	 * Object-variable prefixes, kept apart from elements; register rejects a text that appears in
	 * both tables. vVars is the sorted list that reduce uses when it splits variable names.
	 */
	private Hashtable<String, ObjektVariable> objectVars = new Hashtable<String, ObjektVariable>();
	protected Vector<ObjektVariable> vVars = new Vector<ObjektVariable>();

	/**
	 * Passed to every Variable the scanners create. A non-null symbolicFunction turns "name"
	 * directly followed by an opening bracket into an implicit Function. werteClass is passed to
	 * every numeric value token.
	 */
	protected Parseable variableClass = null;
	protected Parseable symbolicFunction = null;
	protected Parseable werteClass = null;

	protected boolean hexNumbers = false;
	protected boolean binNumbers = false;
	protected boolean octNumbers = false;

	/**
	 * HTML heading that getHelp starts its output with.
	 */
	protected String help = "<h3>Basis-Parser:</h3>";

	public Parser()
	{ }

	/**
	 * Adds each element. An object variable's text must be new in both tables. A plain element's
	 * text must not be an object variable, and a second element with the same text throws unless
	 * both are operators. In that case, each nonzero priority of the new operator is copied onto
	 * the already registered one, and that mode must still be zero there. E.g. registering "-" as
	 * infix and then "-" as prefix leaves one "-" object carrying both priorities, and the second
	 * object itself is dropped.
	 */
	public void register(Element... el)
	{
		for (Element e : el)
		{
			if (e instanceof ObjektVariable)
			{
				// A throw in the middle of the loop leaves earlier elements in the hashtables,
				// while vElements and vVars keep their old contents until a later call reaches the
				// rebuild below.
				if (this.elements.get(e.getText()) != null) throw new RuntimeException("Die Objektvariable " + e.getText() + " wurde schon als Element registriert!!");
				if (this.objectVars.get(e.getText()) != null) throw new RuntimeException("Die Objektvariable " + e.getText() + " wurde doppelt registriert!!");
				this.objectVars.put(e.getText(), (ObjektVariable) e);
			}
			else
			{
				Element fe = this.elements.get(e.getText());
				if (this.objectVars.get(e.getText()) != null) throw new RuntimeException("Das Element " + e.getText() + " wurde schon als Objektvariable registriert!!");

				if (fe == null)
				{
					this.elements.put(e.getText(), e);
				}
				else
				{
					// Only the modes with a priority above zero are merged, and the operator class
					// for that mode is copied along with the priority.
					if (e instanceof Operator && fe instanceof Operator)
					{
						Operator on = (Operator) e;
						Operator oa = (Operator) fe;

						if (on.PrefixPriority > 0)
						{
							if (oa.PrefixPriority != 0) throw new RuntimeException("Der Operator " + e.getText() + " wurde doppelt registriert!!");
							oa.PrefixPriority = on.PrefixPriority;
							oa.operatorClassPrefix = on.operatorClassPrefix;
						}
						if (on.InfixPriority > 0)
						{
							if (oa.InfixPriority != 0) throw new RuntimeException("Der Operator " + e.getText() + " wurde doppelt registriert!!");
							oa.InfixPriority = on.InfixPriority;
							oa.operatorClassInfix = on.operatorClassInfix;
						}
						if (on.SuffixPriority > 0)
						{
							if (oa.SuffixPriority != 0) throw new RuntimeException("Der Operator " + e.getText() + " wurde doppelt registriert!!");
							oa.SuffixPriority = on.SuffixPriority;
							oa.operatorClassSuffix = on.operatorClassSuffix;
						}
					}
					else throw new RuntimeException("Das Element " + e.getText() + " wurde doppelt registriert!!");
				}
			}
			// Runs for every passed element, including an operator whose modes were just merged
			// into an existing entry.
			if (!e.checkParseableObjectClass()) throw new RuntimeException("Die Klasse für das Element " + e.getText() + " kann nicht geladen werden!");
		}

		// The vectors are rebuilt from scratch after all additions so that they reflect merged
		// operators; the sort uses Element's own natural order.
		this.vElements = new Vector<Element>();
		for (String e : this.elements.keySet())
			this.vElements.add(this.elements.get(e));
		Collections.sort(this.vElements);

		this.vVars = new Vector<ObjektVariable>();
		for (String e : this.objectVars.keySet())
			this.vVars.add(this.objectVars.get(e));
		Collections.sort(this.vVars);
	}

	/**
	 * Mutable carrier shared by all recursion levels of parseBis: rest is the still unconsumed
	 * text, and element is the subtree the last level reduced; after a bracket level returns,
	 * scanning continues at rest.
	 */
	public static class ParseResult
	{
		public String rest;
		public Element element;

		public ParseResult(String rest, Element element)
		{
			this.element = element;
			this.rest = rest;
		}
	}

	/**
	 * s must not be null, because length() is called before any null check. An empty string
	 * returns null, and one or two characters are parsed synchronously by parseBis without the
	 * timer. Anything longer runs parseBisNew under the parser timer, and every non-OK outcome
	 * becomes a RuntimeException.
	 */
	public Element parse(String s)
	{
		if (s.length() < 3)
		{
			ParseResult result = new ParseResult(s, null);
			if (s != null && s.length() >= 1)
			{
				// This path never calls prepareParser, because parseBis finds elements by indexOf
				// and does not use elementPattern.
				parseBis(result, null);
				return result.element;
			}
			else return null;
		}
		else
		{
			// The parser and the string are passed as call arguments, so the adapter casts
			// objects[0] and objects[1] back.
			TimerCall.CallResult ret = TimerCall.callMethode(new CallAdapter()
			{

				@Override
				public Object callMethode(Object... objects)
				{
					Parser p = (Parser) objects[0];
					String s = (String) objects[1];

					if (s != null && s.length() >= 1)
					{
						// Rebuilt on every long parse, so that elements registered since the
						// previous call are part of elementPattern.
						prepareParser();
						ParseResultNew result = new ParseResultNew(null, 0);
						p.parseBisNew(s, result, null);
						return result.element;
					}
					else return null;
				}
			}, LettoTimer.getParserTimer(), this, s);

			// A successful call whose result is not an Element, e.g. null because the text held
			// only whitespace and reduce found no tokens, is still reported as a parse failure.
			if (ret.status == RESULT.OK)
			{
				if (ret.getResult() instanceof Element) return (Element) ret.getResult();
				else throw new RuntimeException("Der String konnte vom Parser nicht geparst werden!");
			}
			else if (ret.status == RESULT.TIMEOUT) throw new RuntimeException("Timeout beim Parsen des Strings!");
			else if (ret.status == RESULT.TIMEOUTKILLED) throw new RuntimeException("Timeout bei der Ergebnisberechnung bei dem der Task brutal gekilled wurde!");
			else if (ret.status == RESULT.RUNTIMEEXCEPTION)
			{
				RuntimeException e = ret.getRuntimeException();
				// A RuntimeException from inside the parse, such as a bracket or operator error,
				// is rethrown unchanged, so callers see the parser's own message.
				if (e == null) throw new RuntimeException("undefinierte Runtime-Exception beim Parsen der Berechnung!");
				else throw e;
			}
			else if (ret.status == RESULT.EXCEPTION)
			{
				Exception e = ret.getException();
				// Checked exceptions are replaced by a generic message, and the cause is not
				// attached.
				if (e == null) throw new RuntimeException("undefinierte Exception beim Parsen der Berechnung!");
				else throw new RuntimeException("Exception bei der Berechnung!");
			}
			else if (ret.status == RESULT.ERROR)
			{
				// Errors become a RuntimeException whose message is the error's type name plus its
				// message, if it has one.
				Error e = ret.getError();
				String msg = "undefinierter Error";
				if (e == null) msg = "undefinierter Error beim Parsen der Berechnung!";
				else
					msg = e.getClass().getTypeName() + " " + (e.getMessage() != null ? e.getMessage() : "");
				throw new RuntimeException(msg);
			}
			else throw new RuntimeException("undefinierter Fehler beim Parsen der Berechnung!");
		}
	}

	/**
	 * Number reader used by parseBis: it tries the patterns in a fixed order, adds at most one
	 * CalcWert token for a number at the very start of rest, and returns the text after it. If
	 * rest does not start with a number, it returns rest unchanged. Clearing whitespaces only
	 * changes the local parameter; the caller keeps its own string.
	 */
	public String parseWertFirst(String rest, Vector<Element> tokens, String whitespaces)
	{
		Matcher m;

		// Each find() is anchored by "^", so only a number at the start of rest counts.
		if ((m = P_Gleitkomma.matcher(rest)).find())
		{
			// The exponent form is parsed here into a double before being wrapped; the other
			// branches pass the matched text to the CalcLong or CalcDouble constructor.
			Element w = new CalcWert(new CalcDouble(Double.parseDouble(m.group(1))), this.werteClass);
			tokens.add(w);
			if (whitespaces.length() > 0)
			{
				w.setWhitespacesPrefix(whitespaces);
				whitespaces = "";
			}
			rest = m.group(2);
		}
		else if ((m = P_hex.matcher(rest)).find())
		{
			// Hex, binary and octal all go to the CalcLong constructor with their prefix still in
			// the text.
			Element w = new CalcWert(new CalcLong(m.group(1)), this.werteClass);
			tokens.add(w);
			if (whitespaces.length() > 0)
			{
				w.setWhitespacesPrefix(whitespaces);
				whitespaces = "";
			}
			rest = m.group(2);
		}
		else if ((m = P_dual.matcher(rest)).find())
		{
			Element w = new CalcWert(new CalcLong(m.group(1)), this.werteClass);
			tokens.add(w);
			if (whitespaces.length() > 0)
			{
				w.setWhitespacesPrefix(whitespaces);
				whitespaces = "";
			}
			rest = m.group(2);
		}
		else if ((m = P_oktal.matcher(rest)).find())
		{
			Element w = new CalcWert(new CalcLong(m.group(1)), this.werteClass);
			tokens.add(w);
			if (whitespaces.length() > 0)
			{
				w.setWhitespacesPrefix(whitespaces);
				whitespaces = "";
			}
			rest = m.group(2);
		}
		else if ((m = P_kommazahl.matcher(rest)).find())
		{
			Element w = new CalcWert(new CalcDouble(m.group(1)), this.werteClass);
			tokens.add(w);
			if (whitespaces.length() > 0)
			{
				w.setWhitespacesPrefix(whitespaces);
				whitespaces = "";
			}
			rest = m.group(2);
		}
		else if ((m = P_ganzzahl.matcher(rest)).find())
		{
			Element w = new CalcWert(new CalcLong(m.group(1)), this.werteClass);
			tokens.add(w);
			if (whitespaces.length() > 0)
			{
				w.setWhitespacesPrefix(whitespaces);
				whitespaces = "";
			}
			rest = m.group(2);
		}
		return rest;
	}

	/**
	 * Public and non-final entry point for bracket contents in the parseBis scanner; K supplies
	 * the closing text that ends the nested level.
	 */
	public void parseKlammer(ParseResult result, Klammer K)
	{
		this.parseBis(result, K);
	}

	/**
	 * Counterpart for parseBisNew, sharing its position-based ParseResultNew.
	 */
	public void parseKlammer(String s, ParseResultNew result, Klammer K)
	{
		this.parseBisNew(s, result, K);
	}

	/**
	 * Older scanner. Each pass reads a leading number, then looks for the earliest whitespace
	 * character or registered search string in rest. Text before that hit becomes a Variable or an
	 * implicit function name. The hit is then consumed, and brackets, functions and blocks recurse
	 * on the same ParseResult. fin is the bracket whose closing text ends this level, or null at
	 * top level.
	 */
	private void parseBis(ParseResult result, Klammer fin)
	{
		LettoTimer.checkInterrupt();
		boolean fertig = false;
		Vector<Element> tokens = new Vector<Element>();
		String whitespaces = "";

		// Listenelemente hinzufügen
		while ((result.rest.length() > 0) && !(fertig))
		{
			Element posE = null;

			// evtl. Wert vorn dranhängen!
			result.rest = parseWertFirst(result.rest, tokens, whitespaces);

			if (result.rest.length() > 0)
			{
				// pos starts at the end of rest, meaning "nothing found". A candidate must be
				// strictly earlier to win, so at equal positions the first candidate checked keeps
				// the slot.
				int pos = result.rest.length(), i;

				// Whitespace only sets pos; it is consumed one character at a time further down.
				if (((i = result.rest.indexOf(" ")) > -1) && (i < pos))
				{
					pos = i;
					posE = new Whitespace();
				}
				if (((i = result.rest.indexOf("\t")) > -1) && (i < pos))
				{
					pos = i;
					posE = new Whitespace();
				}
				if (((i = result.rest.indexOf("\n")) > -1) && (i < pos))
				{
					pos = i;
					posE = new Whitespace();
				}

				boolean geschlKlammer = false;
				// All registered elements are checked each pass; e.g. with "+" registered and rest
				// "ab+c", pos ends at 2 and "ab" becomes the name before it.
				for (Element e : vElements)
				{
					String ss = e.getParserSearchString();
					int fp = (result.rest.indexOf(ss));
					if ((fp > -1) && (fp < pos))
					{
						// muss als Wort stehen
						if (ss.matches("^[" + wortzeichen + "].*"))
						{
							if (fp == 0)
							{
								String suf = result.rest.substring(ss.length());
								if (suf.matches("^[^" + wortzeichen + "\\d].*") || e instanceof Function)
								{
									pos = fp;
									posE = e;
									geschlKlammer = false;
								}
							}
						}
						else
						{
							// normal inner WOrt vergleichen
							pos = fp;
							posE = e;
							geschlKlammer = false;
						}
					}

					// For a bracket whose close text equals its search string and which is not the
					// closer of this level, an occurrence strictly before the current best marks a
					// closing bracket in the wrong place.
					if ((e instanceof Klammer) && (((Klammer) e).getCloseText().equals(ss)))
					{
						if ((fin == null) || !((Klammer) e).getCloseText().equals(fin.getCloseText()))
						{
							ss = ((Klammer) e).getCloseText();
							fp = (result.rest.indexOf(ss));
							if ((fp > -1) && (fp < pos))
							{
								pos = fp;
								posE = e;
								geschlKlammer = true;
							}
						}
					}
				}

				// E.g. at top level (fin null) a registered closing text that wins the search ends
				// here.
				if (geschlKlammer) throw new RuntimeException("geschlossene Klammer gefunden, wo keine sein sollte!");

				if (posE != null)
				{
					// The token becomes a copy, so type, arguments and whitespace are set on it
					// and not on the instance held in elements.
					posE = posE.copy();
				}
				// The loop ends at the first occurrence of fin's closing text before pos, because
				// pos is set to i. posE is fin itself and not a copy, which the identity test
				// (posE == fin) below relies on.
				if (fin != null)
				{
					for (i = 0; i < pos; i++)
					{
						if (result.rest.substring(i).startsWith(fin.getCloseText()))
						{
							pos = i;
							posE = fin;
						}
					}
				}
				// No symbol is left, so the whole rest is one variable name. Pending whitespace
				// goes to the previous token as a suffix if one exists, otherwise to the new
				// variable as a prefix.
				if (posE == null)
				{
					// keine Symbole mehr gefunden -> Variable
					if ((whitespaces.length() > 0) && (tokens.size() > 0))
					{
						tokens.lastElement().setWhitespacesSuffix(whitespaces);
						whitespaces = "";
					}
					tokens.add(new Variable(result.rest, this.variableClass));
					result.rest = "";
					if (whitespaces.length() > 0)
					{
						tokens.lastElement().setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					break;
				}

				// Text before the hit, e.g. "f" in "f(x)", becomes an implicit symbolic Function
				// when symbolicFunction is set and the hit is a bracket whose opening text is the
				// single character at pos. Only a one-character opening text can match. pos is
				// reset to 0 so that consumption below is measured from the start of the name.
				if (pos > 0)
				{
					String name = result.rest.substring(0, pos);
					String k = result.rest.substring(pos, pos + 1);
					if ((this.symbolicFunction != null) && (posE instanceof Klammer) && (k.equals(((Klammer) posE).getText())))
					{
						posE = new Function(name, this.symbolicFunction, "implizit definierte symbolische Funktion");
						pos = 0;
					}
					else
					{
						Variable v = new Variable(name, this.variableClass);
						if (whitespaces.length() > 0)
						{
							v.setWhitespacesPrefix(whitespaces);
							whitespaces = "";
						}
						tokens.add(v);
					}
				}

				// Exactly one whitespace character is moved into the pending whitespaces per pass;
				// both branches take the character at pos.
				if (posE instanceof Whitespace)
				{
					if (pos == 0) whitespaces += result.rest.substring(0, 1);
					else whitespaces += result.rest.substring(pos, pos + 1);
					result.rest = result.rest.substring(pos + 1);
				}
				else
				{
					// Reaching this level's closing text ends the loop, and rest continues right
					// after the closer so that the caller level can go on.
					if (posE == fin)
					{
						result.rest = result.rest.substring(pos + fin.getCloseText().length());
						fertig = true;
					}
					else
					{
						// The token is added before recursion, so a Function or Klammer sits in
						// its place in the list before its argument is filled in.
						tokens.add(posE);
						if (whitespaces.length() > 0) posE.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
						result.rest = result.rest.substring(pos + posE.getParserSearchString().length());

						// rekursion
						if (posE instanceof Function)
						{
							// A Function parses up to the closer of its own bracket and receives
							// the reduced content as its argument.
							this.parseBis(result, ((Function) posE).getKlammer());
							((Function) posE).setArgument(result.element);
						}
						else if (posE instanceof Klammer)
						{
							// An empty bracket such as "()" reduces to null, and the bracket token
							// is then dropped from the list altogether.
							this.parseKlammer(result, (Klammer) posE);
							if (result.element == null) tokens.remove(tokens.size() - 1);
							else ((Klammer) posE).setArgument(result.element);
						}
						else if (posE instanceof Block)
						{
							// A block's argument is the raw text up to the next occurrence of the
							// block's text, and that text is not parsed; e.g. with a block text of
							// '"', the input "\"abc\"" gives the argument "abc".
							pos = result.rest.indexOf(posE.getText());
							if (pos == -1) throw new RuntimeException("Blockende von Blockzeichen " + posE.getText() + " konnte nicht gefunden werden!");
							((Block) posE).setArgument(result.rest.substring(0, pos));
							result.rest = result.rest.substring(pos + posE.getParserSearchString().length());
						}
					}
				}
			}
		}

		// Text ended while a bracket level was still open, e.g. "(a+b".
		if ((fin != null) && (!fertig)) throw new RuntimeException("geschlossene Klammer zu " + fin.text + " wurde nicht gefunden!");

		// Trailing whitespace becomes the suffix of the last token, so the text around tokens is
		// kept.
		if (whitespaces.length() > 0)
		{
			if (tokens.size() > 0)
			{
				tokens.lastElement().setWhitespacesSuffix(whitespaces);
				whitespaces = "";
			}
			else
			{
				result.element = new Whitespace();
				result.element.setWhitespacesPrefix(whitespaces);
			}
		}

		// The flat token list of this level is turned into one tree; an empty list yields null.
		result.element = reduce(tokens);
	}

	/**
	 * Result carrier for parseBisNew: position is an index into the full input string that all
	 * recursion levels advance, and element is the last reduced subtree.
	 */
	public static class ParseResultNew
	{
		public Element element;
		/**
		 * After a nested level returns, position points just past its closing text.
		 */
		public int position;

		public ParseResultNew(Element element, int position)
		{
			this.element = element;
			this.position = position;
		}

		public String toString()
		{
			return "Res:[" + position + ":" + element + "]";
		}
	}

	/**
	 * Puts a backslash before each regex metacharacter so that a search string matches literally
	 * inside prepareParser's alternation; e.g. "**" becomes \*\*. Backslash is handled first so
	 * that the backslashes added later are not doubled again.
	 */
	private String regExpVerblocken(String s)
	{
		// In replaceAll the replacement string also treats backslashes specially, which is why
		// each one is written several times over.
		s = s.replaceAll("\\\\", "\\\\\\\\");
		s = s.replaceAll("\\.", "\\\\\\.");
		s = s.replaceAll("\\|", "\\\\\\|");
		s = s.replaceAll("\\$", "\\\\\\$");
		s = s.replaceAll("\\-", "\\\\\\-");
		s = s.replaceAll("\\*", "\\\\\\*");
		s = s.replaceAll("\\+", "\\\\\\+");
		s = s.replaceAll("\\?", "\\\\\\?");
		s = s.replaceAll("\\(", "\\\\\\(");
		s = s.replaceAll("\\)", "\\\\\\)");
		s = s.replaceAll("\\[", "\\\\\\[");
		s = s.replaceAll("\\]", "\\\\\\]");
		s = s.replaceAll("\\{", "\\\\\\{");
		s = s.replaceAll("\\}", "\\\\\\}");
		s = s.replaceAll("\\/", "\\\\\\/");
		s = s.replaceAll("\\^", "\\\\\\^");
		s = s.replaceAll("\\#", "\\\\\\#");
		s = s.replaceAll("\\\"", "\\\\\\\"");
		s = s.replaceAll("\\'", "\\\\\\'");
		return s;
	}

	// neuer Parser

	private Hashtable<String, Element> elementsHash;
	/**
	 * Built by prepareParser; it stays null until the first parse of a string of three or more
	 * characters, and parseBisNew needs it.
	 */
	private Pattern elementPattern;

	/**
	 * Builds one named group "el" that lists every search string, and every closing text that
	 * differs from it, in vElements order, followed by a whitespace run. elementsHash maps the
	 * matched text back to its element. Regex alternation tries the alternatives from left to
	 * right, so when two search strings match at the same position, the one earlier in vElements
	 * wins.
	 */
	private void prepareParser()
	{
		this.elementsHash = new Hashtable<String, Element>();
		String p = "";
		for (Element e : this.vElements)
		{
			String ss = e.getParserSearchString();
			ss = regExpVerblocken(ss);
			// The group is opened on the first alternative; every later one is joined with "|".
			if (p.length() == 0) p = "(?<el>";
			else p += "|";
			p += ss;
			this.elementsHash.put(e.getParserSearchString(), e);

			// A closing text is added as its own alternative and maps to the same bracket element;
			// if it equals another element's text, the later put replaces the earlier mapping.
			if ((e instanceof Klammer) && !(((Klammer) e).getCloseText().equals(e.getParserSearchString())))
			{
				ss = ((Klammer) e).getCloseText();
				p += "|" + regExpVerblocken(ss);
				this.elementsHash.put(((Klammer) e).getCloseText(), e);
			}
		}

		if (p.length() == 0) p = "(?<el>";
		else p += "|";
		// Whitespace is the last alternative, and if no elements are registered it is the only
		// one, so the pattern always compiles.
		p += "[\\s\\n]+"; // Whitespaces
		p += ")";

		// Both fields are instance state rebuilt by each long parse.
		this.elementPattern = Pattern.compile(p, Pattern.MULTILINE | Pattern.DOTALL);
	}

	/**
	 * Newer scanner, walking s by index. A leading digit triggers the number and complex patterns,
	 * and "(" followed by a digit triggers the parenthesised complex forms. Space, tab and newline
	 * are collected as pending whitespace. Anything else goes to a single regex search for the
	 * next element, and the text before the match becomes a variable or an implicit function name.
	 */
	protected void parseBisNew(String s, ParseResultNew result, Klammer fin)
	{
		LettoTimer.checkInterrupt();
		boolean fertig = false;
		Vector<Element> tokens = new Vector<Element>();
		String whitespaces = "";

		// Listenelemente hinzufügen
		int posAlt = result.position;
		// posAlt is the position at entry. Comparing against it detects a pass that consumed
		// nothing only while nothing has been consumed yet on this level, e.g. when an element has
		// an empty search string.
		while ((result.position < s.length()) && !(fertig))
		{
			// Each branch below must advance result.position, or the loop repeats on the same
			// character.
			char c = s.charAt(result.position);
			boolean found = false;

			// "(" with a digit next tries the parenthesised polar and rectangular literals; e.g.
			// "(3j4)" becomes one complex value. If none matches, found stays false and "(" is
			// handled as an ordinary bracket, as in "(2+3)".
			if ((c == '(') && (result.position + 2 < s.length()) && (s.charAt(result.position + 1) >= '0') && (s.charAt(result.position + 1) <= '9'))
			{
				// The window keeps each regex run short; every pattern is anchored at its start.
				String sz = s.substring(result.position, Integer.min(result.position + MAX_PARSABLE_LENGTH, s.length()));
				Matcher m;
				if ((m = P_komplexBWK.matcher(sz)).find())
				{
					Complex comp;
					// A degree sign selects COMPLEXMODE.poldeg; without one the angle is taken
					// with polrad.
					if ((m.group("g") != null) && (m.group("g").equals("°"))) comp = new Complex(Double.parseDouble(m.group("b")), Double.parseDouble(m.group("w")), false, ZielEinheit.COMPLEXMODE.poldeg);
					else comp = new Complex(Double.parseDouble(m.group("b")), Double.parseDouble(m.group("w")), true, ZielEinheit.COMPLEXMODE.polrad);
					Element w = new CalcWert(new CalcComplex(comp), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					result.position += m.group(0).length();
					found = true;
				}
				else if ((m = P_komplexBWKaK.matcher(sz)).find())
				{
					Complex comp;
					if ((m.group("g") != null) && (m.group("g").equals("°"))) comp = new Complex(Double.parseDouble(m.group("b")), Double.parseDouble(m.group("w")), false, ZielEinheit.COMPLEXMODE.poldeg);
					else comp = new Complex(Double.parseDouble(m.group("b")), Double.parseDouble(m.group("w")), true, ZielEinheit.COMPLEXMODE.polrad);
					Element w = new CalcWert(new CalcComplex(comp), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					result.position += m.group(0).length();
					found = true;
				}
				else if ((m = P_komplexRIK.matcher(sz)).find())
				{
					Complex comp = new Complex(Double.parseDouble(m.group("r")), Double.parseDouble(m.group("i")), ZielEinheit.COMPLEXMODE.kart);
					Element w = new CalcWert(new CalcComplex(comp), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					result.position += m.group(0).length();
					found = true;
				}

			}
			else if ((c >= '0') && (c <= '9'))
			{
				// Only a digit enters here, so ".5" does not reach these patterns and goes to the
				// element search instead.
				String sz = s.substring(result.position, Integer.min(result.position + MAX_PARSABLE_LENGTH, s.length()));
				// Assumed true and reset to false at the end if no pattern matches.
				found = true;
				Matcher m;
				// Complex forms are tried before plain numbers, so that "3j4" is not read as 3
				// followed by the name "j4".
				if ((m = P_komplexBW.matcher(sz)).find())
				{
					Complex comp;
					if ((m.group("g") != null) && (m.group("g").equals("°"))) comp = new Complex(Double.parseDouble(m.group("b")), Double.parseDouble(m.group("w")), false, ZielEinheit.COMPLEXMODE.poldeg);
					else comp = new Complex(Double.parseDouble(m.group("b")), Double.parseDouble(m.group("w")), true, ZielEinheit.COMPLEXMODE.polrad);
					Element w = new CalcWert(new CalcComplex(comp), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					result.position += m.group(0).length();
				}
				else if ((m = P_komplexBWaK.matcher(sz)).find())
				{
					Complex comp;
					if ((m.group("g") != null) && (m.group("g").equals("°"))) comp = new Complex(Double.parseDouble(m.group("b")), Double.parseDouble(m.group("w")), false, ZielEinheit.COMPLEXMODE.poldeg);
					else comp = new Complex(Double.parseDouble(m.group("b")), Double.parseDouble(m.group("w")), true, ZielEinheit.COMPLEXMODE.polrad);
					Element w = new CalcWert(new CalcComplex(comp), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					result.position += m.group(0).length();
				}
				else if ((m = P_komplexRI.matcher(sz)).find())
				{
					Complex comp = new Complex(Double.parseDouble(m.group("r")), Double.parseDouble(m.group("i")), ZielEinheit.COMPLEXMODE.kart);
					Element w = new CalcWert(new CalcComplex(comp), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					result.position += m.group(0).length();
				}
				else if ((m = P_Gleitkomma.matcher(sz)).find())
				{
					Element w = new CalcWert(new CalcDouble(Double.parseDouble(m.group(1))), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					// Only group 1 is consumed; group 2 holds the rest of the window and is not
					// part of the number.
					result.position += m.group(1).length();
				}
				else if ((m = P_hex.matcher(sz)).find())
				{
					Element w = new CalcWert(new CalcLong(m.group(1)), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					result.position += m.group(1).length();
				}
				else if ((m = P_dual.matcher(sz)).find())
				{
					Element w = new CalcWert(new CalcLong(m.group(1)), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					result.position += m.group(1).length();
				}
				else if ((m = P_oktal.matcher(sz)).find())
				{
					Element w = new CalcWert(new CalcLong(m.group(1)), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					result.position += m.group(1).length();
				}
				else if ((m = P_kommazahl.matcher(sz)).find())
				{
					Element w = new CalcWert(new CalcDouble(m.group(1)), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					result.position += m.group(1).length();
				}
				else if ((m = P_ganzzahl.matcher(sz)).find())
				{
					Element w = new CalcWert(new CalcLong(m.group(1)), this.werteClass);
					tokens.add(w);
					if (whitespaces.length() > 0)
					{
						w.setWhitespacesPrefix(whitespaces);
						whitespaces = "";
					}
					result.position += m.group(1).length();
				}
				else found = false;
			}

			if (!found)
			{
				// Single whitespace characters are collected here. Other whitespace, such as "\r",
				// is picked up by the "[\s\n]+" alternative and added to the pending text the same
				// way.
				if ((c == ' ') || (c == '\t') || (c == '\n'))
				{
					whitespaces += c;
					result.position++;
				}
				else
				{
					Element posE = null;
					String name = "";
					boolean geschlKlammer = false;
					int pos = result.position;

					Matcher m;
					// find starts at the current position but searches the whole string, so the
					// match may lie further ahead, and name is the text skipped on the way.
					if ((m = this.elementPattern.matcher(s)).find(result.position))
					{
						// E.g. at "ab+c" with "+" registered, name is "ab", the match is "+", and
						// the position moves past it.
						name = s.substring(result.position, m.start());
						String ss = m.group("el");
						pos = m.start();
						if (this.elementsHash.containsKey(ss))
						{
							posE = this.elementsHash.get(ss);
							// A hit on a closing text is flagged here and checked against fin
							// below.
							if ((posE instanceof Klammer) && (((Klammer) posE).getCloseText().equals(ss))) geschlKlammer = true;
						}
						else
							posE = new Whitespace(ss);
						result.position = m.end();
					}
					else
					{
						// No element and no whitespace remain, so the rest of the string is one
						// name.
						name = s.substring(result.position);
						result.position = s.length();
					}

					if (name.length() > 0)
					{
						// Text vor dem Symbol -> symbolische Funktion oder Variable
						if ((this.symbolicFunction != null) && (posE != null) && (posE instanceof Klammer) && (pos < s.length()) && (s.substring(pos, pos + 1).equals(((Klammer) posE).getText())))
						{
							// The opening bracket was already consumed by the match, so the
							// recursion below starts right after it, and the Function reads its
							// argument up to the closer of its own bracket.
							posE = new Function(name, this.symbolicFunction, "implizit definierte symbolische Funktion");
							pos += 1;
						}
						else
						{
							Variable v = new Variable(name, this.variableClass);
							if (whitespaces.length() > 0)
							{
								v.setWhitespacesPrefix(whitespaces);
								whitespaces = "";
							}
							tokens.add(v);
						}
					}

					if (posE != null)
					{
						// The registered element is copied before any state is set on it.
						posE = posE.copy();
						if (posE instanceof Whitespace)
						{
							whitespaces += ((Whitespace) posE).getText();
						}
						else if (geschlKlammer)
						{
							// Only the closer of this level is accepted; any other closing text,
							// or one at top level, throws.
							if ((fin == null) || !((Klammer) posE).getCloseText().equals(fin.getCloseText())) throw new RuntimeException("geschlossene Klammer gefunden, wo keine sein sollte!");
							else fertig = true;
						}
						else
						{
							tokens.add(posE);
							if (whitespaces.length() > 0) posE.setWhitespacesPrefix(whitespaces);
							whitespaces = "";

							// rekursion
							if (posE instanceof Function)
							{
								// Recursion continues on the same ParseResultNew, so on return
								// position is past the function's closing bracket.
								this.parseBisNew(s, result, ((Function) posE).getKlammer());
								((Function) posE).setArgument(result.element);
							}
							else if (posE instanceof Klammer)
							{
								this.parseKlammer(s, result, (Klammer) posE);
								// An empty bracket pair is removed from the token list, as in
								// parseBis.
								if (result.element == null) tokens.remove(tokens.size() - 1);
								else ((Klammer) posE).setArgument(result.element);
							}
							else if (posE instanceof Block)
							{
								// The block end is the next occurrence of the block's own text
								// after the opener; the text between them is stored unparsed.
								pos = s.indexOf(posE.getText(), result.position);
								if (pos == -1) throw new RuntimeException("Blockende von Blockzeichen " + posE.getText() + " konnte nicht gefunden werden!");
								((Block) posE).setArgument(s.substring(result.position, pos));
								result.position = pos + posE.getParserSearchString().length();
							}
						}

					}
					// E.g. an element with an empty search string matches with length zero and
					// would otherwise loop forever.
					if (posAlt == result.position) throw new RuntimeException("Ausdruck kann nicht geparst werden da ein interner Parserfehler auftrat!");
				}
			}
		}

		// E.g. "(a+b" ends here because fertig is never set.
		if ((fin != null) && (!fertig)) throw new RuntimeException("geschlossene Klammer zu " + fin.text + " wurde nicht gefunden!");

		if (whitespaces.length() > 0)
		{
			if (tokens.size() > 0)
			{
				tokens.lastElement().setWhitespacesSuffix(whitespaces);
				whitespaces = "";
			}
			else
			{
				result.element = new Whitespace();
				result.element.setWhitespacesPrefix(whitespaces);
			}
		}

		// As in parseBis, the final reduce result replaces anything stored in result.element
		// above.
		result.element = reduce(tokens);
	}

	/**
	 * Turns one flat token list into a tree in fixed stages: separators, operator modes, implicit
	 * operators, object-variable splitting, object-variable blocks, and then repeated binding of
	 * the strongest operator. Operator tokens are changed in place (type, left, right,
	 * isAusdruck), so the list must hold copies.
	 */
	protected Element reduce(Vector<Element> tokens) throws NumberFormatException
	{
		// Auf Separatoren checken
		Separator sep = null;
		// si marks the start of the current segment between separators.
		int si = 0;

		// Only separators with the same text as the first one found split this level, and that
		// first one is copied to collect the arguments. Separators with other texts stay inside
		// the segments and are handled by the recursive reduce.
		for (int i = 0; i < tokens.size(); i++)
		{
			if ((tokens.get(i) instanceof Separator) && ((sep == null) || sep.getText().equals(tokens.get(i).getText())))
			{
				if (sep == null) sep = (Separator) tokens.get(i).copy();

				Vector<Element> subList = new Vector<Element>();
				for (int j = si; j < i; j++)
					subList.add(tokens.get(j));
				// An empty segment adds a null argument; e.g. "a,,b" with "," gives the arguments
				// a, null, b.
				if (subList.size() == 0) sep.getArguments().add(null);
				else sep.getArguments().add(reduce(subList));
				si = i + 1;
			}
		}
		// The part after the last separator becomes the last argument, and the separator is
		// returned at once, so at this level no operator binds more loosely than it does.
		if (sep != null)
		{
			Vector<Element> subList = new Vector<Element>();
			for (int j = si; j < tokens.size(); j++)
				subList.add(tokens.get(j));
			if (subList.size() == 0) sep.getArguments().add(null);
			else sep.getArguments().add(reduce(subList));
			return sep;
		}

		// eindeutige Operatortypen festlegen
		for (int i = 0; i < tokens.size(); i++)
		{
			// An operator with exactly one nonzero priority gets that mode fixed before any
			// neighbour is looked at.
			if (tokens.get(i) instanceof Operator)
			{
				Operator o = (Operator) tokens.get(i);
				// These three tests exclude each other, so at most one of them assigns a type.
				if ((o.PrefixPriority > 0) && (o.InfixPriority == 0) && (o.SuffixPriority == 0)) o.type = OperatorMode.PREFIX;
				if ((o.InfixPriority > 0) && (o.PrefixPriority == 0) && (o.SuffixPriority == 0)) o.type = OperatorMode.INFIX;
				if ((o.SuffixPriority > 0) && (o.InfixPriority == 0) && (o.PrefixPriority == 0)) o.type = OperatorMode.SUFFIX;
			}
		}

		// noch unbestimmte Operatortypen aus den Nachbarn ableiten
		for (int i = 0; i < tokens.size(); i++)
		{
			// Runs left to right, so each decision sees the already fixed type of its left
			// neighbour.
			Element t = tokens.get(i);
			if (t instanceof Operator)
			{
				Operator o = (Operator) t;
				Element v = null;
				Element n = null;
				if (i > 0) v = tokens.get(i - 1);
				if (i < tokens.size() - 1) n = tokens.get(i + 1);

				// Rules for a still undefined operator: first token → prefix; last token → suffix;
				// after an infix or prefix operator → prefix; before an infix or suffix operator →
				// suffix; before a prefix operator → infix; otherwise → infix. E.g. in "a - b" the
				// "-" is infix, and in "- a" it is prefix.
				if (o.type == OperatorMode.UNDEF)
				{
					if (v == null) o.type = OperatorMode.PREFIX;
					else if (n == null) o.type = OperatorMode.SUFFIX;
					else if (((v instanceof Operator) && (((Operator) v).type == OperatorMode.INFIX))) o.type = OperatorMode.PREFIX;
					else if (((v instanceof Operator) && (((Operator) v).type == OperatorMode.PREFIX))) o.type = OperatorMode.PREFIX;
					else if (n instanceof Operator)
					{
						// When the next operator is still undefined, as in "a--b", the first "-"
						// becomes suffix if it has a suffix priority, otherwise infix; the second
						// "-" then sees an infix on its left and becomes prefix.
						Operator on = (Operator) n;
						if (on.type == OperatorMode.INFIX) o.type = OperatorMode.SUFFIX;
						else if (on.type == OperatorMode.SUFFIX) o.type = OperatorMode.SUFFIX;
						else if (on.type == OperatorMode.PREFIX) o.type = OperatorMode.INFIX;
						else
						{
							if (o.SuffixPriority > 0) o.type = OperatorMode.SUFFIX;
							else o.type = OperatorMode.INFIX;
						}
					}
					else o.type = OperatorMode.INFIX;
				}
			}
		}

		// Zahlen am Variablenanfang abtrennen und implizite Multiplikation nach Werten einfügen
		for (int i = 0; i < tokens.size(); i++)
		{
			// Splits a number off the front of a variable's text, e.g. "2.5e3abc" becomes the
			// value 2500.0, "*" and the variable "abc".
			Element t = tokens.get(i);
			if (t instanceof Variable)
			{
				// The pattern is anchored at both ends, so at most one split happens per pattern;
				// the second pattern then sees the already shortened text.
				for (MatchResult m : RegExp.findMatches("^(\\d*\\.?\\d+[eE][+-]?\\d+)([^\\d]+.*)$", t.getText()))
				{
					Element w = new Wert(Double.parseDouble(m.group(1)), this.werteClass);
					t.setText(m.group(2));
					// Requires an element "*" to be registered and to be an Operator; its copy is
					// forced to infix.
					Operator op = (Operator) this.elements.get("*").copy();
					op.type = OperatorMode.INFIX;
					tokens.insertElementAt(op, i);
					tokens.insertElementAt(w, i);
					// Inserting the value and then the operator at i leaves the order value,
					// operator, variable, and i += 2 points back at the same variable.
					i += 2;
				}
				for (MatchResult m : RegExp.findMatches("^(\\d*\\.?\\d+)([^\\d]+.*)$", t.getText()))
				{
					Element w = new Wert(Double.parseDouble(m.group(1)), this.werteClass);
					t.setText(m.group(2));
					Operator op = (Operator) this.elements.get("*").copy();
					op.type = OperatorMode.INFIX;
					tokens.insertElementAt(op, i);
					tokens.insertElementAt(w, i);
					i += 2;
				}
			}
			else if ((t instanceof WerteElement) && (i + 1 < tokens.size()) && (!(tokens.get(i + 1) instanceof Operator) || ((Operator) tokens.get(i + 1)).type == OperatorMode.PREFIX))
			{
				// A value followed by a non-operator, or by a prefix operator, gets an implicit
				// infix operator inserted after it; e.g. "2x" becomes 2 * x.
				Operator op;
				// With ".blank." registered and whitespace between the two tokens, ".blank." is
				// used instead of "*", so "2 x" becomes 2 .blank. x.
				if (this.elements.get(".blank.") != null && (t.whitespacesSuffix.length() > 0 || tokens.get(i + 1).whitespacesPrefix.length() > 0)) op = (Operator) this.elements.get(".blank.").copy();
				else op = (Operator) this.elements.get("*").copy();
				op.type = OperatorMode.INFIX;
				tokens.insertElementAt(op, i + 1);
				i++;
			}
		}

		// Variablen-Objekt verarbeiten
		for (int i = 0; i < tokens.size(); i++)
		{
			// Splits variable names into registered object-variable prefixes plus index texts.
			Element t = tokens.get(i);
			if (t instanceof Variable)
			{
				String var = t.getText();
				Vector<Element> varlist = new Vector<Element>();
				// Example with object variables "U" and "I" and ".*." registered: "U1I2" matches
				// "U", its index runs up to the next occurrence of "I", giving U1; the next pass
				// matches "I" with index "2", giving I2. The token is replaced by U1 .*. I2.
				while (var.length() > 0)
				{
					boolean found = false;
					// vVars is scanned in its sorted order, and only the first prefix that matches
					// is used per pass.
					for (ObjektVariable ov : this.vVars)
					{
						if (!found)
						{
							String te = ov.getText();
							te = te.replaceAll("\\$", "\\\\\\$");
							// Only "$" is escaped in the object variable's text before it is used
							// as a regex.
							for (MatchResult r : RegExp.findMatches("^" + te + "(.*)$", var))
							{
								var = r.group(1);
								String index = "";
								found = true;
								// Starting beyond any valid index means "no further object
								// variable found".
								int indexnext = var.length() + 10;
								boolean foundnext = false;
								for (ObjektVariable ov1 : this.vVars)
								{
									if (ov1.getText().length() > 0)
									{
										int fi = var.indexOf(ov1.getText());
										if ((fi > -1) && (fi < indexnext))
										{
											foundnext = true;
											indexnext = fi;
										}
									}
								}
								// Without ".*." the whole remainder becomes the index, so each
								// variable then yields exactly one entry and the ".*." lookup
								// below is never reached.
								if (foundnext && (this.elements.get(".*.") != null))
								{
									index = var.substring(0, indexnext);
									var = var.substring(indexnext);
								}
								else
								{
									index = var;
									var = "";
								}

								// Each part becomes an ObjektVariable built from its prototype and
								// a Variable named prefix plus index.
								varlist.add(new ObjektVariable(ov, new Variable(ov.getText() + index, this.variableClass), ""));
							}
						}
					}
					// Text that starts with no registered prefix becomes one plain Variable and
					// ends the splitting.
					if (!found)
					{
						varlist.add(new Variable(var, this.variableClass));
						var = "";
					}
				}
				if (varlist.size() > 0)
				{
					tokens.removeElementAt(i);
					// Inserting from the last part backwards, each part preceded by a ".*."
					// operator, gives the order v0 .*. v1 .*. v2 once the first part is put in
					// front.
					for (int j = varlist.size() - 1; j > 0; j--)
					{
						tokens.insertElementAt(varlist.get(j), i);
						Operator op = (Operator) this.elements.get(".*.").copy();
						op.type = OperatorMode.INFIX;
						tokens.insertElementAt(op, i);
					}
					tokens.insertElementAt(varlist.get(0), i);
					// Skips to the last inserted part, so the new tokens are not processed again.
					i += (varlist.size() - 1) * 2;
				}
			}
		}

		// ObjektVariable Objekt verarbeiten
		for (int i = 0; i < tokens.size() - 1; i++)
		{
			// A block directly after an object variable becomes that variable's fixed value and is
			// removed from the list.
			if ((tokens.get(i) instanceof ObjektVariable) && (tokens.get(i + 1) instanceof Block))
			{
				ObjektVariable t = (ObjektVariable) tokens.get(i);
				Block b = (Block) tokens.get(i + 1);
				t.setFixwert(b);
				tokens.remove(i + 1);
			}
		}

		// Two object variables next to each other, e.g. from "U1 I2", are joined by ".blank." when
		// it is registered.
		if (this.elements.get(".blank.") != null) for (int i = 0; i < tokens.size() - 1; i++)
		{
			if ((tokens.get(i) instanceof ObjektVariable) && (tokens.get(i + 1) instanceof ObjektVariable))
			{
				Operator op = (Operator) this.elements.get(".blank.").copy();
				op.type = OperatorMode.INFIX;
				tokens.insertElementAt(op, i + 1);
				i += 1;
			}
		}

		// Operatoren-Reihenfolge immer den mit der höchsten Priorität vorziehen bis nur noch ein
		// Ausdruck übrig bleibt
		int oldsize = tokens.size() + 1;
		// Each pass binds at most one operator. The loop stops when a single token is left or when
		// a pass did not shrink the list; oldsize starts one larger so that the first pass always
		// runs.
		while ((tokens.size() > 1) && (oldsize > tokens.size()))
		{
			oldsize = tokens.size();
			// mp is the highest priority found so far in this scan, and 0 means no candidate yet.
			int mp = 0;
			boolean prefixmode = false;
			int mpinfix = 0;
			int aktOperatorIndex = -1;
			for (int i = 0; i < tokens.size(); i++)
			{
				Element t = tokens.get(i);
				Operator opre = null;
				Operator onext = null;
				// Bound operators (isAusdruck) count as operands, so opre and onext only refer to
				// operators that still wait for their operands.
				if ((i > 0) && (tokens.get(i - 1) instanceof Operator) && !((Operator) tokens.get(i - 1)).isAusdruck) opre = (Operator) tokens.get(i - 1);
				if ((i < tokens.size() - 1) && (tokens.get(i + 1) instanceof Operator) && !((Operator) tokens.get(i + 1)).isAusdruck) onext = (Operator) tokens.get(i + 1);

				if ((t instanceof Operator) && !((Operator) t).isAusdruck)
				{
					Operator o = (Operator) t;

					// Once an infix operator followed by a prefix operator has handed the choice
					// to that prefix, a later infix with lower priority ends the scan. Example
					// with assumed priorities * 2, + 1 and prefix - 3: in "a*-b+c" the "+" stops
					// the scan and -b binds first.
					if (prefixmode && (o.type == OperatorMode.INFIX) && (o.InfixPriority < mpinfix))
					{
						i = tokens.size();
					}
					else if ((o.type == OperatorMode.INFIX) && ((o.InfixPriority > mp) || ((o.InfixPriority == mp) && (o.assoziativ.isRechts()))))
					{
						// A later infix at least as strong as the one that opened prefix mode
						// takes over, so with ^ at 4 in "a*-b^c", b^c binds before the prefix "-".
						if (prefixmode && (o.InfixPriority >= mpinfix))
						{
							prefixmode = false;
							mpinfix = 0;
						}

						// The prefix operator after this infix becomes the candidate, and i++
						// skips it in this scan.
						if ((onext != null) && (onext.type == OperatorMode.PREFIX))
						{
							aktOperatorIndex = i + 1;
							mp = onext.PrefixPriority;
							prefixmode = true;
							mpinfix = o.InfixPriority;
							i++;
						}
						else
						{
							aktOperatorIndex = i;
							mp = o.InfixPriority;
						}
					}
					else if ((o.type == OperatorMode.PREFIX) && (o.PrefixPriority >= mp) && ((onext == null) || (onext.type != OperatorMode.PREFIX)))
					{
						// ">=" lets the rightmost of equal prefixes win, and a prefix directly
						// before another unbound prefix is skipped, so in "- - a" the inner "-"
						// binds first.
						aktOperatorIndex = i;
						mp = o.PrefixPriority;
					}
					else if ((o.type == OperatorMode.SUFFIX) && (o.SuffixPriority > mp) && ((opre == null) || (opre.type != OperatorMode.SUFFIX)))
					{
						// A suffix directly after another unbound suffix is skipped, so in "a!!"
						// the left "!" binds first.
						aktOperatorIndex = i;
						mp = o.SuffixPriority;
					}
				}
			}

			// No unbound operator is left while several tokens remain, e.g. two operands next to
			// each other with nothing between them.
			if (mp == 0) throw new RuntimeException("keine gültigen Operatoren mehr gefunden " + tokens);
			if ((aktOperatorIndex > -1) && (tokens.get(aktOperatorIndex) instanceof Operator) && !((Operator) tokens.get(aktOperatorIndex)).isAusdruck)
			{
				// Binds a prefix to its right neighbour and removes that neighbour from the list;
				// setting aktOperatorIndex to -1 keeps the suffix and infix checks below from
				// firing in the same pass.
				if ((((Operator) tokens.get(aktOperatorIndex)).type == OperatorMode.PREFIX) && (((Operator) tokens.get(aktOperatorIndex)).PrefixPriority == mp))
				{
					((Operator) tokens.get(aktOperatorIndex)).right = tokens.get(aktOperatorIndex + 1);
					if ((tokens.get(aktOperatorIndex + 1) instanceof Operator) && !((Operator) tokens.get(aktOperatorIndex + 1)).isAusdruck) throw new RuntimeException("Prefix Operator-Fehler!");
					((Operator) tokens.get(aktOperatorIndex)).isAusdruck = true;
					tokens.removeElementAt(aktOperatorIndex + 1);
					aktOperatorIndex = -1;
				}

				// Binds a suffix to its left neighbour; removing that neighbour shifts the
				// operator one place to the left.
				if ((aktOperatorIndex > -1) && (((Operator) tokens.get(aktOperatorIndex)).type == OperatorMode.SUFFIX) && (((Operator) tokens.get(aktOperatorIndex)).SuffixPriority == mp))
				{
					((Operator) tokens.get(aktOperatorIndex)).left = tokens.get(aktOperatorIndex - 1);
					if ((tokens.get(aktOperatorIndex - 1) instanceof Operator) && !((Operator) tokens.get(aktOperatorIndex - 1)).isAusdruck) throw new RuntimeException("Suffix Operator-Fehler!");
					((Operator) tokens.get(aktOperatorIndex)).isAusdruck = true;
					tokens.removeElementAt(aktOperatorIndex - 1);
					aktOperatorIndex = -1;
				}

				// Binds an infix to both neighbours; an unbound operator on either side is an
				// error.
				if ((aktOperatorIndex > -1) && (((Operator) tokens.get(aktOperatorIndex)).type == OperatorMode.INFIX) && (((Operator) tokens.get(aktOperatorIndex)).InfixPriority == mp))
				{
					if (aktOperatorIndex + 1 >= tokens.size()) throw new RuntimeException("Infix Operator hat keinen rechten Operanden!");
					((Operator) tokens.get(aktOperatorIndex)).left = tokens.get(aktOperatorIndex - 1);
					((Operator) tokens.get(aktOperatorIndex)).right = tokens.get(aktOperatorIndex + 1);
					if ((tokens.get(aktOperatorIndex + 1) instanceof Operator) && !((Operator) tokens.get(aktOperatorIndex + 1)).isAusdruck) throw new RuntimeException("Infix Operator-Fehler!");
					if ((tokens.get(aktOperatorIndex - 1) instanceof Operator) && !((Operator) tokens.get(aktOperatorIndex - 1)).isAusdruck) throw new RuntimeException("Infix Operator-Fehler!");
					((Operator) tokens.get(aktOperatorIndex)).isAusdruck = true;
					// Removing the left operand first shifts the list, so removing at the same
					// index then takes the right operand; e.g. [a, +, b] becomes [+].
					tokens.removeElementAt(aktOperatorIndex - 1);
					tokens.removeElementAt(aktOperatorIndex);
					aktOperatorIndex = -1;
				}
			}

		}

		// Reached when a pass removed nothing while several tokens were left.
		if (tokens.size() > 1) throw new RuntimeException("Parser kann den Ausdruck nicht reduzieren!!");
		// Empty input on this level, such as "()" or whitespace only, reduces to null.
		if (tokens.size() == 0) return null;

		// Sonderbehandlung für 1/2
		if (tokens.get(0) instanceof Operator && (((Operator) tokens.get(0)).type == OperatorMode.INFIX) && (((Operator) tokens.get(0)).text.equals("/")))
		{
			// A top-level "/" between two integer CalcWert values becomes one CalcRational value,
			// e.g. "1/2". In "x+1/2" the top operator is "+", so no conversion happens there.
			Operator o = (Operator) tokens.get(0);
			if ((o.getLeft() instanceof CalcWert) && (o.getRight() instanceof CalcWert))
			{
				CalcWert L = (CalcWert) o.getLeft();
				CalcWert R = (CalcWert) o.getRight();

				if ((L.getWert() instanceof CalcLong) && (R.getWert() instanceof CalcLong))
				{
					// The rational takes the left value's operator class.
					return new CalcWert(new CalcRational(((CalcLong) L.getWert()).toLong(), ((CalcLong) R.getWert()).toLong()), L.getOperatorClass());
				}
			}
		}

		// The only remaining token is the root of the tree.
		return tokens.get(0);
	}

	/**
	 * Returns null in this class.
	 */
	public Parseable getParseableObject(Element e)
	{
		return null;
	}

	public Parseable getVariableClass()
	{
		return this.variableClass;
	}

	/**
	 * The value is read when each Variable is constructed, so it affects only later parses.
	 */
	public void setVariableClass(Parseable variableClass)
	{
		this.variableClass = variableClass;
	}

	public Parseable getWertClass()
	{
		return this.werteClass;
	}

	public void setWertClass(Parseable werteClass)
	{
		this.werteClass = werteClass;
	}

	/**
	 * Collects the names of Function elements plus every non-empty alternativFunction of an
	 * operator, removes duplicates through the set, and returns them sorted alphabetically.
	 */
	public Vector<String> getFunctions()
	{
		Vector<String> ret = new Vector<String>();
		// A merged operator is a single entry in vElements, so its alternative name is collected
		// once.
		HashSet<String> functions = new HashSet<String>();
		for (Element e : this.vElements)
		{
			if (e instanceof Operator)
			{
				String af = ((Operator) e).alternativFunction;
				if ((af != null) && (af.length() > 0)) functions.add(af);
			}
			else if (e instanceof Function) functions.add(e.text);
		}
		for (String f : functions)
			ret.add(f);
		Collections.sort(ret);
		return ret;
	}

	/**
	 * Returns the registered instance, not a copy; object variables live in a separate table and
	 * are not found here, and an unknown name gives null.
	 */
	public Element getElement(String name)
	{
		return this.elements.get(name);
	}

	/**
	 * Builds the HTML help: the help heading, then one table with prefix, suffix and infix
	 * operators, each sorted by priority descending, followed by separators, blocks, brackets,
	 * functions and all other elements sorted by text, then a table of object variables if there
	 * are any.
	 */
	public String getHelp()
	{
		String ret = this.help;
		ret += "<p><a id=\"myLink\" href=\"#\" onclick=\"relaod('parser');\">Parser allgemein</a></p>\n";
		ret += "<h3>Parser Grundlemente</h3>\n";
		ret += "<table border=\"1\"><tr><th>Funktion</th><th>Name</th><th>Beschreibung</th></tr>";
		// One operator can appear in all three operator lists, once for each mode that has a
		// nonzero priority.
		Vector<SOElement> LOperatorI = new Vector<SOElement>();
		Vector<SOElement> LOperatorP = new Vector<SOElement>();
		Vector<SOElement> LOperatorS = new Vector<SOElement>();
		Vector<SElement> LSeparator = new Vector<SElement>();
		Vector<SElement> LBlock = new Vector<SElement>();
		Vector<SElement> LFunction = new Vector<SElement>();
		Vector<SElement> LKlammer = new Vector<SElement>();
		Vector<SElement> LRest = new Vector<SElement>();
		Vector<VElement> LVariable = new Vector<VElement>();

		// Each non-operator element goes into the first group it matches, in the order separator,
		// block, function, bracket; everything else goes into LRest.
		for (Element e : this.vElements)
		{
			if (e instanceof Operator)
			{
				Operator o = (Operator) e;
				if (o.InfixPriority > 0) LOperatorI.add(new SOElement(o, o.InfixPriority));
				if (o.PrefixPriority > 0) LOperatorP.add(new SOElement(o, o.PrefixPriority));
				if (o.SuffixPriority > 0) LOperatorS.add(new SOElement(o, o.SuffixPriority));
			}
			else if (e instanceof Separator) LSeparator.add(new SElement(e));
			else if (e instanceof Block) LBlock.add(new SElement(e));
			else if (e instanceof Function) LFunction.add(new SElement(e));
			else if (e instanceof Klammer) LKlammer.add(new SElement(e));
			else LRest.add(new SElement(e));
		}
		// Object variables are listed under their registry key.
		for (Map.Entry<String, ObjektVariable> e : this.objectVars.entrySet())
			LVariable.add(new VElement(e.getKey(), e.getValue()));

		// SOElement sorts by priority descending, then by text; SElement and VElement sort by text
		// or name.
		Collections.sort(LOperatorI);
		Collections.sort(LOperatorS);
		Collections.sort(LOperatorP);
		Collections.sort(LSeparator);
		Collections.sort(LBlock);
		Collections.sort(LFunction);
		Collections.sort(LKlammer);
		Collections.sort(LRest);
		Collections.sort(LVariable);

		for (SOElement e : LOperatorP)
		{
			ret += "<tr><td>Prefix Op " + e.priority + "</td>";
			ret += "</td><td>" + e.e.text + "</td><td>" + e.e.getHelp() + "</td></tr>\n";
		}

		for (SOElement e : LOperatorS)
		{
			ret += "<tr><td>Suffix Op " + e.priority + "</td>";
			ret += "</td><td>" + e.e.text + "</td><td>" + e.e.getHelp() + "</td></tr>\n";
		}

		for (SOElement e : LOperatorI)
		{
			ret += "<tr><td>Infix Op " + e.priority + "</td>";
			ret += "</td><td>" + e.e.text + "</td><td>" + e.e.getHelp() + "</td></tr>\n";
		}

		for (SElement e : LSeparator)
		{
			ret += "<tr><td>Trennzeichen</td>";
			ret += "</td><td>" + e.e.text + "</td><td>" + e.e.getHelp() + "</td></tr>\n";
		}

		for (SElement e : LBlock)
		{
			ret += "<tr><td>Block</td>";
			ret += "</td><td>" + e.e.text + "</td><td>" + e.e.getHelp() + "</td></tr>\n";
		}

		for (SElement e : LKlammer)
		{
			ret += "<tr><td>Klammer</td>";
			ret += "</td><td>" + e.e.text + "</td><td>" + e.e.getHelp() + "</td></tr>\n";
		}

		for (SElement e : LFunction)
		{
			ret += "<tr><td>Function</td>";
			ret += "</td><td>" + e.e.text + "</td><td>" + e.e.getHelp() + "</td></tr>\n";
		}

		for (SElement e : LRest)
		{
			ret += "<tr><td>" + e.e.getClass().toString() + "</td>";
			ret += "</td><td>" + e.e.text + "</td><td>" + e.e.getHelp() + "</td></tr>\n";
		}

		ret += "</table><br>\n";

		// The object-variable table is written only when at least one object variable is
		// registered.
		if (LVariable.size() > 0)
		{
			ret += "<h3>verwendbare Objekte</h3>\n";
			ret += "<table border=\"1\">\n";
			ret += "<tr><th>Variablen-Prefix</th><th>Beschreibung</th></tr>\n";
			for (VElement e : LVariable)
			{
				ret += "<tr><td>" + e.name + "</td><td>" + e.e.getHelp() + "</td></tr>\n";
			}
			ret += "</table>\n";
			return ret;
		}
		return ret;
	}
}

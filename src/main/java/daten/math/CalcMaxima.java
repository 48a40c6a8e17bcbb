/*
 * Runs Maxima-style statements either in an external Maxima process launched through Jacomax or in
 * the internal Calculate parser. Each statement is logged as a MaximaLine holding its input,
 * output, info and error state. The constructors pick the backend, and init falls back to the
 * internal parser when Maxima cannot be launched. execute splits the input into statements and
 * passes each one to executeOneCmd or executeOneCmdParser; both record assignments in vars. The
 * line log feeds the error, listing and HTML accessors, and maximaToTex renders a whole script
 * with its results as TeX.
 */
package daten.math;

import daten.database.Question;
import daten.math.calculate.CalcCalcable;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcError;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.Calculate;
import daten.math.calculate.ParserCache;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolFunction;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.Element;
import daten.math.parser.Whitespace;
import daten.math.parser.parse.Parseable;
import daten.plugins.PluginInfo;
import daten.tools.Conf;
import daten.tools.RegExp;
import daten.tools.tex.Tex;
import daten.tools.threads.LettoTimeoutException;

import java.util.Iterator;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.ed.ph.jacomax.MaximaConfiguration;
import uk.ac.ed.ph.jacomax.MaximaInteractiveProcess;
import uk.ac.ed.ph.jacomax.MaximaProcessLauncher;
import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

public class CalcMaxima {
	/**
	 * Stays null in internal-parser mode; close() also sets it back to null, after which addVars
	 * sends nothing to Maxima.
	 */
	private MaximaInteractiveProcess process = null;
	/**
	 * Given to Jacomax as the default timeout for every executeCall.
	 */
	private static final int MAXTIMEOUT = 10;
	/**
	 * Chosen per statement from a noopt(...), parser(...) or opt(...) wrapper. NORMAL sends the
	 * statement to Maxima as typed.
	 */
	private enum MAXIMACALCMODE { NORMAL, NOOPT, PARSER, OPT };
	public enum PARSER { INTERN, MAXIMA };
	private PARSER useParser;
	private Calculate parser;
	/**
	 * Values the internal calculator sees in Maxima mode, kept in step with assignments, addVars
	 * and kill(...).
	 */
	private VarHash parservars;
	/**
	 * Log of every executed statement in order, error lines included; all getters read it.
	 */
	private Vector<MaximaLine> lines;
	/**
	 * In Maxima mode it is taken from the last (%iN) prompt. In parser mode it grows by one per
	 * statement that does not throw.
	 */
	private int inCount;
	/**
	 * Assignment results, read by getVar and getVars.
	 */
	private VarHash vars;
	private CalcToleranz toleranz = new CalcToleranz();
	/**
	 * Set to NONE or FULL as a side effect of the noopt(...) and opt(...) wrappers in
	 * executeOneCmd.
	 */
	public ZielEinheit.OPTMODE optmode = ZielEinheit.OPTMODE.BRUCH;
	public boolean symbolicMode = true;

	public final Question q;
	
	
	/**
	 * Reads the Maxima path and the startup macro file from Conf. In Maxima mode it calls
	 * q.getMaximaDefs(), so q must not be null there.
	 */
	public CalcMaxima(CalcMaxima.PARSER useParser, boolean symbolicMode, Question q) {
		this.symbolicMode = symbolicMode;
		this.q = q;
		if (useParser == PARSER.INTERN) {
			initParser();
		}else {
			init(Conf.Get("maximaPath"), Conf.Get("moodle.mac"), q.getMaximaDefs());
		}
	}
	
	public CalcMaxima(String maximaPfad, String maxDefs, PARSER useParser, boolean symbolicMode, Question q, String configFile) {
		MaximaLine ml;
		this.symbolicMode = symbolicMode;
		this.q = q;
		// A null or blank path forces the internal parser whatever useParser asks for.
		if (maximaPfad == null || maximaPfad.trim().length() == 0)
			useParser = PARSER.INTERN;
		if (useParser == PARSER.INTERN) {
			ml = new MaximaLine(inCount,"Internen Parser starten");
			initParser();
			lines.add(ml);
		}else {
			init(maximaPfad, configFile, maxDefs);
		}
	}

	/**
	 * Resets all session state for the internal parser, dropping any earlier log or variables.
	 */
	private void initParser() {
		useParser = PARSER.INTERN;
		process = null;
		lines = new Vector<MaximaLine>();
		inCount = 1;
		vars = new VarHash();
		parservars = new VarHash();
		try {
			parser = new Calculate();
		} catch (Exception e) {
			throw new RuntimeException("Parser konte nicht geladen werden!");
		}
	}
	
	
	
	/**
	 * Launches Maxima and then sends one combined startup statement. If the launch fails, it
	 * switches to the internal parser and logs an explanatory line instead of throwing.
	 */
	private void init(String maximaPfad, String moodlemac, String maxDefs) {
		useParser = PARSER.MAXIMA;
		vars = new VarHash();
		parservars = new VarHash();
		lines = new Vector<MaximaLine>();
		inCount = 1;
		try {
			parser = new Calculate();
		} catch (Exception e) {
			throw new RuntimeException("Parser konte nicht geladen werden!");
		}
		maximaPfad = maximaPfad.trim();
		MaximaConfiguration configuration = new MaximaConfiguration();
		configuration.setDefaultCallTimeout(MAXTIMEOUT);
		configuration.setMaximaExecutablePath(maximaPfad);
		MaximaProcessLauncher launcher = new MaximaProcessLauncher(configuration);
		try {
			process = launcher.launchInteractiveProcess();
		} catch (Exception e) {	
			MaximaLine ml = new MaximaLine(inCount,"Maxima starten", "Maxima kann nicht geladen werden, stattdessen wird der interne Parser verwendet!! ");
			initParser();
			lines.add(ml);
			return;
		}

		if (useParser == PARSER.MAXIMA) {

			// Startup preamble: one-line ASCII output, which the prompt parser below relies on;
			// pow and root definitions matching what replacePow produces; and noopt as an identity
			// function.
			String mm = "display2d:false$set_display(ascii)$assume_pos:false$fpprintprec:10$pow(x,y):=x^y$root(x,y):=x^(1/y)$load(\"functs\")$noopt(x):=x$";
			for (String m : moodlemac.split("\n")) {
				for (String s : m.split("/\\*.*?\\*/"))
					mm += s;
			}
		
			maxDefs = (maxDefs != null) ? maxDefs : "";
			for (String s : maxDefs.split("\n")) {
				s = s.trim();
				if (s.length() > 0) {
					// Definitions without a terminator get '$', so their output is suppressed and
					// they still chain in one call.
					if (!s.endsWith(";") && !s.endsWith("$"))
						mm += s + "$";
					else
						mm += s;
				}
			}

			// Collapses all whitespace so the whole startup runs as a single executeOneCmd call.
			// For example, "a:1 $\n b:2" becomes "a:1 $ b:2" and then "a:1$b:2".
			mm = mm.replaceAll("\\r","");
			mm = mm.replaceAll("\\s+"," ");
			mm = mm.replaceAll("\\$ ", "\\$");
			mm = mm.replaceAll(" \\$", "\\$");
			try {
				executeOneCmd(mm);
			} catch (MaximaTimeoutException e) {
				MaximaLine ml = new MaximaLine(inCount, mm);
				ml.setError();
				ml.addInfo("Maxima Timeout");
				lines.add(ml);
			}
		}
	}
	
	

	@Override
	public void finalize() {
		if (process != null) close();
	}
	

	public void close() {
		if (process != null) {
			process.terminate();
		}
		process = null;
	}
	
	
	
	
	/**
	 * Returns the line of the last statement executed, or null when every statement was empty or a
	 * comment.
	 */
	public MaximaLine execute(String cmd) throws MaximaTimeoutException {
		if (useParser == PARSER.INTERN) {
			return executeParser(cmd);
		}
		return executeMaxima(cmd);
	}
	
	
	

	private MaximaLine executeMaxima( String cmd ) throws MaximaTimeoutException {
		MaximaLine ret = null;
			while( cmd.length() > 0 ) {
			int ct = 0;
			// Each pass takes the text before the first ';', '$' or newline and keeps group 3 for
			// the next pass. When nothing matches, the rest is sent whole with ';'. For example,
			// "a:2$b:a+1" first sends "a:2;" and then "b:a+1;".
			for( MatchResult m : RegExp.findMatches("^([^;\\$\\n]*)([;\\$\\n])(.*)$", cmd)) {
				String c = m.group(1).trim();
				String t = m.group(2);
				if( c.length() > 0 ) {
					// Both branches yield ';', so '$'-terminated statements are also sent with ';'
					// and Maxima's output can be parsed.
					if( !t.equals("$") )
						t = ";";
					else
						t = ";";
					ret = executeOneCmd(c+t);
				}
				cmd = m.group(3);
				ct++;
			}
			if( ct == 0 ) {
				if( cmd.length() > 0 )
					ret = executeOneCmd(cmd+";");
				cmd = "";
			}
		}
			return ret;
	}
	
	
	
/**
 * Same statement splitting as executeMaxima, but the separator is dropped before the internal
 * parser gets the statement.
 */
private MaximaLine executeParser( String cmd ) throws MaximaTimeoutException {
		
	MaximaLine ret = null;
		while( cmd.length() > 0 ) {
		int ct = 0;
		for( MatchResult m : RegExp.findMatches("^([^;\\$\\n]*)([;\\$\\n])(.*)$", cmd)) {
			String c = m.group(1).trim();
			if( c.length() > 0 )
				ret = executeOneCmdParser(c);
			cmd = m.group(3);
			ct++;
		}
		if( ct == 0 ) {
			if( cmd.length() > 0 )
				ret = executeOneCmdParser(cmd);
			cmd = "";
		}
	}
		return ret;
}
	
	


	


	/**
	 * Sends one statement to Maxima, optionally pre-evaluated by the internal calculator. It then
	 * parses Maxima's prompts and output into a logged MaximaLine and records any assignment.
	 */
	private MaximaLine executeOneCmd( String cmd ) throws MaximaTimeoutException {

		Matcher m;
		String ret;
		String var = null;
		MaximaLine line;

		cmd = cmd.trim();
		cmd = cmd.replaceAll("\\r", "");
		cmd = cmd.trim();
		cmd = cmd.replaceAll("\\n", "");
		// Empty statements, lone terminators and '//' comment lines return null and are not
		// logged.
		if (cmd.length() == 0)
			return null;	
		if( cmd.equals(";") || cmd.equals("$") )
			return null;
		if( cmd.startsWith("//") )
			return null;

		ret = "";
		var = null;
		String command = cmd;
		// For a definition f(x):=body, only the body is checked for wrappers and no variable is
		// recorded. An assignment v:expr needs a trailing ';' or '$' to be recognised.
		if( (m = Pattern.compile("^(?<func>[a-zA-Z][a-zA-Z0-9]*)\\s*\\(\\s*(?<par>[^\\)]+)\\)\\s*\\:\\=\\s*(?<cmd>[^\\s].*)$").matcher(cmd)).find() ) {
			command = m.group("cmd");
		}else if( (m = Pattern.compile("^(?<var>[a-zA-Z][a-zA-Z0-9]*)\\s*:\\s*(?<cmd>[^\\s].*)[\\$\\;]$").matcher(cmd)).find() ) {
			var = m.group("var");
			command = m.group("cmd");
		}
		MAXIMACALCMODE mcm = MAXIMACALCMODE.NORMAL;
		// A statement that itself defines noopt(...) or opt(...) stays NORMAL.
		if( command.matches("^noopt\\(.*\\):=.*"))
			;
		else if( command.matches("^opt\\(.*\\):=.*"))
			;
		else if( (m = Pattern.compile("^noopt\\((?<cmd>.*)\\)[\\$\\;]?$").matcher(command)).find() ) {
			mcm = MAXIMACALCMODE.NOOPT;
			command = m.group("cmd");
		}else if( (m = Pattern.compile("^parser\\((?<cmd>.*)\\)[\\$\\;]?$").matcher(command)).find() ) {
			mcm = MAXIMACALCMODE.PARSER;
			command = m.group("cmd");
		}else if( (m = Pattern.compile("^opt\\((?<cmd>.*)\\)[\\$\\;]?$").matcher(command)).find() ) {
			mcm = MAXIMACALCMODE.OPT;
			command = m.group("cmd");
		}

		CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.MAXIMA, CalcParams.CALCMODE.MAXIMA, toleranz, null, true, symbolicMode);
		
		line = new MaximaLine(inCount,cmd);
		
		CalcErgebnis ergebnis = null;

		// Wrapped commands are first optimised by the internal calculator. A CalcError or an
		// exception leaves ergebnis null, so Maxima then gets the statement as typed.
		if(mcm == MAXIMACALCMODE.NOOPT || mcm == MAXIMACALCMODE.PARSER || mcm == MAXIMACALCMODE.OPT) {
			try {
				Element e = parser.parse(command);
				if (e != null && !(e instanceof daten.math.parser.Whitespace)) {
					Parseable p = e.getParseableObject();
					if(mcm == MAXIMACALCMODE.NOOPT)
						this.optmode = ZielEinheit.OPTMODE.NONE;
					if(mcm == MAXIMACALCMODE.OPT)
						this.optmode = ZielEinheit.OPTMODE.FULL;
					ergebnis = ((CalcCalcable)p).optimize(parservars, cp);
					if(mcm==MAXIMACALCMODE.NOOPT && !(ergebnis instanceof CalcError))
						ergebnis = new SymbolFunction("noopt", ergebnis);
					if (ergebnis instanceof CalcError)
						ergebnis = null;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only PARSER mode changes what Maxima receives, e.g. "x:" + result + ";". NOOPT and OPT
		// still send the original statement.
		if( ergebnis != null && mcm == MAXIMACALCMODE.PARSER) {
			if( var != null )
				cmd = var + ":" + ergebnis.toString() + ";";
			else
				cmd = ergebnis.toString() + ";";
		}
		
		
		ret = process.executeCall(cmd);

		// Removes every apostrophe from Maxima's reply before it is parsed.
		ret = ret.replaceAll("'", "");

		if( ergebnis == null || mcm != MAXIMACALCMODE.PARSER ) {
			String rs[] = ret.split("\\n");

			// Reads the reply line by line. An "(%oN) text" line starts the output. An "(%iN)"
			// line updates inCount, and the statement counts as an error when N equals the
			// previous counter, e.g. 3 followed by (%i3).
			Pattern p = Pattern.compile("^\\(\\%([i,o])(\\d+)\\)\\s*(.*?)$");
			int mode = 0;
			for( String zeile : rs ) {
				m = p.matcher(zeile);
				if( m.find() ){
					MatchResult r = m.toMatchResult();
					if( r.group(1).equals("i") ) {
						int newInCount = Integer.parseInt(r.group(2));
						if( inCount == newInCount )
							line.setError();
						inCount = newInCount;
						mode = 0;
					}else {
						mode = 1;
						line.addOut(r.group(3));
					}
				}else if( zeile.length() > 0 ) {
					// Unlabelled lines after a prompt are info (mode 2, later lines joined with
					// newlines); after an output line they extend the output.
					switch( mode ) {
					case 0:
						line.addInfo(zeile);
						mode = 2;
						break;
					case 1:
						line.addOut(zeile);
						break;
					case 2:
						line.addInfo("\n"+zeile);
						break;
					}
				}
			}
		} else {
			// When parser(...) produced a result, that result is logged as the output instead of
			// Maxima's echo.
			line.addOut(ergebnis.toString());
		}


		if( ergebnis != null && var != null ) {
			vars.put(var, ergebnis);
			parservars.put(var, ergebnis);
		}else {
			// Fallback: splits the logged input at ':' and stores the output string when the left
			// side is alphanumeric. "a:2+3;" with output "5" stores a="5". "f(x):=..." gives
			// "f(x)" and is skipped.
			String[] x = line.getIn().split("\\s*:\\s*");
			if( x.length > 1 && x[0].length() > 0 && line.getOut().length() > 0 )
				if( x[0].matches("^[a-zA-Z0-9]+$") ) {
					vars.put(x[0], line.getOut());
					parservars.put(x[0], line.getOut());
				}
		}


		// kill(...) is also run through the internal calculator on parservars.
		if ((m = Pattern.compile("^kill\\((?<list>.*)\\)[\\$\\;]?$").matcher(command)).find()) {
			Calculate.calculate("kill(" + m.group("list") + ")", parservars, cp);
		}

		lines.add(line);
		return line;
	}
	
	
	
	


	/**
	 * Evaluates one statement with the internal parser, using the cached parse from ParserCache.
	 * Unlike Maxima mode, q is passed in the CalcParams.
	 */
	private MaximaLine executeOneCmdParser( String cmd ) {

		Matcher m;
		MaximaLine line;
		String var;
		String command;

		cmd = cmd.trim();
		cmd = cmd.replaceAll("\\r", "");
		cmd = cmd.trim();
		cmd = cmd.replaceAll("\\n", "");
		if (cmd.length() == 0)
			return null;	
		if( cmd.equals(";") || cmd.equals("$") )
			return null;
		if( cmd.startsWith("//") )
			return null;
		
		cmd = cmd.replaceAll("\\r", "");
		line = new MaximaLine(inCount,cmd);
		
		try {
			Vector<CalcCalcable> ve = ParserCache.getCache().getCalcable(cmd);
			
			CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.MAXIMA, CalcParams.CALCMODE.MAXIMA, toleranz, q, true, symbolicMode);
			
			CalcErgebnis c = Calculate.calcableToCalcErgebnis(ve, parservars, cp);
			CalcErgebnis ergebnis = c;
			// A CalcError result marks the line as an error without throwing.
			if( ergebnis instanceof CalcError ) {
				line.setError();
				line.addInfo(ergebnis.toString());
			}else {
				line.setCalcErgebnis(ergebnis);
				line.addOut(ergebnis.toString());
			}

			var = null;
			command = cmd;
			if( (m = Pattern.compile("^(?<func>[a-zA-Z][a-zA-Z0-9]*)\\s*\\(\\s*(?<par>[^\\)]+)\\)\\s*\\:\\=\\s*(?<cmd>[^\\s].*)$").matcher(cmd)).find() ) {
				command = m.group("cmd");
			}else if( (m = Pattern.compile("^(?<var>[a-zA-Z][a-zA-Z0-9]*)\\s*:\\s*(?<cmd>[^\\s].*)[\\$\\;]$").matcher(cmd)).find() ) {
				var = m.group("var");
				command = m.group("cmd");
			}

			
			// Only vars is updated here; the same fallback as in executeOneCmd stores the output
			// string for plain name assignments.
			if( ergebnis != null && var != null ) {
				vars.put(var, ergebnis);
			}else {
				String[] x = line.getIn().split("\\s*:\\s*");
				if( x.length > 1 && x[0].length() > 0 && line.getOut().length() > 0 )
					if( x[0].matches("^[a-zA-Z0-9]+$")) {
						vars.put(x[0], line.getOut());
					}
			}

			
		
			// Reached for CalcError results too, so error lines still advance the counter; thrown
			// exceptions do not.
			inCount++;
			
		} catch( RuntimeException e ) {
			line.setError();
			String msg = "";
			try {
				msg = e.getMessage();
			}catch(Exception e1) {
				try {
					msg = e.toString();
				}catch(Exception e2) {
					msg = "unbekannter Berechnungsfehler!!";
				} 
			}
			line.addInfo(msg);
		}catch(Exception e) {
			line.setError();
			String msg = "";
			try {
				msg = e.getMessage();
			}catch(Exception e1) {
				try {
					msg = e.toString();
				}catch(Exception e2) {
					msg = "unbekannter Berechnungsfehler!!";
				} 
			}
			line.addInfo(msg);
		}catch(LettoTimeoutException err){
			throw err;
		}catch(Error err){
			String msg = err.getClass().getTypeName()+" "+((err.getMessage() != null) ? err.getMessage() : "");
			line.setError();
			line.addInfo(msg);
		}
			
		// Every statement that reaches this point is logged, error or not.
		lines.add(line);

		return line;
	}
	
	
	
	
	

	public int getSize() {
		return lines.size();
	}

	public MaximaLine getLine( int index ) {
		return lines.elementAt(index);
	}

	public MaximaLine getLast() {
		// Throws when no line has been logged yet.
		return lines.elementAt(lines.size()-1);
	}

	/**
	 * Matches the counter value stored in each line and skips error lines, so it returns null when
	 * only failed lines carry that number.
	 */
	public MaximaLine getLineNumber( int nr ) {
		for( MaximaLine m : lines ) {
			if( !m.isError() && m.getLineNumber() == nr )
				return m;
		}
		return null;
	}
	
	public int getLineCounter() {
		return inCount;
	}

	public boolean hasErrors() {
		if( errorCount() > 0 )
			return true;
		return false;
	}

	public int errorCount() {
		int ct = 0;
		for( MaximaLine m : lines ) {
			if( m.isError() )
				ct++;
		}
		return ct;
	}

	public Vector<MaximaLine> getErrors() {
		Vector<MaximaLine> ret = new Vector<MaximaLine>();
		for( MaximaLine m : lines ) {
			if( m.isError() )
				ret.add(m);
		}
		return ret;
	}

	public String getErrorsHTML() {
		String ret = "";
		for( MaximaLine m : getErrors() ) {
			ret += m.toHTML();
		}
		return ret;
	}

	public Vector<MaximaLine> getAllLines() {
		// Shallow copy: changes to the returned Vector do not touch the log, but the MaximaLine
		// objects are shared.
		Vector<MaximaLine> ret = new Vector<MaximaLine>();
		for( MaximaLine m : lines ) {
			ret.add(m);
		}
		return ret;
	}


	public String getAllLinesHTML() {
		String ret = "";
		for( MaximaLine m : getAllLines() ) {
			ret += m.toHTML();
		}
		return ret;
	}
	
	
	public Vector<MaximaLine> getLines() {
		Vector<MaximaLine> ret = new Vector<MaximaLine>();
		for( MaximaLine m : lines ) {
			if( !m.isError() )
				ret.add(m);
		}
		return ret;
	}

	public String getLinesHTML() {
		String ret = "";
		for( MaximaLine m : getLines() ) {
			ret += m.toHTML();
		}
		return ret;
	}

	/**
	 * Echoes each non-blank line of ms as blue TeX. Lines starting with "[PIM" are expanded
	 * through PluginInfo and rendered recursively. Other lines are executed and shown in red, with
	 * the error text of the last logged line when that line failed.
	 */
	public String maximaToTex( String ms, VarHash vars, Question q) {
		MaximaLine ml;
		String res;
		String ret = "";
		for( String m : ms.split("\\n") ) {
			m = m.trim();
			if( m.length() > 0 ) {
				ret += "\\color{blue} ";
				ret += Tex.stringToTex(m,false);
				ret += Tex.skip(5);
				if( m.startsWith("[PIM") ) {
					ret += maximaToTex(PluginInfo.reloadMaximaFull(q, m),vars,q);
					ret += "\n\n";
				}else {
					try {
						ml = execute(m);
						res = (ml != null) ? ml.getOut() : "";
						if( ml != null && getLast().isError() ) {
							res = getLast().getError();
						}
					}catch( MaximaTimeoutException e) {
						res = "Maxima Timeout";
					}
					ret += "\\color{red}"+maximaStringToTex(res,vars)+"\n\n";
				}
			}
		}
		return ret;
	}
	
	/**
	 * Tries to evaluate Maxima's output text with the internal calculator in FULL mode so it
	 * renders as math. If that fails or yields a CalcError, the raw text is typeset.
	 */
	private String maximaStringToTex( String m, VarHash vars ) {
		if( vars == null )
			vars = new VarHash();
		CalcErgebnis x = null;
		CalcParams cpA = new CalcParams(ZielEinheit.OPTMODE.FULL);
		try {
			x = Calculate.calculate(m, vars, cpA);
		}catch(Exception e){}
		String ret;
		if( x == null || x instanceof CalcError )
			ret = Tex.stringToTex(m, false);
		else 
			ret = "$"+x.toTex()+"$";
		return ret;
	}
	

	public CalcErgebnis getVar( String name ) {
		return vars.getErgebnis(name);
	}
	
	
	
	
	
	/**
	 * Returns {leading operand, rest}. The operand is a run of name characters or one balanced
	 * parenthesised group; spaces are dropped. For example, "(a+b)*c" gives {"(a+b)","*c"}. A '('
	 * that follows name characters adds its balanced group to the operand, as a function call.
	 */
	private static String[] splitFirstOP( String s ) {
		String[] ret = {"",""};
		int kl = 0;
		int v = 0;
		for( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt(i);
			if( kl == 0 ) {
				if( c == '(' ) {
					ret[0]+=c;
					// v counts the name characters already taken, so a '(' after them belongs to a
					// call such as "sin(x)".
					if(v != 0) {
						int e = i + 1;
						// Scans forward to the matching ')'; e ends just after it, or at the end
						// of s when the parentheses are unbalanced.
						for( int k = 1; e < s.length() && k > 0; e++ )
							k += (s.charAt(e) == '(') ? 1 : (s.charAt(e) == ')') ? -1 : 0;
						ret[0] += s.substring(i + 1, e);
						ret[1] = s.substring(e);
						return ret;
					}
					kl++;
					continue;
				}
				if( c == ' ' || c == '\t' )
					continue;
				if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || ( c >= '0' && c <= '9') 
						|| c == '{' || c == '}' || c == '_' || c == '%' || c == '.' ) {
					ret[0] += c;
					v++;
				}else {
					// The first character that is neither a name character nor a blank ends the
					// operand; the rest is returned unchanged.
					ret[1] = s.substring(i);				
					break;
				}
			}else {
				ret[0] += c;
				if( c == ')')
					kl--;
				if( c == '(')
					kl++;
			}
		}
		return ret;
	}
	
	
	
	/**
	 * Reverses s and swaps the parentheses so the reversed text stays balanced for splitFirstOP.
	 * For example, "2*(a+b)" becomes "(b+a)*2".
	 */
	private static String reverseString( String s ) {
		String ret = "";
		for( int i = s.length()-1; i > -1; i-- ) {
			char c = s.charAt(i);
			switch( c ) {
			case ')':
				c = '(';
				break;
			case '(':
				c = ')';
				break;
			}
			ret += c;
		}
		return ret;
	}
	
	
	

	/**
	 * Rewrites '^' into pow(base,exponent), leftmost first, using the reversed prefix to find the
	 * base. "2*(a+b)^3" gives "2*pow((a+b),3)". "a^b^c" gives "pow(a,b)^c" and then
	 * "pow(pow(a,b),c)". When '^' is at position 0 or absent, the input is returned unchanged.
	 */
	public static String replacePow( String formel ) {
		String ret = formel;
		int id = formel.indexOf('^');
		if( id < 1 ) 
			return formel;
		String s1 = formel.substring(0,id);
		String s2 = formel.substring(id + 1);
		String s1r = reverseString(s1);
		String[] as1r = splitFirstOP(s1r);
		String[] as2 = splitFirstOP(s2);
		ret = reverseString(as1r[1]);
		ret += "pow("+reverseString(as1r[0]);
		ret += ","+as2[0]+")"+as2[1];
		// Recurses on the rewritten text to handle any further '^'; it stops once no '^' is left.
		if( formel.indexOf('^') > -1 )
			ret = replacePow(ret);
		return ret;
	}
	
	/**
	 * Returns a copy, so callers cannot change the session's vars.
	 */
	public VarHash getVars() {
		VarHash ret = new VarHash();
		ret.addHashtableCalcErgebnis(vars);
		return ret;
	}
	
	/**
	 * Replaces only vars; parservars and the Maxima process keep their values.
	 */
	public void setVars( VarHash vars ) {
		this.vars = new VarHash();
		if( vars != null )
			this.vars.addHashtableCalcErgebnis(vars);
	}
	
	/**
	 * Adds the values (e.g. of a dataset) to the session: the internal parser computes with them,
	 * and a Maxima process gets them without their units.
	 */
	public void addVars( VarHash vars ) throws MaximaTimeoutException {
		if( vars != null ) {
			this.vars.addHashtableCalcErgebnis(vars);
			parservars.addHashtableCalcErgebnis(vars);
			// Each value is sent as a silent "name:value$" call; its reply is not parsed or
			// logged.
			if( process != null )
				for( String name : vars.keySet() )
					process.executeCall(name + ":" + vars.getErgebnis(name).entferneEinheit(vars, new CalcParams(ZielEinheit.OPTMODE.MAXIMA, CalcParams.CALCMODE.MAXIMA)) + "$");
		}
	}
	
}

package daten.tools;

import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reguläre Ausdrücke; '.' passt auch auf Zeilenumbrüche.
 */
public class RegExp {

	/** alle Treffer von re in s, der Reihe nach */
	public static Vector<MatchResult> findMatches(String re, String s) {
		Vector<MatchResult> ret = new Vector<MatchResult>();
		Matcher m = Pattern.compile(re, Pattern.DOTALL).matcher(s);
		while (m.find()) ret.add(m.toMatchResult());
		return ret;
	}

	/** erster Treffer von re in s oder null */
	public static MatchResult findMatchFirst(String re, String s) {
		Matcher m = Pattern.compile(re, Pattern.DOTALL).matcher(s);
		return m.find() ? m.toMatchResult() : null;
	}
}

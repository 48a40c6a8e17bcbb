/*
 * Keeps one unit name with its multiplier and writes it as a Moodle XML unit element.
 */
package daten.moodle;

import daten.tools.xml.XMLnode;

import java.io.Serializable;

/**
 * Eine Einheit mit Multiplikator, wie sie Moodle-XML in &lt;units&gt; ablegt.
 */
public class MoodleUnit implements Serializable {
	private static final long serialVersionUID = 1L;

	private String unit;
	private double multiplier;

	public MoodleUnit(String unit, double multiplier) {
		this.unit = unit;
		this.multiplier = multiplier;
	}

	public String toXML(int tabs) {
		// The element sits three tabs deeper than tabs and its children four deeper, so tabs 0
		// puts <unit> at depth 3.
		String ret = XMLnode.tab(tabs + 3) + "<unit>\n";
		ret += XMLnode.XMLDouble(tabs + 4, "multiplier", multiplier);
		ret += XMLnode.XMLString(tabs + 4, "unit_name", unit);
		ret += XMLnode.tab(tabs + 3) + "</unit>\n";
		return ret;
	}
}

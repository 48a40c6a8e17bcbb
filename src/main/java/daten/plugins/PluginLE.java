/*
 * Plugins that draw on a Graphics2D, react to events, keep their solution as a string and read
 * parameters from a subquestion.
 */
package daten.plugins;

import daten.database.SubQuestion;
import daten.math.VarHash;

import java.awt.Graphics2D;

public interface PluginLE {
	
	public void LEpaint(Graphics2D g);
	public void LEevent(PluginEvent ev);
	public void LEsetLoesung(String loesung);
	public String LEgetLoesung();
	public void parseLEParams(SubQuestion sq, VarHash vh);

}

/*
 * Sorts PluginInfo entries by ascending posStart.
 */
package daten.plugins;

import java.util.Comparator;

class TextPosComparator implements Comparator<PluginInfo> {

	@Override
	public int compare(PluginInfo i1, PluginInfo i2) {
		return i1.posStart - i2.posStart;
	}

}

/*
 * Prints the web and local revisions from Conf and then calls Conf.WebUpdate.
 */
package main.update;

import daten.tools.Conf;

public class WebUpdateCheck {
	public static void main(String[] args) {
		System.out.println("Neue Revision:" + Conf.getWebRevision());
		System.out.println("Revision:" + Conf.getRevision());
		Conf.WebUpdate();
	}
}

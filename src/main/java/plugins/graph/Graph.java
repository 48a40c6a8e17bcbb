/*
 * Draws a time diagram through an Oszi object. parseDrawParams splits the parameters at ';' and
 * removes width entries "w<digits>". It then builds a fresh Oszi, passes it the remaining entries
 * and autoscales it. paint only works after parseDrawParams, because oszi is null until then.
 */
package plugins.graph;

import daten.database.Question;
import daten.plugins.QuestionPlugin;

import java.awt.Graphics2D;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import drabevan.Paintable;
import drabevan.graphic.Oszi;

public class Graph extends QuestionPlugin {
	private Oszi oszi =null;
	
	@Override
	public void generateDatasets(Question q) {
	}

	@Override
	public Vector<String> getVars() {
		return new Vector<String>();
	}

	@Override
	public String getAngabe(String params) {
		return "";
	}

	@Override
	public String getHTML(String params, Question q) {
		return "";
	}

	@Override
	public Vector<String[]> getImageTemplates() {
		Vector<String[]> ret = new Vector<String[]>();
		// The entry holds three strings; the second is an insert tag built from this plugin's name
		// and a sample channel expression.
		ret.add( new String[] {
				"Zeitdiagramm ",
				"[PIG " + name + " \"ch1(t):csin(10V,50Hz)\"]",
				"Zeitdiagramm in voller Breite"});
		return ret;
	}

	@Override
	public String getMaxima(String params, Question q) {
		return "";
	}

	@Override
	public void paint(Graphics2D g) {
		Paintable pe = oszi;
		// preparePaint runs before paint on the same Graphics2D.
		pe.preparePaint(g,null);
		pe.paint(g);
	}

	@Override
	public void parseDrawParams(String params, Question q) {

		if( params== null ) params="";
		String[] par = params.split(";");
		Vector<String> pars= new Vector<String>();
		boolean widthGiven=false;
		
		for( String p : par) {
			pars.add(p);
		}
		
		for( int i=0;i<pars.size();i++) {
			String p = pars.get(i);
			Matcher m;
			// The entry is trimmed and may use either case. "W150" gives 100 and "w0" gives 1. If
			// several width entries appear, the last one wins.
			if( (m = Pattern.compile("^[wW](\\d+)$").matcher(p.trim() )).find() ) {
				ImageWidthProzent = Integer.parseInt( m.group(1));
				widthGiven=true;
				if( ImageWidthProzent < 1 ) ImageWidthProzent=1;
				if( ImageWidthProzent > 100 ) ImageWidthProzent=100;
				// Stepping i back after the removal makes sure the entry that moves into slot i is
				// not skipped.
				pars.remove(i);
				i--;
				continue;
			}
		}
		
		oszi = new Oszi();
		oszi.calcSize(null);
		
		// The size is read right after calcSize(null), before any draw entries are applied.
		width=oszi.getWidth();
		height=oszi.getHeight();
		
		// Autoscale is switched on before the entries are parsed. autoScale() then runs once,
		// after all of them.
		oszi.autoscale=true;
		for( String p : pars) {
			oszi.parseDrawParam(p,q);
		}
		oszi.autoScale();
		
		// Without a width entry, the percentage finally used comes from Oszi.
		if( !widthGiven ) ImageWidthProzent = oszi.width;
	}

	public Graph(String nam, String params) {
		super(nam, params);
	}

}

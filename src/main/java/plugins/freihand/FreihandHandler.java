/*
 * Holds one freehand answer per session as a save string plus an SVG image. setAnswer splits a
 * stored "save;svg" text, cuts the SVG after its first closing svg tag and sets errSvg when there
 * is none. It then runs a client script that re-initialises the drawing area, with any script
 * error caught. getAnswer joins both parts back into the same format. setPluginDef reads the
 * drawing width from a "w<digits>" entry in the parameters.
 */
package plugins.freihand;

import daten.plugins.PluginHandlerInput;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import org.primefaces.PrimeFaces;

@Named("freihand")
@SessionScoped   // erzeugt bei neuer Session ein neues Objekt
public class FreihandHandler extends PluginHandlerInput implements Serializable {
	private static final long serialVersionUID = 1L;
	private String save;
	private boolean errSvg=false;    
	private String img;           //  img  ==  <svg ....>  </svg>  
	private int width=70;

	@Override
	public String getAnswer() {
		// Stored as "save;img". The save part may not contain ';', because setAnswer splits at
		// the first ';' only.
		String ret=save+";"+img;
		return ret;
	}
	
	@Override
	public void setAnswer(String answer) {
		// Resetting first means a parse that fails part-way leaves empty values, not the previous
		// answer.
		save="";img="";
		errSvg=false;
		try {      
			// Limit 2 keeps any ';' inside the SVG. Without a ';', x[1] throws, the catch swallows
			// it, and save holds the whole text while img stays empty and errSvg stays false.
			String[] x = answer.split(";", 2);       //  answer ==   save ; <svg ..... </svg>  
			save=x[0];
			img = x[1].replaceAll ("\\s*$", "");  // rechts trimmen
			if( img.contains("</svg>") ) {
				// indexOf finds the first closing tag, so "<svg>a</svg>tail" becomes
				// "<svg>a</svg>".
				int last = img.indexOf("</svg>");
				img = img.substring(0,last)+"</svg>";
			} else {
				img="";
				errSvg = true;
			}
			
		} catch( Exception e) {}  // falls kein Bild-Teil vorhanden war
		
		// Freihand-Zeichenflaeche im Client neu initialisieren
		PrimeFaces.current().executeScript("\ttry {\t"
				                          + "\tinitFreihand();\t"
				                          + "} catch(e) {}");

	}
	
	@Override
	public void setPluginDef(String piDef) {
		super.setPluginDef(piDef);
		String param = getParameter();
		// find() takes the first "w" followed by digits anywhere, so "x w120" gives 120 with no
		// range check. If the number does not fit an int, the old width stays.
		Pattern p = Pattern.compile("w(\\d+)");
		Matcher m = p.matcher(param);
		if( m.find() ) {
			try {
				String w = m.group(1);
				width = Integer.parseInt(w);
			} catch( Exception ex) { }
		}
		else width=70; 
	}
	//-----------------------------------------------------------------------------------------------
	
	public String getSave() {
		return save;
	}

	public void setSave(String save) {
		this.save = save;
	}
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	@Override
	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
	
	public boolean isErrSvg() {
		return errSvg ;
	}
	public void setErrSvg(boolean errSvg ) {
		 this.errSvg  = errSvg ;
	}

}

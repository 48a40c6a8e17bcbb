/*
 * Backs the help display with a request-scoped bean whose single string field holds the HTML to
 * show; every loader overwrites that field. Request entry points read a key from the request
 * parameters and pick a source: the parser help, a plugin's own help text, or a German help page.
 * Plugin help comes from a plugin built by reflection. Help pages are loaded from the classpath
 * (loadHelp) or opened in the browser by a client script (loadHelpNew). Keys for pages go through
 * the same reduction: the part after the last colon, with each slash-separated part after the
 * first capitalised and joined.
 */
package melnoRa;

import daten.database.Question;
import daten.math.calculate.Calculate;
import daten.plugins.QuestionPlugin;
import daten.tools.Conf;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;

import org.apache.commons.lang.StringEscapeUtils;
import org.primefaces.PrimeFaces;

@Named("help")
@RequestScoped
public class HelpBean implements Serializable {
	private static final long serialVersionUID = 4060724539929317264L;
	
	private String help = "makeLetto";
	
	public void helpFile(String file) {
		
	}
	
	/**
	 * Any failure to find, build or query the plugin is swallowed, so help keeps its previous
	 * content.
	 */
	public void reload() {
		Map<String, String> params = 
				FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String key = params.get("key");

		// Keys starting with "/parser" show the parser help. Any other key with a leading slash
		// names a plugin type of the registry. All remaining keys are help file keys.
		if(key.startsWith("/parser")) {
			loadParserHelp();
		} else if(key.startsWith("/")) {
			String sc = QuestionPlugin.getPluginClassName(key.substring(1));
			try {
				Class<?> c = Class.forName(sc);
				Constructor<?> constructor;
				constructor = c.getConstructor(new Class[]{String.class, String.class});				
				QuestionPlugin pi = (QuestionPlugin) constructor.newInstance(new Object[] {"Plugin", ""});
				loadPluginHelp(pi);
			} catch (Exception e) {
			}
		} else {
			loadHelp(key);
		}
	}
	
	public void loadParserHelp() {
		help = Calculate.getParser().getHelp();
	}
	
	public void loadPluginHelp(QuestionPlugin pi) {
		help = pi.getHelp();
	}
	
	public void loadHelpInfo() {
		loadHelp("info");
		// The revision heading is prepended after loading, so it also heads the fallback text when
		// the info page is missing.
		help = "<h3>Revision: "+Conf.getRevision()+"</h3>"+help;
	}
	
	public void loadHelpQuestion(Question q) {
		try {
			loadHelp(q.getQuestionType().toString());
		} catch(Exception e) {}
	}
	
	public void loadHelp(String key) {
		String[] word = key.split(":");
		// Only a key made up entirely of colons yields an empty array, because split drops
		// trailing empty strings; that key is shown unchanged.
		if(word.length == 0) {
			help = key;
			return;
		}
		key = word[word.length-1];
		
		// join the path parts, capitalising every part after the first
		String[] parts = key.split("/");
		String erg = "";
		for(String p : parts) {
			if(erg.length() > 0) {
				String x = "";
				try {
					// An empty part, as between the slashes of "a//b", makes substring throw; the
					// catch keeps it empty, giving "aB".
					x = p.substring(0,1).toUpperCase()+p.substring(1);
					p = x;
				} catch(Exception e) {}
			}
			erg = erg + p;
		}
		
		// For example "q:math/formel" becomes "mathFormel" and is read from
		// /help/de/mathFormel.html.
		InputStream url = getClass().getResourceAsStream("/help/de/"+erg+".html");
		// A missing resource yields a null stream, and the reader constructor throws on it; the
		// catch then leaves only the escaped page name.
		try (BufferedReader buffer = new BufferedReader(new InputStreamReader(url))){
			help = StringEscapeUtils.escapeHtml(erg)+"<br/>" + buffer.lines().collect(Collectors.joining("\n"));
		} catch(Exception e) {
			help = StringEscapeUtils.escapeHtml(erg);
		}
		
	}
	
	public void loadHelpNew(String key) {
		String[] word = key.split(":");
		if(word.length == 0) {
			help = key;
			return;
		}
		key = word[word.length-1];
		
		String[] parts = key.split("/");
		String erg = "";
		for(String p : parts) {
			if(erg.length() > 0) {
				String x = "";
				try {
					x = p.substring(0,1).toUpperCase()+p.substring(1);
					p = x;
				} catch(Exception e) {}
			}
			erg = erg + p;
		}
		
		// Keys such as "inp12" all open one fixed page title instead of a configured one.
		if(erg.matches("inp[0-9]+")) {
			PrimeFaces.current().executeScript("openHelpInBrowser('Eingabe von Resultaten in Letto')");
		} else {
			PrimeFaces.current().executeScript("openHelpInBrowser('"+jsString(Conf.Help(erg))+"')");
		}
	}

	private static String jsString(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder();
		for(char c : v.toCharArray()) {
			if(Character.isLetterOrDigit(c) || " ./:-_".indexOf(c) >= 0) sb.append(c);
			else sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	public void callHelpFromServer() {
		Map<String, String> params = 
				FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		
		loadHelp(params.get("id"));
	}
	
	public void callHelpFromServerNew() {
		Map<String, String> params = 
				FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		
		loadHelpNew(params.get("id"));
	}
	
	@PostConstruct
	public void init() {

	}
	
	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

}

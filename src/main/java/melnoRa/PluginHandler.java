/*
 * Drives the session's plugin editor for the current question of the injected LettoWeb bean. init
 * takes the question's live plugin map, which addPlugin, removePlugin and loadPluginImage then
 * change in place. loadedPlugin is the plugin being previewed or configured. The configuration
 * dialog reads and writes its answer through that plugin's config handler, and storePluginParams
 * copies the answer back into its config. ok serialises the map into the question and runs each
 * plugin's dataset generation under a timer. Plugins are built by reflection through a (name,
 * config) constructor, and failures are mostly swallowed.
 */
package melnoRa;

import daten.database.BildAngaben;
import daten.database.Breite;
import daten.database.MoodleFile;
import daten.database.Question;
import daten.plugins.PluginHandlerConfig;
import daten.plugins.QuestionPlugin;
import daten.plugins.QuestionPluginJSF;
import daten.tools.threads.LettoTimer;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.event.AjaxBehaviorEvent;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.TestHandler;

import org.primefaces.PrimeFaces;

@Named("plugin")
@SessionScoped
public class PluginHandler implements Serializable {
	private static final long serialVersionUID = -1952373215759756336L;
	
	@PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;
    
    @Inject
    private LettoWeb bp;
    
    private String pluginImage;
    
    private QuestionPlugin loadedPlugin;
    
    public void pluginFocus(QuestionPlugin pi) {
    	loadPluginImage(pi);
    }
    
    /**
     * Builds a throwaway plugin of the given type named "PluginHelp" as loadedPlugin, after
     * reloading the question's plugins.
     */
    public void pluginChangeTyp(String typ) {
    	try {
			bp.getQ().loadPlugins();
			String s = QuestionPlugin.getPluginClassName(typ);
			Class<?> c = Class.forName(s);
			Constructor<?> constructor;
			constructor = c.getConstructor(new Class[]{String.class, String.class});				
			loadedPlugin = (QuestionPlugin) constructor.newInstance(new Object[] {"PluginHelp",""});
		} catch (Exception e) {
		}
    }
    
    public void pluginChange(QuestionPlugin pi) {
   		loadPluginImage(pi);
    }
    
    public void pluginHelp(QuestionPlugin pi) {
    	try {
			String s = QuestionPlugin.getPluginClassName(pi.getTempTyp());
			Class<?> c = Class.forName(s);
			// Sends the key as a slash followed by the plugin's simple class name, the form that
			// HelpBean.reload treats as a plugin key.
			PrimeFaces.current().executeScript("helpReload([{name:'key',value:'/"+c.getSimpleName()+"'}])");
    	} catch (Exception e) {
		}
    }
    
    private String confDialView = "";
    
    private LinkedHashMap<String, QuestionPlugin> pluginList;    
    private PluginHandlerConfig configHandler;    
    
    public void configPlugin(QuestionPlugin pi) {
    	// Plugins without a configuration dialog resource are left untouched.
    	if(pi.getJsfRessourceConfigDialog()==null || pi.getJsfRessourceConfigDialog().isEmpty()) return;
    	loadedPlugin = pi; 
    	
    	confDialView = pi.getJsfRessourceConfigDialog();
    	
    	String header = pi.getTempTyp()+" Konfiguration";
    	String f = "openDialogWithHelp('piConfDialog', '"+jsString(header)+"');";
    	
    	PrimeFaces.current().executeScript(f);
    	
    	if(pi instanceof QuestionPluginJSF) {
    		((QuestionPluginJSF) pi).initConfigPlugin();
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

	/**
	 * Any later getConfDialParam fetches the handler again from loadedPlugin, so the cached field
	 * is not relied on.
	 */
	public void setConfDialParam(String param) {
		if(loadedPlugin == null) return;
		
		// The handler is fetched again from the loaded plugin on every set. getConfDialParam
		// fetches it the same way.
		configHandler = loadedPlugin.getPluginHandlerConfig();
		
		if(configHandler == null) return;
		configHandler.setAnswer(param);
	}
	
	public String getConfDialParam() {
		configHandler = loadedPlugin == null ? null : loadedPlugin.getPluginHandlerConfig();
		if(configHandler == null) return "";
		return configHandler.getAnswer();
	}

    /**
     * Needs a loaded plugin, as set by configPlugin or loadPluginImage.
     */
    public void storePluginParams() { 	
    	loadedPlugin.setTempConfig(getConfDialParam());
    }    
    
    /**
     * Rebuilds the plugin from its type and config and replaces the map entry of that name, so
     * loadedPlugin and the list hold the same fresh object.
     */
    private void loadPluginImage(QuestionPlugin pi) {
    	pluginImage = "";
    	
    	Question q = bp.getQ();
    	
    	// without a plugin given, the first one of the list is used
    	if(pi == null) {
    		try {
    			Map.Entry<String,QuestionPlugin> x = (Map.Entry<String, QuestionPlugin>) pluginList.entrySet().toArray()[0];
    			pi = x.getValue();
    		} catch(Exception e) {
    		}
    		if(pi == null) return;
    	}

    	
    	String s = QuestionPlugin.getPluginClassName(pi.getTempTyp());
    	try {
			Class<?> c = Class.forName(s);
			Constructor<?> constructor;
			constructor = c.getConstructor(new Class[]{String.class, String.class});				
			// Double quotes are stripped because getPluginString wraps each config in quotes.
			QuestionPlugin n = (QuestionPlugin) constructor.newInstance(new Object[] {pi.getName(), pi.getTempConfig().replaceAll("\"", "")});
			loadedPlugin = n;
			pluginList.put(loadedPlugin.getName(), loadedPlugin);
			MoodleFile img = n.getImage("",q);

			// The width is 30 percent scaled by the aspect ratio: a 600x200 image gives 90, while
			// 1200x200 gives 180, which is capped to 100.
			int w = (int) (30.*img.getBufferedImage().getWidth()/img.getBufferedImage().getHeight());
			w = w > 100 ? 100 : w;

			pluginImage = img.getImageWeb(new BildAngaben(w, Breite.Prozent), true);

    	} catch (Exception e) {
		}
    }
    
    /**
     * Produces entries like [PI Plugin1 typ "config"], joined by commas in map order; ok stores
     * this string in the question.
     */
    public String getPluginString() {
    	StringBuilder sb = new StringBuilder();
    	for(QuestionPlugin x : pluginList.values()) {
    		if(sb.length() > 0) sb.append(",");
    		
    		sb.append("[PI ");
    		sb.append(x.getName()+" ");
    		sb.append(x.getTempTyp()+" ");
    		sb.append("\""+x.getTempConfig().trim()+"\"");
    		sb.append("]");
    	}
    	return sb.toString();
    }
    
    private String pluginTyp;
    
    public void addPlugin() {
    	HashMap<String, QuestionPlugin> pi = pluginList;
    	QuestionPlugin n = null;
    	String s = QuestionPlugin.getPluginClassName(pluginTyp);
    	try {
    		Class<?> c = Class.forName(s);
			Constructor<?> constructor;
			constructor = c.getConstructor(new Class[]{String.class, String.class});				
			// A name is derived from the size and then padded with "_" until it is unused. For
			// example, after Plugin1 of two plugins is removed, the size is 1, so Plugin2 is taken
			// and the result is Plugin2_.
			String name = "Plugin"+(pi.size()+1);	
			while(pi.containsKey(name)) name +="_";
			n = (QuestionPlugin) constructor.newInstance(new Object[] {name, ""});
			pi.put(n.getName(), n);
		} catch (Exception e) {
		}
    }
    
    public void removePlugin(AjaxBehaviorEvent event) {
    	// The number after "plugin_form:pi:" is the row index and is matched against the map's
    	// insertion order.
    	Pattern p = Pattern.compile("plugin_form:pi:(?<nr>\\d+).*");
    	Matcher m1 = p.matcher(event.getComponent().getClientId());
    	if(m1.matches()) {
    		int piNr = Integer.parseInt(m1.group("nr"));
    		
    		Map.Entry<String, QuestionPlugin> x = (Map.Entry<String, QuestionPlugin>) pluginList.entrySet().toArray()[piNr];
    		
    		pluginList.remove(x.getKey());
    	}

    }
    

    
    public void ok() {
    	Question q = bp.getQ();

    	try {
        	
        	q.setPlugins(getPluginString().trim());
        	
        	for(String s : pluginList.keySet()) {
				// Each plugin generates its datasets for the question through the
				// selection-question timer; a thrown exception skips the remaining plugins and the
				// preview.
				TestHandler.execWithTimer(pluginList.get(s), LettoTimer.getSelQuestionTimer(), "generateDatasets", q);
        	}
        	PrimeFaces.current().executeScript(q.getPluginContext());
					
			bp.paintVorschau();
    	} catch (Exception e) {
    	}
    }
    
    public void init() {
		try {
			// The map is the question's own instance, so later edits change the question's list
			// directly.
			pluginList = bp.getQ().getPluginList();
			String[] x = QuestionPlugin.getPlugins();
			if(x.length > 0) pluginChangeTyp(x[0]);
			pluginImage = "";
		} catch (Exception e) {
		}
    	
    }

	public String getPluginImage() {
		return pluginImage;
	}

	public void setPluginImage(String pluginImage) {
		this.pluginImage = pluginImage;
	}

	public String getPluginTyp() {
		return pluginTyp;
	}

	public void setPluginTyp(String pluginTyp) {
		this.pluginTyp = pluginTyp;
	}
	
	public String[] getPluginTypes() {
		return QuestionPlugin.getPlugins();
	}

	public HashMap<String, QuestionPlugin> getPluginList() {
		return pluginList;
	}

	public QuestionPlugin getLoadedPlugin() {
		return loadedPlugin;
	}

	public void setLoadedPlugin(QuestionPlugin loadedPlugin) {
		this.loadedPlugin = loadedPlugin;
	}

	public String getConfDialView() {
		return confDialView;
	}

	public void setConfDialView(String confDialView) {
		this.confDialView = confDialView;
	}

	public void setPluginList(LinkedHashMap<String, QuestionPlugin> pluginList) {
		this.pluginList = pluginList;
	}
}

/*
 * Manages the directory of plugin JAR files and the stored plugin records for a view. `init` reads
 * the directory from the `GlobalConfig` entry "pluginpath", creating that entry with a default
 * path when the lookup throws. It then makes sure the directory exists, lists the files in it and
 * loads every `LoadedPlugin` row. A plugin is added in three steps: `importPlugin` copies an
 * upload into the directory and records its path in `loadedJar`, the page sets `pluginName` and
 * `pluginClassPath`, and then `save` puts the JAR on the class loader, registers it and stores the
 * record. `save`, `del` and `delFile` each call `init` again to refresh the lists.
 */
package letto.config;

import daten.database.GlobalConfig;
import daten.database.LoadedPlugin;
import daten.plugins.QuestionPlugin;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import org.primefaces.event.FileUploadEvent;

/**
 * View scope keeps one instance, with its uploaded JAR path and form inputs, across the requests
 * of a single page, which is why the bean must be Serializable.
 */
@Named("pluginconfig")
@ViewScoped
public class PluginConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each write runs in its own manual begin/commit on `utx`, and a failure triggers a rollback.
	 */
	@PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;
    
    /**
     * Read from the stored "pluginpath" entry in `init`, bound to the page through the setter, and
     * written back only by `changePluginPath`.
     */
    private String pluginpath;
    private List<LoadedPlugin> plugins;
    /**
     * Absolute path of the last JAR that was copied successfully, or empty; `save` reads it and
     * then clears it.
     */
    private String loadedJar;
    private String pluginName;
    private String pluginClassPath;
    /**
     * Set to false when the directory could not be created; `files` is then left empty.
     */
    private boolean pathExists; 
    /**
     * Rebuilt from scratch on each `init`, so it only reflects the directory as it was at the last
     * refresh.
     */
    private List<File> files;
       
	@PostConstruct
    public void init() {
    	// The outer catch reports any other failure, such as the query at the end, as a message
    	// instead of letting bean construction fail.
    	try {
    		GlobalConfig pi = null;
	    	try {	    	
	    		// Any exception here, including a missing entry, leads to creating the default
	    		// entry below.
	    		pi = em.createNamedQuery("GlobalConfig.find",GlobalConfig.class).setParameter("key", "pluginpath").getSingleResult();    		
	    	} catch (Exception e) { //Parametereintrag wird automatisch angelegt
	    		pi = new GlobalConfig();
	    		pi.setName("pluginpath");
	    		pi.setText("/opt/letto/plugins");
	    		try {
		    		utx.begin();
		    		em.persist(pi);
		    		utx.commit();
		    	} catch (Exception e1) {
		    		try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e2) {}
		    		Msg.err(e1.getMessage(), Arrays.toString(e1.getStackTrace()));
		    		e1.printStackTrace();
		    	}    		
	    	}
	    	// If the persist failed, `pi` still holds the default text, so the bean goes on with
	    	// the default path for this view.
	    	pluginpath = pi.getText();
	    	
	    	//Ordner prüfen und erstellen
	    	File f = new File(pluginpath);
	    	pathExists = true;	    	
	    	if (!f.isDirectory()) {
	    		try {
	    			// A false result from `mkdirs` is turned into an exception so that it takes
	    			// the same error path as a thrown one.
	    			if (!f.mkdirs()) throw new IOException(pluginpath); 
	    		} catch (Exception e) {
	    			Msg.err("Ordner zum Speichern der JARs existiert nicht oder kann nicht erstellt werden.", "");
					pathExists=false;
				}
	    	}
	    	
	    	files = new ArrayList<>();
	    	if (pathExists) {	    		
	    		File[] directoryListing = f.listFiles();
	    		// `listFiles` returns null on an I/O error; the list then stays empty.
	    		if (directoryListing != null) {
	    		    for (File child : directoryListing) {
	    		    	files.add(child);
	    		    }
	    		}
	    	}
	    		    	
	    	setPlugins(em.createNamedQuery("LoadedPlugin.findAll",LoadedPlugin.class).getResultList());
    	} catch (Exception e) {
    		Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
    		e.printStackTrace();
    	}
    }    
    
	/**
	 * Retries creating the current `pluginpath`, for example after the user has typed a new one;
	 * it does not rescan `files`.
	 */
	public void createFolder() {
		File f = new File(pluginpath);
		pathExists = true;
		if (!f.isDirectory()) {
    		try {
    			if (!f.mkdirs()) throw new IOException(pluginpath); 
    		} catch (Exception e) {
    			Msg.err("Ordner zum Speichern der JARs existiert nicht oder kann nicht erstellt werden.", "");
				pathExists=false;
			}		    	
    	}
	}    
    
	/**
	 * If the lookup throws, no transaction has begun; the rollback attempt then fails silently and
	 * the lookup error is shown. The directory is neither created nor rescanned here.
	 */
	public void changePluginPath() {
		try {
			GlobalConfig pi = em.createNamedQuery("GlobalConfig.find",GlobalConfig.class).setParameter("key", "pluginpath").getSingleResult();
			pi.setText(pluginpath);
			utx.begin();
			em.merge(pi);
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}    			
	}
	
	public void importPlugin(FileUploadEvent event) throws Exception {
		loadedJar = "";
		// nur den Dateinamen ohne Pfadanteile verwenden
		String name = new File(event.getFile().getFileName()).getName();
		// Example: an upload named "dir/a.jar" is stored as pluginpath + "/a.jar".
		File f = new File(pluginpath+"/"+name);
		try {
			Files.copy(event.getFile().getInputstream(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			loadedJar = f.getAbsolutePath();			
		} catch (Exception e) {
			Msg.err("JAR-File konnte nicht gespeichert werden!","Wenn Jar-Fle ersetzt werden soll, dann bitte Plugin löschen, den Server/Anwendung neu starten und dann nochmal versuchen!");
			e.printStackTrace();
		}				
	}

	public void del(LoadedPlugin del) {
		// The in-memory registration is removed before the database step and stays removed even if
		// that step fails. The JAR file itself remains on disk until `delFile` is called.
		QuestionPlugin.removePlugin(del.getName());							
		try {
			utx.begin();
			// `remove` needs a managed entity, and the argument may come detached from an earlier
			// request, so it is merged first.
			del = em.merge(del);
			em.remove(del);
			utx.commit();
			init();
			Msg.info("Plugin wurde gelöscht","");					
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes one listed file, reports whether that worked, and rescans the directory through
	 * `init`.
	 */
	public void delFile(File f) throws Exception {			
		if (f.delete()) {
			Msg.info("File wurde gelöscht","");
		} else {
			Msg.err("Datei konnte nicht gelöscht werden!","");
		}
		init();
	}
		
	/**
	 * Parameter signature of `URLClassLoader.addURL(URL)`, used for the reflective lookup in
	 * `save`.
	 */
	private static final Class<?>[] parameters = new Class[]{URL.class};
	public void save() throws Exception {		
		File f = new File(loadedJar);
		URL link = f.toURI().toURL();
		// This cast requires the bean's class loader to be a `URLClassLoader`; otherwise a
		// `ClassCastException` is thrown before the try block.
		URLClassLoader sysloader = (URLClassLoader)this.getClass().getClassLoader();
		Class<?> sysclass = URLClassLoader.class;
		try {			
			// JAR per Reflection dem ClassLoader hinzufügen
			Method method = sysclass.getDeclaredMethod("addURL",parameters);
			method.setAccessible(true);
			method.invoke(sysloader,new Object[]{link});			
		} catch (Throwable t) {
			t.printStackTrace();
			throw new IOException("Error, could not add URL to system classloader");
		}		
		// If registration fails, nothing is stored and the three inputs keep their values so the
		// user can correct them.
		if (QuestionPlugin.registerPlugin(pluginName, pluginClassPath)) {
			// A record with the same class path is reused and updated, so a plugin is not stored
			// twice; if several match, the first one is taken.
			List<LoadedPlugin> pis = em.createNamedQuery("LoadedPlugin.findClasspath",LoadedPlugin.class).setParameter("classpath",pluginClassPath).getResultList();
		
			LoadedPlugin newPI;
			if (pis.size()==0)
				newPI = new LoadedPlugin();
			else
				newPI = pis.get(0);
				
			newPI.setClasspath(pluginClassPath);
			newPI.setName(pluginName);
			newPI.setFullPath(f.getAbsolutePath());
			newPI.setStatus(LoadedPlugin.PluginStatus.geladen);
			try {					
				utx.begin();		        
				// An id of 0 marks a record that has not been persisted yet.
				if (newPI.getId()==0)
					em.persist(newPI);
				else
					em.merge(newPI);
				utx.commit();		
			} catch (Exception e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {}
				Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
			}
			// The inputs are cleared and the lists reloaded even when the commit above failed.
			loadedJar = "";
			pluginClassPath = "";
			pluginName = "";
			init();
		} else {
			Msg.err("Plugin konnte nicht geladen werden","");
		}
	}

	public String getPluginpath() {
		return pluginpath;
	}

	public void setPluginpath(String pluginpath) {
		this.pluginpath = pluginpath;
	}

	public List<LoadedPlugin> getPlugins() {
		return plugins;
	}

	public void setPlugins(List<LoadedPlugin> plugins) {
		this.plugins = plugins;
	}

	public String getLoadedJar() {
		return loadedJar;
	}

	public void setLoadedJar(String loadedJar) {
		this.loadedJar = loadedJar;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getPluginClassPath() {
		return pluginClassPath;
	}

	public void setPluginClassPath(String pluginClassPath) {
		this.pluginClassPath = pluginClassPath;
	}

	public boolean isPathExists() {
		return pathExists;
	}

	public void setPathExists(boolean pathExists) {
		this.pathExists = pathExists;
	}

	public List<File> getFiles() {
		return files;
	}

	public void setFiles(List<File> files) {
		this.files = files;
	}		

	
}

/*
 * Session-scoped JSF bean named "code" that holds the learner's editor text and the editor
 * settings for the input form. setPluginDef reads the plugin configuration for the language and
 * the editor width and height. It falls back to 70 and 30 when those values are missing or not
 * numeric.
 */
package plugins.codecheck;

import com.fasterxml.jackson.databind.ObjectMapper;

import daten.plugins.PluginHandlerInput;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import plugins.codecheck.konfiguration.BewertungConfiguration;

/**
 * Der Handler vom Input Form für den Code Editor
 */
@Named("code")
@SessionScoped
public class CodeHandler extends PluginHandlerInput implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Backs both getAnswer/setAnswer and getSave/setSave, so both pairs read and write the same
	 * code.
	 */
	private String save;
	private String lang;
	private int width = 70;
	private int height = 30; 
	

	/**
	 * @return Den eingetragenen Quellcode
	 */
	@Override
	public String getAnswer() {
		return save;
	}
	
	/**
	 * Setzt den Code, der im Editor anzuzeigen ist
	 */
	@Override
	public void setAnswer(String answer){
		save=answer;
	}
	
	/**
	 * Setzt die Plugin Konfiguration
	 */
	@Override 
	public void setPluginDef(String piDef) {
		// The requoted definition is handed to the superclass, and the configuration is then read
		// back through getParameter.
		piDef = ConfCodeHandler.reQuoteJSON(piDef);
		super.setPluginDef(piDef);
		
		BewertungConfiguration copy = new BewertungConfiguration();
		ObjectMapper mapper = new ObjectMapper();
		try {
			copy = mapper.readValue(getParameter(), BewertungConfiguration.class);
		} catch (Exception e) {return;}
		
		lang =copy.getSprache();
		try{ 
			// Integer.valueOf throws for null or non-numeric text such as "abc", so the height
			// falls back to 30.
			height = Integer.valueOf(copy.getHoehe());
		}
		catch (Exception e) {height=30;}
		
		try{ 
			width = Integer.valueOf(copy.getBreite());
		}
		catch (Exception e) {width=70;}
	}
	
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
		return "";
	}
	
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
}

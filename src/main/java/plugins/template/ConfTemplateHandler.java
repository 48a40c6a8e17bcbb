package plugins.template;

import daten.plugins.PluginHandlerConfig;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

/**
* Verwaltet Darstellung und Auswertung der Konfiguration des Plugins ein. <br>
*
*/
@Named("confTemplate")
@SessionScoped
public class ConfTemplateHandler extends PluginHandlerConfig implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by the plugin answer and the bean property, so setAnswer and setConfParam write the
	 * same value.
	 */
	private String confParam;
	

	
	/**
	* wird vom Plugin aufgerufen, um die konfigurierte Antwort zu setzen.
	*/
	@Override
	public void setAnswer(String params) {confParam=params;}
	
	/**
	* wird im Plugin genutzt
	*/
	@Override
	public String getAnswer() {return confParam;}
	
	
	/**
	* Bean getter.<br/>
	*/
	public String getConfParam() {return confParam;}	
	/**
	* Bean setter.<br/>
	*/
	public void setConfParam(String confParam) {this.confParam = confParam;}

}

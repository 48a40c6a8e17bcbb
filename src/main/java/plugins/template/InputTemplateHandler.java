package plugins.template;

import daten.plugins.PluginHandlerInput;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

/**
* Verwaltet Darstellung und Auswertung von InputEvents des Plugins ein. <br>
* 
* <p>
* Wird das Plugin ausgewertet, das .xhtml Templatefile (input.xhtml) dargestellt und dann dieses Objekt erzeugt.<br>
* Die Methoden werden von den Ajax-Methoden aufgerufen und ausgewertet.
*/
@Named("inputTemplate")
@SessionScoped
public class InputTemplateHandler extends PluginHandlerInput implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The bean property input and the plugin answer are the same field. What the page enters is
	 * what getAnswer returns.
	 */
	private String input;
	
	/**
	* Liefert Objekt, das Antwort darstellt. Hier der eingegebene String.
	* wird im Plugin genutzt.
	*/
	@Override
	public String getAnswer() {return input;}

	/**
	* wird vom Plugin aufgerufen, um die gesetzte Antwort zu setzen.
	*/
	@Override
	public void setAnswer(String answer) {this.input=answer;}
	
	/**
	* Benutzer kann keine Grafik mitliefern.<br/>
	* Liefert <code>null</code> zurück.
	*/
	@Override
	public String getImg() {return null;}
	
	/**
	* Bean getter.<br/>
	* Liefert <code>input</code> zurück. Beispiel, wie eine Eingabe behandelt werden kann.
	*/
	public String getInput() {return input;}	
	/**
	* Bean setter.<br/>
	*/
	public void setInput(String input) {this.input = input;}

}

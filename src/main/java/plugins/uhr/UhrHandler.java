/*
 * Session-scoped input bean registered as "uhr", holding one user's submitted answer for the
 * plugin and an extra initUhr string. The answer is stored in the single field time, so the
 * getAnswer/setAnswer and getTime/setTime pairs read and write the same value.
 */
package plugins.uhr;

import daten.plugins.PluginHandlerInput;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

@Named("uhr")
@SessionScoped
public class UhrHandler extends PluginHandlerInput  implements Serializable{

	private static final long serialVersionUID = 1L;

	private String time;
	private String initUhr;
	
	@Override
	public String getAnswer() {
		return time;
	}

	@Override
	public void setAnswer(String answer) {
		this.time=answer;
	}
	
	@Override
	public void setPluginDef(String piDef) {
		super.setPluginDef(piDef);
	}

	@Override
	public String getImg(){
		// An empty string, so no image is supplied for this input.
		return "";
	}
	
	public String getInitUhr() {
		return initUhr;
	}

	public void setInitUhr(String initUhr) {
		this.initUhr = initUhr;
	}
	
    // Getter for time
    public String getTime() {
        return time;
    }

    // Setter for time
    public void setTime(String time) {
        this.time = time;
    }
	

}

/*
 * Session bean that carries a MoodleFile's freehand drawing into an editor dialog and back. set,
 * also called by setFile, decodes the image content from Base64 into img and keeps the image's
 * javascript in save. close re-encodes img as Base64, stores it together with save, and returns
 * the file to the dialog opener; abbruch returns null instead. set must run before close or get,
 * because both use file and img.
 */
package melnoRa.dialoge;

import daten.database.MoodleFile;

import java.io.Serializable;
import java.util.Base64;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import org.primefaces.PrimeFaces;

@Named(value = "fh")
@SessionScoped
public class FreihandBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String save;

	
	private String img;
	private MoodleFile file;
	

	public FreihandBean() {	}

	public void close() {
		// getBytes and new String in set both use the platform default charset, so the round trip
		// depends on that charset staying the same.
		String img = Base64.getEncoder().encodeToString(this.img.getBytes());
		file.setImage(img, true);
		file.getImage().setJavascript(save);
		PrimeFaces.current().dialog().closeDynamic(file);
	}
	
	public void abbruch() {
		PrimeFaces.current().dialog().closeDynamic(null);		
	}
	
	/**
	 * Unlike close, stores the raw img bytes rather than Base64 and forces the extension to svg.
	 */
	public MoodleFile get() {
		file.getImage().setInhalt(img.getBytes());
		file.getImage().setJavascript(save);
		file.getImage().setExtension("svg");
		return file;
	}

	
	public void set(MoodleFile f) {
		file = f;
		img = new String(Base64.getMimeDecoder().decode(f.getImage().getInhalt()));
		save = f.getImage().getJavascript();
	}


	public String getSave() {
		return save;
	}


	public void setSave(String save) {
		this.save = save;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public MoodleFile getFile() {
		return file;
	}

	public void setFile(MoodleFile file) {
		this.file = file;
		set(file);
	}
	
	
	
}

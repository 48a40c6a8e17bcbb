/*
 * Holds the image shown in a preview and its zoom level: either a file picked by index from a
 * text's file list or a single file given directly. getImg renders the held file at full width
 * and, only when no file is held, falls back to the text's file at the selected index. Zoom starts
 * at 100, is taken from a slider's end event and can be reset to 100.
 */
package daten.database;

import org.primefaces.event.SlideEndEvent;

public class Preview {
	private int zoom = 100;
	private int selImage = -1;
	private MoodleText text;
	private MoodleFile file;
	
	/**
	 * Looks the file up in the text's list at once, so text must be non-null and the index a valid
	 * list position, or this throws.
	 */
	public void setSelImage(int selImage)
	{
		this.selImage = selImage;
		file = text.getFiles().get(selImage);
	}
	
	public Preview(MoodleText text, int nr)
	{
		this.text = text;
		selImage = nr;
		file = text.getFiles().get(nr);
	}
	
	/**
	 * A file-only preview: with text null and index -1, getImg can render only this file.
	 */
	public Preview(MoodleFile file){
		text = null;
		selImage = -1;
		this.file = file;
	}
		
	public String getImg(){
		String bild="";
		try {
		// Any exception while rendering leaves the result as the initial empty string.
		if(file!=null)
			bild= file.getImageWeb(new BildAngaben(100, Breite.Prozent), true);
		else if(this.selImage>=0&&text!=null)
				bild= text.getFiles().get(selImage).getImageWeb(new BildAngaben(100, Breite.Prozent), true);
		}catch(Exception e) {	}
		
		return bild;
	}
		
	public void setZoomImg(SlideEndEvent e)
	{
		try{
			int xx = e.getValue();
			zoom = xx;
		}
		catch(Exception exp){}
	}
	public void resetZoomImg(){zoom=100;}
	
	public int getZoom() {return zoom;}
	public void setZoom(int zoom){this.zoom=zoom;}
	
	public int getSelImage() {
		return selImage;
	}
	
	public MoodleText getText() {
		return text;
	}
	
	public void setText(MoodleText text) {
		this.text = text;
	}

	public MoodleFile getFile() {
		return file;
	}
	
	public void setFile(MoodleFile file) {
		this.file = file;
	}
	
}

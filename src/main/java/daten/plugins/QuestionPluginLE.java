/*
 * Turns a plugin's drawing into a PNG file for Moodle. getLEAWTImage parses the parameters for the
 * sub-question, sizes an ARGB image by LEwidth and LEheight, and lets LEpaint draw on it.
 * getLEImage then stores that image as Base64 text inside a MoodleFile. LEpaint(Graphics2D) and
 * parseLEParams come from outside this class, and parseLEParams always runs before any painting.
 */
package daten.plugins;

import daten.database.MoodleFile;
import daten.database.SubQuestion;
import daten.math.VarHash;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

public abstract class QuestionPluginLE extends QuestionPlugin implements PluginLE {
	protected int LEwidth = 1000;
	protected int LEheight = 1000;

	public QuestionPluginLE(String name, String params) {
		super(name, params);
		width = 1000;
		height = 1000;
	}

	public void LEpaint(Graphics2D g, SubQuestion sq, VarHash vars) {
		// Parameters must be read from sq and vars before painting, because the one-argument
		// LEpaint draws from the state they set.
		parseLEParams(sq, vars);
		LEpaint(g);
	}

	public MoodleFile getLEImage(SubQuestion sq, VarHash vars) {
		// convert to Base64
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// closing the encoder stream flushes the last Base64 block
		try (OutputStream b64 = Base64.getEncoder().wrap(os)) {
			// The PNG bytes pass through the Base64 encoder into os, so os ends up holding Base64
			// text rather than raw PNG data.
			ImageIO.write(getLEAWTImage(sq, vars), "PNG", b64);
		} catch (IOException e) {
		}
		String image = "";
		try {
			image = os.toString(StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
		}
		// Whitespace and commas become underscores, so a name "Netz 1,a" gives the file name
		// "Netz_1_a.png".
		String filename = name + ".png";
		filename = filename.replaceAll("\\s", "_"); // replace whitespaces in for filename...
		filename = filename.replaceAll("\\,", "_"); // replace comma in for filename...
		String tags = "width=\"100%\"";

		return new MoodleFile(null, filename, image, tags, false);
	}

	public BufferedImage getLEAWTImage(SubQuestion sq, VarHash vars) {
		parseLEParams(sq, vars);
		// LEwidth and LEheight are read after parseLEParams has run, so the image takes whatever
		// size the fields hold once parsing is done.
		BufferedImage bi = new BufferedImage(LEwidth, LEheight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		LEpaint(g);
		g.dispose();
		return bi;
	}

	public int getLEwidth() {

		return LEwidth;
	}

	public int getLEheight() {

		return LEheight;
	}

	@Override
	public QuestionPlugin.InputElement getInputElement() {
		return QuestionPlugin.InputElement.Button;
	}
}

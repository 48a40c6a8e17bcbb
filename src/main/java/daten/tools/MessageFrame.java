package daten.tools;

import java.awt.HeadlessException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Fenster, das Meldungen zeilenweise anzeigt und erst nach setCloseable() geschlossen werden kann.
 * Ohne Bildschirm wirft der Konstruktor eine HeadlessException.
 */
@SuppressWarnings("serial")
public class MessageFrame extends JFrame {

	private final JTextArea text = new JTextArea();

	public MessageFrame(String titel) throws HeadlessException {
		super(titel);
		text.setEditable(false);
		add(new JScrollPane(text));
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setSize(600, 400);
		setVisible(true);
	}

	public void addMsg(String msg) {
		text.append(msg + "\n");
	}

	public void setCloseable() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}
}

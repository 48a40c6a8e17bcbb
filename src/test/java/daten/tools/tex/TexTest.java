package daten.tools.tex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daten.database.Category;
import daten.database.Question;
import daten.database.QuestionType;
import daten.moodle.MoodleException;
import daten.tools.Conf;

/**
 * Druck einer Kategorie mit pdflatex (Debian's TeX Live), wie ihn das Programm außerhalb des
 * Servers mit den Vorgaben von Conf aufruft.
 */
class TexTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void init() {
		Conf.setServer();
		Conf.Set("TexDocs", dir.toString());
	}

	private static Category kategorie(String... fragen) {
		Category c = new Category();
		c.setName("Elektrotechnik");
		for (int i = 0; i < fragen.length; i += 2) {
			Question q = new Question(QuestionType.MoodleCloze);
			q.setName(fragen[i]);
			q.getQuestionText().setText(fragen[i + 1]);
			c.addQuestion(q);
		}
		return c;
	}

	private static TexPrintMode modus() {
		return new TexPrintMode(Tex.PRINTMODE.PRINTFRAGE, new Vector<Integer>(List.of(0)), true, true, false);
	}

	/** Eine Kategorie mit zwei Fragen wird zu einem PDF und als TeX-Datei mit beiden Fragen, jede auf einer Seite */
	@Test
	void kategorieAlsPdfUndTex() throws Exception {
		Category c = kategorie("Ohm", "U = R I mit $R = 5\\,\\Omega$", "Leistung", "P = U I, 50 % Last");
		byte[] pdf = Files.readAllBytes(Path.of(Tex.generatePDF(c, "kategorie", modus())));
		assertEquals("%PDF", new String(pdf, 0, 4));
		String tex = Files.readString(Path.of(Tex.generateTex(c, "kategorie", modus())));
		assertTrue(tex.matches("(?s).*Ohm.*\\\\newpage.*Leistung.*50 \\\\%.*"), tex);
	}

	/** Ein TeX-Fehler im Text einer Frage endet als Meldung, die die Frage und den Fehler nennt */
	@Test
	void texFehlerNenntDieFrage() {
		Category c = kategorie("Ohm", "U = R I", "Kaputt", "$\\undefiniert$");
		MoodleException e = assertThrows(MoodleException.class, () -> Tex.generatePDF(c, "fehler", modus()));
		assertTrue(e.getInfo().contains("Frage Kaputt") && e.getInfo().contains("Undefined control sequence"), e.getInfo());
	}
}

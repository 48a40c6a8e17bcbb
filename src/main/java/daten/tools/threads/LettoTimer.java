package daten.tools.threads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Zeitlimits der überwachten Berechnungen (in ms) und die Abfrage, ob der laufende Task wegen
 * Zeitüberschreitung beendet werden soll.
 */
public class LettoTimer {

	private static final int PARSER_TIMER = 5000;
	private static final int TOCALCERGEBNIS_TIMER = 20000;

	/** Threads, deren Zeit von TimerCall als abgelaufen markiert wurde */
	static final Set<Thread> abgelaufen = ConcurrentHashMap.newKeySet();

	/** Laden einer Frage mit ihrem Datensatz im Editor */
	public static int getSelQuestionTimer() {
		return 20000;
	}

	/** Maxima-Berechnung einer Frage im Editor */
	public static int getOnMaximaTimer() {
		return 60000;
	}

	/** Berechnen der 40 Datensätze der Datensatztabelle */
	public static int getSetDatasetBeanTimer() {
		return 60000;
	}

	/** Zeichnen eines Plugin-Bildes */
	public static int getGetPluginImageTimer() {
		return 20000;
	}

	public static int getParserTimer() {
		return PARSER_TIMER;
	}

	public static int getToCalcErgebnisTimer() {
		return TOCALCERGEBNIS_TIMER;
	}

	/**
	 * Wirft eine LettoTimeoutException, wenn die Zeit des aktuellen Threads abgelaufen ist oder er
	 * unterbrochen wurde.
	 */
	public static void checkInterrupt() {
		Thread t = Thread.currentThread();
		if (abgelaufen.contains(t) || t.isInterrupted()) throw new LettoTimeoutException();
	}
}

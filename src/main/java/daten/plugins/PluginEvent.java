package daten.plugins;

/**
 * Maus-Ereignis auf dem Bild eines LE-Plugins. x und y sind Bruchteile der Bildbreite und -höhe
 * (0..1), damit das Plugin sie auf seine eigene Bildgröße umrechnet.
 */
public class PluginEvent {

	public enum TYP {
		MOUSELEFT, MOUSERIGHT
	}

	private final TYP type;
	private final double x, y;

	public PluginEvent(TYP type, double x, double y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}

	public TYP getType() {
		return type;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}

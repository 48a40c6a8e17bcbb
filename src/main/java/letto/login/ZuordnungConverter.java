package letto.login;

import daten.database.Gegenstand;
import daten.database.Klasse;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

/**
 * Klasse (Feld "klasse") und Gegenstände (Feld "gegenstaende") einer Zuordnung auf config/lehrer:
 * als Text Name bzw. Kürzel, zurück über die Listen von userimport; was dort fehlt, legt
 * userimport neu an (gespeichert wird es mit dem Lehrer).
 */
@FacesConverter("zuordnung")
public class ZuordnungConverter implements Converter<Object> {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if (value == null || value.trim().isEmpty())
			return null;
		UserImport ui = context.getApplication().evaluateExpressionGet(context, "#{userimport}", UserImport.class);
		if (component.getId().equals("klasse"))
			return ui.getKlassen().containsKey(value) ? ui.getKlassen().get(value) : ui.addNewKlasse(value, true);
		return ui.getGegenstaende().containsKey(value) ? ui.getGegenstaende().get(value) : ui.addNewGegenstand(value, true);
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		return value instanceof Klasse ? ((Klasse) value).getName() : value instanceof Gegenstand ? ((Gegenstand) value).getKuerzel() : "";
	}
}

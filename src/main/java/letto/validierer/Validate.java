package letto.validierer;

import daten.database.SubQuestion;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * Registered under the id "validate" for use from JSF pages.
 */
@FacesValidator(value = "validate")
public class Validate implements Validator {

	public Validate() {
		super();
	}

	@Override
	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
		// A component without an "sq" attribute is not validated at all.
		SubQuestion sq = (SubQuestion) component.getAttributes().get("sq");

		if (sq == null) {
			return;
		}

		String wert = (String) value;

		// Fehlermeldung aus der validate() Methode von SubQuestion holen
		String validationMsg = sq.validate(wert);

		// Prüfung ob das Validierungsergebnis eine Fehlermeldung enthält und
		// eingegebener Wert nicht leer ist (deaktiviert den Validator, wenn
		// nichts eingegeben wurde)
		if ((validationMsg != null) && (validationMsg.length() > 0) && (wert.trim().length() > 0))
			throw new ValidatorException(new javax.faces.application.FacesMessage(FacesMessage.SEVERITY_ERROR,
					"Fehlerhafte Eingabe", validationMsg));
	}

}

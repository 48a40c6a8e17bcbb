/*
 * Phase listener that, after JSF validation, passes the outcome to the bean behind #{test}, but
 * only for requests that carry a questionForm parameter.
 */
package letto.components;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import letto.TestHandler;

public class validationListener implements PhaseListener {

	private static final long serialVersionUID = 1L;

	@Override
	public void afterPhase(PhaseEvent e) {
		if (e.getPhaseId() == PhaseId.PROCESS_VALIDATIONS) {
			FacesContext context = e.getFacesContext();

			// Requests from other forms have no questionForm entry, so they leave the handler
			// unchanged.
			if (context.getExternalContext().getRequestParameterValuesMap().get("questionForm") != null) {
				TestHandler testHandler = context.getApplication().evaluateExpressionGet(context, "#{test}",
						TestHandler.class);

				testHandler.setValidation(!context.isValidationFailed());
			}

		}
	}

	@Override
	public PhaseId getPhaseId() {
		return PhaseId.PROCESS_VALIDATIONS;
	}

	@Override
	public void beforePhase(PhaseEvent event) {
	}

}

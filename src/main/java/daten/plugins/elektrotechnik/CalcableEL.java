/*
 * Contract for circuit parts that append their equations and unknowns for one analysis mode and
 * report linearity, switch count and LC status.
 */
package daten.plugins.elektrotechnik;

import java.util.Vector;

public interface CalcableEL {

	public enum GSMODE {

		DC, LAPLACE, SWITCH_NULL_PLUS, SWITCH_INF, SWITCH_LAPLACE;

		/**
		 * E.g. DC names read dcUe; LAPLACE names carry no prefix.
		 */
		public String prefix() {
			switch (this) {
			case DC:
				return "dc";
			case LAPLACE:
				return "";
			case SWITCH_NULL_PLUS:
				return "np";
			case SWITCH_INF:
				return "inf";
			case SWITCH_LAPLACE:
				return "s";
			default:
				return "";
			}

		}

	};

	public void getMaximaVect(Vector<String> gs, Vector<String> lv, GSMODE gsmode);

	public boolean isLinear();

	public int numberSwitches();

	public boolean isLC();

}

/*
 * Per-user view of one Deskriptor, holding a negative flag, a visibility flag that starts false
 * and a map of LehrinhaltUserDetails keyed by Integer. The constructor sets the negative flag from
 * a given list of descriptors.
 */
package letto.beurteilung;

import daten.database.Deskriptor;

import java.util.LinkedHashMap;
import java.util.List;

public class DeskriptorUserDetails {
	
	private boolean negativ=false;
	private boolean visible=false;
	
	/**
	 * LinkedHashMap keeps the entries in insertion order when iterated.
	 */
	private LinkedHashMap<Integer,LehrinhaltUserDetails> lehrinhalte;
	private Deskriptor deskriptor;

	public DeskriptorUserDetails(Deskriptor deskriptor,List<Deskriptor> negDeskr) {
		this.deskriptor = deskriptor;
		// negativ is true when negDeskr contains the descriptor by equals. A null descriptor skips
		// the lookup, so negDeskr may then be null; a non-null descriptor with a null list throws.
		if(deskriptor!=null) negativ=negDeskr.contains(deskriptor);
		setLehrinhalte(new LinkedHashMap<Integer,LehrinhaltUserDetails>());
	}

	public boolean isNegativ() {
		return negativ;
	}

	public void setNegativ(boolean negativ) {
		this.negativ = negativ;
	}
	
	public Deskriptor getDeskriptor() {
		return deskriptor;
	}

	public void setDeskriptor(Deskriptor deskriptor) {
		this.deskriptor = deskriptor;
	}

	public LinkedHashMap<Integer, LehrinhaltUserDetails> getLehrinhalte() {
		return lehrinhalte;
	}

	public void setLehrinhalte(LinkedHashMap<Integer, LehrinhaltUserDetails> lehrinhalte) {
		this.lehrinhalte = lehrinhalte;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	
}

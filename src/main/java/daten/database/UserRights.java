/*
 * Lists the access levels a user may hold and tells which of them allow editing.
 */
package daten.database;

public enum UserRights {
	NoRights, MainCategory, Admin_user, Owner, RightGranted,  Owner_foreign_Question, OFFLINE;
	
	public boolean isEditable() {
		switch(this) {
		case Owner: return true;
		case Admin_user: return false;
		case RightGranted: return true;
		case MainCategory: return false;
		case NoRights: return false;
		case Owner_foreign_Question: return true;
		case OFFLINE: return false;
		}
		// Reached only if a constant has no case above.
		return false;
	}
}

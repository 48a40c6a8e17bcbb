package daten.database;

/**
 * Kind of a subquestion. Stored as ordinal: native SQL of the update programs sets CALCULATED as
 * mode 2, so the order must stay.
 */
public enum SQMODE {
	TEXT, REGEXP, CALCULATED, PLUGIN, MULTICHOICE, ZUORDNUNG, IMAGE
}

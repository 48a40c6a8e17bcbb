package daten.database;

/**
 * Art des Zugriffs, für den Category.checkRights die Berechtigung prüft.
 */
public enum UserRightsModes {
	Insert, Change, Delete
}

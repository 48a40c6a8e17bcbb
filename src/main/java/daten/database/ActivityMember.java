package daten.database;

import java.util.List;

/**
 * Parent of activities that belongs to a Klasse.
 */
public interface ActivityMember {

	List<Activity> getActivities();

	Klasse getKlasse();
}

package daten.database;

import java.util.List;

/**
 * Container of activities: a LehrerKlasse or a folder activity.
 */
public interface Activities extends TestTreeObject {

	List<Activity> getActivities();

	void setActivities(List<Activity> activities);
}

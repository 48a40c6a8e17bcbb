/*
 * Gives uniform read access to an assessment: grade text and digit, percentage, name, date and its
 * weights.
 */
package daten.database;

import java.util.Date;

public interface InterfaceBeurteilung {

    String getNote();

    String getNoteZiffer();

    Double getProzent();

    String getName();

    Date getDatum();

    double getGewichtungBeurteilungsart(BeurteilungsConfig bConfig);

    double getGewichtung();
}

package daten.database;

/**
 * Type of a question. Stored as ordinal, and the update programs use the ordinals in native SQL
 * (10 Cloze, 11 ClozeCalc, 12 and 13 calculated, 14 Multichoice, 19 replaced by 22, 20 TrueFalse),
 * so the order must stay. The slots named Reserviert are used by no code.
 */
public enum QuestionType {
	Reserviert0, Reserviert1, Reserviert2, Reserviert3, Reserviert4,
	Reserviert5, Reserviert6, Reserviert7, Reserviert8, Reserviert9,
	MoodleCloze, MoodleClozeCalc, MoodleCalculated, MoodleCalculated_Multi, MoodleMultichoice,
	MoodleCalculated_Simple, MoodleNumerical, MoodleShortAnswer, MoodleMatching, Reserviert19,
	MoodleTrueFalse, MoodleEssay, MoodleDescription;

	/** The type of this name, null when there is none. */
	public static QuestionType getType(String name) {
		try {
			return valueOf(name);
		} catch (Exception e) {
			return null;
		}
	}
}

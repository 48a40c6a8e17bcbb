package daten.database;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.DirectToFieldMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

/**
 * Stores a QuestionType as its ordinal, as the default enum mapping does, but also takes a plain
 * number: the update programs compare q.questionType with numbers in JPQL.
 */
public class QuestionTypeConverter implements Converter {

	private static final long serialVersionUID = 1L;

	@Override
	public Object convertObjectValueToDataValue(Object objectValue, Session session) {
		return objectValue instanceof QuestionType ? ((QuestionType) objectValue).ordinal() : objectValue;
	}

	@Override
	public Object convertDataValueToObjectValue(Object dataValue, Session session) {
		return dataValue == null ? null : QuestionType.values()[((Number) dataValue).intValue()];
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public void initialize(DatabaseMapping mapping, Session session) {
		((DirectToFieldMapping) mapping).setFieldClassification(Integer.class);
	}
}

package plugins.codecheck;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Diese Annotation kennzeichnet Variablen innerhalb eines Quelltextes.
 * Diese Variablen werden auf einen Wert gesetzt, der ihnen im Lehrerbereich 
 * übergeben wird. 
 *
 */
@Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface ReplaceVariable {

	/**
	 * Variablen mit Annotation ReplaceVariable gelten als gegen numerische
	 * Werte zu ersetzen. 
	 * 
	 * Über die Angabe von value wird festgelegt, ob diese Variablen gegen 
	 * Variablen (value = 0) oder Eingabewerte (value = 1) zu ersetzen sind.
	 * 
	 * Eingabewerte werden bei Antworteinabe durch den Lernenden was hin- und
	 * hergewechselt. 
	 * Sie können keinen Wert erhalten, da in diesem Fall keine sinnvollen 
	 * Tests durchgeführt werden können
	 * 
	 */
	public int value();
}

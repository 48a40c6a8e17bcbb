/*
 * Marker annotation retained at runtime so reflection can read it on fields, methods or types, as
 * on Bewertungen's parent link.
 */
package daten.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CascadeOnDelete {
}

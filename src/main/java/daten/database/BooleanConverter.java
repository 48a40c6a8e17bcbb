/*
 * JPA converter that stores a Boolean as 1 or 0 in an integer column.
 */
package daten.database;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class BooleanConverter implements AttributeConverter<Boolean, Integer> {            
      

          //Converts Boolean into int
          public Integer convertToDatabaseColumn(Boolean value) {          
             // A null Boolean throws NullPointerException on unboxing.
             return value ? 1:0;
          }
      
          //Converts int to Boolean
          public Boolean convertToEntityAttribute(Integer value) {          
             // Any nonzero value reads as true; a null column value throws on unboxing.
             return value != 0;
         } 
      
}

// Stand-in for the host platform: a date-time field (value: java.util.Date).
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}

// Stand-in for the host platform: a date field (value: java.util.Date).
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}

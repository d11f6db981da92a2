// Stands in for the platform's date-time type (melnorio.server.logics).
package melnorio.server.logics.classes.data.time;

import melnorio.server.logics.classes.ConcreteClass;

public class DateTimeClass implements ConcreteClass {
    public static final DateTimeClass instance = new DateTimeClass();

    private DateTimeClass() {
    }

    @Override
    public String toString() {
        return "DATETIME";
    }
}

// Stands in for the platform's user class (melnorio.server.logics): the class of the store's objects.
package melnorio.server.logics.classes.user;

import melnorio.server.logics.classes.ConcreteClass;
import melnorio.server.logics.classes.ValueClass;

public class ConcreteCustomClass implements ConcreteClass, ValueClass {
    public final String name;

    public ConcreteCustomClass(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stands in for the platform's non-null value (melnorio.server.data): the value with its class.
package melnorio.server.data.value;

import melnorio.server.logics.classes.ConcreteClass;

public class DataObject extends ObjectValue {
    public final Object object;
    public final ConcreteClass objectClass;

    public DataObject(Object object, ConcreteClass objectClass) {
        this.object = object;
        this.objectClass = objectClass;
    }

    // a plain value; its class is not needed in this store
    public DataObject(Object object) {
        this(object, null);
    }

    @Override
    public Object getValue() {
        return object;
    }

    @Override
    public String toString() {
        return objectClass == null ? String.valueOf(object) : object + " " + objectClass;
    }
}

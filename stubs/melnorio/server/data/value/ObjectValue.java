// Stands in for the platform's value of an object or property (melnorio.server.data).
package melnorio.server.data.value;

public abstract class ObjectValue {

    public abstract Object getValue();
}

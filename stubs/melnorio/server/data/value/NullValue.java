// Stands in for the platform's null value (melnorio.server.data).
package melnorio.server.data.value;

public class NullValue extends ObjectValue {
    public static final NullValue instance = new NullValue();

    private NullValue() {
    }

    @Override
    public Object getValue() {
        return null;
    }
}

// Stands in for the platform's scripting module (melnorio.server.language): an in-memory store of classes, objects and properties.
package melnorio.server.language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import melnorio.server.data.value.DataObject;
import melnorio.server.data.value.NullValue;
import melnorio.server.data.value.ObjectValue;
import melnorio.server.language.property.LP;
import melnorio.server.logics.classes.ValueClass;
import melnorio.server.logics.classes.user.ConcreteCustomClass;
import melnorio.server.logics.property.Property;
import melnorio.server.logics.property.oraction.PropertyInterface;

public class ScriptingLogicsModule {
    private final Map<String, ConcreteCustomClass> classes = new HashMap<>();
    private final Map<String, LP<PropertyInterface>> properties = new HashMap<>();
    private final List<DataObject> objects = new ArrayList<>();

    public ConcreteCustomClass addConcreteClass(String name) {
        ConcreteCustomClass customClass = new ConcreteCustomClass(name);
        classes.put(name, customClass);
        return customClass;
    }

    // a stored property by its canonical name name[Class,..]
    public LP<PropertyInterface> addProperty(String canonicalName) {
        return addProperty(canonicalName, null);
    }

    // a property calculated from its keys' values, or a stored one when calc is null
    public LP<PropertyInterface> addProperty(String canonicalName, Function<List<ObjectValue>, ObjectValue> calc) {
        // The number of interfaces is the count of comma-separated names between the brackets:
        // "sum[Item,Store]" gives 2 and "count[]" gives 0. The names are only counted and are
        // never checked against the added classes.
        String signature = canonicalName.substring(canonicalName.indexOf('[') + 1, canonicalName.length() - 1);
        List<PropertyInterface> interfaces = new ArrayList<>();
        for (int i = signature.isEmpty() ? 0 : signature.split(",").length; i > 0; i--)
            interfaces.add(new PropertyInterface());
        LP<PropertyInterface> property = new LP<>(new Property<>(interfaces, calc));
        properties.put(canonicalName, property);
        return property;
    }

    public LP<?> findProperty(String canonicalName) throws ScriptingErrorLog.SemanticErrorException {
        LP<?> property = properties.get(canonicalName);
        if (property == null)
            throw new ScriptingErrorLog.SemanticErrorException("property " + canonicalName + " not found");
        return property;
    }

    public ValueClass findClass(String name) throws ScriptingErrorLog.SemanticErrorException {
        ConcreteCustomClass customClass = classes.get(name);
        if (customClass == null)
            throw new ScriptingErrorLog.SemanticErrorException("class " + name + " not found");
        return customClass;
    }

    // true for the objects of the class
    public LP<?> is(ValueClass valueClass) {
        return new LP<>(new Property<>(List.of(new PropertyInterface()),
                keys -> ((DataObject) keys.get(0)).objectClass == valueClass ? new DataObject(true) : NullValue.instance));
    }

    public DataObject addObject(ConcreteCustomClass customClass) {
        DataObject object = new DataObject((long) objects.size() + 1, customClass);
        objects.add(object);
        return object;
    }

    public List<DataObject> getObjects() {
        return objects;
    }
}

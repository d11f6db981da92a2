/*
 * Finds every $AjcClosure class compiled next to BaseLogicsModule, builds a state array from the
 * parameter types of the matching woven method, and checks that running the closure throws
 * nothing. sample makes a value for each type: primitive defaults, empty arrays, null-returning
 * proxies, fixed instances, or a no-arg construction.
 */
package melnorio.server.logics;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.aspectj.runtime.internal.AroundClosure;
import org.junit.jupiter.api.Test;

import melnorio.server.language.property.LP;
import melnorio.server.logics.property.Property;

class AjcClosuresTest {
    /**
     * A Property with no interfaces, shared by the Property and LP samples.
     */
    private static final Property<?> PROPERTY = new Property<>(List.of(), null);
    /**
     * Classes whose samples come from this map rather than a no-arg constructor.
     */
    private static final Map<Class<?>, Object> SAMPLES = Map.of(Integer.class, 0, Long.class, 0L, LocalDate.class, LocalDate.now(),
            Property.class, PROPERTY, LP.class, new LP<>(PROPERTY));

    // X$AjcClosureN hands its state on to X.m_aroundBody(N-1): a state of that method's parameter types must pass its casts
    @Test
    void everyClosureRunsOnAStateOfItsWovenMethodsParameterTypes() throws Exception {
        // Files.walk below needs this code-source location to be a directory of class files.
        Path classes = Path.of(BaseLogicsModule.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> closures;
        try (Stream<Path> files = Files.walk(classes)) {
            // A relative path becomes a binary class name, for example a/B$AjcClosure3.class gives
            // a.B$AjcClosure3.
            closures = files.map(file -> classes.relativize(file).toString()).filter(name -> name.contains("$AjcClosure"))
                    .map(name -> name.replace(".class", "").replace(File.separatorChar, '.')).collect(Collectors.toList());
        }
        // A fixed count, so weaving that adds or drops closures fails the test.
        assertEquals(267, closures.size());
        for (String name : closures) {
            int at = name.indexOf("$AjcClosure");
            // Closure numbers are one above the body index: $AjcClosure3 looks for a name ending
            // _aroundBody2.
            String suffix = "_aroundBody" + (Integer.parseInt(name.substring(at + "$AjcClosure".length())) - 1);
            Method woven = Arrays.stream(Class.forName(name.substring(0, at)).getDeclaredMethods())
                    .filter(method -> method.getName().endsWith(suffix)).findFirst().orElseThrow();
            Object[] state = Arrays.stream(woven.getParameterTypes()).map(AjcClosuresTest::sample).toArray();
            // The cast to Object passes state as the single Object[] argument instead of spreading
            // it as varargs.
            AroundClosure closure = (AroundClosure) Class.forName(name).getConstructor(Object[].class).newInstance((Object) state);
            assertDoesNotThrow(() -> closure.run(new Object[0]), name);
        }
    }

    private static Object sample(Class<?> type) {
        // Reading a new one-element primitive array gives the type's default, boxed.
        if (type.isPrimitive())
            return Array.get(Array.newInstance(type, 1), 0);
        if (type.isArray())
            return Array.newInstance(type.getComponentType(), 0);
        if (type.isInterface())
            return Proxy.newProxyInstance(AjcClosuresTest.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null);
        if (SAMPLES.containsKey(type))
            return SAMPLES.get(type);
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Names the type so that a sample can be added to SAMPLES.
            throw new AssertionError(type + " has no sample", e);
        }
    }
}

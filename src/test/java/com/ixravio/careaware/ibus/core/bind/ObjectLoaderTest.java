/*
 * Tests ObjectLoader binding and injection. It covers class and named-value bindings, field and
 * constructor injection, conversion of strings to the field's type, and names taken from
 * annotations. It also covers @PostConstruct and @PreDestroy handling, child loaders that shadow
 * their parent, and a system property that overrides bindings. Most tests build a loader with
 * init("qa1") and bind names or classes on it before calling get or newInstance. The last test
 * changes a system property named after Greeter and clears it in finally.
 */
package com.ixravio.careaware.ibus.core.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixravio.careaware.ibus.core.annotation.DataGroup;
import com.ixravio.careaware.ibus.core.annotation.DataName;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.annotation.ProbeName;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.bind.annotation.NamedAnnotation;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.junit.jupiter.api.Test;

class ObjectLoaderTest {

    interface Greeter {
        String greet();
    }

    interface Unbound {
    }

    static class Impl implements Greeter {
        /**
         * Filled from the value bound to the name "greeting".
         */
        @InjectValue("greeting")
        String greeting;
        /**
         * Receives the loader's environment, which the tests expect as "QA1" for init("qa1").
         */
        @Environment
        String env;
        /**
         * Records the lifecycle calls in order so the tests can check when they ran.
         */
        final List<String> events = new ArrayList<>();

        @PostConstruct
        void init() {
            // Including the greeting proves fields are injected before @PostConstruct runs; the
            // expected entry is "post hello".
            events.add("post " + greeting);
        }

        @PreDestroy
        void destroy() {
            events.add("pre");
        }

        @Override
        public String greet() {
            return greeting + " " + env;
        }
    }

    static class Other implements Greeter {
        @Override
        public String greet() {
            return "other";
        }
    }

    static class ByConstructor implements Greeter {
        private final String text;

        ByConstructor() {
            this("no-arg");
        }

        @InjectValue
        ByConstructor(@InjectValue("greeting") String text) {
            this.text = text;
        }

        @Override
        public String greet() {
            return text;
        }
    }

    static class Defaults {
        /**
         * With required = false and no "absent" binding, the field keeps its initial value "kept".
         */
        @InjectValue(value = "absent", required = false)
        String value = "kept";
        @InjectValue("count")
        Integer count;
    }

    static class Converted {
        /**
         * Bound as the string "8080", and expected to arrive as the int 8080.
         */
        @InjectValue("port")
        int port;
        @InjectValue("ratio")
        BigDecimal ratio;
    }

    static class Required {
        @InjectValue("absent")
        String value;
    }

    /**
     * The test binds this annotation with bindToAnnotation and expects its field to receive "red".
     */
    @NamedAnnotation("color")
    @Retention(RetentionPolicy.RUNTIME)
    @interface Color {
    }

    /**
     * No name is given here. The test binds "favoriteFood" by name and expects the field to
     * receive it, so the name comes from the annotation's simple name with a lower-case first
     * letter.
     */
    @NamedAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface FavoriteFood {
    }

    /**
     * These class-level Bind annotations supply the values for the matching field annotations:
     * "grp", "dn" and "pn".
     */
    @DataGroup.Bind("grp")
    @DataName.Bind("dn")
    @ProbeName.Bind("pn")
    static class Named {
        @DataGroup
        String group;
        @DataName
        String name;
        @ProbeName
        String probe;
        @Color
        String color;
        @FavoriteFood
        String food;
    }

    /**
     * Builds a fresh loader with "greeting" bound to "hello" and Greeter bound to Impl; several
     * tests start from it.
     */
    private static ObjectLoader greeterLoader() {
        ObjectLoader loader = ObjectLoader.init("qa1");
        loader.bindToName("greeting", "hello");
        loader.bind(Greeter.class, Impl.class);
        return loader;
    }

    @Test
    void injectsBoundValuesAndRunsLifecycleMethods() throws Exception {
        ObjectLoader loader = greeterLoader();

        Impl impl = (Impl) loader.get(Greeter.class);
        assertEquals("hello QA1", impl.greet());
        assertEquals(List.of("post hello"), impl.events);

        // Release runs @PreDestroy, which adds "pre" after the @PostConstruct entry.
        loader.release(impl);
        assertEquals(List.of("post hello", "pre"), impl.events);
    }

    @Test
    void childBindingsShadowWithoutChangingTheParent() throws Exception {
        ObjectLoader parent = greeterLoader();
        ObjectLoader child = parent.newLoader();
        // Only the child's value changes; the parent still answers "hello".
        child.bindToName("greeting", "hi");

        assertEquals("hi QA1", child.get(Greeter.class).greet());
        assertEquals("hello QA1", parent.get(Greeter.class).greet());
    }

    @Test
    void injectValueConstructorIsPreferred() throws Exception {
        ObjectLoader loader = greeterLoader();
        // Binding Greeter again replaces the Impl binding made by greeterLoader.
        loader.bind(Greeter.class, ByConstructor.class);

        assertEquals("hello", loader.get(Greeter.class).greet());
    }

    @Test
    void missingBindingsAreReported() throws Exception {
        ObjectLoader loader = ObjectLoader.init("qa1");

        assertThrows(MissingBindingException.class, () -> loader.get(Unbound.class));
        assertThrows(MissingBindingException.class, () -> loader.getByName("nothing"));
        // lookup returns null where get throws MissingBindingException.
        assertNull(loader.lookup(Unbound.class));
        FailedInstantiationException e = assertThrows(FailedInstantiationException.class,
            () -> loader.newInstance(Required.class));
        // A required @InjectValue with no binding surfaces as FailedInstantiationException
        // wrapping MissingBindingException.
        assertInstanceOf(MissingBindingException.class, e.getCause());
    }

    @Test
    void optionalValuesKeepTheirDefaultAndNamesCanBeTyped() throws Exception {
        ObjectLoader loader = ObjectLoader.init("qa1");
        loader.bindToName(Integer.class, "count", 5);

        Defaults defaults = loader.newInstance(Defaults.class);

        assertEquals("kept", defaults.value);
        assertEquals(5, defaults.count);
    }

    @Test
    void configuredStringsAreConvertedToTheInjectedType() throws Exception {
        ObjectLoader loader = ObjectLoader.init("qa1");
        loader.bindToName("port", "8080");
        loader.bindToName("ratio", "0.25");

        Converted converted = loader.newInstance(Converted.class);

        assertEquals(8080, converted.port);
        assertEquals(new BigDecimal("0.25"), converted.ratio);
        // Rebinding "port" to "80x" makes the int conversion fail, which surfaces as
        // FailedInstantiationException.
        loader.bindToName("port", "80x");
        assertThrows(FailedInstantiationException.class, () -> loader.newInstance(Converted.class));
    }

    @Test
    void environmentAnnotationBindingDerivesTheBaseEnvironment() {
        ObjectLoader loader = ObjectLoader.DEFAULT.newLoader();
        loader.bindToAnnotation(Environment.class, "{T1}::m:::qa2");

        assertEquals("{T1}::m:::qa2", loader.lookupByName("environment"));
        // From "{T1}::m:::qa2" the test expects the derived base environment "QA2".
        assertEquals("QA2", loader.lookupByName("baseEnvironment"));
        assertEquals("QA1", ObjectLoader.init("qa1").newLoader().lookupByName("baseEnvironment"));
    }

    @Test
    void classAndCustomNamedAnnotationsAreInjected() throws Exception {
        ObjectLoader loader = ObjectLoader.init("qa1");
        loader.bindToAnnotation(Color.class, "red");
        loader.bindToName("favoriteFood", "pie");

        Named named = loader.newInstance(Named.class);

        assertEquals(List.of("grp", "dn", "pn", "red", "pie"),
            List.of(named.group, named.name, named.probe, named.color, named.food));
        // The class-level Bind values are used only for injection into Named; they are not loader
        // bindings, so a lookup finds nothing.
        assertNull(loader.lookupByAnnotation(DataGroup.class));
        // Deprecated carries no @NamedAnnotation, and binding a value to it is refused.
        assertThrows(IllegalArgumentException.class, () -> loader.bindToAnnotation(Deprecated.class, "x"));
    }

    @Test
    void systemPropertyOverridesEveryBinding() throws Exception {
        ObjectLoader loader = greeterLoader();
        Impl bound = new Impl();
        ObjectLoader child = loader.newLoader();
        // The child binds a ready-made instance, so normally it would return that exact object.
        child.bind(Greeter.class, bound);
        String property = Greeter.class.getName();
        try {
            // A property whose key is the interface's class name overrides both the class binding
            // and the child's instance binding.
            System.setProperty(property, Other.class.getName());
            assertInstanceOf(Other.class, loader.get(Greeter.class));
            assertInstanceOf(Other.class, child.get(Greeter.class));

            // An unknown class name fails instead of falling back to the binding.
            System.setProperty(property, "com.example.NoSuchGreeter");
            assertThrows(FailedInstantiationException.class, () -> loader.get(Greeter.class));

            // An empty property is ignored, so the parent gives Impl again and the child gives its
            // own instance.
            System.setProperty(property, "");
            assertInstanceOf(Impl.class, loader.get(Greeter.class));
            assertSame(bound, child.get(Greeter.class));
        } finally {
            System.clearProperty(property);
        }
    }
}

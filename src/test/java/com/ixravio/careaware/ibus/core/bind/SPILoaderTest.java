/*
 * Tests SPILoader against the service entries for Svc kept in the test resources. The tests expect
 * those entries in the order First, Second, Unweighted. It covers listing classes, creating
 * instances with or without constructor arguments, capping the count, and injecting through an
 * ObjectLoader. It also checks that ObjectLoader.get falls back to the service entries for an
 * unbound interface, and that an interface with no entry yields nothing.
 */
package com.ixravio.careaware.ibus.core.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;

import java.util.List;

import org.junit.jupiter.api.Test;

class SPILoaderTest {

    /** Listed in src/test/resources/META-INF/services. */
    interface Svc {
    }

    /** Listed nowhere. */
    interface Unlisted {
    }

    static class First implements Svc {
        /**
         * Filled only when the object is created through an ObjectLoader; plain SPILoader creation
         * leaves it null.
         */
        @Environment
        String env;
    }

    static class Second implements Svc {
        final String arg;

        public Second() {
            this(null);
        }

        /**
         * Second is the only listed class with a String constructor, which the argument tests
         * depend on.
         */
        public Second(String arg) {
            this.arg = arg;
        }
    }

    static class Unweighted implements Svc {
    }

    @Test
    void servicesFileMakesTheInterfaceLoadable() throws Exception {
        First first = assertInstanceOf(First.class, ObjectLoader.init("qa1").get(Svc.class));

        assertEquals("QA1", first.env);
        assertEquals(First.class, SPILoader.using(Svc.class).loadFirstClass());
    }

    @Test
    void classesAndInstancesFollowWeightOrder() {
        List<Class<? extends Svc>> order = List.of(First.class, Second.class, Unweighted.class);

        assertEquals(order, SPILoader.using(Svc.class).loadClasses());
        assertEquals(order, SPILoader.using(Svc.class).load().stream().map(Object::getClass).toList());
        // maxInstances(2) keeps only the first two classes in order.
        assertEquals(order.subList(0, 2), SPILoader.using(Svc.class).maxInstances(2).loadClasses());
        assertInstanceOf(First.class, SPILoader.using(Svc.class).loadFirst());
    }

    @Test
    void loadFirstSkipsClassesWithoutAMatchingConstructor() {
        // First and Unweighted have no String constructor, so loadFirst("x") skips First and picks
        // Second.
        Second second = assertInstanceOf(Second.class, SPILoader.using(Svc.class).loadFirst("x"));

        assertEquals("x", second.arg);
        // Only Second accepts the argument, so exactly one instance is built.
        assertEquals(1, SPILoader.using(Svc.class).load("y").size());
    }

    @Test
    void loadUsingInjectsThroughTheObjectLoader() throws Exception {
        List<Svc> services = SPILoader.using(Svc.class).loadUsing(ObjectLoader.init("qa2"));

        assertEquals(3, services.size());
        assertEquals("QA2", ((First) services.get(0)).env);
        // Plain loadFirst creates First without injection, so its env stays null.
        assertNull(((First) SPILoader.using(Svc.class).loadFirst()).env);
    }

    @Test
    void unlistedInterfaceFindsNothing() {
        assertTrue(SPILoader.using(Unlisted.class).load().isEmpty());
        assertNull(SPILoader.using(Unlisted.class).loadFirst());
        assertNull(SPILoader.using(Unlisted.class).loadFirstClass());
        // ObjectLoader finds nothing to fall back on either, so get throws.
        assertThrows(MissingBindingException.class, () -> ObjectLoader.init("qa1").get(Unlisted.class));
    }
}

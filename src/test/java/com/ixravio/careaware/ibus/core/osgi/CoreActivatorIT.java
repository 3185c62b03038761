/*
 * Installs the packaged bundle jar, whose path comes from the bundle.jar system property, into an
 * OSGi framework found through ServiceLoader, then starts it. The bundle's classes are reached
 * only by reflection through bundle.loadClass, so they come from the bundle's class loader rather
 * than the test class path. The test then stops the framework and waits for shutdown before
 * checking the final states.
 */
package com.ixravio.careaware.ibus.core.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the built bundle jar in a real Felix framework and looks at it through the bundle's own classes.
 */
class CoreActivatorIT {

    /**
     * Package prefix for the bundle classes loaded by name.
     */
    private static final String CORE = "com.ixravio.careaware.ibus.core.";

    @Test
    void startsInFelixAndFindsContextsThroughTheBundles() throws Exception {
        // Storage lives in a fresh temp directory under target and is cleaned on first init, so no
        // bundles cached by an earlier run are reused.
        Path storage = Files.createTempDirectory(Path.of("target"), "felix");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, storage.toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        Bundle bundle = framework.getBundleContext().installBundle(Path.of(System.getProperty("bundle.jar")).toUri().toString());
        bundle.start();
        assertEquals(Bundle.ACTIVE, bundle.getState());

        // isOsgi is static, hence the null receiver. It must report true inside the framework.
        assertEquals(true, bundle.loadClass(CORE + "bind.CustomLoader$Advanced").getMethod("isOsgi").invoke(null));
        Class<?> spi = bundle.loadClass(CORE + "bind.SPILoader");
        // Builds an SPILoader for the ThreadLocalContext service type. Its loadClasses must find
        // exactly the tenant and security thread-local implementations.
        Object loader = spi.getMethod("using", Class.class).invoke(null, bundle.loadClass(CORE + "concurrent.ThreadLocalContext"));
        List<?> found = (List<?>) spi.getMethod("loadClasses").invoke(loader);
        assertEquals(Set.of(CORE + "tenant.TenantContext$ThreadLocalTenantContext", CORE + "security.SecurityContext$ThreadLocalSecurityContext"),
                found.stream().map(c -> ((Class<?>) c).getName()).collect(Collectors.toSet()));
        // Every found class must belong to the installed bundle, which shows that discovery used
        // the bundle's own class loader.
        assertEquals(Set.of(bundle), found.stream().map(c -> FrameworkUtil.getBundle((Class<?>) c)).collect(Collectors.toSet()));

        framework.stop();
        // stop returns before shutdown ends. waitForStop blocks up to ten seconds and must report
        // STOPPED before the states are read.
        assertEquals(FrameworkEvent.STOPPED, framework.waitForStop(10_000).getType());
        assertEquals(Bundle.RESOLVED, framework.getState());
        assertEquals(Bundle.RESOLVED, bundle.getState());
    }
}

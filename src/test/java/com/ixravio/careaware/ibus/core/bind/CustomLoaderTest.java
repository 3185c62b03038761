/*
 * Tests CustomLoader extensions to ObjectLoader: a registered loader that decorates lookups, a
 * lifecycle hook that tracks objects with @PreDestroy, and the shared class loader returned by
 * getEyeOfProvidence. That shared loader resolves classes, resources and loaders listed in a
 * services file. Each test starts from ObjectLoader.init("qa1"). The tests expect bindings and
 * registrations made on one such loader not to appear in a later init("qa1").
 */
package com.ixravio.careaware.ibus.core.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.careaware.ibus.core.bind.hook.LifecycleHook;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomLoaderTest {

	public interface Greeter {
		String greet();
	}

	public static class Hello implements Greeter {
		@Override
		public String greet() {
			return "hello";
		}
	}

	/** Answers Greeter, decorating whatever the rest of the loader chain gives for it. */
	public static class Shouting extends CustomLoader {
		@Override
		protected <C> C lookup(Class<C> klass, ObjectLoader loader, LoaderContext context) throws Exception {
			// Returning null for any other class lets the rest of the loader chain answer.
			if (klass != Greeter.class) {
				return null;
			}
			// The outer test expects this lookup not to reach Shouting again, so inner is either
			// the chain's own Greeter binding or null, and nothing recurses.
			Greeter inner = loader.lookup(Greeter.class);
			// With no binding the result is "HI". Once Hello is bound, it is "hello" upper-cased
			// to "HELLO".
			Greeter greeter = () -> inner == null ? "HI" : inner.greet().toUpperCase();
			return klass.cast(greeter);
		}
	}

	public static class Closeable {
		int closed;

		@PreDestroy
		void close() {
			closed++;
		}
	}

	public static class Broken extends Closeable {
		@PostConstruct
		void fail() {
			throw new IllegalStateException("broken");
		}
	}

	@Test
	void registeredLoaderAnswersAndIsSkippedWhileItsOwnLookupRuns() throws Exception {
		ObjectLoader parent = ObjectLoader.init("qa1");
		ObjectLoader loader = parent.newLoader();
		Shouting shouting = new Shouting();
		assertTrue(loader.register(shouting));
		// Registering the same instance a second time is refused with false.
		assertFalse(loader.register(shouting));
		assertEquals("HI", loader.get(Greeter.class).greet());
		// A child of the loader also sees the registered loader.
		assertEquals("HI", loader.newLoader().get(Greeter.class).greet());

		parent.bind(Greeter.class, Hello.class);
		// Greeter is bound on the parent after registration, and the next lookup already wraps
		// Hello.
		assertEquals("HELLO", loader.get(Greeter.class).greet());

		assertTrue(loader.deregister(shouting));
		assertEquals("hello", loader.get(Greeter.class).greet());
		// A fresh init("qa1") sees neither the binding nor Shouting.
		assertThrows(MissingBindingException.class, () -> ObjectLoader.init("qa1").get(Greeter.class));
	}

	@Test
	void basicHookKeepsObjectsWithPreDestroyUntilReleased() throws Exception {
		ObjectLoader loader = ObjectLoader.init("qa1");
		LifecycleHook.BasicLifecycleHook hook = new LifecycleHook.BasicLifecycleHook();
		// The hook is registered on the parent, yet objects built by a child are reported to it.
		// Hello has no @PreDestroy, so the hook does not keep it.
		loader.register(hook);
		Closeable closeable = loader.newLoader().newInstance(Closeable.class);
		loader.newInstance(Hello.class);
		assertEquals(List.of(closeable), hook.getObjects());

		// The same object is passed twice, yet closed ends at 1 and the hook's list becomes empty.
		loader.release(closeable, closeable);
		assertEquals(1, closeable.closed);
		assertTrue(hook.getObjects().isEmpty());
		assertTrue(loader.deregister(hook));
	}

	@Test
	void failedConstructionIsReleasedWithoutTellingHooks() {
		ObjectLoader loader = ObjectLoader.init("qa1");
		LifecycleHook.BasicLifecycleHook hook = new LifecycleHook.BasicLifecycleHook();
		loader.register(hook);
		// The cause is the @PostConstruct failure. The hook stays empty, so an object whose
		// construction fails is never reported to hooks.
		FailedInstantiationException e = assertThrows(FailedInstantiationException.class, () -> loader.newInstance(Broken.class));
		assertEquals("broken", e.getCause().getMessage());
		assertTrue(hook.getObjects().isEmpty());
	}

	@Test
	void classesAndResourcesAreLoadedThroughTheEyeOfProvidence(@TempDir Path dir) throws Exception {
		ClassLoader eye = CustomLoader.Advanced.getEyeOfProvidence();
		ObjectLoader loader = ObjectLoader.init("qa1");
		assertSame(ObjectLoader.class, eye.loadClass(ObjectLoader.class.getName()));
		assertSame(Hello.class, loader.lookupClass(Hello.class.getName()));
		// lookupClass returns null for an unknown name, while loadClass throws
		// ClassNotFoundException.
		assertNull(loader.lookupClass("com.example.NoSuchClass"));
		assertThrows(ClassNotFoundException.class, () -> loader.loadClass("com.example.NoSuchClass"));

		Path services = Files.createDirectories(dir.resolve("META-INF/services"));
		// A services file in the temporary directory names Shouting as a CustomLoader
		// implementation.
		Files.writeString(services.resolve(CustomLoader.class.getName()), Shouting.class.getName() + "\n");
		Files.writeString(dir.resolve("customLoaderTest.txt"), "found");
		try (URLClassLoader extra = new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader())) {
			// While the extra loader is set, its resource is visible through the eye and a fresh
			// loader finds Shouting through the services file.
			CustomLoader.setClassLoaders(List.of(extra));
			try {
				assertNotNull(eye.getResource("customLoaderTest.txt"));
				assertEquals("HI", ObjectLoader.init("qa1").get(Greeter.class).greet());
			} finally {
				// Reset in finally so that other tests never see the temporary directory.
				CustomLoader.setClassLoaders(Collections.emptyList());
			}
		}
		// After the reset, both the resource and Shouting are gone, so setClassLoaders replaces
		// the earlier list instead of adding to it.
		assertNull(eye.getResource("customLoaderTest.txt"));
		assertThrows(MissingBindingException.class, () -> ObjectLoader.init("qa1").get(Greeter.class));
	}
}

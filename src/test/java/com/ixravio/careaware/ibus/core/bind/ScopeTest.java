/*
 * Tests how shared instances are scoped. It covers singletons, per-environment, per-container and
 * per-service sharing, and sharing within a loader and its children. It also covers releasing a
 * scope and refusing an unknown scope. Scoped instances outlive a single loader, so reset clears
 * them with resetScope after each test. The container and service tests set system properties and
 * restore them afterwards.
 */
package com.ixravio.careaware.ibus.core.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.bind.annotation.SingletonBinding;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;

import java.util.List;

import javax.annotation.PreDestroy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScopeTest {

	@SingletonBinding
	public static class Single {
	}

	@SharedInstance(SharedInstance.ENVIRONMENT)
	public static class PerEnvironment {
		boolean destroyed;

		@PreDestroy
		void destroy() {
			destroyed = true;
		}
	}

	@SharedInstance(SharedInstance.CONTAINER)
	public static class PerContainer {
	}

	@SharedInstance(SharedInstance.SERVICE)
	public static class PerService {
	}

	@SharedInstance("")
	public static class PerLoader {
	}

	@SharedInstance("noSuchScope")
	public static class UnknownScope {
	}

	@AfterEach
	void reset() {
		CustomLoader.Advanced.resetScope();
	}

	@Test
	void singletonIsBuiltOnceUntilTheScopeIsReset() throws Exception {
		Single single = ObjectLoader.init("qa1").get(Single.class);
		// A singleton is shared even across loaders for different environments.
		assertSame(single, ObjectLoader.init("qa2").get(Single.class));

		CustomLoader.Advanced.resetScope();
		// After resetScope the next get builds a new object.
		assertNotSame(single, ObjectLoader.init("qa1").get(Single.class));
	}

	@Test
	void environmentScopeIsSharedPerEnvironmentAndReleasedWithPreDestroy() throws Exception {
		ObjectLoader qa1 = ObjectLoader.init("qa1");
		PerEnvironment shared = qa1.newInstance(PerEnvironment.class);
		// "QA1" and "qa1" share an instance, so the environment's case does not matter.
		assertSame(shared, ObjectLoader.init("QA1").newInstance(PerEnvironment.class));
		assertNotSame(shared, ObjectLoader.init("qa2").newInstance(PerEnvironment.class));

		// The scope is released for this loader's environment value. The call returns the released
		// objects and runs their @PreDestroy; a second release finds nothing.
		List<Object> released = qa1.releaseScope(SharedInstance.ENVIRONMENT, qa1.lookupByName(SharedInstance.ENVIRONMENT));
		assertEquals(List.of(shared), released);
		assertTrue(shared.destroyed);
		assertTrue(qa1.releaseScope(SharedInstance.ENVIRONMENT, qa1.lookupByName(SharedInstance.ENVIRONMENT)).isEmpty());
		assertNotSame(shared, qa1.newInstance(PerEnvironment.class));
	}

	@Test
	void containerAndServiceScopesComeFromSystemProperties() throws Exception {
		// setProperty returns the earlier value, which restore puts back in finally.
		String container = System.setProperty(SharedInstance.CONTAINER, "c1");
		String service = System.setProperty(SharedInstance.SERVICE, "s1");
		try {
			ObjectLoader qa1 = ObjectLoader.init("qa1");
			ObjectLoader qa2 = ObjectLoader.init("qa2");
			// With the same container and service values, loaders for different environments share
			// one instance.
			assertSame(qa1.newInstance(PerContainer.class), qa2.newInstance(PerContainer.class));
			assertSame(qa1.newInstance(PerService.class), qa2.newInstance(PerService.class));
		} finally {
			restore(SharedInstance.CONTAINER, container);
			restore(SharedInstance.SERVICE, service);
		}
	}

	@Test
	void unnamedScopeIsSharedWithChildLoadersOnly() throws Exception {
		ObjectLoader loader = ObjectLoader.init("qa1");
		PerLoader shared = loader.newInstance(PerLoader.class);
		assertSame(shared, loader.newLoader().newInstance(PerLoader.class));
		// A loader made by a separate init does not share the unnamed scope, even for the same
		// environment.
		assertNotSame(shared, ObjectLoader.init("qa1").newInstance(PerLoader.class));
	}

	@Test
	void scopedClassesRefuseMissingScopesAndNames() {
		ObjectLoader loader = ObjectLoader.init("qa1");
		// The scope name "noSuchScope" can't be resolved, so creation fails.
		assertThrows(FailedInstantiationException.class, () -> loader.newInstance(UnknownScope.class));
		// Asking for a scoped class under an object name is refused.
		assertThrows(FailedInstantiationException.class,
				() -> loader.newInstance(PerLoader.class, new BindingQualifier().objectName("named")));
	}

	/**
	 * Clears the property when there was no earlier value, because setProperty does not accept a
	 * null value.
	 */
	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}
}

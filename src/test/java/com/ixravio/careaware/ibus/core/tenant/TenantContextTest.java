/*
 * Checks TenantContext, which keeps a tenant key per thread and resolves it through
 * TenantRegistry. Both are static state, so each test starts with T1 registered and no key, and
 * the fixtures restore the earlier tenants and key afterwards.
 */
package com.ixravio.careaware.ibus.core.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TenantContextTest {

	private static final Tenant T1 = new Tenant.Builder().key("k1").shortName("T1").build();

	private List<Tenant> saved;
	private String previousKey;

	@BeforeEach
	void register() {
		// Saved so the tenants registered before the test can be put back after clearing.
		saved = TenantRegistry.getAllTenants();
		TenantRegistry.Advanced.putTenants(T1);
		// setKey returns the key it replaced, kept here for restoring.
		previousKey = TenantContext.Advanced.setKey(null);
	}

	@AfterEach
	void restore() {
		TenantContext.Advanced.setKey(previousKey);
		TenantRegistry.Testing.clear();
		TenantRegistry.Advanced.putTenants(saved);
	}

	@Test
	void theContextAnswersForTheTenantOfThisThread() {
		// No key was set, so the previous tenant is null.
		assertNull(TenantContext.Advanced.setTenant(T1));
		assertEquals("k1", TenantContext.getKey());
		assertEquals("T1", TenantContext.getShortName());
		List<Tenant> seen = new ArrayList<>();
		// With a tenant present only ifPresent runs, so seen holds just T1.
		TenantContext.ifPresent(seen::add);
		TenantContext.ifNotPresent(() -> seen.add(null));
		assertEquals(List.of(T1), seen);
		TenantContext.checkTenant("k1");
		// checkTenant passes only for the key in context; another key or null throws.
		assertThrows(IllegalStateException.class, () -> TenantContext.checkTenant("k2"));
		assertThrows(IllegalStateException.class, () -> TenantContext.checkTenant(null));

		// An empty key counts as no tenant.
		assertEquals("k1", TenantContext.Advanced.setKey(""));
		assertFalse(TenantContext.isPresent());
		assertNull(TenantContext.getShortName());
	}

	@Test
	void anUnregisteredKeyIsPresentWithoutATenant() {
		// A key no registered tenant has still counts as present but resolves to no tenant, so
		// ifPresent does not run.
		TenantContext.Advanced.setKey("unknown");
		assertTrue(TenantContext.isPresent());
		assertNull(TenantContext.getTenant());
		assertNull(TenantContext.getShortName());
		List<Tenant> seen = new ArrayList<>();
		TenantContext.ifPresent(seen::add);
		assertTrue(seen.isEmpty());
	}

	@Test
	void noTenantInContextIsRefusedWhileTenantsAreKnownUnlessAllowed() {
		// With no key and tenants registered, checkTenant refuses both null and a key; the
		// property lets null through, as does an empty registry.
		assertThrows(IllegalStateException.class, () -> TenantContext.checkTenant(null));
		assertThrows(IllegalStateException.class, () -> TenantContext.checkTenant("k1"));
		System.setProperty(TenantContext.ALLOW_NULL_CONTEXT_WITH_TENANTS_PROPERTY, "true");
		try {
			TenantContext.checkTenant(null);
		} finally {
			System.clearProperty(TenantContext.ALLOW_NULL_CONTEXT_WITH_TENANTS_PROPERTY);
		}
		TenantRegistry.Testing.clear();
		TenantContext.checkTenant(null);
	}

	@Test
	void theTenantKeyPropertyIsTheDefaultContextWhenEnabled() {
		// TENANT_KEY becomes the default key only once the enabling property is "true", and an
		// explicit key still overrides it; the earlier property value is put back in finally.
		String key = System.setProperty(Tenant.TENANT_KEY, "k1");
		try {
			assertNull(TenantContext.getKey());
			System.setProperty(TenantContext.ENABLE_DEFAULT_CONTEXT_PROPERTY, "true");
			assertEquals("T1", TenantContext.getShortName());
			TenantContext.Advanced.setKey("other");
			assertEquals("other", TenantContext.getKey());
		} finally {
			System.clearProperty(TenantContext.ENABLE_DEFAULT_CONTEXT_PROPERTY);
			if (key == null) {
				System.clearProperty(Tenant.TENANT_KEY);
			} else {
				System.setProperty(Tenant.TENANT_KEY, key);
			}
		}
	}
}

/*
 * Checks TenantRegistry, which lists tenants in natural short-name order and finds them by key or
 * by TenantQualifier, and checks that putTenants replaces by key and rejects a whole batch when
 * one tenant is incomplete. Fixtures swap the static registry for T1, T2 and T10 and restore the
 * saved tenants afterwards.
 */
package com.ixravio.careaware.ibus.core.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.qualifier.ContextMapQualifier;
import com.ixravio.careaware.ibus.core.tenant.qualifier.TenantQualifier;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TenantRegistryTest {

	private static final TypedKey<String> REGION = TypedKey.of("region");
	private static final Tenant T1 = tenant("k1", "T1", "east");
	private static final Tenant T2 = tenant("k2", "T2", "west");
	/**
	 * Shares region east with T1 so a qualifier can match two tenants.
	 */
	private static final Tenant T10 = tenant("k10", "T10", "east");

	private List<Tenant> saved;

	private static Tenant tenant(String key, String shortName, String region) {
		return new Tenant.Builder().key(key).shortName(shortName).attributes(ContextMap.newBuilder().put(REGION, region).build()).build();
	}

	@BeforeEach
	void register() {
		saved = TenantRegistry.getAllTenants();
		TenantRegistry.Testing.clear();
		// Registered out of order so the listing order must come from the short names.
		TenantRegistry.Advanced.putTenants(T10, T2, T1);
	}

	@AfterEach
	void restore() {
		TenantRegistry.Testing.clear();
		TenantRegistry.Advanced.putTenants(saved);
	}

	@Test
	void tenantsAreFoundByKeyOrQualifierInShortNameOrder() {
		assertSame(T1, TenantRegistry.getTenant("k1"));
		assertNull(TenantRegistry.getTenant("k9"));
		// T10 follows T2 because the number in the short name compares by value.
		assertEquals(List.of(T1, T2, T10), TenantRegistry.getAllTenants());
		assertEquals(List.of(T1), TenantRegistry.getTenants(new TenantQualifier().shortName("T1")));
		assertEquals("T10", TenantRegistry.getShortName("k10"));
		assertTrue(TenantRegistry.hasTenants());

		TenantQualifier east = new TenantQualifier().attributes(new ContextMapQualifier().containsEntry(REGION, "east"));
		assertEquals(List.of(T1, T10), TenantRegistry.getTenants(east));
		// A key qualifier matching one of k2 and k9 returns T2, no match gives null, and two
		// matches, as with east, throw.
		assertSame(T2, TenantRegistry.getTenant(new TenantQualifier().key("k2", "k9")));
		assertNull(TenantRegistry.getTenant(new TenantQualifier().key("k9")));
		assertThrows(IllegalStateException.class, () -> TenantRegistry.getTenant(east));
	}

	@Test
	void putTenantsReplacesByKeyAndRefusesIncompleteTenantsAtomically() {
		Tenant renamed = new Tenant.Builder().key("k1").shortName("T3").build();
		TenantRegistry.Advanced.putTenants(renamed);
		// Reusing key k1 replaces T1, and the new short name T3 places it between T2 and T10.
		assertEquals(List.of(T2, renamed, T10), TenantRegistry.getAllTenants());

		Tenant complete = new Tenant.Builder().key("k4").shortName("T4").build();
		Tenant unnamed = new Tenant.Builder().key("k5").shortName(" ").build();
		// A blank short name fails the whole batch, so k4 is not added either.
		assertThrows(IllegalArgumentException.class, () -> TenantRegistry.Advanced.putTenants(complete, unnamed));
		assertNull(TenantRegistry.getTenant("k4"));
	}

	@Test
	void qualifiersFilterMapsAndCopyIndependently() {
		TenantQualifier qualifier = new TenantQualifier().shortName("T1").addShortName("T2");
		Map<String, Tenant> byKey = Tenant.mapByKey(TenantRegistry.getAllTenants());
		// filter keeps the map entries whose tenant matches T1 or T2.
		assertEquals(Map.of("k1", T1, "k2", T2), qualifier.filter(byKey));
		assertTrue(qualifier.anyApply(List.of(T10, T2)));
		assertFalse(qualifier.anyApply(List.of(T10)));
		// A null tenant does not match.
		assertFalse(qualifier.apply(null));

		// The copy equals the original but changes independently: adding T10 to it leaves the
		// original without T10.
		TenantQualifier copy = qualifier.copy();
		assertEquals(qualifier, copy);
		copy.addShortName("T10");
		assertNotEquals(qualifier, copy);
		assertFalse(qualifier.apply(T10));
		assertTrue(copy.apply(T10));

		// containsEntry with several values matches any of them; the later call on region leaves
		// byRegion unchanged, so T2 in west still fails.
		ContextMapQualifier region = new ContextMapQualifier().containsEntry(REGION, "east", "north");
		TenantQualifier byRegion = new TenantQualifier().attributes(region);
		region.containsEntry(REGION, "west");
		assertTrue(byRegion.apply(T1));
		assertFalse(byRegion.apply(T2));
	}
}

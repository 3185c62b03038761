package com.ixravio.careaware.ibus.core.tenant;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.sort.BasicSort;
import com.ixravio.careaware.ibus.core.tenant.qualifier.TenantQualifier;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of {@link Tenant} information in the current runtime.
 * 
 * <p id="properties">The registry can be populated through any of the following:
 * <ul>
 *  <li>{@link Advanced#putTenants(Collection)} - Programmatically populate the registry</li>
 *  <li>The {@link Tenant} fields as system properties as follows:
 *   <ul>
 *    <li>value of {@value Tenant#TENANT_KEY} - the tenant key</li>
 *    <li>value of {@value Tenant#TENANT_SHORTNAME} - the tenant short name</li>
 *   </ul>
 *  </li>
 * </ul>
 */
public class TenantRegistry {
	private static final I18N I18N = I18NFactory.createI18N(TenantRegistry.class);
	/**
	 * Keyed by tenant key. Compound updates lock this map itself, which is the monitor a
	 * synchronizedMap uses for its own calls.
	 */
	private static final Map<String, Tenant> ALL_TENANTS = Collections.synchronizedMap(new LinkedHashMap<>());
	
	static {
		// add the tenant if one is defined on system properties
		String initialKey = System.getProperty(Tenant.TENANT_KEY);
		String initialShortName = System.getProperty(Tenant.TENANT_SHORTNAME);
		// Both properties must be non-blank; a key alone registers nothing. This runs once per
		// class load.
		if (!IBusUtils.isBlank(initialKey) && !IBusUtils.isBlank(initialShortName)) {
			ALL_TENANTS.put(initialKey, new Tenant.Builder()
				.key(initialKey)
				.shortName(initialShortName)
				.build());
		}
	}
	
	private TenantRegistry() {}
	
	/** @return The {@link Tenant} matching {@code qualifier} or {@code null} if none are known. */
	public static Tenant getTenant(TenantQualifier qualifier) {
		// More than one match throws, and no match returns null.
		List<Tenant> tenants = getTenants(qualifier);
		if (tenants.size() > 1) {
			throw new IllegalStateException(I18N.translate(
				"error.multipleQualifyingTenants",
				"More than one tenant qualified when calling getTenant! Qualifier: {0} Tenants: {1}",
				qualifier, tenants));
		}
		return tenants.isEmpty() ? null : tenants.get(0);
	}
	
	/** @return The {@link Tenant} matching {@code tenantKey} or {@code null} if none are known. */
	public static Tenant getTenant(String tenantKey) {
		return ALL_TENANTS.get(tenantKey);
	}

	/** @return All known {@link Tenant}s. */
	public static List<Tenant> getAllTenants() {
		return IBusUtils.safeCopyValues(ALL_TENANTS);
	}
	
	/** @return All known {@link Tenant}s matching {@code qualifier}. */
	public static List<Tenant> getTenants(TenantQualifier qualifier) {
		return qualifier.filter(IBusUtils.safeCopyValues(ALL_TENANTS));
	}
	
	/** @return The short name corresponding to {@code tenantKey}. */
	public static String getShortName(String tenantKey) {
		Tenant tenant = ALL_TENANTS.get(tenantKey); 
		return tenant != null ? tenant.getShortName() : null;
	}
	
	/** @return True if there are registered tenants. */
	public static boolean hasTenants() {
		return !ALL_TENANTS.isEmpty();
	}
	
	/** 
	 * @deprecated Move to {@link Advanced#putTenants(Collection)} to clarify direct manipulation of the global registry.
	 */
	@Deprecated
	public static void putTenants(Collection<Tenant> tenants) {
		Advanced.putTenants(tenants);
	}
	
	/** 
	 * @deprecated Move to {@link Advanced#putTenants(Tenant...)} to clarify direct manipulation of the global registry.
	 */
	@Deprecated
	public static void putTenants(Tenant... tenants) {
		Advanced.putTenants(tenants);
	}
	
    /**
     * This class provides advanced APIs to manipulate the global {@link TenantRegistry} state. Keep in mind that this global registry
     * is JVM-wide and can cause cross-contamination between tests running in the same JVM. Use {@link Testing#clear()} to reset it.
     */
    public static class Advanced {
		/**
		 * Add a collection of tenants to the registry.
		 * If any tenant is missing its key or short name, none of the tenants are added and an
		 * {@link IllegalArgumentException} is thrown.
		 * 
		 * @param tenants - The tenants to add to the registry
		 */
		public static void putTenants(Collection<Tenant> tenants) {
			// A null or empty collection is a no-op.
			if (IBusUtils.isEmpty(tenants)) {
				return;
			}
			// All tenants are validated before any is put, so one bad entry leaves the registry
			// unchanged. Blank checks use the getters, so null counts as blank. A null element
			// throws NullPointerException.
			for (Tenant tenant : tenants) {
				// ensure tenant fields are not missing
				if (IBusUtils.isBlank(tenant.getKey()) || IBusUtils.isBlank(tenant.getShortName())) {
					throw new IllegalArgumentException("Attempted to add tenant to the registry with missing information!"
							+ " Tenant: " + tenant);
				}
			}
			// Holding the map's lock makes the puts and the re-sort appear as one step to other
			// registry calls.
			synchronized (ALL_TENANTS) {
				for (Tenant tenant : tenants) {
					// A key already present is replaced by the later tenant. The whole map is then
					// reordered by short name, which sets the order getAllTenants returns.
					ALL_TENANTS.put(tenant.getKey(), tenant);
				}
				/* sort tenants by shortName */
				BasicSort.sortByValue(ALL_TENANTS, Tenant::getShortName);
			}
		}
		
		/** @see #putTenants(Collection) */
		public static void putTenants(Tenant... tenants) {
			putTenants(IBusUtils.asList(tenants));
		}
	}
	
	/**
	 * This class provides functions for Testing only
	 */
	public static class Testing {
		/**
		 * Removes all tenants from the registry
		 */
		public static void clear() {
			// Does not restore the system property tenant, because the static initializer does not
			// run again. It also leaves TenantContext's set of already-reported missing keys
			// intact.
			ALL_TENANTS.clear();
		}
	}
}

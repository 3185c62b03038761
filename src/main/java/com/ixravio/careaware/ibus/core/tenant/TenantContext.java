package com.ixravio.careaware.ibus.core.tenant;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.concurrent.ThreadLocalContext;
import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Provides access to contextual information about the current Tenant in scope.
 */
public class TenantContext {
	
	/** Set to `true` to allow {@link #checkTenant(String)} to pass when an expected tenant of `null` is provided when there are known tenants. */
	public static final String ALLOW_NULL_CONTEXT_WITH_TENANTS_PROPERTY = "com.ixravio.careaware.ibus.core.tenant.allowNullContextWithTenants";
	
	/** Set to `true` to allow {@link #getKey()} to return a system property default in the case that the {@link TenantContext} is not defined. */
	public static final String ENABLE_DEFAULT_CONTEXT_PROPERTY = "ibus.core.tenant.enableDefaultContext";

	/**
	 * Keys already reported as missing from the registry, so each one is logged once per JVM.
	 * Entries are never removed. The set is synchronized because getTenant runs on any thread.
	 */
	private static final Set<String> MISSING_TENANT = Collections.synchronizedSet(new HashSet<>());
	private static final I18N I18N = I18NFactory.createI18N(TenantContext.class);
	/**
	 * Holds the tenant key per thread. An empty key is never stored; setKey removes the entry
	 * instead.
	 */
	private static final ThreadLocal<String> THREAD_LOCAL = new ThreadLocal<>();
	
	private TenantContext() { }
	
	/** @return {@code true} if the {@link TenantContext} is defined. */
	public static boolean isPresent() {
		// Also true when the key comes from the system property fallback, even if getTenant()
		// would return null for it.
		return getKey() != null;
	}
	
	/**
	 * If this a tenant defined, invoke the specified consumer with the tenant;
	 * otherwise do nothing.
	 * 
	 * @param consumer - the consumer to be executed, if a tenant is defined
	 */
	public static void ifPresent(Consumer<? super Tenant> consumer) {
		Tenant tenant = getTenant();
		if (tenant != null) {
			consumer.accept(tenant);
		}
	}
	
	/**
	 * If this a tenant is not defined, invoke the specified runnable;
	 * otherwise do nothing.
	 * 
	 * @param runnable - the runnable to be executed, if a tenant is not defined
	 */
	public static void ifNotPresent(Runnable runnable) {
		if (!isPresent()) {
			runnable.run();
		}
	}
	
	/** @return The key of the tenant in {@link TenantContext} or {@code null}. */
	public static String getKey() {
		String key = THREAD_LOCAL.get();
		// The thread value wins. The property is consulted only when no key is set on this thread
		// and the enable flag is "true". Both properties are read on every call.
		if (key == null && Boolean.getBoolean(ENABLE_DEFAULT_CONTEXT_PROPERTY)) {
			/* fall-back to the tenant key system property */
			return System.getProperty(Tenant.TENANT_KEY);	
		}
		return key;
	}
	
	/** @return The short name of the tenant in {@link TenantContext} or {@code null}. */
	public static String getShortName() {
		Tenant tenant = getTenant();
		if (tenant != null) {
			return tenant.getShortName();
		}
		return null;
	}
	
	/** @return The tenant from {@link TenantRegistry} that matches the provided tenant key in {@link TenantContext}, or {@code null}. */
	public static Tenant getTenant() {
		// A key with no registry entry yields null here, so ifPresent can skip the consumer while
		// isPresent() is true.
		String key = getKey();
		if (key == null) {
			return null;
		}
		Tenant tenant = TenantRegistry.getTenant(key);
		if (tenant != null) {
			return tenant;
		}
		// add returns true only the first time, which limits the error to one log line per key.
		if (MISSING_TENANT.add(key)) {
			I18N.error("error.missing", "Tenant {0} is missing from the registry.", key);
		}
		return null;
	}
	
	/**
	 * Perform a simple check that enforces tenancy. If a mismatch of tenants is detected, an
	 * {@link IllegalStateException} is thrown. Otherwise, if the expected tenant is {@code null} and there
	 * are registered tenants, an {@link IllegalStateException} is thrown unless
	 * {@link #ALLOW_NULL_CONTEXT_WITH_TENANTS_PROPERTY} is set.
	 * 
	 * @param tenantKey - the expected tenant key
	 */
	public static void checkTenant(String tenantKey) {
		// check if actual and expected tenants match
		String current = getKey();
		// Compares the effective key, including the system property fallback. Both null passes
		// this check and continues to the registry check below.
		if (!IBusUtils.equal(current, tenantKey)) {
			throw new IllegalStateException(I18N.translate(
				"error.wrongTenant", 
				"Current tenant in context: {0} does not match the existing tenant: {1}", 
				current, tenantKey));
		}
		
		// if tenant is not defined, verify that no tenant is allowed while tenants are registered
		if (tenantKey == null 
				&& TenantRegistry.hasTenants() 
				&& !Boolean.getBoolean(ALLOW_NULL_CONTEXT_WITH_TENANTS_PROPERTY)) {
			// Reached only when expected and current are both null while the registry holds
			// tenants and the allow property is not "true".
			throw new IllegalStateException(I18N.translate(
					"error.missingTenant", 
					"No tenant is in context, but there are known tenants in the registry"));
		}
	}
	
	/**
	 * Advanced {@link TenantContext} use cases or edge cases. To avoid unintended side effects, users of this class must manually
	 * clean up the {@link TenantContext} by calling {@link #setKey(String)} with the returned previous tenant key.
	 */
	public static class Advanced {
		private Advanced() {}
		
		/**
		 * Set the Tenant key on the {@link ThreadLocal} {@link TenantContext} to the provided value
		 * and return the previous value (if present). Use this instead of {@link ThreadLocalContext#setContext(Object)}
		 * on the {@link ThreadLocalTenantContext}.
		 * 
		 * @param tenantKey - The tenant key
		 * @return Previous tenant key
		 * @see #setTenant(Tenant)
		 */
		public static String setKey(String tenantKey) {
			// Read through getKey(), so this may be the system property value. Passing it back to
			// setKey stores it explicitly on the thread.
			String previousKey = TenantContext.getKey();
			
			// Null and empty both clear the thread value, so getKey() afterwards returns null or
			// the fallback, never "".
			if (!IBusUtils.isEmpty(tenantKey)) {
				THREAD_LOCAL.set(tenantKey);
			} else {
				THREAD_LOCAL.remove();
			}
			
			// An unregistered key is still set on the thread, but its short name is null. The
			// transaction context receives the argument as given, even when it is "".
			Tenant tenant = tenantKey != null ? TenantRegistry.getTenant(tenantKey) : null;
			String shortName = tenant != null ? tenant.getShortName() : null;
			
	        // do not use TenantContext#getShortName() here, we want the one corresponding to the tenant key, not the current shortName
	        TransactionContext.Advanced.setContext("tenantKey", tenantKey);
			TransactionContext.Advanced.setContext("tenantShortName", shortName);
			
			return previousKey;
		}
		
		/**
		 * Set the Tenant key on the {@link ThreadLocal} {@link TenantContext} to the provided tenant's key
		 * and return the previous value (if present).
		 * 
		 * @param tenant - The tenant to set on the {@link ThreadLocal} {@link TenantContext}
		 * @return Previous tenant key
		 * @see #setKey(String)
		 */
		public static String setTenant(Tenant tenant) {
			// A null tenant clears the context, like setKey(null).
			return setKey(tenant != null ? tenant.getKey() : null);
		}
	}
	
	/** {@link ThreadLocalContext} Binding for {@link TenantContext}. */
	@DefaultBinding(ThreadLocalTenantContext.class)
	public static class ThreadLocalTenantContext implements ThreadLocalContext<String> {
		private ThreadLocalTenantContext() {}
		
		@Override
		public String getContext() {
			return TenantContext.getKey();
		}

		@Override
		public String setContext(String tenantInfo) {
			// Delegates so the binding also updates the transaction context, exactly as setKey
			// does.
			return Advanced.setKey(tenantInfo);
		}
	}
}

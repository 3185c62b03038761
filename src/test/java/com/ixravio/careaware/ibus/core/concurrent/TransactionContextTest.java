/*
 * Checks that TransactionContext publishes the current thread's tenant key, tenant short name,
 * subject type and personnel id, as set through TenantContext, TenantRegistry and SecurityContext.
 * It also checks that setContext acts as a per-thread key/value store. The first test saves and
 * restores the registry and both contexts, so later tests start from the state they expect.
 */
package com.ixravio.careaware.ibus.core.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixravio.careaware.ibus.core.security.InternalSecurityState;
import com.ixravio.careaware.ibus.core.security.SecurityContext;
import com.ixravio.careaware.ibus.core.tenant.Tenant;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.core.tenant.TenantRegistry;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TransactionContextTest {

	/**
	 * Joins the four published values with "/". A missing value prints as "null".
	 */
	private static String published() {
		return TransactionContext.getContext("tenantKey") + "/" + TransactionContext.getContext("tenantShortName") + "/"
				+ TransactionContext.getContext("subjectType") + "/" + TransactionContext.getContext("personnelId");
	}

	@Test
	void tenantAndSecurityStateArePublishedForTheCurrentThread() throws Exception {
		List<Tenant> tenants = TenantRegistry.getAllTenants();
		TenantRegistry.Advanced.putTenants(new Tenant.Builder().key("tck1").shortName("TC1").build());
		String previousKey = TenantContext.Advanced.setKey("tck1");
		InternalSecurityState previousState = SecurityContext.Advanced
				.setState(new InternalSecurityState.Builder().subjectType("USER").personnelId("p1").build());
		try {
			assertEquals("tck1/TC1/USER/p1", published());
			CompletableFuture<String> other = new CompletableFuture<>();
			// A freshly started thread has no context, so all four values come back null.
			new Thread(() -> other.complete(published())).start();
			assertEquals("null/null/null/null", other.get(5, TimeUnit.SECONDS));

			// A key with no registered tenant still publishes the key and the security fields, but
			// its short name is null.
			TenantContext.Advanced.setKey("unregistered");
			assertEquals("unregistered/null/USER/p1", published());
		} finally {
			TenantContext.Advanced.setKey(previousKey);
			SecurityContext.Advanced.setState(previousState);
			TenantRegistry.Testing.clear();
			TenantRegistry.Advanced.putTenants(tenants);
		}
		// After the restore, the test thread is back to having no context at all.
		assertEquals("null/null/null/null", published());
	}

	@Test
	void setContextReturnsThePreviousValueAndNullClears() {
		// The first set of an unused key returns null. Each later set returns the value it
		// replaced, and setting null removes the entry.
		assertNull(TransactionContext.Advanced.setContext("transactionContextTest", "1"));
		assertEquals("1", TransactionContext.Advanced.setContext("transactionContextTest", "2"));
		assertEquals("2", TransactionContext.getContext("transactionContextTest"));
		assertEquals("2", TransactionContext.Advanced.setContext("transactionContextTest", null));
		assertNull(TransactionContext.getContext("transactionContextTest"));
	}
}

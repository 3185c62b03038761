/*
 * Checks that TenantExpressions read the thread's tenant each time they are evaluated, and still
 * do after a round trip through ParsableFormatter text.
 */
package com.ixravio.careaware.ibus.core.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TenantExpressionsTest {

    @AfterEach
    void clearTenant() {
        TenantContext.Advanced.setKey(null);
        TenantRegistry.Testing.clear();
    }

    @Test
    void tenantExpressionsReadTheTenantInContext() {
        TenantRegistry.Advanced.putTenants(new Tenant.Builder().key("tex-key").shortName("TEX").build());
        // The input to evaluate plays no part here; with no key in context there is no short name.
        assertNull(TenantExpressions.getShortName().evaluate(null));
        assertTrue(TenantExpressions.noTenant().evaluate(null));
        TenantContext.Advanced.setKey("tex-key");
        assertEquals("TEX", TenantExpressions.getShortName().evaluate(null));
        assertTrue(TenantExpressions.hasTenant().evaluate(null));
        assertFalse(TenantExpressions.noTenant().evaluate(null));

        String text = ParsableFormatter.DEFAULT.format(TenantExpressions.hasTenant());
        // The parsed expression re-reads the context at each evaluation: true with the key, false
        // once it is cleared.
        Expression<Object, Object> parsed = ParsableFormatter.DEFAULT.newParser().parseExpression(text);
        assertEquals(Boolean.TRUE, parsed.evaluate(null));
        TenantContext.Advanced.setKey(null);
        assertEquals(Boolean.FALSE, parsed.evaluate(null));
        // The parser also accepts a direct TenantContext call written as text.
        Expression<Object, Object> shortName = ParsableFormatter.DEFAULT.newParser().parseExpression("TenantContext.getShortName()");
        assertNull(shortName.evaluate(null));
        TenantContext.Advanced.setKey("tex-key");
        assertEquals("TEX", shortName.evaluate(null));
    }
}

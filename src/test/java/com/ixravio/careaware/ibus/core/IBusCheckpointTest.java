/*
 * Collects checkpoint log output by attaching one in-memory handler to the checkpoint class logger
 * and to a measurement logger, then asserts on the single record each capture produces.
 * captureWithTenant registers a tenant and makes it current before calling IBusCheckpoint.capture,
 * and in a finally block restores the previous tenant key and the registry, so later tests see the
 * original global state. Tests cover how tenant metadata merges with caller metadata, the
 * principal suffix, and the error path when the loader has no environment.
 */
package com.ixravio.careaware.ibus.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.Tenant;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.core.tenant.TenantRegistry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IBusCheckpointTest {

    /**
     * Both loggers feed one handler, so records from either land in the same list; the error test
     * uses the logger name to tell which one wrote.
     */
    private static final Logger MEASUREMENTS = Logger.getLogger("com.ixravio.management.measurement.MeasurementManager");
    private static final Logger CHECKPOINT = Logger.getLogger(IBusCheckpoint.class.getName());

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * list.
     */
    private final List<LogRecord> records = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            records.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void listen() {
        // Loggers are global, so the handler is attached before each test and removed after it;
        // otherwise an old test's list would keep collecting.
        MEASUREMENTS.addHandler(handler);
        CHECKPOINT.addHandler(handler);
    }

    @AfterEach
    void stopListening() {
        MEASUREMENTS.removeHandler(handler);
        CHECKPOINT.removeHandler(handler);
    }

    @Test
    void checkpointCarriesTenantMetadataAndSystemPrincipal() {
        String checkpoint = captureWithTenant(Map.of("x", "y"));

        // The message is the checkpoint's toString: the fixed fields come first, then metadata
        // merged from the current tenant and the caller map.
        assertTrue(checkpoint.startsWith(
            "SimpleCheckpoint [projectName=proj, className=cls, eventName=evt, subEventName=sub, metaData={"), checkpoint);
        assertTrue(checkpoint.contains("CareAwareTenantKey=ckpt-k1"), checkpoint);
        assertTrue(checkpoint.contains("CareAwareTenantShortName=CK1"), checkpoint);
        assertTrue(checkpoint.contains("x=y"), checkpoint);
        // The principal is SYSTEM followed by the upper-cased environment given to
        // ObjectLoader.init.
        assertTrue(checkpoint.endsWith(" by [SYSTEM@QA1]"), checkpoint);
    }

    @Test
    void callerMetadataOverridesTenantEntries() {
        // A caller entry under the tenant-key name replaces the tenant's own value, so ckpt-k1
        // must appear nowhere.
        String checkpoint = captureWithTenant(Map.of(IBusCheckpoint.CA_TENANT_KEY, "mine"));

        assertTrue(checkpoint.contains("CareAwareTenantKey=mine"), checkpoint);
        assertFalse(checkpoint.contains("ckpt-k1"), checkpoint);
    }

    @Test
    void withoutTenantOnlyCallerMetadataIsSent() {
        // No tenant is set in this test, and the metadata must be exactly {x=y}.
        IBusCheckpoint.capture(ObjectLoader.init("qa1"), "proj", "cls", "evt", "sub", Map.of("x", "y"));

        assertEquals(1, records.size());
        assertTrue(records.get(0).getMessage().contains("metaData={x=y}]"), records.get(0).getMessage());
    }

    @Test
    void loaderWithoutEnvironmentLogsAnErrorAndRecordsNothing() {
        // A loader without an environment makes capture log one SEVERE record on the checkpoint
        // logger instead of throwing, and null metadata is accepted on this path.
        assertDoesNotThrow(() -> IBusCheckpoint.capture(ObjectLoader.DEFAULT.newLoader(), "proj", "cls", "evt", "sub", null));

        assertEquals(1, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertEquals(CHECKPOINT.getName(), records.get(0).getLoggerName());
    }

    private String captureWithTenant(Map<String, String> metaData) {
        // Snapshot of the registered tenants, so that the registry can be restored after the test
        // tenant is added.
        List<Tenant> tenants = TenantRegistry.getAllTenants();
        TenantRegistry.Advanced.putTenants(new Tenant.Builder().key("ckpt-k1").shortName("CK1").build());
        // setKey returns the previous key, which the finally block puts back.
        String previous = TenantContext.Advanced.setKey("ckpt-k1");
        try {
            IBusCheckpoint.capture(ObjectLoader.init("qa1"), "proj", "cls", "evt", "sub", metaData);
        } finally {
            TenantContext.Advanced.setKey(previous);
            // Clearing and then re-adding the saved tenants removes ckpt-k1 and keeps any tenants
            // that were there before.
            TenantRegistry.Testing.clear();
            TenantRegistry.Advanced.putTenants(tenants);
        }
        // A successful capture must produce exactly one INFO record.
        assertEquals(1, records.size());
        assertEquals(Level.INFO, records.get(0).getLevel());
        return records.get(0).getMessage();
    }
}

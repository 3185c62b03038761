package com.ixravio.careaware.ibus.core;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.management.measurement.Checkpoint;
import com.ixravio.management.measurement.MeasurementManager;
import com.ixravio.management.measurement.impl.SimpleCheckpoint;

import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * Used to capture various checkpoints in the messaging application.  iBus uses the
 * measurement framework and will capture any checkpoints added using this API.
 * In order to capture the tenantKey in the checkpoints, the API will set a metadata entry
 * into the checkpoint which can be later used for reporting in the monitoring tools.
 */
public class IBusCheckpoint {

    private static final I18N I18N = I18NFactory.createI18N(IBusCheckpoint.class);

    public static final String CA_TENANT_KEY = "CareAwareTenantKey";
    public static final String CA_TENANT_SHORT_NAME = "CareAwareTenantShortName";

    /**
     * Captures the checkpoint with given metrics data and stores the checkpoint to the measurement framework.
     * @param objectLoader The object loader
     * @param projectName The project name
     * @param className The class name
     * @param eventName The event name
     * @param subEventName The sub-event name
     * @param metaData The key/value pairs
     */
    public static void capture(final ObjectLoader objectLoader,
                               final String projectName, final String className, final String eventName, final String subEventName,
                               final Map<String, String> metaData) {
        // The returned checkpoint is discarded. Failures are logged inside captureInternal.
        captureInternal(objectLoader, projectName, className, eventName, subEventName, metaData);
    }

    /**
     * Captures the checkpoint with given metrics data and stores the checkpoint to the measurement framework
     * in the same thread. Returns captured Checkpoint, or null if capturing failed.
     * @param objectLoader The object loader
     * @param projectName The project name
     * @param className The class name
     * @param eventName The event name
     * @param subEventName The sub-event name
     * @param metaData The key/value pairs
     */
    static Checkpoint captureInternal(final ObjectLoader objectLoader,
                                      final String projectName, final String className, final String eventName, final String subEventName,
                                      final Map<String, String> metaData) {
        Checkpoint checkPoint = null;
        try {
            // A binding that is not a String throws ClassCastException, which is caught and logged
            // below.
            final String env = (String) objectLoader.getByName("baseEnvironment");
            final Subject subject = new Subject();
            subject.getPrincipals().add(new Principal() {
                @Override
                public String getName() {
                    // String concatenation, so a null env gives "SYSTEM@null".
                    return "SYSTEM@" + env;
                }
            });
            // The checkpoint is created and added while the subject is associated with the current
            // access control context.
            checkPoint = Subject.doAs(subject, new PrivilegedAction<Checkpoint>() {
                @Override
                public Checkpoint run() {
                    final Map<Object, Object> newMetaData = new HashMap<>();
                    // Tenant entries are added only when a tenant key is in context. A missing
                    // short name is stored as "".
                    final String tenantKey = TenantContext.getKey();
                    if (tenantKey != null) {
                        newMetaData.put(CA_TENANT_KEY, tenantKey);
                        newMetaData.put(CA_TENANT_SHORT_NAME, getTenantShortName());
                    }
                    if (metaData != null) {
                        // Caller entries go in last, so a caller key equal to CA_TENANT_KEY or
                        // CA_TENANT_SHORT_NAME overrides the tenant value.
                        newMetaData.putAll(metaData);
                    }
                    final Checkpoint checkPoint = new SimpleCheckpoint(projectName, className, eventName, subEventName,
                            newMetaData);
                    MeasurementManager.addCheckpoint(checkPoint);
                    return checkPoint;
                }
            });
        } catch (Exception e) {
            // Any Exception is logged and swallowed, and null is returned. Errors are not caught
            // and still propagate.
            I18N.error("error.checkpoint",  "Error caught capturing checkpoint={0} {1} {2} {3}",
                    e, projectName, className, eventName, subEventName);
        }
        return checkPoint;
    }

    private static String getTenantShortName() {
        final String shortName = TenantContext.getShortName();
        return (shortName != null) ? shortName : "";
    }
}

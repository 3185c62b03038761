/*
 * Keeps the security subject of the running thread in a thread-local InternalSecurityState that
 * starts as Advanced.NONE. The static checks only read that state. Advanced.setState and
 * ThreadLocalSecurityContext.setContext replace it, copy its subject type and personnel id into
 * TransactionContext, and return the previous state so a caller can restore it afterwards.
 */
package com.ixravio.careaware.ibus.core.security;

import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.concurrent.ThreadLocalContext;
import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

/**
 * The {@code SecurityContext} tracks information about the active
 * security subject executing in the current {@link Thread}.<p>
 * <p>
 * {@code SecurityContext} is governed by a thread-local component called {@link InternalSecurityState}.
 * When no state has been set, the thread holds {@link Advanced#NONE}.
 *
 */
public class SecurityContext {
    private static final I18N I18N = I18NFactory.createI18N(SecurityContext.class);
    /**
     * withInitial gives each thread its own NONE until setState runs there, and setState never
     * stores null, so STATE.get() never returns null.
     */
    private static final ThreadLocal<InternalSecurityState> STATE = ThreadLocal
            .withInitial(() -> Advanced.NONE);

    private SecurityContext() {}

    public static boolean isValid() {
        return STATE.get().isValid();
    }

    public static boolean isPresent() {
        // The identity check works because setState swaps null, and any state equal to NONE, for
        // the NONE constant itself.
        return STATE.get() != Advanced.NONE;
    }

    public static boolean isUser() {
        return STATE.get().isUser();
    }

    public static String getPersonnelId() {
        return STATE.get().getPersonnelId();
    }

    /**
     * The {@code Advanced} class provides a way to externally set the thread-local security state
     * and publishes it to the {@link TransactionContext}.
     */
    public static class Advanced {
        public static final String SUBJECT_TYPE_USER = "USER";
        public static final String SUBJECT_TYPE_INVALID = "INVALID";
        public static final String SUBJECT_TYPE_UNDEFINED = "UNDEFINED";

        public static final InternalSecurityState NONE = new InternalSecurityState.Builder().build();
        public static final InternalSecurityState INVALID = new InternalSecurityState.Builder()
                .subjectType(SUBJECT_TYPE_INVALID)
                .build();
        public static final InternalSecurityState UNDEFINED = new InternalSecurityState.Builder()
                .subjectType(SUBJECT_TYPE_UNDEFINED)
                .build();

        private Advanced() {}

        public static InternalSecurityState getContext() {
            return STATE.get();
        }

        public static InternalSecurityState setState(InternalSecurityState state) {
            // A state with neither subject type nor personnel id, such as a fresh
            // Builder().build(), collapses to NONE, so isPresent() stays false for it.
            InternalSecurityState temp = (state == null || NONE.equals(state)) ? NONE : state;
            if (!temp.isValid()) {
                // An invalid state is only logged, not rejected. For example, personnel id "p1"
                // with subject type UNDEFINED fails isValid because it is not a user, yet it is
                // still stored below.
                I18N.error("error.invalidState", "The security state being set is invalid: {0}.", new Object[] {temp});
            }

            InternalSecurityState previous = STATE.get();
            STATE.set(temp);

            // Both keys are set on every call, so resetting to NONE passes null for both.
            TransactionContext.Advanced.setContext("subjectType", temp.getSubjectType());
            TransactionContext.Advanced.setContext("personnelId", temp.getPersonnelId());

            return previous;
        }
    }

    @DefaultBinding(ThreadLocalSecurityContext.class)
    static class ThreadLocalSecurityContext implements ThreadLocalContext<InternalSecurityState> {
        private ThreadLocalSecurityContext() {}

        @Override
        public InternalSecurityState getContext() {
            return STATE.get();
        }

        @Override
        public InternalSecurityState setContext(InternalSecurityState state) {
            return Advanced.setState(state);
        }
    }
}

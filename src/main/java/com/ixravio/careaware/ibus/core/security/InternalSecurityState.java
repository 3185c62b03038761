package com.ixravio.careaware.ibus.core.security;

import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * The {@code InternalSecurityState} is a simple container that marries all the relevant security attributes
 * into a single unit.<p>
 * <p>
 * The state is immutable.  You can create new instances or modify the current state using a fluent-style
 * builder to easily construct immutable objects:
 * <pre>
 *     // construct a new instance from a builder
 *     InternalSecurityState newState = new InternalSecurityState.Builder()
 *         .personnelId("person")
 *         .build();
 *
 *     // copy an existing instance into a new builder and add the subject type
 *     InternalSecurityState anotherNewState = newState.copy()
 *         .subjectType("subj")
 *         .build();
 * </pre>
 *
 * @see com.ixravio.careaware.ibus.core.security.SecurityContext.Advanced#setState(InternalSecurityState)
 *
 */
public class InternalSecurityState {
    private final String subjectType;
    private final String personnelId;

    /**
     * Nothing is validated at build time; validity is only judged later by isValid().
     */
    private InternalSecurityState(Builder builder) {
        subjectType = builder.subjectType;
        personnelId = builder.personnelId;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public String getPersonnelId() {
        return personnelId;
    }

    public boolean isUser() {
        // This is a substring match, so any subject type containing "USER" counts as a user.
        return subjectType != null && subjectType.contains(SecurityContext.Advanced.SUBJECT_TYPE_USER);
    }

    /**
     * Rules: a null subject type is valid only when the state equals NONE, so a null subject with
     * a personnel id is invalid. A type containing "INVALID" is never valid. A personnel id
     * requires a user subject type. Anything else is valid.
     */
    public boolean isValid() {
        if (subjectType == null) {
            return equals(SecurityContext.Advanced.NONE);
        } else if (subjectType.contains(SecurityContext.Advanced.SUBJECT_TYPE_INVALID)) {
            return false;
        } else if (personnelId != null) {
            return isUser();
        }

        return true;
    }

    public Builder copy() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "InternalSecurityState [subjectType=" + subjectType + ", personnelId=" + personnelId + "]";
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping the hashCode/equals contract.
        return IBusUtils.hashCode(subjectType, personnelId);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null || getClass() != object.getClass()) {
            return false;
        }

        InternalSecurityState o = (InternalSecurityState) object;
        return IBusUtils.equal(subjectType, o.subjectType) &&
                IBusUtils.equal(personnelId, o.personnelId);
    }


    public static class Builder {
        private String subjectType;
        private String personnelId;

        public Builder() {}

        public Builder(InternalSecurityState copy) {
            subjectType(copy.subjectType);
            personnelId(copy.personnelId);
        }

        public Builder subjectType(String subjectType) {
            this.subjectType = subjectType;
            return this;
        }

        public Builder personnelId(String personnelId) {
            this.personnelId = personnelId;
            return this;
        }

        public InternalSecurityState build() {
            return new InternalSecurityState(this);
        }
    }
}

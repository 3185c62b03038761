/*
 * Builds a predicate over SessionEntry objects from optional criteria and tests entries against
 * all of them at once. Fluent setters replace a criterion, the add methods merge into an existing
 * set or fall back to the replacing setter, and the Boolean flags use null to mean the flag is
 * ignored. apply checks the criteria in a fixed order and rejects at the first mismatch, so a
 * qualifier with nothing set accepts every non-null entry. copy, equals and hashCode cover all
 * eleven criteria, while toString reports only value types and paths.
 */
package com.ixravio.careaware.ibus.core.qualifier;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;
import com.ixravio.careaware.ibus.core.schema.session.ValueEntry;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Qualifies {@link SessionEntry} objects
 */
public class SessionEntryQualifier extends AbstractQualifier<SessionEntry> {
    /**
     * Nested criterion for the entry's schema node; when null the node is not checked at all.
     */
    private SchemaNodeQualifier node;
    /**
     * Each set below accepts an entry whose matching property is one of its members; a null or
     * empty set places no restriction.
     */
    private Set<ValueType> valueTypes;
    private Set<String> keys;
    private Set<String> paths;
    private Set<String> labels;
    private Set<String> tooltips;
    /**
     * Tri-state flags: null skips the check, while TRUE or FALSE require the entry's flag to be
     * equal.
     */
    private Boolean readOnly;
    private Boolean hidden;
    private Boolean dithered;
    private Boolean warning;
    private Boolean error;

    public SchemaNodeQualifier getNode() {
        return node;
    }

    public Set<ValueType> getValueTypes() {
        return IBusUtils.unmodifiable(valueTypes);
    }

    public Set<String> getKeys() {
        return IBusUtils.unmodifiable(keys);
    }

    public Set<String> getPaths() {
        return IBusUtils.unmodifiable(paths);
    }

    public Set<String> getLabels() {
        return IBusUtils.unmodifiable(labels);
    }

    public Set<String> getTooltips() {
        return IBusUtils.unmodifiable(tooltips);
    }

    /**
     * May return null, meaning this flag is not part of the criteria.
     */
    public Boolean isReadOnly() {
        return readOnly;
    }

    public Boolean isHidden() {
        return hidden;
    }

    public Boolean isDithered() {
        return dithered;
    }

    public Boolean isWarning() {
        return warning;
    }

    public Boolean isError() {
        return error;
    }

    public SessionEntryQualifier node(SchemaNodeQualifier node) {
        // Stores the result of node.copy() rather than the caller's qualifier, so later changes to
        // that object go through copy first.
        this.node = node != null ? node.copy() : null;
        return this;
    }

    public SessionEntryQualifier valueType(ValueType... valueTypes) {
        return valueType(Arrays.asList(valueTypes));
    }

    public SessionEntryQualifier valueType(Collection<ValueType> valueTypes) {
        this.valueTypes = IBusUtils.copySetOrNullIfEmpty(valueTypes);
        return this;
    }

    public SessionEntryQualifier addValueType(ValueType... valueTypes) {
        return addValueType(Arrays.asList(valueTypes));
    }

    /**
     * When no set exists yet this acts exactly like valueType(Collection); otherwise it adds into
     * the stored set, and a null argument leaves the set unchanged.
     */
    public SessionEntryQualifier addValueType(Collection<ValueType> valueTypes) {
        if (this.valueTypes == null) {
            return valueType(valueTypes);
        } else {
            if (valueTypes != null) {
                this.valueTypes.addAll(valueTypes);
            }
            return this;
        }
    }

    public SessionEntryQualifier key(String... keys) {
        return key(Arrays.asList(keys));
    }

    public SessionEntryQualifier key(Collection<String> keys) {
        this.keys = IBusUtils.copySetOrNullIfEmpty(keys);
        return this;
    }

    public SessionEntryQualifier addKey(String... keys) {
        return addKey(Arrays.asList(keys));
    }

    /**
     * Same merge rule as addValueType: the first call replaces, and later calls add to the stored
     * set.
     */
    public SessionEntryQualifier addKey(Collection<String> keys) {
        if (this.keys == null) {
            return key(keys);
        } else {
            if (keys != null) {
                this.keys.addAll(keys);
            }
            return this;
        }
    }

    public SessionEntryQualifier path(String... paths) {
        return path(Arrays.asList(paths));
    }

    public SessionEntryQualifier path(Collection<String> paths) {
        this.paths = IBusUtils.copySetOrNullIfEmpty(paths);
        return this;
    }

    public SessionEntryQualifier addPath(String... paths) {
        return addPath(Arrays.asList(paths));
    }

    public SessionEntryQualifier addPath(Collection<String> paths) {
        if (this.paths == null) {
            return path(paths);
        } else {
            if (paths != null) {
                this.paths.addAll(paths);
            }
            return this;
        }
    }

    public SessionEntryQualifier label(String... labels) {
        return label(Arrays.asList(labels));
    }

    public SessionEntryQualifier label(Collection<String> labels) {
        this.labels = IBusUtils.copySetOrNullIfEmpty(labels);
        return this;
    }

    public SessionEntryQualifier addLabel(String... labels) {
        return addLabel(Arrays.asList(labels));
    }

    public SessionEntryQualifier addLabel(Collection<String> labels) {
        if (this.labels == null) {
            return label(labels);
        } else {
            if (labels != null) {
                this.labels.addAll(labels);
            }
            return this;
        }
    }

    public SessionEntryQualifier tooltip(String... tooltips) {
        return tooltip(Arrays.asList(tooltips));
    }

    public SessionEntryQualifier tooltip(Collection<String> tooltips) {
        this.tooltips = IBusUtils.copySetOrNullIfEmpty(tooltips);
        return this;
    }

    public SessionEntryQualifier addTooltip(String... tooltips) {
        return addTooltip(Arrays.asList(tooltips));
    }

    public SessionEntryQualifier addTooltip(Collection<String> tooltips) {
        if (this.tooltips == null) {
            return tooltip(tooltips);
        } else {
            if (tooltips != null) {
                this.tooltips.addAll(tooltips);
            }
            return this;
        }
    }

    /**
     * Only ValueEntry instances are checked against this flag in apply; any other entry passes
     * this check whatever its value.
     */
    public SessionEntryQualifier readOnly(Boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public SessionEntryQualifier hidden(Boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public SessionEntryQualifier dithered(Boolean dithered) {
        this.dithered = dithered;
        return this;
    }

    public SessionEntryQualifier warning(Boolean warning) {
        this.warning = warning;
        return this;
    }

    public SessionEntryQualifier error(Boolean error) {
        this.error = error;
        return this;
    }

    /**
     * Accepts only when every configured criterion holds. For example, with keys {"a","b"} and
     * hidden TRUE, an entry with key "a" that is not hidden passes the key check but is rejected
     * at the hidden check. Because readOnly needs a ValueEntry, a plain SessionEntry is never
     * rejected on readOnly.
     */
    @Override
    public boolean apply(SessionEntry sessionEntry) {
        // A null entry is rejected even when no criteria are set.
        if (sessionEntry == null) {
            return false;
        } else if (node != null && !node.apply(sessionEntry.getNode())) {
            return false;
        } else if (!IBusUtils.isEmpty(valueTypes) && !valueTypes.contains(sessionEntry.getValueType())) {
            return false;
        } else if (!IBusUtils.isEmpty(keys) && !keys.contains(sessionEntry.getKey())) {
            return false;
        } else if (!IBusUtils.isEmpty(paths) && !paths.contains(sessionEntry.getPath())) {
            return false;
        } else if (!IBusUtils.isEmpty(labels) && !labels.contains(sessionEntry.getLabel())) {
            return false;
        } else if (!IBusUtils.isEmpty(tooltips) && !tooltips.contains(sessionEntry.getTooltip())) {
            return false;
        } else if (readOnly != null && sessionEntry instanceof ValueEntry
                && !IBusUtils.equal(readOnly, ((ValueEntry) sessionEntry).isReadOnly())) {
            return false;
        } else if (hidden != null && !IBusUtils.equal(hidden, sessionEntry.isHidden())) {
            // The flag checks use IBusUtils.equal, so a set flag is compared against the Boolean
            // the entry reports.
            return false;
        } else if (dithered != null && !IBusUtils.equal(dithered, sessionEntry.isDithered())) {
            return false;
        } else if (warning != null && !IBusUtils.equal(warning, sessionEntry.isWarning())) {
            return false;
        } else if (error != null && !IBusUtils.equal(error, sessionEntry.isError())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rebuilds through the public setters, so the node goes through node.copy() again and each set
     * goes through copySetOrNullIfEmpty; the Boolean flags can be shared because Boolean wrappers
     * are immutable.
     */
    @Override
    public SessionEntryQualifier copy() {
        return new SessionEntryQualifier().node(node).valueType(valueTypes).key(keys).path(paths).label(labels)
                .tooltip(tooltips).readOnly(readOnly).hidden(hidden).dithered(dithered).warning(warning).error(error);
    }

    @Override
    public String toString() {
        return "SessionEntryQualifier [" + toVariableString() + "]";
    }

    /**
     * Lists only valueTypes and paths; being protected, it can be overridden to add more fields to
     * toString.
     */
    protected String toVariableString() {
        return "valueTypes=" + valueTypes + ", paths=" + paths;
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, which keeps the two consistent.
        return IBusUtils.hashCode(node, valueTypes, keys, paths, labels, tooltips, readOnly, hidden, dithered, warning,
                error);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null || getClass() != object.getClass()) {
            return false;
        } else {
            SessionEntryQualifier o = (SessionEntryQualifier) object;
            return IBusUtils.equal(node, o.node) && IBusUtils.equal(valueTypes, o.valueTypes)
                    && IBusUtils.equal(keys, o.keys) && IBusUtils.equal(paths, o.paths)
                    && IBusUtils.equal(labels, o.labels) && IBusUtils.equal(tooltips, o.tooltips)
                    && IBusUtils.equal(readOnly, o.readOnly) && IBusUtils.equal(hidden, o.hidden)
                    && IBusUtils.equal(dithered, o.dithered) && IBusUtils.equal(warning, o.warning)
                    && IBusUtils.equal(error, o.error);
        }
    }
}

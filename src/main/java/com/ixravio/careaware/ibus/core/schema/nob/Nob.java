package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.ListExpression;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

/**
 * The base interface for all renderable content in a schema.
 */
public interface Nob {

    /**
     * Returns the parent schema containing this Nob
     */
    public SchemaNob getSchema();

    /**
     * Returns the type of Java data that this Nob represents
     */
    public ValueType getValueType();

    /**
     * Returns the absolute session path to select the values of all Nobs in
     * the request screen with the same representation (ex: session.a.b.label)
     */
    public String getSelectAllPath();

    /**
     * Returns the absolute session path to select the value of this Nob
     * (ex: session.a.b.labelSelectThis)
     */
    public String getSelectThisPath();

    /**
     * Sets the text label that appears in front of the Nob in the client
     */
    public Nob label(String label);

    /**
     * Sets the optional text tooltip for this label in the client
     */
    public Nob tooltip(String tooltip);

    /**
     * Adds a caller-defined attribute to this Nob
     */
    public <C> Nob attribute(TypedKey<C> key, C value);

    /**
     * Sets the caller-defined attributes on this Nob (resets any previous attributes)
     */
    public Nob attributes(ContextMap attributes);

    /**
     * Adds caller-defined attributes to this Nob in addition to the ones previously added
     */
    public Nob addAttributes(ContextMap attributes);

    /**
     * Returns a session entry that represents this Nob's entry in the client
     */
    public Expression<SessionEntry, SessionEntry> thisEntry();

    /**
     * Returns a list of session entries for all Nobs in the request screen with this representation
     */
    public ListExpression<SessionEntry, SessionEntry> allEntries();

    /**
     * Clears any default statements that were added to this Nob
     */
    public Nob clearDefaultStatements();

    /**
     * Adds caller-defined statements to be executed for this Nob's entry (in addition to any internal
     * default statements)
     */
    public Nob forEach(ExecutionStatement<? super SessionEntry>... statements);
}

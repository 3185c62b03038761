package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.schema.SchemaExpressions;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;

/**
 * <code>ValueEntry</code>s hold a value inside a {@link SchemaSession}.<p>
 *
 * <code>ValueEntry</code>s also maintain control state for their container, including {@link #getIndex() index},
 * {@link #isReadOnly() read-only flag}, {@link #getInput() input value} and {@link #getOutput() output value}.<p>
 *
 * @param <O> The type of the {@link #getOutput() output value}
 *
 * @see SchemaSession
 *
 */
public abstract class ValueEntry<O> extends SessionEntry {
    private static final Expression<SessionEntry, Object> INPUT_EXPRESSION = SchemaExpressions.getInput();
    final boolean keyedValue;

    ValueEntry(SchemaSession session, SessionEntry parent, SchemaNode node, ValueType type, String key) {
        super(session, parent, node, type, key);

        // && binds tighter than ||. The value is keyed when there is no schema node, when the
        // entry has a value type and getAncestorWithValue() is null, or when that ancestor is a
        // MapEntry.
        keyedValue = node == null || getValueType() != null && getAncestorWithValue() == null ||
                getAncestorWithValue() instanceof MapEntry;
    }

    /**
     * Determines the state of the read-only flag.
     *
     * @return true if the read-only flag in effect
     */
    public boolean isReadOnly() {
        // The session-wide option overrides the entry's own flag, so clearing the entry flag does
        // not make it writable in a read-only session.
        return state.readOnly || session.getOptions().isReadOnly();
    }

    /**
     * Returns the value of the index governing the node.
     *
     * @return the index, or null if none is set
     */
    public Integer getIndex() {
        return state.index;
    }

    public O getInput() {
        return (O) state.inputValue;
    }

    /**
     * The value that holds the output state.  This value is a snapshot from {@link #getInput} that the schema engine makes
     * that can undergo {@link #setOutputConversion(Expression) conversion} if required.
     *
     * @return the output value for this instance
     */
    public final O getOutput() {
        return (O) state.outputValue;
    }

    /**
     * Updates the input state for this instance and re-evaluates the session.
     *
     * @param inputValue the new input value
     */
    public final void setInput(Object inputValue) {
        // The flag from beforeEvaluate goes to both evaluate and afterEvaluate. afterEvaluate sits
        // in finally, so it runs even when setting the input or evaluating throws.
        boolean first = session.beforeEvaluate();
        try {
            setInputInternal(inputValue);
            session.evaluate(first);
        } finally {
            session.afterEvaluate(first);
        }
    }

    void setInputInternal(Object input) {
        O oldInput = getInput();
        // The cast is unchecked, so a value of the wrong type is stored as is and fails only where
        // it is later used as O.
        O newInput = (O) input;

        if (changed("input", oldInput, newInput)) {
            state.inputValue = newInput;
        }
    }

    /**
     * Updates the output state for this instance.
     */
    void updateValues() {
        O oldOutput = getOutput();
        // Order matters: the input is captured through the value type first, and any conversion
        // then replaces that captured value.
        state.outputValue = captureOutput();

        if (state.conversion != null) {
            state.outputValue = getValueType().converter(state.conversion).evaluate(this);
        }

        // The output is already assigned above, so the result of changed is not used here.
        changed("output", oldOutput, state.outputValue);
    }

    /**
     * Transfers current input value to the output value.
     *
     * @return the current input value, converted by the value type
     */
    Object captureOutput() {
        return getValueType().converter(INPUT_EXPRESSION).evaluate(this);
    }

    /**
     * Sets the state of the read-only flag for this instance.
     *
     * @param readOnly new state of the read-only flag
     */
    void setReadOnly(boolean readOnly) {
        if (changed("readOnly", state.readOnly, readOnly)) {
            state.readOnly = readOnly;
        }
    }

    /**
     * Adds an output conversion for this instance.<p>
     *
     * The output conversion will be evaluated after the input expression of this instance.
     *
     * @param conversion the conversion expression of this instance
     */
    void setOutputConversion(Expression<? super SessionEntry, ?> conversion) {
        if (changed("conversion", state.conversion, conversion)) {
            state.conversion = conversion;
        }
    }
}

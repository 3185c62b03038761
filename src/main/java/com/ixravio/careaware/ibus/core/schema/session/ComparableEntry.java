package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ValueEntry that supports comparable values.
 */
public class ComparableEntry extends ValueEntry<Comparable<?>> {

    ComparableEntry(SchemaSession session, SessionEntry parent, SchemaNode node, ValueType type) {
        super(session, parent, node, type, node.getKey());
        verifyNoChildren(node);
    }

    @Override
    public String getInput() {
        return (String) super.getInput();
    }

    /**
     * Returns the String value of the {@link #getInput() input}, possibly processed through the display mapping.
     * 
     * @return The String value of the {@link #getInput() input}, possibly processed through the display mapping.
     */
    public String getInputDisplay() {
        return state.inputDisplay;
    }

    /**
     * Returns the optional allowable options. The input values may have been modified from the provided list.
     *
     * @param <O> The type of inputs stored internally.
     * @return The optional allowable options. The input values may have been modified from the provided list.
     */
    public final <O> List<Comparable<O>> getInputOptions() {
        return (List)state.inputOptions;
    }

    /**
     * Returns the {@link #getInputDisplay() display} String values of the {@link #getInputOptions() inputOptions}.
     * 
     * @return The {@link #getInputDisplay() display} String values of the {@link #getInputOptions() inputOptions}.
     */
    public List<String> getInputDisplayOptions() {
        return state.inputDisplayOptions != null? IBusUtils.unmodifiable(state.inputDisplayOptions) : null;
    }

    /**
     * Returns <code>true</code> if the session requires inputs to only be provided from the current input options in
     * addition to any current input.
     * 
     * @return <code>true</code> if the session requires inputs to only be provided from the current input options in
     *         addition to any current input.
     */
    public boolean isEnforcedOptions() {
        return state.enforcedOptions;
    }


    /******************************************************************************************************************
     *  Value processing
     *****************************************************************************************************************/

    @Override
    void setInputInternal(Object input) {
        super.setInputInternal(toInput(input));
        // The display is derived from the value as stored, after display text has been mapped back
        // to an internal value.
        state.inputDisplay = toDisplay(getInput());
    }

    /**
     * Sets the optional allowable options.
     *
     * @param options The options that should be allowable, or <code>null</code> if there is no recommended list.
     */
    void setInputOptions(Collection<?> options) {
        List<?> newOptions = IBusUtils.copyList(options);
        // Only a real change marks the display dirty. The display strings are rebuilt later, in
        // updateValues, not here.
        if (changed("options", state.inputOptions, newOptions)) {
            state.inputOptions = newOptions;
            displayChanged = true;
        }
    }

    /**
     * Sets if the optional allowable options should be enforced, where inputs can only be set from the
     * options, or if any input abiding by the standard constraints can be set.
     *
     * @param enforcedOptions If the optional allowable options are enforced.
     */
    void setEnforcedOptions(Boolean enforcedOptions) {
        boolean newEnforced = enforcedOptions != null && enforcedOptions;
        if (changed("enforced", state.enforcedOptions, newEnforced)) {
            state.enforcedOptions = newEnforced;
            displayChanged = true;
        }
    }

    /**
     * Sets the display mapping used between internal and display representations of the value(s).
     * 
     * @param map The display mapping used between internal and display representations of the value(s).
     */
    void setDisplayMapping(Map<?, ?> map) {
        // The flag is set before the branch, so clearing the mapping also refreshes the stored
        // input and the display values.
        displayChanged = true;
        if (IBusUtils.isEmpty(map)) {
            state.inputToDisplay = Collections.emptyMap();
            state.displayToInput = Collections.emptyMap();
        }
        else {
            state.inputToDisplay = new LinkedHashMap<>(map.size());
            state.displayToInput = new LinkedHashMap<>(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String input = asString(entry.getKey());
                String display = asString(entry.getValue());
                // Only the display side is translated. The reverse map is keyed by the translated
                // text, so display text given as input must match that form.
                display = session.translate(display);
                state.inputToDisplay.put(input, display);
                // If two inputs share a display string, the later entry wins in displayToInput.
                state.displayToInput.put(display, input);
            }
        }
    }

    /**
     * Maps display text back to its internal value. Unmapped text passes through unchanged, and
     * null becomes the empty string.
     */
    private String toInput(Object value) {
        String input = asString(value);
        if (state.displayToInput.containsKey(input)) {
            return asString(state.displayToInput.get(input));
        }
        return input;
    }

    /**
     * Maps an internal value to its display text. Values with no mapping are shown as their own
     * string.
     */
    private String toDisplay(Object value) {
        String display = asString(value);
        if (state.inputToDisplay.containsKey(display)) {
            return asString(state.inputToDisplay.get(display));
        }
        return display;
    }

    @Override
    void updateValues() {
        if (displayChanged) {
            // Re-running the stored input through toInput converts it when it matches display text
            // of a newly set mapping.
            setInputInternal(getInput());
            updateInputDisplay();
            updateInputDisplayOptions();
        }
        super.updateValues();
    }

    private void updateInputDisplay() {
        state.inputDisplay = toDisplay(getInput());
    }

    private void updateInputDisplayOptions() {
        List<String> newDisplayOptions;
        // Null options stay null, so callers can tell "no list" apart from an empty list.
        if (state.inputOptions == null) newDisplayOptions = null;
        else {
            newDisplayOptions = new ArrayList<>(state.inputOptions.size());
            for (Object option : state.inputOptions) {
                newDisplayOptions.add(toDisplay(option));
            }
        }
        state.inputDisplayOptions = newDisplayOptions;
    }

    static String asString(Object object) {
        // Null maps to the empty string, so the mapping tables and the stored input never hold
        // null.
        return object != null? object.toString() : "";
    }

}

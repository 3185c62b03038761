package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ValueEntry that acts as a List container for additional ValueEntries as repeat inputs.
 */
public class ListEntry extends ValueEntry<List<?>> {

    private final SchemaNode childNode;

    ListEntry(SchemaSession session, SessionEntry parent, SchemaNode node) {
        super(session, parent, node, ValueType.LIST, node.getKey());
        List<SchemaNode> nodes = node.getChildNodes();
        // There must be exactly one child node, and it must have a value type. It serves as the
        // template for every element of the list.
        if (nodes.size() == 1 && nodes.get(0).getValueType() != null) {
            childNode = nodes.get(0);
        }
        else throw new IllegalArgumentException("List " + getPath() + " is missing required child node.");
    }

    /**
     * The cast is unchecked. A mismatched V fails with ClassCastException at the call site, and a
     * bad index throws.
     */
    public <V extends ValueEntry<?>> V getEntry(int index) {
        return (V) childEntries.get(index);
    }

    @Override
    public List<? extends ValueEntry<?>> getChildEntries() {
        return (List<? extends ValueEntry<?>>) super.getChildEntries();
    }

    /**
     * Adds a new {@link ValueEntry entry} to the end of the list with the given input, and then re-evaluates the session.
     *
     * @param input The input to add to the end of the list.
     * @param <E> The type of {@link ValueEntry} returned, to minimize casting.
     * @return The {@link ValueEntry} that was added.
     */
    public <E extends ValueEntry<?>> E addEntry(Object input) {
        // Integer.MAX_VALUE is clamped to the current size, so the entry is appended.
        return addEntry(Integer.MAX_VALUE, input);
    }

    /**
     * Adds a new {@link ValueEntry entry} at the given index with the given input, and then re-evaluates the session.
     *
     * @param index The index to add the {@link ValueEntry entry} at.
     * @param input The input to add to the list.
     * @param <E> The type of {@link ValueEntry} returned, to minimize casting.
     * @return The {@link ValueEntry} that was added.
     */
    public <E extends ValueEntry<?>> E addEntry(int index, Object input) {
        // The flag from beforeEvaluate must reach both evaluate and afterEvaluate. afterEvaluate
        // runs in finally even if creation or evaluation throws.
        boolean first = session.beforeEvaluate();
        try {
            List<ValueEntry<?>> copy = IBusUtils.copyList(getChildEntries());
            // An out-of-range index is clamped. With two entries, -3 becomes 0 and 10 becomes 2.
            index = Math.max(0, Math.min(copy.size(), index));
            E entry = (E) getSession().createEntry(this, childNode);
            copy.add(index, entry);
            // The input is set before updateEntries renumbers indexes and updates the next level,
            // so the new entry is included in both.
            entry.setInputInternal(input);
            updateEntries(copy);
            session.evaluate(first);
            return entry;
        }
        finally {
            session.afterEvaluate(first);
        }
    }

    /**
     * Removes an existing {@link ValueEntry} at the given index, and then re-evaluates the session.
     *
     * @param index The index to remove the {@link ValueEntry entry} at.
     * @param <E> The type of {@link ValueEntry} returned, to minimize casting.
     * @return The {@link ValueEntry} that was removed, or <code>null</code> if the index was invalid.
     */
    public <E extends ValueEntry<?>> E removeEntry(int index) {
        List<ValueEntry<?>> copy = IBusUtils.copyList(getChildEntries());
        // An invalid index returns null without triggering an evaluation.
        if (index < 0 || index >= copy.size()) {
            return null;
        }
        boolean first = session.beforeEvaluate();
        try {
            E entry = (E) copy.remove(index);
            updateEntries(copy);
            session.evaluate(first);
            return entry;
        }
        finally {
            session.afterEvaluate(first);
        }
    }

    /**
     * Moves an existing {@link ValueEntry} from one index to the other, and then re-evaluates the session.
     *
     * @param from The index to move the {@link ValueEntry entry} from.
     * @param to The index to add the {@link ValueEntry entry} at.
     * @param <E> The type of {@link ValueEntry} returned, to minimize casting.
     * @return The {@link ValueEntry} that was moved, or <code>null</code> if the index was invalid.
     */
    public <E extends ValueEntry<?>> E moveEntry(int from, int to) {
        List<ValueEntry<?>> copy = IBusUtils.copyList(getChildEntries());
        // from == to also returns null, even when the index is valid.
        if (from < 0 || from >= copy.size() || from == to) {
            return null;
        }
        boolean first = session.beforeEvaluate();
        try {
            E entry = (E) copy.remove(from);
            // The target index is clamped after removal. With three entries, moveEntry(0, 5)
            // places the entry at index 2.
            to = Math.max(0, Math.min(copy.size(), to));
            copy.add(to, entry);
            updateEntries(copy);
            session.evaluate(first);
            return entry;
        }
        finally {
            session.afterEvaluate(first);
        }
    }

    @Override
    void setInputInternal(Object value) {
        // Non-List input, including null, removes every child.
        List<?> newInput = value instanceof List? (List) value : Collections.emptyList();
        List<ValueEntry<?>> copy = IBusUtils.copyList(getChildEntries());
        // Existing entries are reused for the leading positions, and surplus ones are dropped from
        // the end. Each entry is then given its element by position.
        while (copy.size() < newInput.size()) {
            copy.add((ValueEntry) getSession().createEntry(this, childNode));
        }
        while (copy.size() > newInput.size()) {
            copy.remove(copy.size() - 1);
        }
        for (int i = 0; i < copy.size(); i++) {
            copy.get(i).setInputInternal(newInput.get(i));
        }
        updateEntries(copy);
    }

    private void updateEntries(List<ValueEntry<?>> copy) {
        childEntries = copy;
        for (int i = 0; i < childEntries.size(); i++) {
            // Indexes are renumbered after every structural change, so each child's index matches
            // its position.
            childEntries.get(i).setIndex(i);
        }
        updateNextLevel();
    }

    @Override
    void updateValues() {
        List<Object> list = new ArrayList<>();
        for (SessionEntry child : getChildEntries()) {
            Object input = ((ValueEntry) child).getInput();
            // Null inputs are skipped, so the value can be shorter than the child count. For
            // example, inputs [a, null, b] give [a, b].
            if (input != null) list.add(input);
        }
        state.inputValue = list;
        super.updateValues();
    }

    @Override
    Object captureOutput() {
        List<Object> list = new ArrayList<>();
        for (SessionEntry child : getChildEntries()) {
            Object output = ((ValueEntry) child).getOutput();
            // Null outputs are skipped in the same way, so output positions can differ from entry
            // indexes.
            if (output != null) list.add(output);
        }
        return list;
    }

}

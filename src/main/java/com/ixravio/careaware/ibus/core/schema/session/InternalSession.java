package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.careaware.ibus.core.parsable.ParsableFunctionFormatter;
import com.ixravio.careaware.ibus.core.schema.ContextSchema;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Internally scoped definitions related to sessions.
 */
public class InternalSession {

    private InternalSession() {}


    /**
     * Shared by every expression and statement here, so all of their formatted forms carry the
     * same prefix.
     */
    public static final ParsableFunctionFormatter FORMATTER = ParsableFunctionFormatter.withPrefix("SessionEntry");


    /**
     * Validates the session selection path.
     *
     * @param path The session selection path to validate.
     * @throws IllegalArgumentException If the current selection path is not valid.
     */
    public static void validateSelectionPath(String path) {
        // The path must start with '/', have at least one character after it, and contain no empty
        // segment. For example "/a" passes, but "/" and "/a//b" fail. A null path throws
        // NullPointerException.
        if (path.length() < 2 || path.charAt(0) != '/' || path.contains("//"))
            throw new IllegalArgumentException("The selection path \"" + path + "\" is invalid.");
    }

    /************************************************************************************************************
     Executable non-statements
     ************************************************************************************************************/

    /**
     * Configures and executes a session for the given input object, returning it with newly populated state.
     *
     * @param schema The schema to configure the session with.
     * @param options The options to configure the session with.
     * @param object The object to populate the session input values from, or <code>null</code> if there is not one.
     * @return The configured and executed session with populated value outputs.
     */
    public static SchemaSession evaluate(ContextSchema schema, SessionOptions options, Object object) {
        // A new session is built on each call, so evaluations share no entry state.
        return new SchemaSession(schema, options).evaluate(object);
    }


    /************************************************************************************************************
     Executable expressions that allow for session inspection
     ************************************************************************************************************/


    /**
     * Executable expression to select a single session entry specified by the path.
     *
     * @param <T> The type of context object to start the expression from.
     * @see SessionEntry#selectEntry(String)
     * @see SchemaSession#selectEntry(String)
     * @see SessionEntry#selectEntries(String)
     * @see SchemaSession#selectEntries(String)
     */
    public static class SelectEntryExpression<T> extends Expression.AbstractExpression<T, SessionEntry> {

        private final transient String path;

        public SelectEntryExpression(String path) {
            this.path = path;
            // The path is validated in the constructor, so an invalid path fails when the
            // expression is built, not when it is evaluated.
            validateSelectionPath(path);
        }

        @Override
        public SessionEntry evaluate(T object) {
            // Any other context object yields null rather than an error.
            if (object instanceof SchemaSession) return ((SchemaSession) object).selectEntry(path);
            else if (object instanceof SessionEntry) return ((SessionEntry) object).selectEntry(path);
            else return null;
        }

        @Override
        public String format(ParsableFormatter formatter) {
            return FORMATTER.function("selectEntry", path).format(formatter);
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(path);
        }

        @Override
        public boolean equals(Object object) {
            // The cast relies on super.equals returning false for objects of other types.
            // Otherwise it would throw ClassCastException.
            return super.equals(object) && IBusUtils.equal(path, ((SelectEntryExpression) object).path);
        }

    }

    /**
     * Executable expression to select multiple session entries specified by the path.
     *
     * @param <T> The type of context object to start the expression from.
     * @see SessionEntry#selectEntry(String)
     * @see SchemaSession#selectEntry(String)
     * @see SessionEntry#selectEntries(String)
     * @see SchemaSession#selectEntries(String)
     */
    public static class SelectEntriesExpression<T> extends Expression.AbstractExpression<T, List<SessionEntry>> {

        private final transient String path;

        public SelectEntriesExpression(String path) {
            this.path = path;
            validateSelectionPath(path);
        }

        @Override
        public List<SessionEntry> evaluate(Object object) {
            // As with selectEntry, a context that is neither a session nor an entry yields null.
            if (object instanceof SchemaSession) return ((SchemaSession) object).selectEntries(path);
            else if (object instanceof SessionEntry) return ((SessionEntry) object).selectEntries(path);
            else return null;
        }

        @Override
        public String format(ParsableFormatter formatter) {
            return FORMATTER.function("selectEntries", path).format(formatter);
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(path);
        }

        @Override
        public boolean equals(Object object) {
            return super.equals(object) && IBusUtils.equal(path, ((SelectEntriesExpression) object).path);
        }

    }

    /**
     * Executable expression to return the value of the {@link ValueEntry#getInput() input}.
     *
     * @param <T> The type of context object to start the expression from.
     * @see ValueEntry#getInput()
     */
    public static class GetInput<T> extends Expression.AbstractExpression<T, Object> {

        @Override
        public Object evaluate(Object object) {
            // Group and label entries, and any non-entry object, yield null.
            return object instanceof ValueEntry? ((ValueEntry) object).getInput() : null;
        }

        @Override
        public String format(ParsableFormatter formatter) {
            return FORMATTER.function("getInput").format(formatter);
        }

    }

    /**
     * Executable expression to return the value of the {@link ValueEntry#getOutput() output}.
     *
     * @param <T> The type of context object to start the expression from.
     * @see ValueEntry#getOutput()
     */
    public static class GetOutput<T> extends Expression.AbstractExpression<T, Object> {

        @Override
        public Object evaluate(Object object) {
            return object instanceof ValueEntry? ((ValueEntry) object).getOutput() : null;
        }

        @Override
        public String format(ParsableFormatter formatter) {
            return FORMATTER.function("getOutput").format(formatter);
        }

    }

    /**
     * Executable expression to return the value of the {@link ComparableEntry#getInputOptions() inputOptions}.
     *
     * @param <T> The type of context object to start the expression from.
     * @see ComparableEntry#getInputOptions()
     */
    public static class GetInputOptions<T> extends Expression.AbstractExpression<T, List<?>> {

        @Override
        public List<?> evaluate(Object object) {
            // Only comparable entries carry options. Every other context yields null.
            return object instanceof ComparableEntry? ((ComparableEntry) object).getInputOptions() : null;
        }

        @Override
        public String format(ParsableFormatter formatter) {
            return FORMATTER.function("getInputOptions").format(formatter);
        }

    }

    /**
     * Base class for statements that evaluate one expression against the target entry. The
     * formatted function name is the simple class name with its first letter lowercased; SetLabel,
     * for example, formats as "setLabel".
     */
    private static abstract class AbstractSingleStatement<T, R> extends ExecutionStatement.AbstractStatement<T> {

        private transient String name;
        protected final Expression<Object, R> expression;

        public AbstractSingleStatement(Expression<? super SessionEntry, ? extends R> expression) {
            // The raw cast lets execute evaluate the expression against any entry subtype. The
            // declared type only guarantees a supertype of SessionEntry.
            this.expression = (Expression) expression;
        }

        @Override
        public final String format(ParsableFormatter formatter) {
            // The name is computed lazily and cached. Because the field is transient, it is
            // recomputed after deserialization.
            if (name == null) {
                String className = getClass().getSimpleName();
                name = Character.toLowerCase(className.charAt(0)) + className.substring(1);
            }
            return FORMATTER.function(name, expression).format(formatter);
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(expression);
        }

        @Override
        public boolean equals(Object object) {
            return super.equals(object) && IBusUtils.equal(expression, ((AbstractSingleStatement) object).expression);
        }

    }

    /**
     * Executable statement to set the {@link SessionEntry#setLabel(String) label} display of a session entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see SessionEntry#setLabel(String)
     */
    public static class SetLabel<T> extends AbstractSingleStatement<T, String> {

        public SetLabel(Expression<? super SessionEntry, String> label) {
            super(label.unwrap());
        }

        @Override
        public void execute(Object object) {
            if (object instanceof SessionEntry) {
                SessionEntry entry = (SessionEntry) object;
                // The expression is evaluated against the entry itself, so a label can be derived
                // from that entry's own state.
                entry.setLabel(expression.evaluate(entry));
            }
        }

    }

    /**
     * Executable statement to set the {@link SessionEntry#setTooltip(String) tooltip} of a session entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see SessionEntry#setTooltip(String)
     */
    public static class SetTooltip<T> extends AbstractSingleStatement<T, String> {

        public SetTooltip(Expression<? super SessionEntry, String> tooltip) {
            super(tooltip.unwrap());
        }

        @Override
        public void execute(Object object) {
            if (object instanceof SessionEntry) {
                SessionEntry entry = (SessionEntry) object;
                entry.setTooltip(expression.evaluate(entry));
            }
        }

    }

    /**
     * Executable statement to set the {@link SessionEntry#setHidden(boolean) hidden} state of a session entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see SessionEntry#setHidden(boolean)
     */
    public static class SetHidden<T> extends AbstractSingleStatement<T, Boolean> {

        public SetHidden(Expression<? super SessionEntry, Boolean> hidden) {
            super(hidden.unwrap());
        }

        @Override
        public void execute(Object object) {
            if (object instanceof SessionEntry) {
                SessionEntry entry = (SessionEntry) object;
                Boolean hidden = expression.evaluate(entry);
                // A null or false result clears the flag rather than leaving it unchanged.
                entry.setHidden(Boolean.TRUE.equals(hidden));
            }
        }

    }

    /**
     * Executable statement to set the {@link SessionEntry#setDithered(boolean) dithered} state of a session entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see SessionEntry#setDithered(boolean)
     */
    public static class SetDithered<T> extends AbstractSingleStatement<T, Boolean> {

        public SetDithered(Expression<? super SessionEntry, Boolean> dithered) {
            super(dithered.unwrap());
        }

        @Override
        public void execute(Object object) {
            if (object instanceof SessionEntry) {
                SessionEntry entry = (SessionEntry) object;
                Boolean dithered = expression.evaluate(entry);
                // As with SetHidden, a null result is treated as false.
                entry.setDithered(Boolean.TRUE.equals(dithered));
            }
        }

    }

    /**
     * Executable statement to set the {@link SessionEntry#setWarning(boolean) warning} state of a session entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see SessionEntry#setWarning(boolean)
     */
    public static class SetWarning<T> extends AbstractSingleStatement<T, Boolean> {

        public SetWarning(Expression<? super SessionEntry, Boolean> warning) {
            super(warning.unwrap());
        }

        @Override
        public void execute(Object object) {
            if (object instanceof SessionEntry) {
                SessionEntry entry = (SessionEntry) object;
                Boolean warning = expression.evaluate(entry);
                entry.setWarning(Boolean.TRUE.equals(warning));
            }
        }

    }

    /**
     * Executable statement to set the {@link SessionEntry#setError(boolean) error} state of a session entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see SessionEntry#setError(boolean)
     */
    public static class SetError<T> extends AbstractSingleStatement<T, Boolean> {

        public SetError(Expression<? super SessionEntry, Boolean> error) {
            super(error.unwrap());
        }

        @Override
        public void execute(Object object) {
            if (object instanceof SessionEntry) {
                SessionEntry entry = (SessionEntry) object;
                Boolean error = expression.evaluate(entry);
                entry.setError(Boolean.TRUE.equals(error));
            }
        }

    }

    /**
     * Executable statement to set the {@link ValueEntry#setInput(Object) input} of a value entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see ValueEntry#setInput(Object)
     */
    public static class SetInput<T> extends AbstractSingleStatement<T, Object> {

        public SetInput(Expression<? super SessionEntry, ?> input) {
            super(input.unwrap());
        }

        @Override
        public void execute(Object object) {
            // Group and label entries are silently ignored because they hold no input.
            if (object instanceof ValueEntry) {
                ValueEntry<?> entry = (ValueEntry) object;
                // The evaluated result goes through setInput, so the entry's own conversion for
                // its type applies. For example, a boolean entry parses a String.
                entry.setInput(expression.evaluate(entry));
            }
        }

    }

    /**
     * Executable statement to set the {@link ValueEntry#setReadOnly(boolean) read only} state of a value entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see ValueEntry#setReadOnly(boolean)
     */
    public static class SetReadOnly<T> extends AbstractSingleStatement<T, Boolean> {

        public SetReadOnly(Expression<? super SessionEntry, Boolean> readOnly) {
            super(readOnly.unwrap());
        }

        @Override
        public void execute(Object object) {
            if (object instanceof ValueEntry) {
                ValueEntry<?> entry = (ValueEntry) object;
                // Any result other than Boolean.TRUE, including null, makes the entry editable.
                entry.setReadOnly(Boolean.TRUE.equals(expression.evaluate(entry)));
            }
        }

    }

    /**
     * Executable statement to set the {@link ValueEntry#setOutputConversion(Expression) output conversion} of a value
     * entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see ValueEntry#setOutputConversion(Expression)
     */
    public static class SetOutputConversion<T> extends AbstractSingleStatement<T, Object> {

        public SetOutputConversion(Expression<? super SessionEntry, ?> output) {
            // Unlike the other statements, this one accepts a null expression and stores it as
            // null.
            super(output != null? output.unwrap() : null);
        }

        @Override
        public void execute(Object object) {
            if (object instanceof ValueEntry) {
                ValueEntry<?> entry = (ValueEntry) object;
                // The expression itself is handed over, not its result, so the conversion runs
                // whenever the entry later computes its output.
                entry.setOutputConversion(expression);
            }
        }

    }

    /**
     * Executable statement to set the {@link ComparableEntry#setInputOptions(Collection) inputOptions} of a comparable
     * entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see ComparableEntry#setInputOptions(Collection)
     */
    public static class SetInputOptions<T> extends AbstractSingleStatement<T, Collection<?>> {

        public SetInputOptions(Expression<? super SessionEntry, ? extends Collection<?>> options) {
            super(options.unwrap());
        }

        @Override
        public void execute(Object object) {
            if (object instanceof ComparableEntry) {
                ComparableEntry entry = (ComparableEntry) object;
                // A null collection means there is no recommended list of options.
                entry.setInputOptions(expression.evaluate(entry));
            }
        }

    }

    /**
     * Executable statement to set the {@link ComparableEntry#setEnforcedOptions(Boolean) enforcedOptions} of a comparable
     * entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see ComparableEntry#setEnforcedOptions(Boolean)
     */
    public static class SetEnforcedOptions<T> extends AbstractSingleStatement<T, Boolean> {

        public SetEnforcedOptions(Expression<? super SessionEntry, Boolean> enforced) {
            super(enforced.unwrap());
        }

        @Override
        public void execute(Object object) {
            if (object instanceof ComparableEntry) {
                ComparableEntry entry = (ComparableEntry) object;
                // A null result is turned into false by setEnforcedOptions.
                entry.setEnforcedOptions(expression.evaluate(entry));
            }
        }

    }

    /**
     * Executable statement to set the {@link ComparableEntry#setDisplayMapping(Map) displayMapping} of a comparable
     * entry.
     *
     * @param <T> The type of context object to start the statement from.
     * @see ComparableEntry#setDisplayMapping(Map)
     */
    public static class SetDisplayMapping<T> extends AbstractSingleStatement<T, Map<?, ?>> {

        public SetDisplayMapping(Expression<? super SessionEntry, ? extends Map<?, ?>> mapping) {
            super(mapping.unwrap());
        }

        @Override
        public void execute(Object object) {
            if (object instanceof ComparableEntry) {
                ComparableEntry entry = (ComparableEntry) object;
                // A null or empty map clears any existing display mapping.
                entry.setDisplayMapping(expression.evaluate(entry));
            }
        }

    }

}

package com.ixravio.careaware.ibus.core.schema;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.Expressions;
import com.ixravio.careaware.ibus.core.expression.ListExpression;
import com.ixravio.careaware.ibus.core.expression.VariableSection;
import com.ixravio.careaware.ibus.core.parsable.ParsableRegistry;
import com.ixravio.careaware.ibus.core.schema.session.InternalSession;
import com.ixravio.careaware.ibus.core.schema.session.SchemaSession;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A set of expressions and methods for creating expressions used when building a schema.
 *
 */
public class SchemaExpressions {
    private SchemaExpressions() {
    }

    /**
     * Shared accessor expressions that take no arguments. The generic getters below cast these to
     * whatever result type the caller names, and nothing checks that type at run time.
     */
    private static final Expression<SessionEntry, Object> GET_INPUT = new InternalSession.GetInput<>();
    private static final Expression<SessionEntry, Object> GET_OUTPUT = new InternalSession.GetOutput<>();
    private static final Expression<SessionEntry, List<?>> GET_INPUT_OPTIONS = new InternalSession.GetInputOptions<>();

    /**
     * An expression that will hide the schema entry it is run for when rendered in a user interface.
     */
    private static final ExecutionStatement<SessionEntry> HIDE = new InternalSession.SetHidden<>(Expressions.alwaysTrue());

    /**
     * An expression that will dither the schema entry it is run for preventing user interaction.
     */
    private static final ExecutionStatement<SessionEntry> DITHER = new InternalSession.SetDithered<>(Expressions.alwaysTrue());

    /**
     * An expression that will mark the schema entry it is run for as having a warning message.
     */
    private static final ExecutionStatement<SessionEntry> WARN = new InternalSession.SetWarning<>(Expressions.alwaysTrue());

    /**
     * An expression that will mark the schema entry it is run for as having an error message.
     */
    private static final ExecutionStatement<SessionEntry> ERROR = new InternalSession.SetError<>(Expressions.alwaysTrue());

    /**
     * An expression that will mark the schema entry it is run for as read only.
     */
    private static final ExecutionStatement<SessionEntry> READ_ONLY = new InternalSession.SetReadOnly<>(Expressions.alwaysTrue());

    /**
     * Sets the label for a {@link SessionEntry} using the given expression.
     *
     * @param label The expression to compute the label.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> setLabel(Expression<? super SessionEntry, String> label) {
        return new InternalSession.SetLabel<>(label);
    }

    /**
     * Sets the tooltip for a {@link SessionEntry} using the given expression.
     *
     * @param tooltip The expression to compute the tooltip.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> setTooltip(Expression<? super SessionEntry, String> tooltip) {
        return new InternalSession.SetTooltip<>(tooltip);
    }

    /**
     * Hides a {@link SessionEntry} in a user interface. This sets the hidden to {@code true}
     *
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> hide() {
        // Returns the same shared instance on every call. The constant is built over
        // Expressions.alwaysTrue(), whereas setHidden(Expressions.alwaysTrue()) builds a new
        // statement each time.
        return HIDE;
    }

    /**
     * Computes whether a {@link SessionEntry} should be hidden in a user interface.
     *
     * @param hidden The expression to compute if the entry should be hidden.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> setHidden(Expression<? super SessionEntry, Boolean> hidden) {
        return new InternalSession.SetHidden<>(hidden);
    }

    /**
     * Dithers a {@link SessionEntry} in a user interface. This sets dithered to be  {@code true}
     *
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> dither() {
        return DITHER;
    }

    /**
     * Computes whether a {@link SessionEntry} should be dithered in a user interface.
     *
     * @param dithered The expression to compute if the entry should be dithered.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> setDithered(Expression<? super SessionEntry, Boolean> dithered) {
        return new InternalSession.SetDithered<>(dithered);
    }

    /**
     * Marks a {@link SessionEntry} as having a warning in a user interface. This sets the warning set to {@code true}.
     *
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> warn() {
        return WARN;
    }

    /**
     * Computes whether a {@link SessionEntry} should have a warning marker in a user interface.
     *
     * @param warning The expression to compute if the entry should have a warning marker.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> setWarning(Expression<? super SessionEntry, Boolean> warning) {
        return new InternalSession.SetWarning<>(warning);
    }

    /**
     * Marks a {@link SessionEntry} as having an error in a user interface. This sets the error set to {@code true}.
     *
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> error() {
        return ERROR;
    }

    /**
     * Computes whether a {@link SessionEntry} should have an error marker in a user interface.
     *
     * @param error The expression to compute if the entry should have an error marker.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> setError(Expression<? super SessionEntry, Boolean> error) {
        return new InternalSession.SetError<>(error);
    }

    /**
     * An expression that will return the computed input of a {@link SessionEntry}.
     *
     * @return The expression.
     */
    @SuppressWarnings("unchecked")
    public static <R> Expression<SessionEntry, R> getInput() {
        // The cast is unchecked because R is only what the caller asks for. A wrong R shows up as
        // a ClassCastException where the result is used, not here.
        return (Expression<SessionEntry, R>) GET_INPUT;
    }

    /**
     * An expression that will return the computed output of a {@link SessionEntry}.
     *
     * @return The expression.
     */
    @SuppressWarnings("unchecked")
    public static <R> Expression<SessionEntry, R> getOutput() {
        return (Expression<SessionEntry, R>) GET_OUTPUT;
    }

    /**
     * Sets the input of an entry to the given constant value.
     *
     * @param input The value to use for the input.
     * @return The statement.
     */
    public static ExecutionStatement<SessionEntry> setInput(Object input) {
        // Overloads are chosen by static type, so an Expression held in an Object variable lands
        // here. The check rejects it instead of wrapping it as a constant value.
        requireNoFunctions(input);
        return setInput(Expressions.constant(input));
    }

    /**
     * Computes the input using the given expression.
     *
     * @param input The expression to compute the input.
     * @return The statement.
     */
    public static ExecutionStatement<SessionEntry> setInput(Expression<? super SessionEntry, ?> input) {
        return new InternalSession.SetInput<>(input);
    }

    /**
     * Marks a {@link SessionEntry} as having read only input in a user interface. This sets the read only set to {@code true}.
     *
     * @return The  execution statement.
     */
    public static ExecutionStatement<SessionEntry> readOnly() {
        return READ_ONLY;
    }

    /**
     * Computes whether a {@link SessionEntry} should have read only input in a user interface.
     *
     * @param readOnly The expression to compute if the entry should have read only input in a user interface.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> setReadOnly(Expression<? super SessionEntry, Boolean> readOnly) {
        return new InternalSession.SetReadOnly<>(readOnly);
    }

    /**
     * Dithers a {@link SessionEntry} in a user interface and converts its output to {@code null}.
     *
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> ignoreOutput() {
        // Dithering comes first, then the conversion of the output to null, chained into one
        // statement.
        return dither().andThen(convertOutputToNull());
    }

    /**
     * Converts the output of a {@link SessionEntry} to {@code null}.
     *
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> convertOutputToNull() {
        return setOutputConversion(Expressions.alwaysNull());
    }

    /**
     * Computes output conversions for a {@link SessionEntry} using the given expression.
     *
     * @param output The expression to compute the conversion.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> setOutputConversion(Expression<? super SessionEntry, ?> output) {
        return new InternalSession.SetOutputConversion<>(output);
    }

    /**
     * Forces a {@link SessionEntry}'s input option list to contain the given values and enforces them. The output
     * will be converted to {@code null} if it is not in the given values, otherwise it is converted to the input.
     * <p>
     * The values cannot contain functions.
     *
     * @param options The options values to force.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> enforce(Object... options) {
        // Each array element is checked on its own, and null elements pass. Without this check, an
        // Expression argument would be stored as a literal option value.
        requireNoFunctions(options);
        return enforce(IBusUtils.asList(options));
    }

    /**
     * Forces a {@link SessionEntry}'s input option list to contain the given values and enforces them. The output
     * will be converted to {@code null} if it is not in the given values, otherwise it is converted to the input.
     *
     * @param options The options values to force.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> enforce(Collection<?> options) {
        return enforce(Expressions.constant(options));
    }

    /**
     * Forces a {@link SessionEntry}'s input option list to contain the computed values and enforces them. The output
     * will be converted to {@code null} if it is not in the computed values, otherwise it is converted to the input.
     *
     * @param options The options values to force.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> enforce(Expression<? super SessionEntry, ? extends Collection<?>> options) {
        // The options expression is declared as a variable named "options". The condition built by
        // vars.create reads the options through var.
        VariableSection<SessionEntry> vars = Expressions.newVariableSection();
        Expression<Object, Collection<?>> var = vars.declare("options", options);

        // Example: with options [A, B], an output of C converts to null. An output of A converts
        // to the entry's input, not to its output.
        Expression<SessionEntry, Object> conversion = Expressions.when(vars.create(getOutput()
                .notIn(var)))
                .then(Expressions.alwaysNull())
                .elseThen(getInput());

        // Three statements are chained in this order: the option list, then enforcement switched
        // on, then the output conversion.
        return setInputOptions(options)
                .andThen(setEnforcedOptions(Expressions.alwaysTrue()))
                .andThen(setOutputConversion(conversion));
    }

    /**
     * Provides suggested values for a {@link SessionEntry}.
     *
     * @param options The suggested options.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> suggest(Object... options) {
        requireNoFunctions(options);
        return suggest(IBusUtils.asList(options));
    }

    /**
     * Creates an execution statement to provide suggested options using the given values.
     *
     * @param options The options values to compute.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> suggest(Collection<?> options) {
        return suggest(Expressions.constant(options));
    }

    /**
     * Computes the suggested options using the given expression.
     *
     * @param options The expression to compute options.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> suggest(Expression<? super SessionEntry, ? extends Collection<?>> options) {
        // Enforcement is switched off explicitly rather than left unset. No output conversion is
        // set, so unlike enforce this never turns an output outside the list into null.
        return setInputOptions(options).andThen(setEnforcedOptions(Expressions.alwaysFalse()));
    }

    /**
     * An expression that will return the input options of a {@link SessionEntry} as a list.
     *
     * @return The input options expression.
     */
    @SuppressWarnings("unchecked")
    public static <T> ListExpression<SessionEntry, T> getInputOptions() {
        // T is only a compile-time choice by the caller. The same shared expression backs every
        // call.
        return GET_INPUT_OPTIONS.asList();
    }

    /**
     * Computes the input options of a {@link SessionEntry} using the given expression.
     *
     * @param options The input options to set.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> setInputOptions(Expression<? super SessionEntry, ? extends Collection<?>> options) {
        return new InternalSession.SetInputOptions<>(options);
    }

    /**
     * Enables or disables entry enforcement.
     *
     * @param enforced Whether to enable enforcement.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> setEnforcedOptions(Expression<? super SessionEntry, Boolean> enforced) {
        return new InternalSession.SetEnforcedOptions<>(enforced);
    }

    /**
     * Sets the display mapping to use.
     *
     * @param mapping The mapping.
     * @return The execution statement.
     */
    public static ExecutionStatement<SessionEntry> setDisplayMapping(Expression<? super SessionEntry, ? extends Map<?, ?>> mapping) {
        return new InternalSession.SetDisplayMapping<>(mapping);
    }

    /**
     * Selects a {@link SessionEntry} at the given path relative to the given {@link SessionEntry}'s session.
     *
     * @param selectionPath The selection path.
     * @return The expression that will select the session entry.
     */
    public static Expression<SessionEntry, SessionEntry> selectEntry(String selectionPath) {
        // The same expression class serves both the entry-relative form and the session-root form
        // below; only the declared input type differs.
        return new InternalSession.SelectEntryExpression<>(selectionPath);
    }

    /**
     * Selects list of {@link SessionEntry} instances at the given path relative to the given {@link SessionEntry}'s
     * session.
     *
     * @param selectionPath The selection path.
     * @return The expression that will select the session entries.
     */
    public static ListExpression<SessionEntry, SessionEntry> selectEntries(String selectionPath) {
        return new InternalSession.SelectEntriesExpression<SessionEntry>(selectionPath).asList();
    }

    /**
     * Selects a {@link SessionEntry} at the given path in the given {@link SchemaSession}.
     * <p>
     * The difference between this method and {@link #selectEntry(String)} is this method can be used when creating root
     * level expressions or statements.
     *
     * @param selectionPath The selection path.
     * @return The expression that will select the session entry.
     */
    public static Expression<SchemaSession, SessionEntry> selectSchemaEntry(String selectionPath) {
        return new InternalSession.SelectEntryExpression<>(selectionPath);
    }

    /**
     * Selects list of entries at the given path in the given {@link SchemaSession}.
     * <p>
     * The difference between this method and {@link #selectEntries(String)} is this method can be used when creating root
     * level expressions or statements.
     *
     * @param selectionPath The selection path.
     * @return The expression that will select the session entries.
     */
    public static ListExpression<SchemaSession, SessionEntry> selectSchemaEntries(String selectionPath) {
        return new InternalSession.SelectEntriesExpression<SchemaSession>(selectionPath).asList();
    }

    /**
     * Requires that none of the items in the given array are functions.
     *
     * @param objects The objects.
     */
    private static void requireNoFunctions(Object... objects) {
        // A null array throws NullPointerException here. Null elements pass, since instanceof is
        // false for null.
        for (Object object : objects) {
            if (object instanceof Expression || object instanceof ExecutionStatement) {
                throw new IllegalArgumentException("The array arguments cannot contain functions. The method being used is incorrect.");
            }
        }
    }

    /**
     * Registry that makes the schema expressions and statements available by name to the parser.
     */
    static class SchemaParsableRegistry extends ParsableRegistry {
        SchemaParsableRegistry() {
            super(InternalSession.FORMATTER);
        }

        @Override
        protected void init() {
            // Registered names match the public method names. The select functions read one string
            // argument, the getters read none, and each setter reads one expression. setInput maps
            // to the expression overload, so parsed text never reaches the constant overload or
            // its function check.
            register("selectEntry", parsed -> SchemaExpressions.selectEntry(parsed.nextString()));
            register("selectEntries", parsed -> SchemaExpressions.selectEntries(parsed.nextString()));
            register("getInput", parsed -> SchemaExpressions.getInput());
            register("getOutput", parsed -> SchemaExpressions.getOutput());
            register("getInputOptions", parsed -> SchemaExpressions.getInputOptions());
            register("setLabel", parsed -> SchemaExpressions.setLabel(parsed.nextExpression()));
            register("setTooltip", parsed -> SchemaExpressions.setTooltip(parsed.nextExpression()));
            register("setHidden", parsed -> SchemaExpressions.setHidden(parsed.nextExpression()));
            register("setDithered", parsed -> SchemaExpressions.setDithered(parsed.nextExpression()));
            register("setWarning", parsed -> SchemaExpressions.setWarning(parsed.nextExpression()));
            register("setError", parsed -> SchemaExpressions.setError(parsed.nextExpression()));
            register("setInput", parsed -> SchemaExpressions.setInput(parsed.nextExpression()));
            register("setReadOnly", parsed -> SchemaExpressions.setReadOnly(parsed.nextExpression()));
            register("setOutputConversion", parsed -> SchemaExpressions.setOutputConversion(parsed.nextExpression()));
            register("setInputOptions", parsed -> SchemaExpressions.setInputOptions(parsed.nextExpression()));
            register("setEnforcedOptions", parsed -> SchemaExpressions.setEnforcedOptions(parsed.nextExpression()));
            register("setDisplayMapping", parsed -> SchemaExpressions.setDisplayMapping(parsed.nextExpression()));
        }
    }
}

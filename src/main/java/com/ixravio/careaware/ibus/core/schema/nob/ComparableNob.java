package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.expression.ComparableExpression;
import com.ixravio.careaware.ibus.core.expression.ListExpression;
import com.ixravio.careaware.ibus.core.expression.StringExpression;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

/**
 * A Nob for a value that can be compared to other values (ex: Integers, Longs, Doubles)
 * @param <R> The type of Java data that the Nob represents
 */
public interface ComparableNob<R> extends ValueNob<R> {

    /**
     * Returns an expression that holds this Nob's user-input on the client
     */
    public StringExpression<SessionEntry> thisInput();

    /**
     * Returns an expression that holds a list of strings that lists all options a user
     * can input to this comparable Nob. If this comparable Nob has no restrictions on
     * what the user can input, then this returns <code>null</code>.
     */
    public ListExpression<SessionEntry, String> allInput();

    /**
     * Narrows the output to a comparable expression. Concrete nobs narrow it again through
     * covariant returns; for example, IntegerNob returns a NumberExpression of Integer. Callers
     * then get typed comparisons without casting the output themselves.
     */
    @Override
    public ComparableExpression<SessionEntry, R> thisOutput();

    /**
     * Allows the user to specify a useful label to appear instead of the underlying comparable value
     * Ex. <code>displayAs(1, "First Place")</code>
     * Keep in mind that some Nobs (like dropdown menus) have many options, so it's a good idea to
     * only use this when you don't have that many options.
     */
    public ComparableNob<R> displayAs(R value, String display);
}

package com.ixravio.careaware.ibus.core.parsable;

/**
 * <p>
 * A class that implements a {@code Parsable} indicates to the parsing libraries of iBus that iBus should be able to parse
 * this result back into an equivalent object.
 * </p>
 * <p>
 * This provides the ability for iBus to reparse objects.
 * </p>
 *
 * <p>
 * Some applications require that their iBus expressions are parsable and reparsable into a similar but different
 * expression.
 * </p>
 *
 *
 *
 */
public interface Parsable {

    /**
     * Formats the state of the object using the specified {@code formatter} into an iBus userType.
     *
     * @param formatter The formatter that has been requested to format this object.
     * @return The parsable-compliant result.
     */
    String format(ParsableFormatter formatter);
}

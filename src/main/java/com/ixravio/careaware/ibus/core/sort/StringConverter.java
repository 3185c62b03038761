/*
 * Maps an object to the String that BasicSort segments and compares.
 */
package com.ixravio.careaware.ibus.core.sort;

public interface StringConverter<O> {
    String translate(O object);
}

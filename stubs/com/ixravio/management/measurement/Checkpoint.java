// Stand-in for the maker's measurement library, which no registry serves: a small working
// replacement holding only the members this project calls.
package com.ixravio.management.measurement;

/**
 * A measured point in the processing of an event.
 */
public interface Checkpoint {
}

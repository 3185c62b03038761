/*
 * Checks parsing, editing and property lookup for environment strings in which a tenant in braces,
 * endpoints in double brackets and metadata sections are joined by double colons, and the base
 * environment follows a triple colon. Parsing upper-cases the base environment, and toString must
 * give a string that parses back to an equal object. The property tests write real JVM system
 * properties, so the @AfterEach hook clears every key variant to keep tests from seeing each
 * other's values.
 */
package com.ixravio.careaware.ibus.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EnvironmentDetailsTest {

    /**
     * Base property name; lookups for environment QA1 also try this name with a dot and the base
     * environment appended.
     */
    private static final String KEY = "envtest.port";
    /**
     * Metadata m with a lower-case base environment qa1, which lookups treat as QA1.
     */
    private static final String ENV = "m:::qa1";

    @AfterEach
    void clearProperties() {
        // Both case forms of the suffixed key are cleared, because one test sets the lower-case
        // form as well.
        for (String k : List.of(KEY, KEY + ".QA1", KEY + ".qa1")) {
            System.clearProperty(k);
        }
    }

    @Test
    void parsesAllSectionsOfAnEnvironmentString() {
        // The endpoint list h1,h2 splits into h1 as primary and the rest as secondaries.
        EnvironmentDetails d = EnvironmentDetails.get("{T1}::[[h1,h2]]::M:::qa1");

        assertEquals("T1", d.getTenantShortName());
        assertEquals("h1", d.getPrimaryEndpoint());
        assertEquals(Set.of("h2"), d.getSecondaryEndpoints());
        assertEquals("M", d.getMetaData());
        assertEquals("QA1", d.getBaseEnvironment());
        assertEquals("{T1}::[[h1,h2]]::M:::QA1", d.toString());
        assertEquals(d, EnvironmentDetails.get(d.toString()));
    }

    @Test
    void builderEditsMetaDataAndEndpoints() {
        // appendMetaData and prependMetaData wrap the existing M with :: separators, giving
        // B::M::A, and primaryEndpoint replaces only h1 while h2 stays.
        EnvironmentDetails d = EnvironmentDetails.builder("{T1}::[[h1,h2]]::M:::qa1")
            .appendMetaData("A").prependMetaData("B").primaryEndpoint("h3").build();

        assertEquals("{T1}::[[h3,h2]]::B::M::A:::QA1", d.toString());
        // Appended text holding an endpoint section is parsed, so [[x,y]] moves to the front and
        // only Z joins the metadata.
        assertEquals("[[x,y]]::M::Z:::QA1", EnvironmentDetails.builder("M:::qa1").appendMetaData("[[x,y]]::Z").toString());
        // Clearing tenant, metadata and both kinds of endpoint leaves only the base environment.
        assertEquals("QA1", new EnvironmentDetails.Builder(d).removeTenantShortName().metaData("").primaryEndpoint("")
            .secondaryEndpoints().build().toString());
    }

    @Test
    void invalidFormsAreRefused() {
        // Refused forms: an empty primary, a duplicate endpoint, empty or null input, and nothing
        // after the triple colon; each must give IllegalStateException.
        for (String env : new String[] { "[[,h2]]", "[[h1,h1]]", "", null, "[[h1]]::m:::" }) {
            assertThrows(IllegalStateException.class, () -> EnvironmentDetails.get(env), String.valueOf(env));
        }
        // A secondary equal to the primary is caught when build runs.
        assertThrows(IllegalStateException.class,
            () -> EnvironmentDetails.builder("[[h1]]:::qa1").addSecondaryEndpoints("h1").build());
    }

    @Test
    void localEndpointIgnoresCaseOfTheName() {
        // A leading LOCAL section is reported as the primary endpoint whatever the case of the
        // base environment, also after metadata, while REMOTE yields an empty string rather than
        // REMOTE.
        assertEquals("LOCAL", EnvironmentDetails.getPrimaryEndpoint("LOCAL::QA1"));
        assertEquals("LOCAL", EnvironmentDetails.getPrimaryEndpoint("LOCAL::qa1"));
        assertEquals("LOCAL", EnvironmentDetails.get("m:::LOCAL::qa1").getPrimaryEndpoint());
        assertEquals("", EnvironmentDetails.getPrimaryEndpoint("REMOTE::qa1"));
    }

    @Test
    void propertyLookupPrefersExactThenAnyCaseThenPlainKey() {
        // Each step adds a more specific key and the result moves to it: plain key gives 1, then
        // the lower-case suffix gives 2, then the exact upper-case suffix gives 3.
        System.setProperty(KEY, "1");
        assertEquals("1", EnvironmentDetails.getProperty(ENV, KEY));
        System.setProperty(KEY + ".qa1", "2");
        assertEquals("2", EnvironmentDetails.getProperty(ENV, KEY));
        System.setProperty(KEY + ".QA1", "3");
        assertEquals("3", EnvironmentDetails.getProperty(ENV, KEY));
        // With an empty environment only the plain key is read; an empty key name gives null.
        assertEquals("1", EnvironmentDetails.getProperty("", KEY));
        assertNull(EnvironmentDetails.getProperty(ENV, ""));
    }

    @Test
    void emptyEnvironmentValueDoesNotShadowPlainKey() {
        System.setProperty(KEY, "1");
        // An empty value at the environment key counts as unset, so the plain key's 1 wins.
        System.setProperty(KEY + ".QA1", "");

        assertEquals("1", EnvironmentDetails.getProperty(ENV, KEY));
    }

    @Test
    void typedGettersFallBackToDefaults() {
        // With nothing set the supplied default is returned, and the default's type picks the
        // parser used.
        assertEquals(5, EnvironmentDetails.getProperty(ENV, KEY, 5));
        assertEquals("d", EnvironmentDetails.getProperty(ENV, KEY, "d"));
        System.setProperty(KEY + ".QA1", "7");
        assertEquals(7, EnvironmentDetails.getProperty(ENV, KEY, 5));
        assertEquals(7L, EnvironmentDetails.getProperty(ENV, KEY, 5L));
        assertEquals(7.0, EnvironmentDetails.getProperty(ENV, KEY, 5.0));
        assertTrue(EnvironmentDetails.getProperty(ENV, KEY, true));
        // Boolean parsing ignores case; FaLsE is not a number, so the int getter falls back to 5.
        System.setProperty(KEY + ".QA1", "FaLsE");
        assertFalse(EnvironmentDetails.getProperty(ENV, KEY, true));
        assertEquals(5, EnvironmentDetails.getProperty(ENV, KEY, 5));
    }

    @Test
    void setAndClearTouchOnlyTheEnvironmentKey() {
        System.setProperty(KEY, "1");

        // setProperty writes only KEY.QA1 and returns what a lookup gave before the write, here 1
        // from the plain key.
        assertEquals("1", EnvironmentDetails.setProperty(ENV, KEY, "9"));
        assertEquals("9", System.getProperty(KEY + ".QA1"));
        // A different metadata with the same base environment clears the same key and returns 9,
        // and the plain key survives.
        assertEquals("9", EnvironmentDetails.clearProperty("x:::QA1", KEY));
        assertNull(System.getProperty(KEY + ".QA1"));
        assertEquals("1", EnvironmentDetails.getProperty(ENV, KEY));
    }

    @Test
    void fileEscapeReplacesUnsafeCharacters() {
        // Each colon becomes a dash and square brackets are dropped while braces stay; each of * <
        // > ? | also becomes one dash.
        assertEquals("{T1}--h1---QA1", EnvironmentDetails.fileEscape("{T1}::[[h1]]:::QA1"));
        assertEquals("a-b-c-d-e-f", EnvironmentDetails.fileEscape("a*b<c>d?e|f"));
    }
}

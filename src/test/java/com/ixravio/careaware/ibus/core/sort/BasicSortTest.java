/*
 * Checks the natural order of BasicSort: digit runs compare by numeric value, text comes before
 * punctuation and punctuation before numbers, letter case only breaks ties, and maps can be
 * reordered by key or value.
 */
package com.ixravio.careaware.ibus.core.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BasicSortTest {

	private static List<String> sorted(String... strings) {
		// The strings are copied into a mutable list before sorting.
		return BasicSort.sort(new ArrayList<>(Arrays.asList(strings)));
	}

	@Test
	void numbersInNamesSortByValue() {
		assertEquals(List.of("string1.txt", "string3.txt", "string10.txt"), sorted("string3.txt", "string10.txt", "string1.txt"));
	}

	@Test
	void textSortsBeforePunctuationBeforeNumbersAndCaseOnlyBreaksTies() {
		assertEquals(List.of("a", ".a", "1a"), sorted("1a", ".a", "a"));
		// "ax" is one text run, longer than the "a" starting the others, so it sorts last; after
		// "a", the punctuation _ sorts before the number 1.
		assertEquals(List.of("a_x", "a1", "ax"), sorted("ax", "a1", "a_x"));
		assertEquals(List.of("A", "a", "b", "B2"), sorted("b", "a", "B2", "A"));
		// These 20-digit numbers exceed the long range yet still compare by value.
		assertEquals(List.of("v99999999999999999999", "v100000000000000000000"), sorted("v100000000000000000000", "v99999999999999999999"));
		// Leading zeros do not count, so 01 equals 1.
		assertEquals(0, BasicSort.compare("file01", "file1"));
		assertTrue(BasicSort.compare("a-1", "a_2") < 0);
		assertTrue(BasicSort.compare("Item", "item") < 0);
	}

	@Test
	void mapsAreReorderedByKeyOrValue() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("x10", "b");
		map.put("x2", "a10");
		map.put("x1", "a9");
		map.put("x3", "b");
		assertEquals(List.of("x1", "x2", "x3", "x10"), new ArrayList<>(BasicSort.sortByKey(map).keySet()));
		// The equal values "b" are not kept in insertion order: x3 precedes x10, as in key order.
		assertEquals(List.of("x1", "x2", "x3", "x10"), new ArrayList<>(BasicSort.sortByValue(map).keySet()));
		map.put("x0", "a0");
		// Each value passes through the function before comparison; a0 is smallest.
		assertEquals(List.of("x0", "x1", "x2", "x3", "x10"), new ArrayList<>(BasicSort.sortByValue(map, String::toUpperCase).keySet()));
	}
}

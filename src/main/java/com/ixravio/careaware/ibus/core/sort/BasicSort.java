package com.ixravio.careaware.ibus.core.sort;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>BasicSort</code> sorts a list of {@link String}s using basic linguistic {@link #compare(String, String)
 * comparisons}.  Different from conventional string sorts which evaluate one character at a time,
 * <code>BasicSort</code> uses {@link #segment(String) segmentation} to split strings up into smaller sequences.  These sequences
 * (sometimes called 'atoms') perform a more natural sort when numbers are present.<p>
 *
 * <pre>
 *     string3.txt
 *     string2.txt
 *     string10.txt
 *     string1.txt
 *
 * vs.
 *
 *     string1.txt
 *     string2.txt
 *     string3.txt
 *     string10.txt
 * </pre>
 *
 */
public class BasicSort {
    /**
     * Splits out runs of digits and runs of non-word characters or underscores. Text between
     * matches stays a String. Example: "string10.txt" gives "string", 10, ["."], "txt".
     */
    private static final Pattern SEGMENT_PATTERN = Pattern.compile("\\d+|[\\W|_]+");
    private static final StringConverter<Object> TO_STRING = new StringConverter<Object>() {
        @Override
        public String translate(Object object) {
            return (object != null) ? object.toString() : null;
        }
    };

    /**
     * Compares two strings using a natural order method.
     *
     * @param string1 the first string
     * @param string2 the second string
     * @return a negative integer, zero, or a positive integer as the first string is less than, equal to, or greater
     * than the second
     */
    public static int compare(String string1, String string2) {
        return compareInternal(segment(string1), segment(string2));
    }

    /**
     * Sorts a list of strings using <code>toString()</code> of objects in the list.
     *
     * @param list the list of objects to be sorted
     * @param <O>  the type of object in the list
     * @return the sorted list
     */
    public static <O> List<O> sort(List<O> list) {
        return sort(list, TO_STRING);
    }

    /**
     * Sorts a list of objects using a conversion expression.  The <code>expression</code> can convert each item in the
     * list to a <code>String</code>, allowing for complex sorts.
     *
     * @param list       the list of objects to be sorted
     * @param expression the function that generates the <code>String</code> to use for each value in list
     * @param <O>        the type of object in the list
     * @return the sorted list
     */
    public static <O> List<O> sort(List<O> list, final StringConverter<? super O> expression) {
        Collections.sort(list, new Comparator<O>() {
            // Cache scoped to this one sort call, so each key string is segmented only once. A
            // null key maps to an empty segment list.
            final Map<String, List<Object>> cache = new HashMap<String, List<Object>>();

            @Override
            public int compare(O one, O two) {
                return BasicSort.compareInternal(get(one), get(two));
            }

            private List<Object> get(O object) {
                String key = expression.translate(object);
                List<Object> list = cache.get(key);

                if (list != null) {
                    return list;
                }

                list = BasicSort.segment(key);
                cache.put(key, list);

                return list;
            }
        });

        return list;
    }

    /**
     * Sorts the keys of a map that have <code>toString()</code> of objects.  The values corresponding to the keys move
     * with their key.<p>
     *
     * This method works on any type of linked {@link Map} implementation.
     *
     * @param map the map to sort by key
     * @param <V> the type of values in the map
     * @return the sorted map
     */
    public static <V> Map<String, V> sortByKey(Map<String, V> map) {
        return sortByKey(map, TO_STRING);
    }

    /**
     * Sorts the keys of a linked {@link Map} using a conversion expression.  The values corresponding to the keys move
     * with their key.  The <code>expression</code> can convert each key to a <code>String</code>, allowing for complex
     * sorts.
     *
     * @param map        the map to sort by key
     * @param expression the function that generates the <code>String</code> to use for each key
     * @param <K>        the type of keys in the map
     * @param <V>        the type of values in the map
     * @return the sorted map
     */
    public static <K, V> Map<K, V> sortByKey(Map<K, V> map, StringConverter<? super K> expression) {
        List<K> list = new ArrayList<K>(map.keySet());
        sort(list, expression);

        for (K key : list) {
            // Removing and re-inserting moves the key to the end of a LinkedHashMap's iteration
            // order, so the final order follows the sorted list. A plain HashMap keeps its own
            // order.
            map.put(key, map.remove(key));
        }

        return map;
    }

    /**
     * Sorts the values of a {@link LinkedHashMap} that have <code>toString()</code> of objects.  Keys move with their
     * values.<p>
     *
     * This method works on a standard <code>Map</code> object and optimally on a <code>LinkedHashMap</code> and its
     * iteration order is reflected by the resulting <code>Map</code>.
     *
     * @param map the map to sort by values
     * @param <K> the type of keys in the map
     * @return the <code>Map</code> sorted by value
     */
    public static <K> Map<K, String> sortByValue(Map<K, String> map) {
        return sortByValue(map, TO_STRING);
    }

    /**
     * Sorts a {@link LinkedHashMap} by value using a conversion expression.  Keys move with their values.
     * The <code>expression</code> can convert each value to a <code>String</code>, allowing for complex sorts.
     *
     * @param map            the map to sort by value
     * @param valueGenerator the function that generates the <code>String</code> to use for each value
     * @param <K>            the type of keys in the map
     * @param <V>            the type of values in the map
     * @return the <code>Map</code> sorted by value
     */
    public static <K, V> Map<K, V> sortByValue(Map<K, V> map, StringConverter<? super V> valueGenerator) {
        // Keys are collected per value so each value is sorted once. Keys sharing a value keep
        // their original relative order.
        Map<V, List<K>> values = new LinkedHashMap<V, List<K>>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            IBusUtils.addToList(values, entry.getValue(), entry.getKey());
        }
        sortByKey(values, valueGenerator);
        for (Map.Entry<V, List<K>> entry : values.entrySet()) {
            for (K key : entry.getValue()) {
                map.put(key, map.remove(key));
            }
        }

        return map;
    }

    private static int compareInternal(List<Object> list1, List<Object> list2) {
        int last = 0;

        // Segments are compared pairwise up to the longer list. A missing segment is null and
        // weighs the same as punctuation, so "a" sorts before "a.".
        for (int j = 0, size = Math.max(list1.size(), list2.size()); j < size; j++) {
            Object one = (j < list1.size()) ? list1.get(j) : null;
            Object two = (j < list2.size()) ? list2.get(j) : null;

            int weight1 = weight(one);
            int weight2 = weight(two);
            int result = 0;

            if (weight1 != weight2) {
                return (weight1 < weight2) ? -1 : 1;
            }

            if (one instanceof String && two instanceof String) {
                // Case is ignored for ordering. The first case-only difference is kept in last as
                // a tie-breaker and used only when everything else is equal.
                result = ((String) one).compareToIgnoreCase((String) two);
                if (result == 0 && last == 0) {
                    last = ((String) one).compareTo((String) two);
                }
            } else if (one instanceof BigInteger && two instanceof BigInteger) {
                // Numbers compare by value with no size limit. Leading zeros are ignored, so
                // "file01" and "file1" compare as 0.
                result = ((BigInteger) one).compareTo((BigInteger) two);
            } else if (last == 0) {
                if (one instanceof String[] && two instanceof String[]) {
                    // Punctuation never decides a position on its own; it only sets the
                    // tie-breaker, and only if none is set yet.
                    last = ((String[]) one)[0].compareToIgnoreCase(((String[]) two)[0]);
                } else if (one instanceof String[] || two instanceof String[]) {
                    last = (one instanceof String[]) ? 1 : -1;
                }
            }

            if (result != 0) {
                // Results are normalised to -1 or 1; result is non-zero here, so < 1 means
                // negative.
                return (result < 1) ? -1 : 1;
            }
        }

        return (last == 0) ? 0 : (last < 1) ? -1 : 1;
    }

    private static List<Object> segment(String string) {
        if (string == null) {
            // A null string has no segments and so sorts after text but before numbers.
            return Collections.emptyList();
        }

        List<Object> list = new ArrayList<Object>();
        Matcher matcher = SEGMENT_PATTERN.matcher(string);

        int last = 0;
        while (matcher.find()) {
            int start = matcher.start();
            if (start > last) {
                list.add(string.substring(last, start));
            }

            last = matcher.end();
            try {
                // Digit runs parse as BigInteger. Non-word runs fail to parse and are wrapped in a
                // String[] to mark them as punctuation.
                list.add(new BigInteger(string.substring(start, last)));
            } catch (NumberFormatException ex) {
                list.add(new String[] {string.substring(start, last)});
            }
        }
        // Keeps any text after the last match.
        if (last < string.length()) {
            list.add(string.substring(last));
        }
        return list;
    }

    /**
     * Text weighs 1, numbers 3, and punctuation or a missing segment 2. At any position text
     * therefore sorts before punctuation, which sorts before numbers.
     */
    private static int weight(Object object) {
        // attach a weight to each node so that the first character could get ordered correctly, regardless of data
        // (String, BigInteger, String[])
        return (object instanceof String) ? 1 : (object instanceof BigInteger) ? 3 : 2;
    }
}

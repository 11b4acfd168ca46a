package com.evvelia.atlas.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Provides utilities to work with {@link Object}'s and their giving types.
 */
public class ObjectUtils {

    /**
     * Pattern used both to format and to parse: four-digit year, month, day, then a 24-hour clock
     * with seconds. formatDate and dateValue must stay symmetric through this one instance, which
     * they share under the class lock, as SimpleDateFormat is not thread-safe.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final String DEFAULT_STRING = "";
    public static final long DEFAULT_LONG = 0;
    public static final int DEFAULT_INT = 0;

    /**
     * Returns true when called with no arguments, because the loop never runs.
     */
    public static boolean isObjectsNotNull(final Object... objs) {
        for (final Object obj : objs) {
            if (obj == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the given object to string
     *
     * @param obj object to convert
     *
     * @return string value of obj
     *
     */
    public static String stringValue(final Object obj) {
        return obj != null ? obj.toString() : null;
    }

    /**
     * Converts the given object to long
     *
     * @param obj object to convert
     *
     * @return long value of obj, or {@link #DEFAULT_LONG} if object cant be converted
     *
     */
    public static long longValue(final Object obj) {
        return longValue(obj, DEFAULT_LONG);
    }

    /**
     * Converts the given object to long
     *
     * @param obj object to convert
     * @param defaultValue value to return if object cant be converted
     *
     * @return long value of obj, or provided defaultValue if object cant be converted
     *
     */
    public static long longValue(final Object obj, final long defaultValue) {
        if (obj == null) {
            return defaultValue;
        }

        try {
            return Long.parseLong(obj.toString());
        }
        catch (final NumberFormatException ex) {
        }
        return defaultValue;
    }

    /**
     * Converts the given object to int
     *
     * @param obj object to convert
     *
     * @return int value of obj, or {@link #DEFAULT_INT} if object cant be converted
     *
     */
    public static int intValue(final Object obj) {
        return intValue(obj, DEFAULT_INT);
    }

    /**
     * Converts the given object to int
     *
     * @param obj object to convert
     * @param defaultValue value to return if object cant be converted
     *
     * @return int value of obj, or provided defaultValue if object cant be converted
     *
     */
    public static int intValue(final Object obj, final int defaultValue) {
        if (obj == null) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(obj.toString());
        }
        catch (final NumberFormatException ex) {
        }
        return defaultValue;
    }

    /**
     * Converts the given object to boolean
     *
     * @param obj object to convert
     * @param defaultValue value to return if object is null
     *
     * @return boolean value of obj, or provided defaultValue if object is null
     *
     */
    public static boolean booleanValue(final Object obj, final boolean defaultValue) {
        return obj != null ? Boolean.parseBoolean(obj.toString()) : defaultValue;
    }

    /**
     * The text must match a constant name exactly, case included. A null obj or a name that does
     * not match falls back to defaultValue through the catch.
     */
    public static <T extends Enum<T>> T enumValue(final Object obj, final Class<T> enumType, final T defaultValue) {
        try {
            return Enum.valueOf(enumType, obj.toString());
        }
        catch (final Exception e) {
            return defaultValue;
        }
    }

    public static synchronized String formatDate(final Date date) {
        if (date == null) {
            return null;
        }

        return dateFormat.format(date);
    }

    /**
     * Returns null for a null obj or for text not in the dateFormat pattern; a bare date without
     * the time part fails.
     */
    public static synchronized Date dateValue(final Object obj) {
        try {
            return dateFormat.parse(obj.toString());
        }
        catch (final Exception e) {
            return null;
        }
    }

    /**
     * Joins all strings inside the given collection to the string with given delimiter.
     *
     * @param separator delimiter to add between collection items on concatenation
     * @param collection strings to concatenate
     *
     * @return single string which is result of concatenation of collection strings with separator, or empty
     *         string if collection is empty
     *
     */
    public static String stringJoin(final String separator, final Collection<String> collection) {
        final StringBuilder result = new StringBuilder();
        boolean start = true;

        for (final String data : collection) {
            if (start) {
                start = false;
            }
            else {
                result.append(separator);
            }
            result.append(data);
        }
        return result.toString();
    }

    public static String stringJoin(final String separator, final String[] array) {
        return stringJoin(separator, Arrays.asList(array));
    }

    /**
     * Keeps only the first value of each key. Keys whose array is null or empty are dropped, and
     * the input's iteration order is kept.
     */
    public static Map<String, String> flatten(final Map<String, String[]> parameters) {
        if (parameters == null) {
            return null;
        }

        final Map<String, String> result = new LinkedHashMap<>();
        for (final String key : parameters.keySet()) {
            final String[] multipleValues = parameters.get(key);

            if (multipleValues != null && multipleValues.length > 0) {
                result.put(key, multipleValues[0]);
            }
        }
        return result;
    }

    /**
     * Only the first array element counts: {"", "x"} yields null, because "" is blank. Blank
     * results of either branch become null.
     */
    public static String flattenObjectStringArray(final Object obj) {
        String result = null;

        if (obj != null) {
            if (obj instanceof String[]) {
                final String[] stringArray = (String[]) obj;
                if (stringArray.length > 0) {
                    result = stringArray[0];
                }
                else {
                    result = null;
                }
            }
            else {
                result = obj.toString();
            }
        }

        if (StringUtils.isBlank(result)) {
            return null;
        }
        return result;
    }

    /**
     * Keys that share the same toString() collapse into one entry, and the later one wins. A null
     * key or a null map throws.
     */
    public static Map<String, Object> convertMapToStringMap(final Map<?, ?> input) {
        final Map<String, Object> stringMapOutput = new LinkedHashMap<>();

        for (final Object mapKeyObject : input.keySet()) {
            stringMapOutput.put(mapKeyObject.toString(), input.get(mapKeyObject));
        }

        return stringMapOutput;
    }

    private ObjectUtils() {
    }
}

package com.belnebex.wpchanger.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conversions between stored preference values and their typed forms.
 */
public final class TypeUtil {
    private TypeUtil() {}

    /**
     * The constant of the default's enum with the given name; a null or unknown name gives the
     * default, so a renamed constant falls back.
     */
    public static <E extends Enum<E>> E getEnumOrDefault(String name, E defaultValue) {
        if (name == null) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(defaultValue.getDeclaringClass(), name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Joins the entries with a line feed between them; an empty list gives an empty string.
     */
    public static String joinByLf(List<String> list) {
        return TextUtils.join("\n", list);
    }

    /**
     * Splits a string made by joinByLf into a mutable list. null gives null, and an empty string
     * an empty list.
     */
    public static List<String> splitByLf(String joined) {
        if (joined == null) {
            return null;
        }
        if (joined.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(joined.split("\n", -1)));
    }
}

package com.nordenia.leaplibrary.websocket.utils;

public class StringUtils {
    /**
     * Replaces every occurrence of lookFor, scanning left to right without overlap. Example:
     * replace("aaa", "aa", "b") gives "ba".
     */
    public static String replace(String stringInput, String lookFor, String other) {
        StringBuffer input = new StringBuffer(stringInput);
        // An empty lookFor would match at every index, and the loop below would never end.
        if (lookFor.isEmpty()) {
            return input.toString();
        }
        int pos;
        // continue searching after the inserted text so a replacement containing lookFor is not matched again
        for (pos = input.toString().indexOf(lookFor); pos!=-1; pos = input.toString().indexOf(lookFor, pos + other.length())) {
            input.delete(pos, lookFor.length() + pos);
            input.insert(pos, other);
        }
        return input.toString();
    }
}

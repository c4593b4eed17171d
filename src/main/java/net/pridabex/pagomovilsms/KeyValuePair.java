/*
 * Immutable pair of two strings, set once by the constructor and read through its two getters.
 */
package net.pridabex.pagomovilsms;

class KeyValuePair {

    private final String key;
    private final String value;

    KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }

}

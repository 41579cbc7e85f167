/*
 * Holds a native int by reference and maps it to an enum by its declaration position in
 * getEnumConstants, not by a code.
 */
package com.milerio.reader.vup;

import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;

public class StandardJavaCEnumByReference<T extends Enum<T>> extends IntByReference {

    private Class<T> clazz;

    public StandardJavaCEnumByReference() {
        super(0);
    }

    public StandardJavaCEnumByReference(Class<T> clazz) {
        this();
        this.clazz = clazz;
    }

    public void setClazz(Class<T> clazz) {
        this.clazz = clazz;
    }

    public void setEnum(T e) {
        T[] enumConstants = clazz.getEnumConstants();
        // A constant that is not in the list gives indexOf -1, which is stored.
        this.setValue(Arrays.asList(enumConstants).indexOf(e));
    }

    public T getEnum() {
        T[] enumConstants = clazz.getEnumConstants();
        // The value must be from 0 to count-1; for example, 2 yields the third constant.
        return enumConstants[this.getValue()];
    }
}

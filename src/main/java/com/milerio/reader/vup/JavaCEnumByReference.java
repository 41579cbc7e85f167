/*
 * Holds a native int by reference and converts it to and from an enum by reflection, using the
 * enum's static fromCode(int) and its instance getCode(). The enum class must be set, through the
 * constructor or setClazz, before getEnum or setEnum is called. Reflection failures are printed
 * and rethrown as RuntimeException.
 */
package com.milerio.reader.vup;

import com.sun.jna.ptr.IntByReference;

import java.lang.reflect.InvocationTargetException;

public class JavaCEnumByReference<T extends Enum<T>> extends IntByReference {

    private Class<T> clazz;

    public JavaCEnumByReference() {
        super(0);
    }

    public JavaCEnumByReference(Class<T> clazz) {
        this();
        this.clazz = clazz;
    }

    public void setClazz(Class<T> clazz) {
        this.clazz = clazz;
    }

    public T getEnum() {
        try {
            // fromCode is static, so invoke gets a null receiver, and the stored int is autoboxed
            // as its argument.
            return (T) clazz.getMethod("fromCode", int.class).invoke(null, getValue());
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public void setEnum(T e) {
        try {
            setValue((Integer) clazz.getMethod("getCode").invoke(e));
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        }
    }

}

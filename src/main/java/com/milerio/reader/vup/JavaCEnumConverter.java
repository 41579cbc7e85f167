/*
 * JNA type converter that sends an enum to native code as an Integer and turns a returned Integer
 * back into an enum. It looks up the enum's getCode() and static fromCode(int) by reflection on
 * the class given at construction. nativeType reports Integer, so JNA marshals the value as an
 * int.
 */
package com.milerio.reader.vup;

import com.sun.jna.FromNativeContext;
import com.sun.jna.ToNativeContext;
import com.sun.jna.TypeConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaCEnumConverter<T extends Enum<T>> implements TypeConverter {

    private final Class<T> clazz;

    public JavaCEnumConverter(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T fromNative(Object o, FromNativeContext fromNativeContext) {
        Integer i = (Integer) o;
        try {
            Method fromCodeMethod = clazz.getMethod("fromCode", int.class);
            // The static method is invoked with a null receiver. A missing method, or one that
            // throws, ends in a RuntimeException that carries only the message.
            return (T) fromCodeMethod.invoke(null, i);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public Integer toNative(Object o, ToNativeContext toNativeContext) {
        try {
            Method getCodeMethod = clazz.getMethod("getCode");
            return (Integer) getCodeMethod.invoke(o);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public Class<Integer> nativeType() {
        return Integer.class;
    }

}

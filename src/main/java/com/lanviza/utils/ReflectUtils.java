/*
 * Finds the first method declared directly on a class with the given name, ignoring inherited
 * ones, and makes it accessible; null arguments or no match give null.
 */
package com.lanviza.utils;

import java.lang.reflect.Method;

public class ReflectUtils {

    public static Method findMethod(Class<?> klass, String name) {
        if (name == null || klass == null) return null;

        final Method[] methods = klass.getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method;
            }
        }

        return null;
    }
}

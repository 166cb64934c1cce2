/*
 * Finds a method by name in a class and its superclasses and calls it reflectively. invoke walks
 * the declared methods of each class in turn, and accepts matches the argument count and each
 * argument's runtime type, with box mapping primitive parameters to their wrappers; nothing is
 * cached between calls.
 */
package com.cylara.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a method by name: on a Class for a static method, else on the object. The first method
 * of that name whose parameters take the arguments is used; the target's exception is rethrown.
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    public static Object invoke(Object target, String name, Object... args) throws Throwable {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Only declared methods along the superclass chain are searched, so interface default
        // methods are never found. Their order within a class is unspecified, so with overloads
        // such as valueOf(int) and valueOf(Object), an Integer argument may reach either one.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    try {
                        // A null receiver works only for static methods; an instance method found
                        // through a Class target makes Method.invoke throw NullPointerException.
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i].isPrimitive() ? box(params[i]) : params[i];
            // A null argument fits any reference parameter but no primitive one. Matching is exact
            // with no widening, so an Integer argument fails a long parameter, while a Long
            // argument passes one.
            if (args[i] != null ? !p.isInstance(args[i]) : params[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        if (primitive == short.class) return Short.class;
        if (primitive == byte.class) return Byte.class;
        return Character.class;
    }
}

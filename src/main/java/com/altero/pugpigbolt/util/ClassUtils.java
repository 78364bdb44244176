/*
 * Finds classes by name within a package and creates them through reflection. classFromName
 * filters by a base type, and instanceFromClass then builds an instance of the class found.
 */
package com.altero.pugpigbolt.util;

import java.security.InvalidParameterException;

public class ClassUtils {
    /**
     * Finds sourcePackage + "." + name. Returns null unless the class exists and extends or
     * implements base.
     */
    public static Class classFromName(String name, String sourcePackage, Class base) {
        try {
            Class found = Class.forName(sourcePackage + "." + name);
            // A class that exists but does not extend or implement base is treated the same as a
            // missing one.
            return base.isAssignableFrom(found) ? found : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Creates the class through its public no-argument constructor. A constructor that fails is
     * reported as InvalidParameterException, so one bad provider does not stop the others.
     */
    public static Object instanceFromClass(Class found) {
        try {
            return found.getConstructor().newInstance();
        } catch (Exception e) {
            // Reflection wraps a constructor's own failure in InvocationTargetException, so the
            // cause's text is preferred; with no cause, the exception itself is described.
            throw new InvalidParameterException(e.getCause() != null ? e.getCause().toString() : e.toString());
        }
    }
}

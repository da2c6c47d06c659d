/*
 * Looks up classes, methods and fields by name through reflection and turns the caught lookup
 * failures into a false or null result instead of an exception. This lets callers such as
 * ToolsUtil probe whether a platform API exists before they call it.
 */
package com.mitara.notes.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {

    private static final String TAG = "ReflectionUtils";
    /**
     * Uses getMethod, so it finds only public methods, inherited ones included; null params means
     * a no-argument lookup. Starts at true and drops to false on any caught failure.
     */
    public static boolean hasMethod(String clsName, String mthName, Class[] params) {
        boolean r = true;
        try {
            Class<?> cls = Class.forName(clsName);
            if(params != null){
                cls.getMethod(mthName, params);
            } else {
                cls.getMethod(mthName);
            }
        } catch (SecurityException e) {
            r = false;
        } catch (NoSuchMethodException e) {
            r = false;
        } catch (IllegalArgumentException e) {
            r = false;
        } catch (ClassNotFoundException e) {
            r = false;
        }
        return r;
    }

    /**
     * Uses getDeclaredMethod, so it finds methods of any visibility declared on that class itself,
     * but not inherited ones. It returns null on a caught failure, and the Method is not made
     * accessible here.
     */
    public static Method getMethod(String clsName, String mthName, Class[] params) {
        Method method = null;
        try {
            Class<?> cls = Class.forName(clsName);
            method = cls.getDeclaredMethod(mthName, params);
        } catch (SecurityException e) {
            method = null;
        } catch (NoSuchMethodException e) {
            method = null;
        } catch (IllegalArgumentException e) {
            method = null;
        } catch (ClassNotFoundException e) {
            method = null;
        }
        return method;
    }

    /**
     * Same lookup rules as getMethod, applied to getDeclaredField; it returns null on a caught
     * failure.
     */
    public static Field getField (String className, String fieldName) {
        Field field = null;
        try {
            Class<?> cls = Class.forName(className);
            field = cls.getDeclaredField(fieldName);
        } catch (SecurityException e) {
            field = null;
        } catch (NoSuchFieldException e) {
            field = null;
        } catch (IllegalArgumentException e) {
            field = null;
        } catch (ClassNotFoundException e) {
            field = null;
        }
        return field;
    }

}

package com.oracle.cie.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates objects and calls methods of classes known only by name. Parameter types match a
 * declared parameter when they are assignable to it, so an argument of a private subclass finds a
 * method declared for its public supertype.
 */
public class ReflectionHelper
{
    private ReflectionHelper()
    {
    }

    /**
     * @param loader the class loader to load the class with, or null for this class's loader.
     */
    public static Object createObject(String className, Class[] paramTypes, Object[] args, ClassLoader loader)
        throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
               InstantiationException
    {
        Class<?> cls = Class.forName(className, true, loader == null ? ReflectionHelper.class.getClassLoader() : loader);
        for (Constructor<?> c : cls.getConstructors())
        {
            if (accepts(c.getParameterTypes(), paramTypes))
            {
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className + ".<init>");
    }

    /**
     * Calls a public method.
     * @param target the object to call it on, or null for a static method.
     */
    public static Object process(String className, Object target, String methodName, Class[] paramTypes, Object[] args)
        throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        ClassLoader loader = target != null ? target.getClass().getClassLoader() : null;
        Class<?> cls = Class.forName(className, true, loader == null ? ReflectionHelper.class.getClassLoader() : loader);
        try
        {
            return cls.getMethod(methodName, paramTypes).invoke(target, args);
        }
        catch (NoSuchMethodException e)
        {
            // no exact match: look for one declared with supertypes below
        }
        for (Method m : cls.getMethods())
        {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), paramTypes))
            {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    private static boolean accepts(Class<?>[] declared, Class[] given)
    {
        int n = given == null ? 0 : given.length;
        if (declared.length != n)
        {
            return false;
        }
        for (int i = 0; i < n; i++)
        {
            if (!declared[i].isAssignableFrom(given[i]))
            {
                return false;
            }
        }
        return true;
    }
}

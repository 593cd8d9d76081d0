// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.servicehelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.KDBizException;

/**
 * Calls another app's business service in the same JVM: the public method {@code methodName} of a
 * new instance of {@code kd.taxc.<appId>.mservice.<serviceName>}, chosen by name, argument count
 * and argument types. The cloud id is not used. A service or method that is not there throws a
 * KDBizException; an exception of the method is passed on as it is (a checked one wrapped).
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        Object[] values = args == null ? new Object[0] : args;
        String className = "kd.taxc." + appId + ".mservice." + serviceName;
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDBizException("Service " + cloudId + "/" + appId + "/" + serviceName + " is not available.");
        }
        Method method = find(clazz, methodName, values);
        if (method == null) {
            throw new KDBizException("Service " + className + " has no method " + methodName + " for "
                    + values.length + " argument(s).");
        }
        try {
            Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.newInstance();
            return method.invoke(target, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDBizException(String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + className + "." + methodName, e);
        }
    }

    private static Method find(Class<?> clazz, String name, Object[] values) {
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == values.length && accepts(m.getParameterTypes(), values)) {
                return m;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] values) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            Object v = values[i];
            if (v == null) {
                if (t.isPrimitive()) {
                    return false;
                }
            } else if (!box(t).isInstance(v)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        return MethodType.methodType(t).wrap().returnType();
    }
}

/*
 * Calls a public method by name through reflection and returns null or a given default instead of
 * throwing when lookup, access or invocation fails.
 */
package jp.norvemex.mobileid.installer.util;

import java.lang.reflect.InvocationTargetException;

public class ReflectionUtils {
  public static Object tryInvoke(Object o, String method, Object ... args) {
    Class[] classes = new Class[args.length];

    for (int i = 0; i < args.length; i++) {
      // Exact runtime classes are used, so an Integer argument will not match an int or Number
      // parameter.
      classes[i] = args[i].getClass();
    }

    return tryInvoke(o, method, classes, args);
  }

  @SuppressWarnings("unchecked")
  public static <E> E callWithDefault(Object o, String method, E defaultValue) {
    try {
      return (E) o.getClass().getMethod(method).invoke(o);
    }
    catch (NoSuchMethodException e) {
    }
    catch (IllegalAccessException e) {
    }
    catch (InvocationTargetException e) {
    }

    return defaultValue;
  }

  public static Object tryInvoke(Object o, String method, Class<?>[] classes, Object ... args) {
    try {
      return o.getClass().getMethod(method, classes).invoke(o, args);
    }
    catch (NoSuchMethodException e) {
    }
    catch (IllegalAccessException e) {
    }
    catch (InvocationTargetException e) {
    }

    return null;
  }
}

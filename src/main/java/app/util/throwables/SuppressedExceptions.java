package app.util.throwables;

import i3.f_2;

import java.lang.reflect.Method;

import t3.l_2;
import v3.b_2;
import v3.c_2;

/**
 * Attaches suppressed exceptions through reflection, so it also runs where Throwable.addSuppressed
 * may not exist.
 */
public class SuppressedExceptions {
  /**
   * Attaches a second exception as suppressed on the first exception,
   * if the running JVM offers Throwable.addSuppressed. Silently ignores otherwise.
   *
   * @param cause     the primary exception that occurred first.
   * @param exception the follow-up exception to record as suppressed.
   */
  public void addSuppressed(
      Throwable cause,
      Throwable exception
  ) {
    try {
      l_2.e(cause, "cause");
      l_2.e(exception, "exception");
      // Reading this field loads ReflectionCache, so the method lookup happens once, on the first
      // call.
      Method addSuppressedMethod = SuppressedExceptions.ReflectionCache.addSuppressedMethod;

      if (addSuppressedMethod != null) {
        addSuppressedMethod.invoke(cause, exception);
      }
    } catch (Throwable thrown) {
      // Anything thrown by the checks or by invoke, including InvocationTargetException, is
      // rethrown unchanged.
      throw sneakyThrow(thrown);
    }
  }
  public c_2 createStrategy() {
    return new b_2();
  }

  // Rethrows any throwable, checked or not, as it is.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final class ReflectionCache {
    public static final SuppressedExceptions.ReflectionCache INSTANCE = new ReflectionCache();
    public static final Method addSuppressedMethod;
    public static final Method getSuppressedMethod;

    static {
      Method foundAddSuppressed;
      Method methodToGetSuppressed = null;
      Method[] throwableMethods = Throwable.class.getMethods();
      l_2.d(throwableMethods, "throwableMethods");

      // A match breaks out of the labeled block and skips the null assignment, so reaching it
      // means no addSuppressed(Throwable) was found.
      addSuppressedSearch: {
        // methods iteration
        for (int i = 0, throwableMethodsSize = throwableMethods.length; i < throwableMethodsSize; ++i) {
          Method candidate = throwableMethods[i];
          if (l_2.a(candidate.getName(), "addSuppressed")) {    //addSuppressed method name
            Class[] parameterTypes = candidate.getParameterTypes();
            l_2.d(parameterTypes, "it.parameterTypes");
            if (l_2.a(f_2.m(parameterTypes), Throwable.class)) {   //param type
              foundAddSuppressed = candidate;
              break addSuppressedSearch;
            }
          }
        }

        foundAddSuppressed = null;
      }

      addSuppressedMethod = foundAddSuppressed;

      Method[] candidates = throwableMethods;

      // Matches getSuppressed by name only; the first match wins and the field stays null if none
      // exists.
      methods:
      {

        // methods iteration
        for (int i = 0, throwableMethodsSize = throwableMethods.length; i < throwableMethodsSize; ++i) {
          if (l_2.a(candidates[i].getName(), "getSuppressed")) {
            methodToGetSuppressed = candidates[i];
            break methods;
          }
        }
      }
      getSuppressedMethod = methodToGetSuppressed;
    }
  }
}

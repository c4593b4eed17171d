/*
 * Attaches one throwable to another as suppressed, through a reflective call to
 * Throwable.addSuppressed that is looked up once. The nested ReflectionCache looks up the method
 * handles when the class is first loaded, and addSuppressed reuses them on every call. If the
 * runtime has no matching method, the call does nothing. createStrategy hands out a new
 * FallbackThreadLocalRandom.
 */
package app.util.throwables;

import kotlin.collections.ArraysKt;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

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
      Intrinsics.checkNotNullParameter(cause, "cause");
      Intrinsics.checkNotNullParameter(exception, "exception");
      Method addSuppressedMethod = SuppressedExceptions.ReflectionCache.addSuppressedMethod;

      // The handle is null when no addSuppressed(Throwable) was found, so the call is skipped and
      // no error is raised.
      if (addSuppressedMethod != null) {
        addSuppressedMethod.invoke(cause, exception);
      }
    } catch (Throwable thrown) {
      // Covers the null checks and Method.invoke, whose exceptions (for example an
      // InvocationTargetException wrapping an error from addSuppressed) reach the caller unchanged
      // and undeclared.
      throw sneakyThrow(thrown);
    }
  }
  public Random createStrategy() {
    return new FallbackThreadLocalRandom();
  }

  // Rethrows any throwable, checked or not, as it is.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable is thrown and the
    // RuntimeException return type only lets callers write "throw".
    throw (T) thrown;
  }

  private static final class ReflectionCache {
    public static final SuppressedExceptions.ReflectionCache INSTANCE = new ReflectionCache();
    public static final Method addSuppressedMethod;
    public static final Method getSuppressedMethod;

    static {
      Method foundAddSuppressed;
      Method methodToGetSuppressed = null;
      // getMethods lists public methods, inherited ones included, so the first match in the array
      // wins.
      Method[] throwableMethods = Throwable.class.getMethods();
      Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");

      addSuppressedSearch: {
        // methods iteration
        for (int i = 0, throwableMethodsSize = throwableMethods.length; i < throwableMethodsSize; ++i) {
          Method candidate = throwableMethods[i];
          if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {    //addSuppressed method name
            Class[] parameterTypes = candidate.getParameterTypes();
            Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
            // singleOrNull gives null unless there is exactly one parameter, so only the
            // one-argument Throwable overload matches.
            if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {   //param type
              foundAddSuppressed = candidate;
              break addSuppressedSearch;
            }
          }
        }

        // Reached only when the loop ends without breaking out of the labelled block.
        foundAddSuppressed = null;
      }

      addSuppressedMethod = foundAddSuppressed;

      Method[] candidates = throwableMethods;

      methods:
      {

        // methods iteration
        for (int i = 0, throwableMethodsSize = throwableMethods.length; i < throwableMethodsSize; ++i) {
          // Matched by name alone, with no check on parameters.
          if (Intrinsics.areEqual(candidates[i].getName(), "getSuppressed")) {
            methodToGetSuppressed = candidates[i];
            break methods;
          }
        }
      }
      getSuppressedMethod = methodToGetSuppressed;
    }
  }
}

/*
 * Abstract holder for one static method whose body does nothing.
 */
package app.host;

public abstract class NoOpHelper {
   public static void noOp() {
   }
}

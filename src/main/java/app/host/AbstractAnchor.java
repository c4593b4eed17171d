/*
 * Empty abstract class that declares no fields or methods.
 */
package app.host;

public abstract class AbstractAnchor {
}

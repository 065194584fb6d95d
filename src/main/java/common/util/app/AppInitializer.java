/*
 * Declares an empty public class with no fields or methods.
 */
package common.util.app;

public class AppInitializer {
}

/*
 * Hands callers the MainActivityJava class object via a static getter.
 */
package id.quasatro.app;

public class MainActivityJavaWrapper {
    public static Class<?> getMainActivityClass() {
        return MainActivityJava.class;
    }
}

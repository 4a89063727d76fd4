/*
 * Stand-in for the support library's Fragment, which Glide 3.7.0 names in its with(...) overloads. The app uses
 * androidx, so no object is ever of this type; the class only lets Glide's signatures resolve.
 */
package android.support.v4.app;

public class Fragment {
}

/*
 * Stand-in for the support library's FragmentActivity, which Glide 3.7.0 names in its with(...) overloads and
 * instanceof checks. The app uses androidx, so no activity is ever of this type.
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}

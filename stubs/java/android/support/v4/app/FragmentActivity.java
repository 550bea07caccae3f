package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity (Google Maven only), which Glide 3.7.0's
 * Glide.with overloads name: javac and Glide's own instanceof checks need the class; no app code uses it.
 */
public class FragmentActivity extends Activity {
}

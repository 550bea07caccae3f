package android.support.v4.app;

/**
 * Stand-in for the support library's Fragment (Google Maven only), which Glide 3.7.0's Glide.with
 * overloads name: javac needs the class; no app code uses it.
 */
public class Fragment {
}

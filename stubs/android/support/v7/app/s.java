package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's activity base, known here only by its shrunk name: a plain
 * Activity.
 */
public class s extends Activity {
}

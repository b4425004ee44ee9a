package android.support.v7.app;

import android.content.Context;
import android.support.v4.app.bh;

/**
 * Stand-in for the support library's second notification builder, known here only by its shrunk
 * name; it builds as its base does.
 */
public class au extends bh {
    public au(Context context) {
        super(context);
    }
}

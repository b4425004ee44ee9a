package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's notification builder, known here only by its shrunk names:
 * it collects the fields below and builds a platform Notification with them.
 */
public class bh {
    /** content intent */
    public PendingIntent d;
    /** large icon */
    public Bitmap g;
    /** priority */
    public int j;
    /** progress max, value and indeterminate */
    public int o;
    public int p;
    public boolean q;
    /** holds when, the small icon and the flags */
    public Notification B = new Notification();

    private final Context context;
    private CharSequence title;
    private CharSequence text;
    private CharSequence info;
    private final List<Notification.Action> actions = new ArrayList<Notification.Action>();

    public bh(Context context) {
        this.context = context;
        B.when = System.currentTimeMillis();
    }

    /** small icon */
    public bh a(int icon) {
        B.icon = icon;
        return this;
    }

    /** auto cancel */
    public bh a(boolean autoCancel) {
        a(Notification.FLAG_AUTO_CANCEL, autoCancel);
        return this;
    }

    /** title */
    public bh a(CharSequence title) {
        this.title = title;
        return this;
    }

    /** text */
    public bh b(CharSequence text) {
        this.text = text;
        return this;
    }

    /** info */
    public bh c(CharSequence info) {
        this.info = info;
        return this;
    }

    /** sets or clears a flag */
    public void a(int flag, boolean on) {
        B.flags = on ? B.flags | flag : B.flags & ~flag;
    }

    /** action */
    public bh a(int icon, CharSequence title, PendingIntent intent) {
        actions.add(new Notification.Action(icon, title, intent));
        return this;
    }

    /** builds */
    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context)
                .setWhen(B.when)
                .setSmallIcon(B.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentInfo(info)
                .setContentIntent(d)
                .setLargeIcon(g)
                .setPriority(j)
                .setProgress(o, p, q);
        for (Notification.Action action : actions) {
            builder.addAction(action);
        }
        Notification notification = builder.build();
        notification.flags |= B.flags;
        return notification;
    }
}

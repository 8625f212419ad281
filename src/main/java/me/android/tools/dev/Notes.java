package me.android.tools.dev;

import android.util.Log;

/**
 * Chained logger tagged with the simple class name, e.g. about(this) inside a class named Foo tags
 * lines "Foo".
 */
public class Notes {
    /* android.util.Log msg types*/
    int level = Log.DEBUG;
    boolean enabled = true;
    final String tag;

    /**
     * Logs the object's runtime class, so a subclass instance is tagged with the subclass name.
     */
    public static Notes about(Object obj) {
        return new Notes(obj.getClass().getSimpleName());
    }

    public static Notes about(Class<?> cls) {
        return new Notes(cls.getSimpleName());
    }

    Notes(String tag) {
        this.tag = tag;
    }

    public Notes enable() {
        enabled = true;
        return this;
    }

    public Notes disable() {
        enabled = false;
        return this;
    }

    /**
     * Basically {@link android.util.Log} log types.
     * You may choose what messages would be visible with this level
     * <pre>
     *     on(DEBUG);
     *     d("test"); // will be visible
     *     v("test"); // wont be visible
     * </pre>
     * @param level
     * @return Notes instance
     */
    public Notes on(int level) {
        this.level = level;
        return this;
    }

    public Notes e(String message) {
        if (logging(Log.ERROR)) Log.e(tag, alter(message));
        return this;
    }

    public Notes w(String message) {
        if (logging(Log.WARN)) Log.w(tag, alter(message));
        return this;
    }

    public Notes i(String message) {
        if (logging(Log.INFO)) Log.i(tag, alter(message));
        return this;
    }

    public Notes d(String message) {
        if (logging(Log.DEBUG)) Log.d(tag, alter(message));
        return this;
    }

    public Notes v(String message) {
        if (logging(Log.VERBOSE)) Log.v(tag, alter(message));
        return this;
    }

    /**
     * Relies on the Log priorities rising from VERBOSE to ERROR; at level WARN, w and e print and
     * i, d, v do not.
     */
    protected boolean logging(int i) {
        return enabled && i >= level;
    }

    /**
     * Hook for subclasses to rewrite each message; here it is passed through unchanged.
     */
    protected String alter(String message) {
        return message;
    }
}

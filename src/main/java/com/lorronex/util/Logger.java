/*
 * Wraps android.util.Log so that every call does nothing unless Config.debugEnabled is set. Calls
 * without a tag take both the tag and a method:line prefix from the first stack frame that is
 * outside Logger and whose method name matches none of Logger's method names. Calls with a tag
 * keep that tag and put the caller's class name into the message instead.
 */
package com.lorronex.util;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class Logger {
    private static String tag = Logger.class.getName();

    /**
     * Holds the names of every method Logger declares, private helpers included; a caller frame
     * whose method shares one of these names, such as a caller's own debug(), is skipped as well.
     */
    private static ArrayList ignoredMethods = new ArrayList();

    static {
        final Method[] methods = Logger.class.getDeclaredMethods();
        for (int i = 0, length = methods.length; i < length; i++) {
            ignoredMethods.add(methods[i].getName());
        }
    }

    public static void debug(final String message) {
        if (!Config.debugEnabled)
            return;
        final String[] logContents = callerInfo(message);
        Log.d(logContents[0], logContents[1]);
    }

    public static void debug(final String tag, final String message) {
        if (!Config.debugEnabled)
            return;

        Log.d(tag, formatMessage(message));
    }

    /**
     * Outside debug mode the throwable is dropped without any output.
     */
    public static void printError(final Throwable throwable) {
        if (Config.debugEnabled) {
            throwable.printStackTrace();
        }
    }

    public static void error(final String message) {
        if (!Config.debugEnabled)
            return;

        final String[] logContents = callerInfo(message);
        Log.e(logContents[0], logContents[1]);
    }

    public static void error(final String tag, final String message) {
        if (!Config.debugEnabled)
            return;
        Log.e(tag, formatMessage(message));
    }

    public static void info(final String message) {
        if (!Config.debugEnabled)
            return;

        final String[] logContents = callerInfo(message);
        Log.i(logContents[0], logContents[1]);
    }

    public static void warn(final String tag, final String message) {
        if (!Config.debugEnabled)
            return;

        Log.w(tag, formatMessage(message));
    }

    private static String[] callerInfo(final String message) {
        try {
            final Throwable throwable = new Throwable();

            for (StackTraceElement element : throwable.getStackTrace()) {
                if (tag.equals(element.getClassName()))
                    continue;

                if (ignoredMethods.contains(element.getMethodName()))
                    continue;

                // Removes the package: "a.b.Foo" gives index 4 and "Foo", and a class name without
                // a dot gives index 0 and the whole name.
                final int classLastIndex = element.getClassName().lastIndexOf(".") + 1;

                // Produces a tag such as "Foo" and a message such as "run():42->text".
                return new String[]{element.getClassName().substring(classLastIndex),
                        element.getMethodName() + "()" + ':' + element.getLineNumber() + "->" + message};
            }

        } catch (Exception e) {
            printError(e);
        }

        // Used when no frame qualifies or the stack walk throws.
        return new String[]{"Examplevendor", message};
    }

    private static String formatMessage(String message) {
        try {
            final Throwable throwable = new Throwable();

            for (StackTraceElement element : throwable.getStackTrace()) {
                if (tag.equals(element.getClassName()))
                    continue;

                if (ignoredMethods.contains(element.getMethodName()))
                    continue;

                final int classLastIndex = element.getClassName().lastIndexOf(".") + 1;

                // Gives a message such as "Foo->run():42->text"; if no frame qualifies, the plain
                // message is returned below.
                return element.getClassName().substring(classLastIndex) + "->" + element.getMethodName() + "()" + ':' + element.getLineNumber() + "->" + message;
            }
        } catch (Exception e) {
            printError(e);
        }

        return message;
    }
}

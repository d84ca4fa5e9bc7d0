// Stand-in for Tinker's TinkerLog, by the obfuscated names the app calls: a_3 is the log
// implementation the app installs (a=verbose, b=debug, c=info, d=error, a(tag, throwable, ...) =
// a stack trace), and the static a/b/c/d hand each line to the same-named method of it.
package com.tencent.tinker.lib.e;

import android.util.Log;

public class a_2 {

    public interface a_3 {
        void a(String tag, String msg, Object... args);

        void b(String tag, String msg, Object... args);

        void c(String tag, String msg, Object... args);

        void d(String tag, String msg, Object... args);

        void a(String tag, Throwable tr, String msg, Object... args);
    }

    private static volatile a_3 impl = new a_3() {
        @Override
        public void a(String tag, String msg, Object... args) {
            Log.v(tag, format(msg, args));
        }

        @Override
        public void b(String tag, String msg, Object... args) {
            Log.d(tag, format(msg, args));
        }

        @Override
        public void c(String tag, String msg, Object... args) {
            Log.i(tag, format(msg, args));
        }

        @Override
        public void d(String tag, String msg, Object... args) {
            Log.e(tag, format(msg, args));
        }

        @Override
        public void a(String tag, Throwable tr, String msg, Object... args) {
            Log.e(tag, format(msg, args), tr);
        }
    };

    private static String format(String msg, Object... args) {
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    public static void setImpl(a_3 imp) {
        if (imp != null) {
            impl = imp;
        }
    }

    public static void a(String tag, String msg, Object... args) {
        impl.a(tag, msg, args);
    }

    public static void b(String tag, String msg, Object... args) {
        impl.b(tag, msg, args);
    }

    public static void c(String tag, String msg, Object... args) {
        impl.c(tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        impl.d(tag, msg, args);
    }

    public static void a(String tag, Throwable tr, String msg, Object... args) {
        impl.a(tag, tr, msg, args);
    }
}

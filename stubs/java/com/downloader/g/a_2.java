// Stand-in for the PRDownloader fork's logger (obfuscated g.a_2): a(printer) sets where lines go
// (b_2.a = error, b_2.b = info), the static b and a write an info and an error line.
package com.downloader.g;

import android.util.Log;

public class a_2 {
    private static volatile b_2 printer;

    public interface b_2 {
        void a(String tag, String message);

        void b(String tag, String message);
    }

    public static void a(b_2 logPrinter) {
        printer = logPrinter;
    }

    public static void b(String tag, String message) {
        b_2 p = printer;
        if (p != null) {
            p.b(tag, message);
        } else {
            Log.i(tag, message);
        }
    }

    public static void a(String tag, String message) {
        b_2 p = printer;
        if (p != null) {
            p.a(tag, message);
        } else {
            Log.e(tag, message);
        }
    }
}

package com.tencent.abcmouse;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The scripts the app sends to the game (the Cocos stand-in's file, -Dcocos.scripts) from the
 * moment this is made: a test waits for the line that answers its call, running the main looper.
 */
public final class GameScripts {
    private final File file = new File(System.getProperty("cocos.scripts", "target/cocos-scripts.txt"));
    private long seen = file.length();

    /** Everything the app sent since this was made, or since the last line awaited. */
    public String text() throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) Math.max(0, in.length() - seen)];
            in.seek(seen);
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** Waits for text, which may run over lines; later waits look after it. */
    public void awaitText(long timeoutMillis, String text) throws Exception {
        String[] sent = new String[1];
        if (!AppStarter.runLooperUntil(() -> (sent[0] = text()).contains(text), timeoutMillis)) {
            throw new AssertionError(text + " not in:\n" + sent[0]);
        }
        seen += sent[0].substring(0, sent[0].indexOf(text) + text.length()).getBytes(StandardCharsets.UTF_8).length;
    }

    /** Waits for a line holding all these parts and answers it; later waits look after it. */
    public String await(long timeoutMillis, String... parts) throws Exception {
        String[] found = new String[1];
        AppStarter.runLooperUntil(() -> {
            int start = 0;
            for (String line : text().split("\n", -1)) {
                boolean all = true;
                for (String part : parts) {
                    all &= line.contains(part);
                }
                if (all && found[0] == null) {
                    found[0] = line;
                    seen += start + line.getBytes(StandardCharsets.UTF_8).length + 1;
                    return true;
                }
                start += line.getBytes(StandardCharsets.UTF_8).length + 1;
            }
            return false;
        }, timeoutMillis);
        if (found[0] == null) {
            throw new AssertionError("no script with " + String.join(" and ", parts) + " in:\n" + text());
        }
        return found[0];
    }
}

package com.tencent.abcmouse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * What the started app sends to the game (the scripts and events the Cocos stand-in keeps, one a
 * line, in the file named by -Dcocos.scripts), from the moment this is made.
 */
public final class SentToGame {
    private final File file = new File(System.getProperty("cocos.scripts", "target/cocos-scripts.txt"));
    private final long start = file.length();

    /** The lines sent so far. */
    public String lines() throws Exception {
        if (!file.exists()) {
            return "";
        }
        byte[] all = Files.readAllBytes(file.toPath());
        return new String(Arrays.copyOfRange(all, (int) start, all.length), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until a line holding part is sent (20 s at most); that line. */
    public String await(String part) throws Exception {
        String[] found = new String[1];
        AppStarter.runLooperUntil(() -> {
            for (String line : lines().split("\n")) {
                if (line.contains(part)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        }, 20000);
        if (found[0] == null) {
            throw new AssertionError("nothing sent to the game with " + part);
        }
        return found[0];
    }
}

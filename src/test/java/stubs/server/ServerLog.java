package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines a record file got since this mark: the gateway's requests (target/stub-server/
 * gateway.txt), a report host's requests (target/stub-server/<host>.txt), the scripts the app
 * sent to the game (-Dcocos.scripts), or any other file written line by line.
 */
public final class ServerLog {
    public static final File DIR = new File("target/stub-server");
    public static final File GATEWAY = new File(DIR, "gateway.txt");
    public static final File SCRIPTS = new File(System.getProperty("cocos.scripts", "target/cocos-scripts.txt"));

    private final File file;
    private final long start;

    public ServerLog(File file) {
        this.file = file;
        this.start = file.length();
    }

    public static ServerLog host(String host) {
        return new ServerLog(new File(DIR, host + ".txt"));
    }

    /** The gateway's requests of that command (lines "cmd {json}") that contain the given parts. */
    public List<String> requests(String cmd, String... parts) throws IOException {
        List<String> found = lines(parts);
        found.removeIf(line -> !line.startsWith(cmd + " {"));
        return found;
    }

    /** The new lines that contain every one of the given parts. */
    public List<String> lines(String... parts) throws IOException {
        List<String> found = new ArrayList<>();
        if (!file.exists()) {
            return found;
        }
        byte[] all = Files.readAllBytes(file.toPath());
        String text = new String(all, (int) Math.min(start, all.length), (int) Math.max(0, all.length - start),
                StandardCharsets.UTF_8);
        for (String line : text.split("\n")) {
            boolean match = !line.isEmpty();
            for (String part : parts) {
                match &= line.contains(part);
            }
            if (match) {
                found.add(line);
            }
        }
        return found;
    }
}

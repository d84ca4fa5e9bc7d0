/*
 * Returns one /proc/meminfo entry in bytes, or -1 when reading or parsing fails.
 */
package com.quanozo.saassdk;

import java.io.BufferedReader;
import java.io.FileReader;

public class MemInfoReader {

    public static long readMemInfo(String key) {
        long memSize = -1;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(
                    fileReader, 4096);
            String line;
            // Stops at the first line that contains key anywhere, so this is a substring match.
            do {
                line = reader.readLine();
            } while (line != null && !line.contains(key));
            reader.close();
            // Key not found: fall back to 10 GB
            if (line == null)
                return 10737418240L;

            String[] fields = line.split("\\s+");
            // A line such as "MemTotal: 3906780 kB" has the kB value in field 1, so it becomes
            // 4000542720 bytes.
            memSize = Long.valueOf(fields[1]) * 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memSize;

    }
}

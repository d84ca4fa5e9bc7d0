/*
 * Measures round-trip time to a host by running the system ping command once and parsing its text
 * output. ping collects the process's standard output and returns 0.0 on any exception or non-zero
 * exit status; otherwise getTime averages every "time=" value it finds, in milliseconds.
 */
package com.tencent.tiny.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TinyNetWorkUtil {

    public static double ping(String networkAddress) {
        double pingTime = 0.0;
        StringBuilder builder = new StringBuilder();
        String line;
        BufferedReader successReader = null;
        Process process = null;
        String[] command = {"ping", "-c", "1", networkAddress};
        try {
            process = Runtime.getRuntime().exec(command);
            if (process == null) {
                return pingTime;
            }
            successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // All output is read before waitFor so the process is not left blocked writing to a
            // full pipe.
            while ((line = successReader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            int status = process.waitFor();
            if (status != 0) {
                return pingTime;
            }
        } catch (Exception e) {
            return pingTime;
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (successReader != null) {
                try {
                    successReader.close();
                } catch (IOException e) {
                    // a failed close also yields 0
                    return pingTime;
                }
            }
        }
        return getTime(builder.toString());
    }

    private static double getTime(String ping) {
        String[] arr = ping.split("\n");
        double time = 0.0;
        int pos;
        int ttl;
        int counter = 0;
        for (String s : arr) {
            if (s.contains("time=")) {
                pos = s.indexOf("time=");
                // Uses the first "ms" that follows "time=".
                // The trailing space in "12.3 " is trimmed by parseDouble.
                ttl = s.indexOf("ms", pos);
                // For "icmp_seq=1 ttl=53 time=12.3 ms" the substring between "time=" and "ms" is
                // "12.3 ", giving 12.3.
                time = time + Double.parseDouble(s.substring(pos + "time=".length(), ttl));
                counter++;
            }
        }
        // The sum over matching lines divided by their count, e.g. 10.0 and 14.0 give 12.0.
        time = time / counter;
        return time;
    }
}

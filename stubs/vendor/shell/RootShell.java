package shell;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libsuperuser's Shell (eu.chainfire, not on Maven Central): runs commands in a "sh" or "su" shell and
 * collects what they print. The shell is looked up on PATH, where the start and the tests put the device-command
 * stand-ins of stubs/device/bin first, so "su" is the stand-in.
 */
public abstract class RootShell {
    /** Commands whose output shows whether a shell works and, with "id", whether it runs as root. */
    public static final String[] testCommands = {"echo -BOC-", "id"};

    /** Returns the lines printed on stdout, or null when the shell could not be run. */
    public static List<String> run(String shell, String[] commands) {
        try {
            Process process = new ProcessBuilder(shell).start();
            try (OutputStreamWriter input = new OutputStreamWriter(process.getOutputStream())) {
                for (String command : commands) {
                    input.write(command + "\n");
                }
                input.write("exit\n");
            }
            List<String> output = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.add(line);
                }
            }
            process.waitFor();
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the output of testCommands: the shell works when the echo came back, and is root when id says uid=0. */
    public static boolean isAvailable(List<String> output, boolean needRoot) {
        if (output == null) {
            return false;
        }
        boolean echoed = false;
        for (String line : output) {
            if (line.contains("uid=")) {
                return !needRoot || line.contains("uid=0");
            }
            if (line.contains("-BOC-")) {
                echoed = true;
            }
        }
        return echoed;
    }
}

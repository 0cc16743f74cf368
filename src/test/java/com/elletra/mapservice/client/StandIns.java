package com.elletra.mapservice.client;

import java.nio.file.Files;
import java.nio.file.Path;

/** Starts and stops the servers of stubs/ for a test, each in its own run folder. */
public class StandIns {
    /**
     * Requires the basedir system property. Scripts are resolved against it.
     */
    public static final Path TOP = Path.of(System.getProperty("basedir"));

    /** Waits up to 30 s for done, then asserts it. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 300)
                org.junit.jupiter.api.Assertions.fail("timed out");
            Thread.sleep(100);
        }
    }

    /** What stubs/bin's rundll32 and regedit were asked to do. */
    public static String log() {
        // Requires STUBS_LOG to be set. A log file that does not exist yet reads as "".
        return read(Path.of(System.getenv("STUBS_LOG")));
    }

    public static String read(Path file) {
        try {
            // A missing file gives "". Read errors are rethrown unchecked.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A JVM on the tests' class path; args are its options, then the main class and its arguments. */
    public static ProcessBuilder java(String... args) {
        // The child runs on the current JVM with the tests' class path, so it sees the same
        // classes.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(java.util.List.of(args));
        return new ProcessBuilder(cmd);
    }

    /**
     * Runs the script with bash from TOP and waits for it to exit. A nonzero exit status throws.
     */
    public static Path run(String script, Path runDir, String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "bash";
        cmd[1] = TOP.resolve(script).toString();
        System.arraycopy(args, 0, cmd, 2, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
        // A script path containing "ftp" gets FTP_RUN. Any other gets MAPSERVICE_RUN, in both
        // cases set to runDir.
        pb.environment().put(script.contains("ftp") ? "FTP_RUN" : "MAPSERVICE_RUN", runDir.toString());
        if (pb.start().waitFor() != 0)
            throw new IllegalStateException(script + " did not start");
        return runDir;
    }

    public static Path startMapService(Path runDir) throws Exception {
        return run("stubs/mapservice/start.sh", runDir);
    }

    /**
     * Kills each process named in the run folder's pid files and skips missing files. The 300 ms
     * pause gives the processes time to exit.
     */
    public static void stop(Path runDir) throws Exception {
        for (String pid : new String[] {"mapservice.pid", "ftpserver.pid"}) {
            Path f = runDir.resolve(pid);
            if (Files.exists(f))
                new ProcessBuilder("kill", Files.readString(f).trim()).start().waitFor();
        }
        Thread.sleep(300);
    }
}

// Stand-in for the process generator's console logs: one file, generation.log, in the log folder.
package com.webmethods.process.generatortool.console;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class GenerationConsoleUtil {
    private static String logDir;
    private static File log;

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public static void initializeLogs() {
        File dir = new File(logDir);
        dir.mkdirs();
        log = new File(dir, "generation.log");
    }

    public static void log(String line) throws IOException {
        if (log == null) throw new IllegalStateException("The generation logs are not initialized");
        Files.write(log.toPath(), List.of(line), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}

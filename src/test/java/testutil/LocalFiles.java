package testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Small files for the jobs' local-mode tests. */
public class LocalFiles {

    /** Writes the lines to dir/name and returns its path. */
    public static String write(File dir, String name, String... lines) throws Exception {
        File f = new File(dir, name);
        // Lets name include subfolders, which are created as needed.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return f.getPath();
    }

    /** The lines of every part-* file in a job's output folder, sorted. */
    public static List<String> readParts(String dir) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (File f : new File(dir).listFiles()) {
            if (f.getName().startsWith("part-")) {
                lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
            }
        }
        // Sorting makes the result independent of the order of the part files and of how lines are
        // split among them.
        Collections.sort(lines);
        return lines;
    }

    public interface Program {
        void run() throws Exception;
    }

    /** What the program prints to System.out. */
    public static String printedBy(Program program) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            program.run();
        } finally {
            // Restored in finally so a program that throws still leaves System.out working for
            // later tests.
            System.setOut(out);
        }
        return buf.toString();
    }
}

/*
 * Converts between readable row strings and the SequenceFile records that the dense jobs read and
 * write, and builds properties-file lines for the demo entry points. write and read use one
 * notation, so a row written as 0:0:1:1,2 reads back as the same string, and tests can state
 * inputs and expected outputs alike. resources gives the per-job -D option lines under a key
 * prefix. pairDemo joins paths, matrix sizes, block counts and the resource lines of both prefixes
 * into one file through LocalFiles.write.
 */
package matrixmultiplication.dense;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;

import testutil.LocalFiles;

/** SequenceFiles of MatrixPartRowKey / MatrixPartRowEntries as text rows `row:startCol:endCol:v1,v2,...`. */
public class DenseFiles {

    /** Writes the rows to one SequenceFile and returns its path. */
    public static String write(File dir, String name, String... rows) throws Exception {
        File f = new File(dir, name);
        try (SequenceFile.Writer w = SequenceFile.createWriter(new Configuration(),
                SequenceFile.Writer.file(new Path(f.getPath())),
                SequenceFile.Writer.keyClass(MatrixPartRowKey.class),
                SequenceFile.Writer.valueClass(MatrixPartRowEntries.class))) {
            for (String row : rows) {
                // s[0] is the row, s[1] and s[2] the first and last column, s[3] the comma list; a
                // row with fewer than four colon fields throws ArrayIndexOutOfBoundsException.
                String[] s = row.split(":");
                // The array length is the number of comma-separated values, so 5,6 gives 2; endCol
                // is not checked against it.
                int[] v = new int[s[3].split(",").length];
                for (int k = 0; k < v.length; k++) {
                    v[k] = Integer.parseInt(s[3].split(",")[k]);
                }
                // Integer.parseInt throws NumberFormatException on any non-integer field; negative
                // values such as -1 parse because the split is on colons.
                w.append(new MatrixPartRowKey(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2])),
                        new MatrixPartRowEntries(v));
            }
        }
        // Try-with-resources has closed the writer by this point, so the file is complete before
        // its path is handed to a job.
        return f.getPath();
    }

    /** The rows of one SequenceFile in file order, or of all part-* files of a folder, sorted. */
    public static List<String> read(String path) throws Exception {
        List<String> rows = new ArrayList<String>();
        File f = new File(path);
        // A folder is read by recursing into each part-* file; other entries such as _SUCCESS are
        // skipped.
        if (f.isDirectory()) {
            for (File part : f.listFiles()) {
                if (part.getName().startsWith("part-")) {
                    rows.addAll(read(part.getPath()));
                }
            }
            // The sort is by string, because listFiles gives no order; string order puts
            // 1:0:1:22,31 before 1:0:1:5,6, and the expected lists follow it.
            Collections.sort(rows);
            return rows;
        }
        try (SequenceFile.Reader r = new SequenceFile.Reader(new Configuration(), SequenceFile.Reader.file(new Path(path)))) {
            // One key object and one value object are reused for every record; next refills them
            // in place, so each row string is built before the next call.
            MatrixPartRowKey k = new MatrixPartRowKey();
            MatrixPartRowEntries v = new MatrixPartRowEntries();
            while (r.next(k, v)) {
                // Square brackets and spaces are removed from the string of entries, so a form
                // such as [4, 6] yields 4,6, the notation write accepts.
                rows.add(k.row_index + ":" + k.start_column_index + ":" + k.end_column_index + ":"
                        + v.entries.toString().replaceAll("[\\[\\] ]", ""));
            }
        }
        return rows;
    }

    /** The ten `-Dname=value` resource keys a demo reads under the prefix ("1" or "1agg"), as properties lines. */
    public static List<String> resources(String p) {
        List<String> lines = new ArrayList<String>();
        // Only the tenth key depends on the prefix: a prefix ending in agg gets dblocksize, any
        // other gets dreduceoutputblocksize, and both map to the dfs.blocksize option.
        String[] keys = { "diosortmb", "dredinputbuffer", "dredslowstart", "dmapheap", "dredheap", "dmapcpu",
                "dmapmemory", "dreducecpu", "dreducememory", p.endsWith("agg") ? "dblocksize" : "dreduceoutputblocksize" };
        // Matched to keys by index, so both arrays must keep the same length and order.
        String[] opts = { "mapreduce.task.io.sort.mb=10", "mapreduce.reduce.input.buffer.percent=0.0",
                "mapreduce.job.reduce.slowstart.completedmaps=1.0", "mapreduce.map.java.opts=-Xmx256m",
                "mapreduce.reduce.java.opts=-Xmx256m", "mapreduce.map.cpu.vcores=1", "mapreduce.map.memory.mb=512",
                "mapreduce.reduce.cpu.vcores=1", "mapreduce.reduce.memory.mb=512", "dfs.blocksize=134217728" };
        for (int i = 0; i < keys.length; i++) {
            // For p = 1agg and the first key this yields
            // 1aggdiosortmb=-Dmapreduce.task.io.sort.mb=10.
            lines.add(p + keys[i] + "=-D" + opts[i]);
        }
        return lines;
    }

    /**
     * A pair demo's properties file: in1 · in2ᵀ into dir/prod, summed into dir/agg; sizes give 1matrixsize0..2
     * (or, with sizeKey "blocksize", 1blocksize0..2), blocks give 1numblocks0..2.
     */
    public static String pairDemo(File dir, String in1, String in2, String sizeKey, int[] sizes, int[] blocks,
            int numLimit) throws Exception {
        List<String> lines = new ArrayList<String>();
        lines.add("1input1=" + in1);
        lines.add("1input2=" + in2);
        lines.add("1output=" + dir + "/prod");
        lines.add("1aggoutput=" + dir + "/agg");
        // sizes and blocks need at least three elements; index 0 is the rows of in1, 1 the shared
        // inner length and 2 the rows of in2, so {2,4,2} fits a 2x4 A and a 2x4 Bᵀ.
        for (int i = 0; i < 3; i++) {
            lines.add("1" + sizeKey + i + "=" + sizes[i]);
            lines.add("1numblocks" + i + "=" + blocks[i]);
        }
        // nline 1, two product reducers and one aggregate reducer are fixed for every caller; only
        // numLimit varies.
        lines.add("1nline=1");
        lines.add("1numLimitPerEmit=" + numLimit);
        lines.add("1numReduceTasks=2");
        lines.add("1aggNumReduceTasks=1");
        // Resource lines go under both prefixes: 1 for the product job and 1agg for the aggregate.
        lines.addAll(resources("1"));
        lines.addAll(resources("1agg"));
        return LocalFiles.write(dir, "pair.properties", lines.toArray(new String[0]));
    }
}

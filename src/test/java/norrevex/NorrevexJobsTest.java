/*
 * Runs the norrevex cost-study jobs on a 4x4 A and a transposed 4x4 B. Each job keeps the data
 * flow of block multiplication but drops some or all of its work. Tests either pass the twelve
 * arguments of mainArgs straight to a job, or write a properties file and run a two-job demo
 * through runDemo, which also asserts that both output folders hold _SUCCESS. Outputs are compared
 * with zeroRows: 2 copies when each inner block's partial is written, 1 when an aggregate has
 * merged them, or an empty list for variants that write nothing.
 */
package norrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

/** The cost-study variants on 4x4 matrices, block size 2 (2 blocks a dimension). */
public class NorrevexJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fourteen keys: eight for the multiply job and six with the agg prefix for the aggregate.
     */
    private static final String[] RESOURCE_KEYS = { "dmapheap", "diosortmb", "dredheap", "dredinputbuffer", "dmapcpu",
            "dmapmemory", "dreducecpu", "dreducememory", "aggdmapheap", "aggdredheap", "aggdmapcpu", "aggdmapmemory",
            "aggdreducecpu", "aggdreducememory" };

    /** Writes A (1..16) and B (stored transposed, 2*identity): a real multiply would give nonzero numbers. */
    private String[] inputs() throws Exception {
        File dir = tmp.getRoot();
        return new String[] {
                LocalFiles.write(dir, "A/a.txt", "0:0:3:1,2,3,4", "1:0:3:5,6,7,8", "2:0:3:9,10,11,12", "3:0:3:13,14,15,16"),
                LocalFiles.write(dir, "B/b.txt", "0:0:3:2,0,0,0", "1:0:3:0,2,0,0", "2:0:3:0,0,2,0", "3:0:3:0,0,0,2") };
    }

    /** Every product row piece of a 2x2 block, all zeros, each written `copies` times, sorted. */
    private static List<String> zeroRows(int copies) {
        List<String> rows = new ArrayList<String>();
        // Each of rows 0..3 has column pieces 0:1 and 2:3, so copies = 1 gives 8 lines and copies
        // = 2 gives 16.
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < copies; c++) {
                // Key, tab, values: the text form that LocalFiles.readParts gives back.
                rows.add(r + ":0:1\t0,0");
                rows.add(r + ":2:3\t0,0");
            }
        }
        // Sorting puts copies side by side, e.g. 0:0:1 twice before 0:2:3, matching the order of
        // the lines read back.
        Collections.sort(rows);
        return rows;
    }

    private static void assertSucceeded(String out) {
        // A Hadoop job writes _SUCCESS into its output folder when it commits; the message names
        // the folder that lacks it.
        assertTrue(out + " has no _SUCCESS", new File(out, "_SUCCESS").exists());
    }

    private String[] mainArgs(String out) throws Exception {
        String[] in = inputs();
        // In order: in1, in2, out, block sizes 2,2,2, block counts 2,2,2, nline 2, numLimit 1 and
        // 2 reduce tasks.
        return new String[] { in[0], in[1], out, "2", "2", "2", "2", "2", "2", "2", "1", "2" };
    }

    @Test
    public void onlyInfrastructureShufflesAndWritesNothing() throws Exception {
        String out = tmp.getRoot() + "/out";
        OnlyInfrNLineLimit.main(mainArgs(out));
        assertSucceeded(out);
        // part-r-00001 exists although every file is empty, so the second reducer ran and
        // committed.
        assertTrue(new File(out, "part-r-00001").exists());
        assertEquals(Collections.emptyList(), LocalFiles.readParts(out));
    }

    @Test
    public void multiplyOnlyLocalWritesZeroBlocks() throws Exception {
        String out = tmp.getRoot() + "/out";
        MultiplyOnlyLocalNLineLimit.main(mainArgs(out));
        assertSucceeded(out);
        // one partial block per (i, k, j): each product row piece once for k = 0 and once for k = 1
        assertEquals(zeroRows(2), LocalFiles.readParts(out));
    }

    /** Writes the properties file, runs the demo and checks both jobs succeeded; returns {output, aggoutput}. */
    private String[] runDemo(String demo) throws Exception {
        String[] in = inputs();
        File dir = tmp.getRoot();
        String out = dir + "/mult", agg = dir + "/agg";
        List<String> p = new ArrayList<String>();
        // Name and value pairs, read two at a time below; each name gets the 1 prefix, e.g.
        // 1blocksize0=2.
        String[] keys = { "input1", in[0], "input2", in[1], "output", out, "aggoutput", agg, "blocksize0", "2",
                "blocksize1", "2", "blocksize2", "2", "numblocks0", "2", "numblocks1", "2", "numblocks2", "2", "nline",
                "2", "numLimitPerEmit", "2", "numReduceTasks", "2", "aggNumReduceTasks", "1" };
        for (int i = 0; i < keys.length; i += 2) {
            p.add("1" + keys[i] + "=" + keys[i + 1]);
        }
        for (String k : RESOURCE_KEYS) {
            // diosortmb gets a real option that sets the sort buffer to 10 MB; the other keys get
            // options named after themselves.
            p.add("1" + k + (k.equals("diosortmb") ? "=-Dmapreduce.task.io.sort.mb=10" : "=-Dnorrevex.test." + k + "=1"));
        }
        String props = LocalFiles.write(dir, "demo.properties", p.toArray(new String[0]));
        String[] args = { props };
        // Any name other than the three checked here runs DemoMultiplyDoubleOnlyLocal.
        if (demo.equals("NoCalculation")) {
            DemoPairMatricesNoCalculation.main(args);
        } else if (demo.equals("Infr")) {
            DemoPairMatricesInfr.main(args);
        } else if (demo.equals("OnlyLocal")) {
            DemoMultiplyOnlyLocal.main(args);
        } else {
            DemoMultiplyDoubleOnlyLocal.main(args);
        }
        assertSucceeded(out);
        assertSucceeded(agg);
        return new String[] { out, agg };
    }

    @Test
    public void demoNoCalculationParsesBlocksAndWritesZeros() throws Exception {
        String[] out = runDemo("NoCalculation");
        // The multiply output keeps both inner-block partials of each piece, so each line comes
        // twice.
        assertEquals(zeroRows(2), LocalFiles.readParts(out[0]));
        // the aggregate writes each key once, all zeros
        assertEquals(zeroRows(1), LocalFiles.readParts(out[1]));
    }

    @Test
    public void demoMultiplyOnlyLocalWritesZeros() throws Exception {
        String[] out = runDemo("OnlyLocal");
        assertEquals(zeroRows(2), LocalFiles.readParts(out[0]));
        assertEquals(zeroRows(1), LocalFiles.readParts(out[1]));
    }

    @Test
    public void demoInfrastructureWritesNothing() throws Exception {
        String[] out = runDemo("Infr");
        // The infrastructure-only demo leaves both folders empty, yet both jobs committed, as
        // runDemo checked.
        assertEquals(Collections.emptyList(), LocalFiles.readParts(out[0]));
        assertEquals(Collections.emptyList(), LocalFiles.readParts(out[1]));
    }

    @Test
    public void demoMultiplyDoubleOnlyLocalWritesNothing() throws Exception {
        String[] out = runDemo("DoubleOnlyLocal");
        // Both folders are empty here too, although both jobs succeeded.
        assertEquals(Collections.emptyList(), LocalFiles.readParts(out[0]));
        assertEquals(Collections.emptyList(), LocalFiles.readParts(out[1]));
    }
}

/*
 * Drives the demo programs that read every job setting from a Properties file. Each product i is
 * described by keys prefixed with i, and the test stores those keys into a fresh temporary file
 * before calling main. Matrices are 4x4 with values 1 to 3, and products are computed in plain
 * Java as a·bᵀ. rows() turns a product into the lines expected in an aggregate folder. Chained
 * plans pass one product's aggregate folder as an input of the next, so the bushy and left-deep
 * tests check only the last folder.
 */
package densematrix.demo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

/** The properties-file demos, each on 4x4 matrices in 2x2 blocks (a multiply computes in1 · in2ᵀ). */
public class DemoPlansTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // resource keys (each also with "agg" in front) and the one whole -D option each one holds
    private static final String[] RESOURCES = { "djavaheap", "mapreduce.map.java.opts=-Xmx256m",
            "dmapheap", "mapreduce.map.java.opts=-Xmx256m", "dredheap", "mapreduce.reduce.java.opts=-Xmx256m",
            "diosortmb", "mapreduce.task.io.sort.mb=10", "dredinputbuffer", "mapreduce.reduce.input.buffer.percent=0.0",
            "dredslowstart", "mapreduce.job.reduce.slowstart.completedmaps=1.0",
            "dmapcpu", "mapreduce.map.cpu.vcores=1", "dmapmemory", "mapreduce.map.memory.mb=512",
            "dreducecpu", "mapreduce.reduce.cpu.vcores=1", "dreducememory", "mapreduce.reduce.memory.mb=512",
            "dreduceoutputblocksize", "dfs.blocksize=1048576", "dblocksize", "dfs.blocksize=1048576" };

    /**
     * JUnit builds a new instance for each test method, so the keys set here never carry over
     * between tests.
     */
    private final Properties prop = new Properties();

    /** Matrix k, values 1..3. */
    private static int[][] m(int k) {
        int[][] m = new int[4][4];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                // The row offset and the k-dependent column step make each matrix differ while
                // values stay in 1..3; for k = 1, row 0 is 2,3,1,2.
                m[r][c] = 1 + (r + k * c + k) % 3;
            }
        }
        return m;
    }

    /** a · bᵀ */
    private static int[][] times(int[][] a, int[][] b) {
        int[][] p = new int[4][4];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                for (int k = 0; k < 4; k++) {
                    // b is read by row, so b[c] acts as column c of the right factor, as the jobs
                    // treat their second input.
                    p[r][c] += a[r][k] * b[c][k];
                }
            }
        }
        return p;
    }

    /** Writes matrix k as rows r:0:3:v,v,v,v and returns its path. */
    private String write(int k) throws Exception {
        String[] lines = new String[4];
        for (int r = 0; r < 4; r++) {
            int[] v = m(k)[r];
            lines[r] = r + ":0:3:" + v[0] + "," + v[1] + "," + v[2] + "," + v[3];
        }
        return LocalFiles.write(tmp.getRoot(), "M" + k, lines);
    }

    /** The aggregate's lines for product p: one per row and column block. */
    private static List<String> rows(int[][] p) {
        List<String> lines = new ArrayList<String>();
        for (int r = 0; r < 4; r++) {
            // Two column blocks of width 2 per row; since all indices are single digits, this
            // order equals sorted order.
            lines.add(r + ":0:1\t" + p[r][0] + "," + p[r][1]);
            lines.add(r + ":2:3\t" + p[r][2] + "," + p[r][3]);
        }
        return lines;
    }

    /** Sets every key of product i (in1 · in2ᵀ) and returns its aggregate output folder. */
    private String product(int i, String in1, String in2, int numLimit) {
        // out receives the multiply's partial products; agg is what later products and the
        // assertions read.
        String out = tmp.getRoot() + "/p" + i, agg = tmp.getRoot() + "/a" + i;
        set(i, "input1", in1, "input2", in2, "output", out, "aggoutput", agg, "blocksize0", "2", "blocksize1", "2",
                "blocksize2", "2", "numblocks0", "2", "numblocks1", "2", "numblocks2", "2", "nline", "2",
                "numLimitPerEmit", "" + numLimit, "numReduceTasks", "3", "aggNumReduceTasks", "2");
        // Each resource option is set twice, once for the multiply job and once under an agg
        // prefix for the aggregate job, each time as a whole -D string such as
        // -Dmapreduce.task.io.sort.mb=10.
        for (int k = 0; k < RESOURCES.length; k += 2) {
            set(i, RESOURCES[k], "-D" + RESOURCES[k + 1], "agg" + RESOURCES[k], "-D" + RESOURCES[k + 1]);
        }
        return agg;
    }

    private void set(int i, String... kv) {
        for (int k = 0; k < kv.length; k += 2) {
            // Keys become, for example, 1input1 or 3aggdjavaheap.
            prop.setProperty(i + kv[k], kv[k + 1]);
        }
    }

    private String propertiesFile() throws Exception {
        // Each call writes a new file, so a call made after changing a key picks up the change.
        File f = tmp.newFile();
        try (Writer w = new FileWriter(f)) {
            prop.store(w, null);
        }
        return f.getPath();
    }

    @Test
    public void pairProductSendsRowsInPiecesOfNumLimit() throws Exception {
        String agg = product(1, write(1), write(2), 1);
        DemoPairMatrixProduct.main(new String[] { propertiesFile() });
        assertEquals(rows(times(m(1), m(2))), LocalFiles.readParts(agg));
    }

    @Test
    public void timedPairProductThenTimedAggregateAlone() throws Exception {
        String agg = product(1, write(3), write(4), 2);
        TimedPairMatrixProduct.main(new String[] { propertiesFile() });
        assertEquals(rows(times(m(3), m(4))), LocalFiles.readParts(agg));

        // DemoTimedMatrixAggregate sums 1output again, into another 1aggoutput
        prop.setProperty("1aggoutput", tmp.getRoot() + "/again");
        DemoTimedMatrixAggregate.main(new String[] { propertiesFile() });
        assertEquals(rows(times(m(3), m(4))), LocalFiles.readParts(tmp.getRoot() + "/again"));
    }

    @Test
    public void bushyPlanMultipliesEightMatricesInThreeLevels() throws Exception {
        String[] a = new String[8];
        for (int i = 1; i <= 4; i++) {
            // a[i] holds the aggregate folder of product i; index 0 is unused.
            a[i] = product(i, write(2 * i - 1), write(2 * i), 2);
        }
        a[5] = product(5, a[1], a[2], 2);
        a[6] = product(6, a[3], a[4], 2);
        a[7] = product(7, a[5], a[6], 2);
        DemoBushyPlan.main(new String[] { propertiesFile() });
        // The expected value applies the same a·bᵀ rule at each level, so the transposes combine
        // exactly as the jobs compute them.
        int[][] left = times(times(m(1), m(2)), times(m(3), m(4)));
        int[][] right = times(times(m(5), m(6)), times(m(7), m(8)));
        assertEquals(rows(times(left, right)), LocalFiles.readParts(a[7]));
    }

    @Test
    public void leftDeepTreeChainsSevenProducts() throws Exception {
        String a = product(1, write(1), write(2), 2);
        int[][] p = times(m(1), m(2));
        for (int i = 2; i <= 7; i++) {
            // Each step multiplies the previous aggregate by the next raw matrix, so a ends as
            // product 7's aggregate folder.
            a = product(i, a, write(i + 1), 2);
            p = times(p, m(i + 1));
        }
        DemoLeftDeepTree.main(new String[] { propertiesFile() });
        assertEquals(rows(p), LocalFiles.readParts(a));
    }
}

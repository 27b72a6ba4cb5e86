/*
 * Runs each dense text multiply job and the two pair-product demos on the same 4x4 matrices in 2x2
 * blocks, and compares their part files with products computed in plain Java. Matrices are written
 * as whole rows, and the second input holds B transposed, so every job computes A·BTᵀ. expected()
 * builds the sorted lines for either the per-inner-block partial products a multiply writes or the
 * summed product an aggregate writes, so one helper covers both stages.
 */
package densematrix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

/** The single dense text jobs and the pair demos on 4x4 matrices with block size 2. */
public class BlockMatrixMultiplyJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final int[][] A = { { 1, 2, 3, 4 }, { 5, 6, 7, 8 }, { 1, 0, 2, 1 }, { 3, 1, 0, 2 } };
    static final int[][] BT = { { 1, 1, 0, 2 }, { 0, 3, 1, 1 }, { 2, 0, 1, 0 }, { 1, 2, 3, 1 } }; // one line per column of B

    /** Writes m as full rows i:0:n-1:v,... and returns the path. */
    static String write(File dir, String name, int[][] m) throws Exception {
        String[] lines = new String[m.length];
        for (int i = 0; i < m.length; i++) {
            // Row i is written whole, for example A's first row as 0:0:3:1,2,3,4.
            StringBuilder r = new StringBuilder(i + ":0:" + (m[i].length - 1) + ":");
            for (int j = 0; j < m[i].length; j++) {
                r.append(j == 0 ? "" : ",").append(m[i][j]);
            }
            lines[i] = r.toString();
        }
        return LocalFiles.write(dir, name, lines);
    }

    /**
     * Expected lines of a·btᵀ: row:startCol:endCol TAB values, one per column block of size bs and per
     * inner block of size innerBs (innerBs = the inner dimension gives the summed product), sorted.
     */
    static List<String> expected(int[][] a, int[][] bt, int bs, int innerBs) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < a.length; i++) {
            // c is the first column of each output block, giving the key i:c:c+bs-1.
            for (int c = 0; c < bt.length; c += bs) {
                // One line per inner slice: with innerBs 2 on 4 columns, each row gets two lines
                // per column block; with innerBs 4 it gets one summed line.
                for (int k0 = 0; k0 < bt[0].length; k0 += innerBs) {
                    String v = "";
                    for (int j = c; j < c + bs; j++) {
                        int sum = 0;
                        for (int k = k0; k < k0 + innerBs; k++) {
                            // bt[j] is column j of B, so this is a dot product over the inner
                            // slice; A row 0 with BT row 0 gives 3 over k 0..1 and 8 over k 2..3,
                            // 11 in total.
                            sum += a[i][k] * bt[j][k];
                        }
                        v += (j == c ? "" : ",") + sum;
                    }
                    lines.add(i + ":" + c + ":" + (c + bs - 1) + "\t" + v);
                }
            }
        }
        // Keys that repeat for different inner slices stay as separate lines; sorting makes the
        // comparison independent of the order in which the part files are read.
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void matrixSynthesizerWritesZeroRows() throws Exception {
        String f = tmp.getRoot() + "/syn";
        // Arguments are the row count, the column count and the output file, so 2 rows of 3 zeros
        // are written.
        MatrixSynthesizer.main(new String[] { "2", "3", f });
        assertEquals(Arrays.asList("0:0:2:0,0,0", "1:0:2:0,0,0"), Files.readAllLines(new File(f).toPath()));
    }

    @Test
    public void blockMatrixMultiplyThenAggregateInBlockForm() throws Exception {
        File d = tmp.getRoot();
        String in1 = write(d, "A", A), in2 = write(d, "B", BT);
        // Block sizes bs0 bs1 bs2 then block counts b0 b1 b2, all 2; because they are equal, a
        // swap of any two would go unnoticed.
        BlockMatrixMultiply.main(new String[] { in1, in2, d + "/prod", "2", "2", "2", "2", "2", "2" });
        // The multiply alone leaves one partial product per inner block, hence innerBs 2.
        assertEquals(expected(A, BT, 2, 2), LocalFiles.readParts(d + "/prod"));
        BlockMatrixAggregate.main(new String[] { d + "/prod", d + "/agg", "2", "2" });
        // The aggregate adds the two partial products of each key, so innerBs 4 spans the whole
        // inner dimension.
        assertEquals(expected(A, BT, 2, 4), LocalFiles.readParts(d + "/agg"));
    }

    @Test
    public void blockMatrixMultiplyNLine() throws Exception {
        File d = tmp.getRoot();
        String in1 = write(d, "A", A), in2 = write(d, "B", BT);
        // The extra trailing argument is nline, 1 here.
        BlockMatrixMultiplyNLine.main(new String[] { in1, in2, d + "/prod", "2", "2", "2", "2", "2", "2", "1" });
        assertEquals(expected(A, BT, 2, 2), LocalFiles.readParts(d + "/prod"));
    }

    @Test
    public void blockMatrixMultiplyNLineLimitSplitsRows() throws Exception {
        File d = tmp.getRoot();
        String in1 = write(d, "A", A), in2 = write(d, "B", BT);
        // NumLimit 1 < block size 2: each block row is sent in pieces of one element; 3 reduce tasks
        BlockMatrixMultiplyNLineLimit.main(new String[] { in1, in2, d + "/prod", "2", "2", "2", "2", "2", "2", "2", "1", "3" });
        assertEquals(expected(A, BT, 2, 2), LocalFiles.readParts(d + "/prod"));
        // The last argument fixes the reduce-task count, so exactly three part files appear.
        assertEquals(3, new File(d, "prod").list((dir, n) -> n.startsWith("part-")).length);
    }

    @Test
    public void demoPairProductWithAndWithoutOption() throws Exception {
        File d = tmp.getRoot();
        String in1 = write(d, "A", A), in2 = write(d, "B", BT);
        // The second run adds only a leading -D option, and it must still find the same positional
        // arguments.
        DemoPairProduct.main(new String[] { in1, in2, d + "/p1", "2", "2", "2", "2", "2", "2", "2", d + "/a1" });
        DemoPairProduct.main(new String[] { "-Dmapreduce.job.maps=1", in1, in2, d + "/p2", "2", "2", "2", "2", "2", "2", "2", d + "/a2" });
        assertEquals(expected(A, BT, 2, 4), LocalFiles.readParts(d + "/a1"));
        assertEquals(expected(A, BT, 2, 4), LocalFiles.readParts(d + "/a2"));
    }

    @Test
    public void demoPairProductLimitWithAndWithoutOption() throws Exception {
        File d = tmp.getRoot();
        String in1 = write(d, "A", A), in2 = write(d, "B", BT);
        // 11 arguments reach BlockMatrixMultiplyNLineLimit: blockNum0*blockNum1*blockNum2 reduce tasks
        DemoPairProductLimit.main(new String[] { in1, in2, d + "/p1", "2", "2", "2", "2", "2", "2", "2", "1", d + "/a1" });
        DemoPairProductLimit.main(new String[] { "-Dmapreduce.job.maps=1", in1, in2, d + "/p2", "2", "2", "2", "2", "2", "2", "2", "1", d + "/a2" });
        assertEquals(expected(A, BT, 2, 4), LocalFiles.readParts(d + "/a1"));
        assertEquals(expected(A, BT, 2, 4), LocalFiles.readParts(d + "/a2"));
        // Eight part files, from 2*2*2 block counts, confirm the reduce-task count.
        assertEquals(8, new File(d, "p1").list((dir, n) -> n.startsWith("part-")).length);
    }
}

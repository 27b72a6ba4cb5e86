package densematrix;

import static densematrix.BlockMatrixMultiplyJobsTest.expected;
import static densematrix.BlockMatrixMultiplyJobsTest.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

/** The JobControl plans over 8 small 2x2 matrices; each multiply computes in1·in2ᵀ. */
public class DemoPlansTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Entries lie in 1..3, so no product is trivially zero.
     */
    static int[][] m(int k) {
        return new int[][] { { k % 3 + 1, (k + 1) % 3 + 1 }, { (k + 2) % 3 + 1, k % 2 + 2 } };
    }

    /**
     * Mirrors the jobs, which multiply in1 by the transpose of in2.
     */
    static int[][] mul(int[][] a, int[][] bt) {
        int[][] p = new int[a.length][bt.length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < bt.length; j++)
                for (int k = 0; k < bt[j].length; k++)
                    p[i][j] += a[i][k] * bt[j][k];
        return p;
    }

    /** Writes M1..M8 and returns the 22 paths: 4 x (in1 in2 out agg), then p12 a12 p56 a56 pf af. */
    List<String> bushyPaths(File d) throws Exception {
        List<String> a = new ArrayList<String>();
        for (int k = 1; k <= 8; k += 2) {
            a.addAll(Arrays.asList(write(d, "M" + k, m(k)), write(d, "M" + (k + 1), m(k + 1)), d + "/p" + k, d + "/a" + k));
        }
        a.addAll(Arrays.asList(d + "/p12", d + "/a12", d + "/p56", d + "/a56", d + "/pf", d + "/af"));
        return a;
    }

    List<String> bushyExpected() {
        int[][] left = mul(mul(m(1), m(2)), mul(m(3), m(4)));
        int[][] right = mul(mul(m(5), m(6)), mul(m(7), m(8)));
        // Block size 1 with the inner block equal to the full dimension 2 gives complete sums.
        return expected(left, right, 1, 2);
    }

    @Test
    public void demoBushy1() throws Exception {
        File d = tmp.getRoot();
        List<String> a = bushyPaths(d);
        a.addAll(Arrays.asList("1", "1", "1", "2", "2", "2", "1", "1")); // bs0 bs1 bs2 b0 b1 b2 nline numLimit
        DemoBushy1.main(a.toArray(new String[0]));
        assertEquals(bushyExpected(), LocalFiles.readParts(d + "/af"));
    }

    // bs0..b2 for M1·M2, M12·M34 and the final product; bs3..b5 for the other four; nline numLimit
    static final List<String> BUSHY23 = Arrays.asList("1", "1", "1", "2", "2", "2", "2", "2", "2", "1", "1", "1", "1", "1");

    @Test
    public void demoBushy2() throws Exception {
        File d = tmp.getRoot();
        List<String> a = bushyPaths(d);
        a.addAll(BUSHY23);
        DemoBushy2.main(a.toArray(new String[0]));
        assertEquals(bushyExpected(), LocalFiles.readParts(d + "/af"));
    }

    @Test
    public void demoBushy3() throws Exception {
        File d = tmp.getRoot();
        List<String> a = bushyPaths(d);
        a.addAll(BUSHY23);
        DemoBushy3.main(a.toArray(new String[0]));
        assertEquals(bushyExpected(), LocalFiles.readParts(d + "/af"));
    }

    @Test
    public void demoLeftDeepTree() throws Exception {
        File d = tmp.getRoot();
        // 7 x (in1 in2 out bs0 bs1 bs2 b0 b1 b2 nline agg), in1 of steps 2..7 being the previous agg; then numLimit
        List<String> a = new ArrayList<String>(Arrays.asList(write(d, "M1", m(1))));
        int[][] p = m(1);
        for (int k = 2; k <= 8; k++) {
            // Even steps use block size 1 with 2 blocks and odd steps size 2 with 1 block; both
            // cover 2x2.
            String bs = k % 2 == 0 ? "1" : "2", b = k % 2 == 0 ? "2" : "1";
            // Step 1 reads M1. Every later step reads the previous step's aggregate gN.
            if (k > 2) {
                a.add(d + "/g" + (k - 2));
            }
            a.addAll(Arrays.asList(write(d, "M" + k, m(k)), d + "/l" + k, bs, bs, bs, b, b, b, "1"));
            // p stops at M7 because M8 enters as the transposed argument of expected.
            if (k < 8) {
                p = mul(p, m(k));
            }
        }
        a.addAll(Arrays.asList(d + "/g7", "1"));
        // 72 = 7 steps x 10 (in1 through nline) + g7 + numLimit. Each gN doubles as the next
        // step's in1.
        assertEquals(72, a.size());
        DemoLeftDeepTree.main(a.toArray(new String[0]));
        assertEquals(expected(p, m(8), 1, 2), LocalFiles.readParts(d + "/g7"));
    }
}

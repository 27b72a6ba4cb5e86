/*
 * Checks the dense pair product on a 2x4 A and a stored transposed B. Both split the inner length
 * into two blocks, so each output row gets one partial product per inner block. The demo test
 * checks the partials and their sum, and the text job test checks the same partials written as
 * tab-separated text.
 */
package matrixmultiplication.dense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

public class ProductTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // A = [1 2 3 4; 5 6 7 8], in2 = Bᵀ = [1 0 2 1; 0 1 1 3]: A·B = [11 17; 27 37]
    private static final String[] A = { "0:0:3:1,2,3,4", "1:0:3:5,6,7,8" };
    /**
     * Each in2 row is a column of B, so a product cell is the dot product of an A row and an in2
     * row.
     */
    private static final String[] BT = { "0:0:3:1,0,2,1", "1:0:3:0,1,1,3" };

    @Test
    public void demoPairMatrixProductMultipliesAndSums() throws Exception {
        File dir = tmp.getRoot();
        // Sizes {2,4,2} with blocks {2,2,1} give two row blocks of one row, two inner blocks of 2
        // and one block holding both in2 rows.
        String props = DenseFiles.pairDemo(dir, DenseFiles.write(dir, "a", A), DenseFiles.write(dir, "bt", BT),
                "matrixsize", new int[] { 2, 4, 2 }, new int[] { 2, 2, 1 }, 1000);
        DemoPairMatrixProduct.main(new String[] { props });
        // one partial product per column block of A
        assertEquals(Arrays.asList("0:0:1:1,2", "0:0:1:10,15", "1:0:1:22,31", "1:0:1:5,6"),
                DenseFiles.read(dir + "/prod"));
        // Row 0: inner block 0 gives 1·1+2·0 = 1 and 1·0+2·1 = 2, block 1 gives 3·2+4·1 = 10 and
        // 3·1+4·3 = 15, which sum to 11,17.
        assertEquals(Arrays.asList("0:0:1:11,17", "1:0:1:27,37"), DenseFiles.read(dir + "/agg"));
    }

    @Test
    public void blockBasedMMtextWritesPartialProductsAsText() throws Exception {
        File dir = tmp.getRoot();
        // <in1> <in2> <out> <bs0> <bs1> <bs2> <b0> <b1> <b2> <nline> <numLimit> <num-of-reduce-tasks>
        assertTrue(BlockBasedMMtext.generateControlledJob(new String[] { LocalFiles.write(dir, "a.txt", A),
                LocalFiles.write(dir, "bt.txt", BT), dir + "/out", "1", "2", "2", "2", "2", "1", "1", "10", "2" })
                .getJob().waitForCompletion(false));
        // Block sizes 1,2,2 with counts 2,2,1 split the matrices as the demo does, so the partials
        // match; each line here is key, tab, values.
        assertEquals(Arrays.asList("0:0:1\t1,2", "0:0:1\t10,15", "1:0:1\t22,31", "1:0:1\t5,6"),
                LocalFiles.readParts(dir + "/out"));
    }
}

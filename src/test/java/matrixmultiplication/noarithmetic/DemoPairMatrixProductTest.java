/*
 * Runs the no-arithmetic pair demo on a 3x2 A and a one-row Bᵀ, and checks that the aggregate
 * holds one zero cell for each row of the 3x1 product.
 */
package matrixmultiplication.noarithmetic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import matrixmultiplication.dense.DenseFiles;

public class DemoPairMatrixProductTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheZeroProductOfTheRightShape() throws Exception {
        File dir = tmp.getRoot();
        String a = DenseFiles.write(dir, "a", "0:0:1:1,2", "1:0:1:3,4", "2:0:1:5,6");
        String bt = DenseFiles.write(dir, "bt", "0:0:1:7,8");
        // Blocks {3,1,1} put each A row in its own block; a real product would give 1·7+2·8 = 23
        // in row 0.
        DemoPairMatrixProduct.main(new String[] {
                DenseFiles.pairDemo(dir, a, bt, "matrixsize", new int[] { 3, 2, 1 }, new int[] { 3, 1, 1 }, 1000) });
        assertEquals(Arrays.asList("0:0:0:0", "1:0:0:0", "2:0:0:0"), DenseFiles.read(dir + "/agg"));
    }
}

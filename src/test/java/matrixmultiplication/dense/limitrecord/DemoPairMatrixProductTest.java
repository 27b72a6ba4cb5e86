/*
 * Runs the record-limited dense pair demo, configured by block sizes instead of matrix sizes, with
 * a limit of one entry per record. Checks only the summed product.
 */
package matrixmultiplication.dense.limitrecord;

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
    public void multipliesInSubVectorsAndSums() throws Exception {
        File dir = tmp.getRoot();
        // A = [2 0 1 3; 1 1 1 1], in2 = Bᵀ = [1 2 3 4; 0 1 0 1]: A·B = [17 3; 10 2]
        String a = DenseFiles.write(dir, "a", "0:0:3:2,0,1,3", "1:0:3:1,1,1,1");
        String bt = DenseFiles.write(dir, "bt", "0:0:3:1,2,3,4", "1:0:3:0,1,0,1");
        // block sizes 1x2x2 in 2x2x1 blocks; vector length 1 divides blocksize1
        DemoPairMatrixProduct.main(new String[] {
                DenseFiles.pairDemo(dir, a, bt, "blocksize", new int[] { 1, 2, 2 }, new int[] { 2, 2, 1 }, 1) });
        // Cell (0,0) is 2·1+0·2 = 2 from inner block 0..1 plus 1·3+3·4 = 15 from block 2..3, which
        // gives 17.
        assertEquals(Arrays.asList("0:0:1:17,3", "1:0:1:10,2"), DenseFiles.read(dir + "/agg"));
    }
}

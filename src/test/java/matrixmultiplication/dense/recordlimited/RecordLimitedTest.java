/*
 * Tests the record-limited dense aggregate and pair demo on inputs where keys repeat across files
 * in any order, a matrix row comes in pieces, and the last block in a dimension is shorter than
 * the others.
 */
package matrixmultiplication.dense.recordlimited;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import matrixmultiplication.dense.DenseFiles;

public class RecordLimitedTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void blockMatrixAggregateSumsEqualKeys() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "in").mkdir();
        // Both keys recur in the second file in reverse order, so the sum cannot depend on record
        // order.
        DenseFiles.write(dir, "in/part-r-00000", "0:0:2:1,2,3", "1:0:2:4,5,6");
        DenseFiles.write(dir, "in/part-r-00001", "1:0:2:1,1,1", "0:0:2:-1,0,9");
        BlockMatrixAggregate.main(new String[] { dir + "/in", dir + "/out", "2" });
        // 0:0:2 is 1-1, 2+0, 3+9 = 0,2,12 and 1:0:2 is 4+1, 5+1, 6+1 = 5,6,7.
        assertEquals(Arrays.asList("0:0:2:0,2,12", "1:0:2:5,6,7"), DenseFiles.read(dir + "/out"));
    }

    @Test
    public void demoPairMatrixProductHandlesShorterLastBlocksAndRowPieces() throws Exception {
        File dir = tmp.getRoot();
        // A = [1 2 3; 4 5 6; 7 8 9] (row 0 in two pieces), in2 = Bᵀ = [1 0 1; 2 1 0]; 2x2x2 blocks of sizes 2+1
        String a = DenseFiles.write(dir, "a", "0:0:1:1,2", "0:2:2:3", "1:0:2:4,5,6", "2:0:2:7,8,9");
        String bt = DenseFiles.write(dir, "bt", "0:0:2:1,0,1", "1:0:2:2,1,0");
        DemoPairMatrixProduct.main(new String[] {
                DenseFiles.pairDemo(dir, a, bt, "matrixsize", new int[] { 3, 3, 2 }, new int[] { 2, 2, 2 }, 1000) });
        // Two output columns in two blocks give one key per column; row 1 is 4·1+5·0+6·1 = 10 and
        // 4·2+5·1+6·0 = 13.
        assertEquals(Arrays.asList("0:0:0:4", "0:1:1:4", "1:0:0:10", "1:1:1:13", "2:0:0:16", "2:1:1:22"),
                DenseFiles.read(dir + "/agg"));
    }
}

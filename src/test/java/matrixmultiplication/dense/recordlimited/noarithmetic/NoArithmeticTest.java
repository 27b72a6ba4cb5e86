/*
 * Tests the no-arithmetic record-limited dense jobs. The aggregate still sums equal keys, while
 * the product job moves rows through the shuffle but writes zeros where products would be. The
 * MAP_OUTPUT_RECORDS counter confirms how rows are cut into records, and the zero outputs are
 * checked for their keys and shape.
 */
package matrixmultiplication.dense.recordlimited.noarithmetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import matrixmultiplication.dense.DenseFiles;

public class NoArithmeticTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void blockMatrixAggregateSumsEqualKeys() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "in").mkdir();
        // Key 3:1:2 appears in both files and 0:0:0 only in the first; one reducer is used.
        DenseFiles.write(dir, "in/part-r-00000", "3:1:2:2,3", "0:0:0:8");
        DenseFiles.write(dir, "in/part-r-00001", "3:1:2:10,-3");
        BlockMatrixAggregate.main(new String[] { dir + "/in", dir + "/out", "1" });
        // 3:1:2 gives 2+10, 3-3 = 12,0, and 0:0:0 passes through as 8.
        assertEquals(Arrays.asList("0:0:0:8", "3:1:2:12,0"), DenseFiles.read(dir + "/out"));
    }

    @Test
    public void blockBasedMMSendsRowsInRecordsOfAtMostNumLimitEntries() throws Exception {
        File dir = tmp.getRoot();
        String a = DenseFiles.write(dir, "a", "0:0:3:1,2,3,4");
        String bt = DenseFiles.write(dir, "bt", "0:0:3:1,1,1,1");
        Job job = BlockBasedMM.generateControlledJob(
                new String[] { a, bt, dir + "/prod", "1", "4", "1", "1", "1", "1", "1", "3", "1" }).getJob();
        assertTrue(job.waitForCompletion(false));
        // numLimit 3: each row of 4 goes in two records, of 3 and 1 entries
        assertEquals(4, job.getCounters().findCounter(TaskCounter.MAP_OUTPUT_RECORDS).getValue());
        // A real multiply would give 1+2+3+4 = 10; the single cell is 0.
        assertEquals(Arrays.asList("0:0:0:0"), DenseFiles.read(dir + "/prod"));
    }

    @Test
    public void demoPairMatrixProductWritesTheZeroProductOfTheRightShape() throws Exception {
        File dir = tmp.getRoot();
        String a = DenseFiles.write(dir, "a", "0:0:3:1,2,3,4", "1:0:3:5,6,7,8");
        String bt = DenseFiles.write(dir, "bt", "0:0:3:1,1,1,1", "1:0:3:2,2,2,2", "2:0:3:3,3,3,3");
        // Sizes {2,4,3}: two A rows times three in2 rows, so each output row covers columns 0..2
        // with three zeros.
        DemoPairMatrixProduct.main(new String[] {
                DenseFiles.pairDemo(dir, a, bt, "matrixsize", new int[] { 2, 4, 3 }, new int[] { 2, 2, 1 }, 1000) });
        assertEquals(Arrays.asList("0:0:2:0,0,0", "1:0:2:0,0,0"), DenseFiles.read(dir + "/agg"));
    }
}

/*
 * Runs BlockMatrixAggregate on two part files whose lines share keys, and checks that values with
 * the same row:startCol:endCol key are added element by element. It runs once through main with a
 * -D option and four arguments, and once through generateControlledJob with three.
 */
package densematrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

public class BlockMatrixAggregateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sumsPartialRowsInBothArgumentForms() throws Exception {
        File dir = tmp.getRoot();
        LocalFiles.write(dir, "in/part-r-00000", "0:0:1\t1,2", "1:2:3\t5,6");
        LocalFiles.write(dir, "in/part-r-00001", "0:0:1\t3,4", "1:2:3\t-1,10");
        String in = dir + "/in";

        // <in> <out> <blockNum0> <blockNum2>: one reduce task for each product block
        BlockMatrixAggregate.main(new String[] { "-Dmapreduce.job.maps=1", in, dir + "/blocks", "2", "3" });
        // Element-wise sums: 1,2 + 3,4 = 4,6 and 5,6 + -1,10 = 4,16.
        assertEquals(Arrays.asList("0:0:1\t4,6", "1:2:3\t4,16"), LocalFiles.readParts(dir + "/blocks"));
        // 2 times 3 gives six part files even though only two keys exist, so four of them are
        // empty.
        assertEquals(6, new File(dir, "blocks").list((d, n) -> n.startsWith("part-")).length);

        // <in> <out> <num-of-reduce-tasks>
        assertTrue(BlockMatrixAggregate.generateControlledJob(new String[] { in, dir + "/one", "1" })
                .getJob().waitForCompletion(false));
        assertEquals(Arrays.asList("0:0:1\t4,6", "1:2:3\t4,16"), LocalFiles.readParts(dir + "/one"));
    }
}

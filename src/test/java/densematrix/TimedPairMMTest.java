package densematrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

/** TimedPairMMnlineLimit and its two _bak_ variants, each run through generateControlledJob, then aggregated. */
public class TimedPairMMTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    interface JobMaker {
        ControlledJob generate(String[] args) throws Exception;
    }

    // A = rows 1,2,3,4 / 5,6,7,8 / 1,0,2,0 / 0,1,0,3; Bᵀ, one line per column of B
    private static final String[] BT = { "0:0:3:1,0,0,1", "1:0:3:2,1,0,0", "2:0:3:0,1,1,0", "3:0:3:1,1,1,1" };
    // A · B, by hand, in 2x2 blocks
    private static final List<String> PRODUCT = Arrays.asList("0:0:1\t5,4", "0:2:3\t5,10", "1:0:1\t13,16",
            "1:2:3\t13,26", "2:0:1\t1,2", "2:2:3\t2,3", "3:0:1\t3,1", "3:2:3\t1,4");
    // A with its rows in pieces that do not start on a block boundary
    private static final String[] A_PIECES = { "0:0:2:1,2,3", "0:3:3:4", "1:0:0:5", "1:1:3:6,7,8", "2:0:3:1,0,2,0",
            "3:0:3:0,1,0,3" };

    /** Multiplies A · B in 2x2 blocks (NumLimit 1: one element a piece), sums with the aggregate, returns the sum. */
    private List<String> run(JobMaker multiply, JobMaker aggregate, String... a) throws Exception {
        String dir = tmp.getRoot().getPath();
        String in1 = LocalFiles.write(tmp.getRoot(), "A", a), in2 = LocalFiles.write(tmp.getRoot(), "Bt", BT);
        // Nine numbers: six block sizes and counts, nline 3, NumLimit 1, 3 reduce tasks.
        assertTrue(multiply.generate(new String[] { "-Dmapreduce.task.io.sort.mb=10", in1, in2, dir + "/prod",
                "2", "2", "2", "2", "2", "2", "3", "1", "3" }).getJob().waitForCompletion(false));
        // Sums the partial blocks into complete ones with 2 reduce tasks.
        assertTrue(aggregate.generate(new String[] { dir + "/prod", dir + "/agg", "2" }).getJob()
                .waitForCompletion(false));
        return LocalFiles.readParts(dir + "/agg");
    }

    @Test
    public void nlineLimitOnWholeRows() throws Exception {
        // Whole rows give the baseline result that the row-piece variants must match.
        assertEquals(PRODUCT, run(TimedPairMMnlineLimit::generateControlledJob,
                BlockMatrixAggregate::generateControlledJob,
                "0:0:3:1,2,3,4", "1:0:3:5,6,7,8", "2:0:3:1,0,2,0", "3:0:3:0,1,0,3"));
    }

    @Test
    public void bakMapOnRowPieces() throws Exception {
        assertEquals(PRODUCT, run(TimedPairMMnlineLimit_bak_map::generateControlledJob,
                TimedMatrixAggregate::generateControlledJob, A_PIECES));
    }

    @Test
    public void bakStrConcatOnRowPieces() throws Exception {
        assertEquals(PRODUCT, run(TimedPairMMnlineLimit_bak_StrConcat::generateControlledJob,
                BlockMatrixAggregate::generateControlledJob, A_PIECES));
    }
}

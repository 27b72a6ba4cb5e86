/*
 * Runs the dense block-aggregation jobs on partial block rows spread over two part files and
 * checks that rows with equal row:startCol:endCol keys are summed entry by entry. Each test builds
 * the same input through partials() and runs one entry point: the plain aggregate, the timed
 * variant, or the demo driven by a properties file. The output folder is then read back as sorted
 * text rows and compared with SUMS.
 */
package matrixmultiplication.dense;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

public class AggregateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The keys are split over two files, so the sum must join records from different inputs; key
     * 2:0:0 appears once and must pass through unchanged. Returns the folder, not a file.
     */
    private String partials() throws Exception {
        new File(tmp.getRoot(), "in").mkdir();
        DenseFiles.write(tmp.getRoot(), "in/part-r-00000", "0:0:1:1,2", "1:2:3:5,6");
        DenseFiles.write(tmp.getRoot(), "in/part-r-00001", "0:0:1:3,4", "1:2:3:-1,10", "2:0:0:7");
        return tmp.getRoot() + "/in";
    }

    /**
     * Worked sums: 0:0:1 is 1+3, 2+4 = 4,6 and 1:2:3 is 5+(-1), 6+10 = 4,16; the list is sorted
     * because DenseFiles.read sorts a folder's rows.
     */
    private static final List<String> SUMS = Arrays.asList("0:0:1:4,6", "1:2:3:4,16", "2:0:0:7");

    @Test
    public void blockMatrixAggregateSumsEqualKeys() throws Exception {
        // The third argument is the reduce task count; with 2 reducers the result can span two
        // part files, which read merges.
        BlockMatrixAggregate.main(new String[] { partials(), tmp.getRoot() + "/out", "2" });
        assertEquals(SUMS, DenseFiles.read(tmp.getRoot() + "/out"));
    }

    @Test
    public void blockMatrixAggregateTakesAnInputPathOfOneName() throws Exception {
        // The job is only built, not run; with the bare input name in, the expected job name is
        // agg-dense-in.
        assertEquals("agg-dense-in", BlockMatrixAggregate.generateControlledJob(
                new String[] { "in", tmp.getRoot() + "/out", "1" }).getJob().getJobName());
    }

    @Test
    public void blockMatrixAggregateTimedSumsEqualKeys() throws Exception {
        BlockMatrixAggregateTimed.main(new String[] { partials(), tmp.getRoot() + "/out", "1" });
        assertEquals(SUMS, DenseFiles.read(tmp.getRoot() + "/out"));
    }

    @Test
    public void demoBlockMatrixAggregateSumsEqualKeys() throws Exception {
        // Resource keys carry the 1agg prefix; 1output names the aggregate's input (the folder of
        // partials) and 1aggoutput its output.
        List<String> props = new ArrayList<String>(DenseFiles.resources("1agg"));
        props.add("1output=" + partials());
        props.add("1aggoutput=" + tmp.getRoot() + "/out");
        props.add("1aggNumReduceTasks=2");
        DemoBlockMatrixAggregate.main(new String[] {
                LocalFiles.write(tmp.getRoot(), "agg.properties", props.toArray(new String[0])) });
        assertEquals(SUMS, DenseFiles.read(tmp.getRoot() + "/out"));
    }
}

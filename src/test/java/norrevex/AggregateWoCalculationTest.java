/*
 * Runs the aggregate-without-calculation job on text input and checks that it writes one all-zero
 * row per distinct key, as long as that key's values.
 */
package norrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

public class AggregateWoCalculationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesOneZeroRowPerKey() throws Exception {
        File dir = tmp.getRoot();
        // Key 0:0:1 repeats with values 1,2 and 3,4; a summing job would give 4,6, but here the
        // row is 0,0.
        LocalFiles.write(dir, "in/part-r-00000", "0:0:1\t1,2", "2:3:5\t5,6,7", "0:0:1\t3,4");
        assertTrue(AggregateWoCalculation.generateControlledJob(new String[] { dir + "/in", dir + "/out", "2" })
                .getJob().waitForCompletion(false));
        assertEquals(Arrays.asList("0:0:1\t0,0", "2:3:5\t0,0,0"), LocalFiles.readParts(dir + "/out"));
    }
}

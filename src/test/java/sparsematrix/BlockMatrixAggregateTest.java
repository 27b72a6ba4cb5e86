package sparsematrix;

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
  public void sumsPartialProductsOfEachEntry() throws Exception {
    File dir = tmp.getRoot();
    LocalFiles.write(dir, "in/part-r-00000", "0\t1\t2", "1\t0\t7", "0\t1\t3");
    LocalFiles.write(dir, "in/part-r-00001", "1\t0\t-2", "0\t0\t4");
    assertTrue(BlockMatrixAggregate.generateControlledJob(
      new String[] { dir + "/in", dir + "/out", "2", "2" }).getJob().waitForCompletion(false));
    assertEquals(Arrays.asList("0\t0\t4", "0\t1\t5", "1\t0\t5"),
      LocalFiles.readParts(dir + "/out"));
  }
}

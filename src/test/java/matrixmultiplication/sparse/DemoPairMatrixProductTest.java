/*
 * Runs the sparse pair demo, which multiplies A by an untransposed B into partial-product triplets
 * and then sums them. Checks both stages' output and the job name built from a bare output name.
 */
package matrixmultiplication.sparse;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrixmultiplication.sparse.BinaryFormat.BinaryFormatTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

public class DemoPairMatrixProductTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void multipliesThenSumsThePartialProducts() throws Exception {
    String dir = tmp.getRoot().getPath();
    // A = [[1,2,0],[0,3,4]], B = [[5,0],[6,7],[0,8]] (B not transposed): A·B = [[17,14],[18,53]]
    BinaryFormatTest.write(dir + "/A/part-0", "0\t0\t1", "0\t1\t2", "1\t1\t3", "1\t2\t4");
    BinaryFormatTest.write(dir + "/B/part-0", "0\t0\t5", "1\t0\t6", "1\t1\t7", "2\t1\t8");
    List<String> p = new ArrayList<String>();
    for (String k : new String[] { "dmapheap", "diosortmb", "diosortrecordpercent", "dredheap",
        "dredinputbuffer", "dredslowstart", "dmapcpu", "dmapmemory", "dreducecpu", "dreducememory",
        "aggdmapheap", "aggdredheap", "aggdmapcpu", "aggdmapmemory", "aggdreducecpu", "aggdreducememory" }) {
      // Each resource key is set to an option named after itself, such as
      // 1dmapheap=-Dsome.dmapheap=1.
      p.add("1" + k + "=-Dsome." + k + "=1");
    }
    // 2 x 3 x 2 in 1 x 2 x 2 blocks: inner blocks are columns {0,1} and {2} of A, so (1,1) = 21 + 32
    p.addAll(Arrays.asList("1input1=" + dir + "/A", "1input2=" + dir + "/B", "1output=" + dir + "/prod",
      "1aggoutput=" + dir + "/agg", "1matrixsize0=2", "1matrixsize1=3", "1matrixsize2=2", "1numblocks0=1",
      "1numblocks1=2", "1numblocks2=2", "1numReduceTasks=2", "1aggNumReduceTasks=2"));
    DemoPairMatrixProduct.main(new String[] { LocalFiles.write(tmp.getRoot(), "p.properties", p.toArray(new String[0])) });
    // Only (1,1) has terms in both inner blocks, 3·7 = 21 from column 1 and 4·8 = 32 from column
    // 2, so it appears twice; (0,0) = 1·5+2·6 = 17 lies wholly in block {0,1}.
    assertEquals(Arrays.asList("0\t0\t17", "0\t1\t14", "1\t0\t18", "1\t1\t21", "1\t1\t32"), BinaryFormatTest.read(dir + "/prod/part-*"));
    // The aggregate merges the two (1,1) triplets into 53 and leaves the others as they are.
    assertEquals(Arrays.asList("0\t0\t17", "0\t1\t14", "1\t0\t18", "1\t1\t53"), BinaryFormatTest.read(dir + "/agg/part-*"));
  }

  @Test
  public void multiplicationTakesAnOutputPathOfOneName() throws Exception {
    String dir = tmp.getRoot().getPath();
    // The job is only built; with the output given as the bare name prod, the expected name is
    // pair-sparse-mm--prod.
    assertEquals("pair-sparse-mm--prod", BlockMatrixMultiplication.getControlledJob(new String[] {
      dir + "/A", dir + "/B", "prod", "2", "3", "2", "1", "2", "2", "2" }).getJob().getJobName());
  }
}

/*
 * Tests the sparsematrix package: the triplet synthesizer, the multiply job followed by a
 * separately run aggregate, a product whose cell numbers pass the int range, the PairMatrixProduct
 * demo driven by a properties file, and what IntegerPair prints. Matrices are text lines of row,
 * tab, column, tab, value, with B given untransposed. Results are read back through
 * LocalFiles.readParts and compared with sorted lists.
 */
package sparsematrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sparsematrix.demo.PairMatrixProduct;
import testutil.LocalFiles;

public class SparseMatrixTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // A = [[1,2,0],[0,3,4]], B = [[5,0],[6,7],[0,8]] (B not transposed): A·B = [[17,14],[18,53]]
  static final String[] A = { "0\t0\t1", "0\t1\t2", "1\t1\t3", "1\t2\t4" };
  static final String[] B = { "0\t0\t5", "1\t0\t6", "1\t1\t7", "2\t1\t8" };
  /**
   * (0,1) = 1·0+2·7 = 14, and (1,1) = 3·7+4·8 = 53.
   */
  static final List<String> AB = Arrays.asList("0\t0\t17", "0\t1\t14", "1\t0\t18", "1\t1\t53");

  @Test
  public void synthesizerWritesNnzPerRowTripletsInBounds() throws Exception {
    File f = new File(tmp.getRoot(), "m.txt");
    // Three rows, four columns and two entries a row, written to one text file.
    MatrixSynthesizer.main(new String[] { "3", "4", "2", f.getPath() });
    List<String> rows = new ArrayList<String>();
    for (String l : Files.readAllLines(f.toPath())) {
      String[] s = l.split("\t");
      rows.add(s[0]);
      // Values must all be 0 and columns in [0,4); which columns is not checked.
      assertTrue(l, Integer.parseInt(s[1]) >= 0 && Integer.parseInt(s[1]) < 4 && s[2].equals("0"));
    }
    // Two lines for each row, in row order.
    assertEquals(Arrays.asList("0", "0", "1", "1", "2", "2"), rows);
  }

  @Test
  public void multiplyThenAggregateGivesTheProduct() throws Exception {
    File dir = tmp.getRoot();
    String a = LocalFiles.write(dir, "A", A), b = LocalFiles.write(dir, "B", B);
    // row blocks of 1 (x2), inner blocks of 2 (x2), column blocks of 1 (x2): (1,1) gets two partials
    BlockMatrixMultiply.main(new String[] { a, b, dir + "/prod", "1", "2", "1", "2", "2", "2", "2", "2" });
    // Inner blocks {0,1} and {2}: (1,1) gets 3·7 = 21 from the first and 4·8 = 32 from the second,
    // kept as two lines until aggregated.
    assertEquals(Arrays.asList("0\t0\t17", "0\t1\t14", "1\t0\t18", "1\t1\t21", "1\t1\t32"),
      LocalFiles.readParts(dir + "/prod"));
    // The aggregate is built and run through its job; waitForCompletion(false) runs it without
    // printing progress.
    assertTrue(BlockMatrixAggregate.generateControlledJob(
      new String[] { dir + "/prod", dir + "/agg", "2", "2" }).getJob().waitForCompletion(false));
    assertEquals(AB, LocalFiles.readParts(dir + "/agg"));
  }

  @Test
  public void multiplyKeepsCellsOfAProductWithMoreCellsThanAnInt() throws Exception {
    File dir = tmp.getRoot();
    // A has the single entry (3,0) = 2 and B the single entry (0,5) = 3, so the product cell (3,5)
    // is 6.
    String a = LocalFiles.write(dir, "A", "3\t0\t2"), b = LocalFiles.write(dir, "B", "0\t5\t3");
    // 4 rows times 10^9 columns: cell (3, 5) is number 3000000005
    BlockMatrixMultiply.main(new String[] { a, b, dir + "/prod", "4", "1", "1000000000", "1", "1", "1", "1", "1" });
    assertEquals(Arrays.asList("3\t5\t6"), LocalFiles.readParts(dir + "/prod"));
  }

  @Test
  public void pairMatrixProductDemo() throws Exception {
    File dir = tmp.getRoot();
    List<String> p = new ArrayList<String>();
    for (String k : new String[] { "dmapheap", "diosortmb", "diosortrecordpercent", "dredheap",
        "dredinputbuffer", "dmapcpu", "dmapmemory", "dreducecpu", "dreducememory", "aggdmapheap",
        "aggdredheap", "aggdmapcpu", "aggdmapmemory", "aggdreducecpu", "aggdreducememory" }) {
      // As in the other sparse demo, each resource key maps to an option named after itself.
      p.add("1" + k + "=-Dsome." + k + "=1");
    }
    // Block sizes 2,1,2 with counts 1,3,1 give one row block, three inner blocks of one column and
    // one column block; nline is 1 for the product and aggnline 2 for the aggregate.
    p.addAll(Arrays.asList("1input1=" + LocalFiles.write(dir, "A", A), "1input2=" + LocalFiles.write(dir, "B", B),
      "1output=" + dir + "/prod", "1aggoutput=" + dir + "/agg", "1blocksize0=2", "1blocksize1=1",
      "1blocksize2=2", "1numblocks0=1", "1numblocks1=3", "1numblocks2=1", "1nline=1",
      "1numReduceTasks=2", "1aggnline=2", "1aggNumReduceTasks=1"));
    PairMatrixProduct.main(new String[] { LocalFiles.write(dir, "p.properties", p.toArray(new String[0])) });
    // Only the aggregate is checked, and it must equal A·B.
    assertEquals(AB, LocalFiles.readParts(dir + "/agg"));
  }

  @Test
  public void integerPairFindsAnEqualPair() throws Exception {
    // The same two lines are expected as from the BinaryFormat IntegerPair, here from this
    // package's own class.
    assertEquals(Arrays.asList("pair1 ->1", "true"),
      Arrays.asList(LocalFiles.printedBy(() -> IntegerPair.main(new String[0])).split("\\R")));
  }
}

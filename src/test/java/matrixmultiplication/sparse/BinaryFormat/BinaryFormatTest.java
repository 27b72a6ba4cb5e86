/*
 * Tests the sparse binary-format synthesizer and the IntegerPair demo. It also provides write and
 * read helpers that other sparse tests use to express SequenceFiles as tab-separated row, column,
 * value lines. Keys are NullWritable, so each record's content lies entirely in its TripletEntry
 * value. read sorts the lines of every matched file together, so callers can compare with one
 * sorted list whichever reducer wrote a triplet.
 */
package matrixmultiplication.sparse.BinaryFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

public class BinaryFormatTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Writes `row\tcol\tvalue` lines as a SequenceFile of NullWritable / TripletEntry. */
  public static String write(String file, String... lines) throws Exception {
    SequenceFile.Writer w = SequenceFile.createWriter(new Configuration(), SequenceFile.Writer.file(new Path(file)),
      SequenceFile.Writer.keyClass(NullWritable.class), SequenceFile.Writer.valueClass(TripletEntry.class));
    for (String l : lines) {
      // A line needs three tab-separated integers; fewer fields throw
      // ArrayIndexOutOfBoundsException and a non-integer throws NumberFormatException.
      String[] s = l.split("\t");
      w.append(NullWritable.get(), new TripletEntry(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2])));
    }
    w.close();
    return file;
  }

  /** The triplets of the SequenceFiles matching glob, as sorted `row\tcol\tvalue` lines. */
  public static List<String> read(String glob) throws Exception {
    Configuration conf = new Configuration();
    List<String> lines = new ArrayList<String>();
    // A glob such as dir/prod/part-* covers every reducer's file but not _SUCCESS.
    for (FileStatus f : FileSystem.getLocal(conf).globStatus(new Path(glob))) {
      SequenceFile.Reader r = new SequenceFile.Reader(conf, SequenceFile.Reader.file(f.getPath()));
      TripletEntry t = new TripletEntry();
      // t is refilled by each next call, so its fields are turned into a string at once.
      while (r.next(NullWritable.get(), t)) {
        lines.add(t.row_index + "\t" + t.col_index + "\t" + t.matrix_entry);
      }
      r.close();
    }
    // Lines are sorted as strings, which orders single-digit indices numerically; row 10 would
    // sort before row 2.
    Collections.sort(lines);
    return lines;
  }

  @Test
  public void synthesizerSplitsRowsOverFiles() throws Exception {
    String out = tmp.getRoot() + "/syn";
    // Arguments after the seed and output are 5 rows, 3 columns, 2 entries a row and 2 files, as
    // the next comment traces.
    Synthesizer.main(new String[] { LocalFiles.write(tmp.getRoot(), "seed", "x"), out, "5", "3", "2", "2" });
    // 5 rows over 2 files: rows 0-2, then 3-4; 2 entries a row, columns in [0,3), values 0
    String[][] rowsPerFile = { { "0", "0", "1", "1", "2", "2" }, { "3", "3", "4", "4" } };
    for (int f = 0; f < 2; f++) {
      List<String> rows = new ArrayList<String>();
      for (String l : read(out + "/part-r-0000" + f)) {
        String[] s = l.split("\t");
        rows.add(s[0]);
        // Only the column's range is checked, not which columns, and every value must be the
        // string 0.
        assertTrue(l, Integer.parseInt(s[1]) >= 0 && Integer.parseInt(s[1]) < 3 && s[2].equals("0"));
      }
      assertEquals(Arrays.asList(rowsPerFile[f]), rows);
    }
  }

  @Test
  public void integerPairPrintsTrueForAnEqualPair() throws Exception {
    // printedBy captures what main prints; splitting on \R accepts any line break, so the two
    // lines compare equal on any platform.
    assertEquals(Arrays.asList("pair1 ->1", "true"),
      Arrays.asList(LocalFiles.printedBy(() -> IntegerPair.main(new String[0])).split("\\R")));
  }
}

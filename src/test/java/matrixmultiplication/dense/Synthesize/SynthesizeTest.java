/*
 * Checks the dense matrix generators and the text-to-SequenceFile converter by the rows they
 * write. The text synthesizer writes one plain file, read with Files.readAllLines. The binary ones
 * write part files under an output folder, read back through DenseFiles.read in the
 * row:startCol:endCol:values notation. Every synthesized entry is zero, so these tests check row
 * numbering, column ranges and how rows are split over files.
 */
package matrixmultiplication.dense.Synthesize;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import matrixmultiplication.dense.DenseFiles;
import testutil.LocalFiles;

public class SynthesizeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textMatrixSynthesizerWritesZeroRows() throws Exception {
        String f = tmp.getRoot() + "/m.txt";
        // Two rows of three columns, each a single piece covering columns 0..2.
        TextMatrixSynthesizer.main(new String[] { "2", "3", f });
        assertEquals(Arrays.asList("0:0:2:0,0,0", "1:0:2:0,0,0"), Files.readAllLines(new File(f).toPath()));
    }

    @Test
    public void binarySynthesizerGivesTheFirstFilesTheRoundedUpRowCount() throws Exception {
        // The seed file's content does not show up in the output; only the synthesizer's arguments
        // shape the rows.
        String seed = LocalFiles.write(tmp.getRoot(), "seed.txt", "x");
        String out = tmp.getRoot() + "/out";
        // Five rows of three columns over two files: the first gets ceil(5/2) = 3 rows (0..2) and
        // the second the remaining 2.
        BinarySynthesizer.main(new String[] { seed, out, "5", "3", "2" });
        assertEquals(Arrays.asList("0:0:2:0,0,0", "1:0:2:0,0,0", "2:0:2:0,0,0"), DenseFiles.read(out + "/part-r-00000"));
        assertEquals(Arrays.asList("3:0:2:0,0,0", "4:0:2:0,0,0"), DenseFiles.read(out + "/part-r-00001"));
    }

    @Test
    public void binarySynthesizerRecordLimitedGivesTheLastFilesOneRowMore() throws Exception {
        String seed = LocalFiles.write(tmp.getRoot(), "seed.txt", "x");
        String out = tmp.getRoot() + "/out";
        // Five rows of two columns over two files: here the first gets floor(5/2) = 2 rows and the
        // last takes the remaining 3.
        BinarySynthesizerRecordLimited.main(new String[] { seed, out, "5", "2", "2" });
        assertEquals(Arrays.asList("0:0:1:0,0", "1:0:1:0,0"), DenseFiles.read(out + "/part-r-00000"));
        assertEquals(Arrays.asList("2:0:1:0,0", "3:0:1:0,0", "4:0:1:0,0"), DenseFiles.read(out + "/part-r-00001"));
    }

    @Test
    public void textMatrixToBinaryKeepsEveryRowPiece() throws Exception {
        String[] rows = { "0:0:2:1,-2,3", "1:0:1:4,5", "1:2:2:6" };
        // Row 1 comes in two pieces and row 0 has a negative value; the rows are already in sorted
        // order, so an equal list shows each piece kept as it was, with none merged.
        String in = LocalFiles.write(tmp.getRoot(), "m.txt", rows);
        TextMatrixToBinary.main(new String[] { in, tmp.getRoot() + "/bin" });
        assertEquals(Arrays.asList(rows), DenseFiles.read(tmp.getRoot() + "/bin"));
    }
}

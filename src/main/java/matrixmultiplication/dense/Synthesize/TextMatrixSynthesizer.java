package matrixmultiplication.dense.Synthesize;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Arrays;

/**
 * This program is to generate a matrix having all entries zero.
 * args[0]: n0
 * args[1]: n1
 * args[2]: the file path of the generated matrix
 */
public class TextMatrixSynthesizer {
  public static void main(String[] args) throws Exception {
    int n0 = Integer.parseInt(args[0]);
    int n1 = Integer.parseInt(args[1]);
    String fname = args[2];
    generateMatrix(n0, n1, fname);
  }
  
  public static void generateMatrix(int n0, int n1, String fname) throws Exception {
    int [] element = new int[n1];
    // Built once and reused for every row; e.g. n1=3 turns "[0, 0, 0]" into "0,0,0".
    String row = Arrays.toString(element).replaceAll("[\\[\\]\\s]", "");
    
    BufferedWriter fw = new BufferedWriter(new FileWriter(fname));
    for (int i = 0; i < n0; ++i) {
      /* The row string looks like: rowIndex:startColIndex:endColIndex:value1,value2, ... */
      String meta = i + ":" + 0 + ":" + (n1 - 1) + ":";
      fw.write(meta + row);
      fw.newLine();
    }
    fw.close();
  }
}

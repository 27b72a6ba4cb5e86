/*
 * Writes an all-zero dense matrix as text, one line per row, with the sizes and file name taken
 * from the command line.
 */
package densematrix;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class MatrixSynthesizer {
	public static void main(String args[]) throws Exception {
		int n0 = Integer.parseInt(args[0]);
		int n1 = Integer.parseInt(args[1]);
		String fname = args[2];
		generateMatrix(n0, n1, fname);
	}

	public static void generateMatrix(int n0, int n1, String fname)
			throws Exception {
		String row = "";
		for (int j = 0; j < n1; j++) {
			row = row + ",0";
		}
		// Drops the leading comma; n1 must be at least 1, because substring(1) on an empty string
		// throws.
		row = row.substring(1);

		// each line: rowIndex:firstCol:lastCol:values
		BufferedWriter fw = new BufferedWriter(new FileWriter(fname));
		for (int i = 0; i < n0; i++) {
			// With 2 columns, row 0 is written as "0:0:1:0,0".
			String meta = i + ":0:" + (n1 - 1) + ":";
			fw.write(meta + row);
			fw.newLine();
		}
		fw.close();
	}
}

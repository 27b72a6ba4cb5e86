package sparsematrix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Random;

/* the format of the output matrix:
 * [rowIndex] \t [colIndex] \t [value]
 * */

public class MatrixSynthesizer{
	
	/**
	 * These counts and statistics are static and are set by generateMatrix.
	 */
	public static int nnzPerColumn[]; //nnzPerColumn[numCol]
	public static int sum = 0;
	public static int max = 0;
	public static int min = 0;
	
	public static void main(String[] args) throws Exception{
		int n0 = Integer.parseInt(args[0]); //numRows
		int n1 = Integer.parseInt(args[1]); //numCols
		int nnz = Integer.parseInt(args[2]); //number of nonzero elements generated per row
		String fname = args[3];
		generateMatrix(n0, n1, nnz, fname);
	}
	
	public static void generateMatrix(int n0, int n1, int nnz, String fname) throws Exception{
		File outFile = new File(fname);
		// An existing file is never overwritten. The process exits with status 1 instead.
		if (outFile.exists()){
			System.out.println("The output file " + '\"' + fname + '\"' + " already exists!");
			System.exit(1);
		}
		nnzPerColumn = new int[n1];
		//0 initially, may change later according to the generated matrix
		BufferedWriter fw = new BufferedWriter(new FileWriter(outFile));
		Random random = new Random();
		for (int j = 0; j < n0; j++){
			for (int i = 0; i < nnz; i++){
				// Columns are drawn with replacement, so one row may repeat a column index and
				// hold fewer than nnz distinct entries.
				int colIndex = random.nextInt(n1);
				fw.write(j + "\t" + colIndex + "\t" + 0);
				fw.newLine();
				
				nnzPerColumn[colIndex]++;
				
				sum++;
				// The running max stays correct because only the column just incremented can
				// overtake it.
				if (nnzPerColumn[max] < nnzPerColumn[colIndex])
					max = colIndex;
			}
		}
		
		fw.close();
		
		// counts only grow, so the smallest column is found after generation
		for (int c = 0; c < n1; c++){
			if (nnzPerColumn[min] > nnzPerColumn[c])
				min = c;
		}

		// This is integer division, e.g. n0=4, nnz=3 gives sum=12, and with n1=5 the program
		// prints 2.
		System.out.println("average number of non-zero elements per column = " + sum / n1);
		System.out.println("max number of non-zero elements in Column " + max + " , which is " + nnzPerColumn[max]);
		System.out.println("min number of non-zero elements in Column " + min + " , which is " + nnzPerColumn[min]);
	}
}

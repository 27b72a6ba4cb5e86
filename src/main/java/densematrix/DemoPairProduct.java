/*
 * Runs one block matrix product and then its aggregation by calling BlockMatrixMultiplyNLine.main
 * and BlockMatrixAggregate.main in turn on the current thread. The aggregate's arguments are
 * derived from the multiply's.
 */
package densematrix;

public class DemoPairProduct {

	public static void main(String args[]) throws Exception {

		// The multiply takes 10 arguments, or 11 when a leading -D option is present, and the
		// argument right after them is the aggregate output path.
		int nArgs1 = 10;
		if (args[0].startsWith("-D"))
			nArgs1 = 11;

		String args1[] = new String[nArgs1];
		int i;
		for (i = 0; i < nArgs1; i++)
			args1[i] = args[i];

		// Without -D this gives {args[2], args[10], args[6], args[8]}; with -D every index shifts
		// up by one.
		String args2[] = { args1[2 + nArgs1 - 10], args[i], args1[nArgs1 - 4],
				args1[nArgs1 - 2] };
		multiplyPairMatrices(args1, args2);
	}

	/**
	 * A fixed sample in which the aggregate's settings, 4 and 4, match args1[6] and args1[8].
	 */
	public static void runExample1() throws Exception {
		// for example, we run the job as we do in command line
		String args1[] = {
				"/Users/sampleuser/MyStack/labwork/matrix-multiply/data/small/matrix3",
				"/Users/sampleuser/MyStack/labwork/matrix-multiply/data/small/matrix4",
				"/Users/sampleuser/MyStack/labwork/matrix-multiply/data/small/prod-3m4",
				"3", "4", "3", "4", "3", "4", "1" };
		String args2[] = {
				"/Users/sampleuser/MyStack/labwork/matrix-multiply/data/small/prod-3m4",
				"/Users/sampleuser/MyStack/labwork/matrix-multiply/data/small/prod-3m4-agg",
				"4", "4" };

		multiplyPairMatrices(args1, args2);
	}

	public static void multiplyPairMatrices(String args1[], String args2[])
			throws Exception {
		// calculate M1.cols = M2.rows
		// block size = bs1
		// n-line = n
		System.out.println("0");
		BlockMatrixMultiplyNLine.main(args1);
		// aggregate job
		// block size = bs3
		System.out.println("1");
		BlockMatrixAggregate.main(args2);
		System.out.println("2");
	}
}

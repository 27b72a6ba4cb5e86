/*
 * Multiplies a sparse matrix A (n0 x n1) by a sparse matrix B (n1 x n2), both stored as row,
 * column, value triplets in sequence files, using one MapReduce job split into b0 x b1 x b2 block
 * products. The mappers send each entry to every block product that needs it: an A entry goes to
 * every column block of the result, and a B entry goes to every row block. The reducer joins the A
 * and B entries it receives on their shared inner index and sums the products for each result
 * cell. getControlledJob puts the sizes and block counts into the configuration, the mappers and
 * reducer read them back in setup, and the job is wrapped for JobControl.
 */
package matrixmultiplication.sparse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import matrixmultiplication.sparse.BinaryFormat.IntegerPair;
import matrixmultiplication.sparse.BinaryFormat.MatrixBlockKey;
import matrixmultiplication.sparse.BinaryFormat.TripletEntry;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class BlockMatrixMultiplication {

	/**
	 * Tags entries of the first input as matrix 1 and writes each one under b2 keys, one for each
	 * result column block k.
	 */
	public static class InputMatrixMapper1 extends Mapper<Object, TripletEntry, MatrixBlockKey, TripletEntry> {
		/**
		 * The block counts default to 0, so the block-size division in map throws
		 * ArithmeticException unless getControlledJob has set them.
		 */
		int n0, n1, b0, b1, b2;

		protected void setup(Context context) {
			n0 = context.getConfiguration().getInt("matrixSize0", 1);
			n1 = context.getConfiguration().getInt("matrixSize1", 1);
			b0 = context.getConfiguration().getInt("blockNum0", 0);
			b1 = context.getConfiguration().getInt("blockNum1", 0);
			b2 = context.getConfiguration().getInt("blockNum2", 0);
		}

		public void map(Object key, TripletEntry value, Context context)
				throws IOException, InterruptedException {
			int matrixID = 1;
			int rowIndex = value.row_index;
			int colIndex = value.col_index;
			// The block size is the ceiling of size divided by block count: n0 = 10 and b0 = 3
			// give bs0 = 4, so rows 0-3, 4-7 and 8-9 fall into blocks 0, 1 and 2.
			int bs0 = (n0 + b0 - 1) / b0;
			int bs1 = (n1 + b1 - 1) / b1;
			int blockIndex0 = rowIndex / bs0;
			int blockIndex1 = colIndex / bs1;

			for (int k = 0; k < b2; k++) {
				// Numbers block product (i, j, k) in row-major order over b0 x b1 x b2. For
				// example, b1 = 2, b2 = 3, block (1, 0) and k = 2 give 1*6 + 0*3 + 2 = 8.
				int pNum = blockIndex0 * b1 * b2 + blockIndex1 * b2 + k;
				context.write(new MatrixBlockKey(matrixID, blockIndex0,
						blockIndex1, k, pNum), new TripletEntry(value));
			}
		}
	}

	/**
	 * Tags entries of the second input as matrix 2 and writes each one under b0 keys, one for each
	 * result row block k.
	 */
	public static class InputMatrixMapper2 extends Mapper<Object, TripletEntry, MatrixBlockKey, TripletEntry> {
		int n1, n2, b0, b1, b2;

		protected void setup(Context context) {
			n1 = context.getConfiguration().getInt("matrixSize1", 1);
			n2 = context.getConfiguration().getInt("matrixSize2", 1);
			b0 = context.getConfiguration().getInt("blockNum0", 0);
			b1 = context.getConfiguration().getInt("blockNum1", 0);
			b2 = context.getConfiguration().getInt("blockNum2", 0);
		}

		public void map(Object key, TripletEntry value, Context context)
				throws IOException, InterruptedException {
			int matrixID = 2;
			int rowIndex = value.row_index;
			int colIndex = value.col_index;
			int bs1 = (n1 + b1 - 1) / b1;
			int bs2 = (n2 + b2 - 1) / b2;
			int blockIndex1 = rowIndex / bs1;
			int blockIndex2 = colIndex / bs2;

			for (int k = 0; k < b0; k++) {
				// Uses the same numbering with B block (j, l) placed at product (k, j, l). B block
				// (0, 2) with k = 1, b1 = 2 and b2 = 3 gets 1*6 + 0 + 2 = 8, the same number that
				// A block (1, 0) gets for k = 2.
				int pNum = k * b1 * b2 + blockIndex1 * b2 + blockIndex2;
				context.write(new MatrixBlockKey(matrixID, k, blockIndex1,
						blockIndex2, pNum), new TripletEntry(value));
			}
		}
	}

	/**
	 * Sends each key to a reducer by blockIndex modulo the reducer count, so blockIndex 8 with 3
	 * reducers goes to partition 2. blockIndex must be non-negative to give a valid partition.
	 */
	public static class BlockPartitioner extends
			Partitioner<MatrixBlockKey, TripletEntry> {
		public int getPartition(MatrixBlockKey key, TripletEntry value,
				int numPartitions) {
			return key.blockIndex % numPartitions;
		}
	}

	/**
	 * For each group, joins matrix 1 entries with matrix 2 entries on the inner index and writes
	 * the summed products as triplets with null keys.
	 */
	public static class BlockMultiplyReducer extends Reducer<MatrixBlockKey, TripletEntry, NullWritable, TripletEntry> {
		int n0, n1, n2, b0, b1, b2;

		protected void setup(Context context) {

			n0 = context.getConfiguration().getInt("matrixSize0", 1);
			n1 = context.getConfiguration().getInt("matrixSize1", 1);
			n2 = context.getConfiguration().getInt("matrixSize2", 1);
			b0 = context.getConfiguration().getInt("blockNum0", 0);
			b1 = context.getConfiguration().getInt("blockNum1", 0);
			b2 = context.getConfiguration().getInt("blockNum2", 0);
		}

		public void reduce(MatrixBlockKey key, Iterable<TripletEntry> values,
				Context context) throws IOException, InterruptedException {

			// hash1 maps an A column index to its (row, value) pairs, and hash2 maps a B row index
			// to its (column, value) pairs. hResult sums the products per (row, column) cell and
			// depends on IntegerPair's equals and hashCode for its keys.
			HashMap<Integer, ArrayList<IntegerPair>> hash1 = new HashMap<Integer, ArrayList<IntegerPair>>();
			HashMap<Integer, ArrayList<IntegerPair>> hash2 = new HashMap<Integer, ArrayList<IntegerPair>>();
			HashMap<IntegerPair, Integer> hResult = new HashMap<IntegerPair, Integer>();

			for (TripletEntry entry : values) {
				// The key is checked for each value because Hadoop updates the key object as the
				// value iterator advances, so one call can mix entries of both matrices. A
				// matrix_id other than 1 or 2 is ignored.
				if (key.matrix_id == 1) {
					ArrayList<IntegerPair> al;
					if (!hash1.containsKey(entry.col_index)) {
						al = new ArrayList<IntegerPair>();
						hash1.put(entry.col_index, al);
					} else {
						al = hash1.get(entry.col_index);
					}
					al.add(new IntegerPair(entry.row_index, entry.matrix_entry));
					continue;
				}
				else if (key.matrix_id == 2) {
					ArrayList<IntegerPair> al;
					if (!hash2.containsKey(entry.row_index)) {
						al = new ArrayList<IntegerPair>();
						hash2.put(entry.row_index, al);
					} else {
						al = hash2.get(entry.row_index);
					}
					al.add(new IntegerPair(entry.col_index, entry.matrix_entry));
				}
			}

			// Pairs each A column c with B row c; an entry with no partner on the other side adds
			// nothing.
			for (Map.Entry<Integer, ArrayList<IntegerPair>> entry1 : hash1
					.entrySet()) {
				if (hash2.containsKey(entry1.getKey())) {
					ArrayList<IntegerPair> list2 = hash2.get(entry1.getKey());
					for (IntegerPair pair1 : entry1.getValue()) {
						for (IntegerPair pair2 : list2) {
							// For example, A(2, 5) = 3 and B(5, 7) = 4 add 12 to cell (2, 7), and
							// any other inner index that reaches (2, 7) adds to the same total.
							// The int arithmetic wraps on overflow.
							int prod = pair1.v2 * pair2.v2;
							IntegerPair temp = new IntegerPair(pair1.v1,
									pair2.v1);
							if (hResult.containsKey(temp)) {
								int newProd = hResult.get(temp) + prod;
								hResult.put(temp, newProd);
							} else {
								hResult.put(temp, prod);
							}
						}
					}
				}
			}

			// Each cell is written once per call, in HashMap order with no sorting, and cells
			// whose sum is zero are still written.
			for (Map.Entry<IntegerPair, Integer> entry : hResult.entrySet()) {
				int rowIndex = entry.getKey().v1;
				int colIndex = entry.getKey().v2;
				int prod = entry.getValue();
				context.write(NullWritable.get(), new TripletEntry(rowIndex, colIndex, prod));
			}
		}
	}

	/**
	 * Builds the multiplication job from its arguments but does not submit it; the caller adds it
	 * to a JobControl.
	 */
	public static ControlledJob getControlledJob(String[] args)throws Exception {
		Configuration conf = new Configuration();
		
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		// Exactly ten arguments must remain once the generic Hadoop options are removed; otherwise
		// the usage line is printed and the JVM exits with status 2.
		if (otherArgs.length != 10) {
			System.err.println("Usage: BlockMatrixMultiply <in1> <in2> <out> <matrixsize0> <matrixsize1> <matrixsize2> <blockNum0> <blockNum1> <blockNum2> <num-of-reduce-tasks>");
			System.exit(2);
		}

		int n0 = Integer.parseInt(otherArgs[3]);
		int n1 = Integer.parseInt(otherArgs[4]);
		int n2 = Integer.parseInt(otherArgs[5]);
		int b0 = Integer.parseInt(otherArgs[6]);
		int b1 = Integer.parseInt(otherArgs[7]);
		int b2 = Integer.parseInt(otherArgs[8]);
		conf.setInt("matrixSize0", n0);
		conf.setInt("matrixSize1", n1);
		conf.setInt("matrixSize2", n2);
		conf.setInt("blockNum0", b0);
		conf.setInt("blockNum1", b1);
		conf.setInt("blockNum2", b2);
		// The tenth argument sets both this lines-per-map setting and the reducer count below.
		conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9]));

		int numRTasks = (Integer.parseInt(otherArgs[9]));
		// The job name comes from the last two segments of the output path. "data/run1/out" splits
		// into "", "data", "run1", "out" and gives "run1-out". The leading "/" guarantees at least
		// two segments, so "out" gives "-out".
		String[] s = ("/" + otherArgs[2]).split("/");
		String jobName = s[s.length - 2] + "-" + s[s.length - 1];
		Job job = new Job(conf, "pair-sparse-mm-" + jobName);
		job.setJarByClass(BlockMatrixMultiplication.class);

		job.setPartitionerClass(BlockPartitioner.class);
		job.setReducerClass(BlockMultiplyReducer.class);
		job.setNumReduceTasks(numRTasks);

		job.setMapOutputKeyClass(MatrixBlockKey.class);
		job.setMapOutputValueClass(TripletEntry.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(TripletEntry.class);

		job.setOutputFormatClass(SequenceFileOutputFormat.class);
		
		// Each input path is bound to its own mapper, so the first path is always treated as
		// matrix 1 (the left factor) and the second as matrix 2.
		MultipleInputs.addInputPath(job, new Path(otherArgs[0]),SequenceFileInputFormat.class, InputMatrixMapper1.class);
		MultipleInputs.addInputPath(job, new Path(otherArgs[1]),SequenceFileInputFormat.class, InputMatrixMapper2.class);
		SequenceFileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
		
		// The ControlledJob is built from conf and then given the configured job, which is the job
		// JobControl submits.
		ControlledJob cjob = new ControlledJob(conf);
	    cjob.setJob(job);
	    return cjob;
	}
}

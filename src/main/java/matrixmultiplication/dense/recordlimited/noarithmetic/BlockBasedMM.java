package matrixmultiplication.dense.recordlimited.noarithmetic;

import java.io.IOException;
import java.util.ArrayList;

import matrixmultiplication.dense.MatrixBlockKey;
import matrixmultiplication.dense.MatrixBlockRow;
import matrixmultiplication.dense.MatrixPartRowEntries;
import matrixmultiplication.dense.MatrixPartRowKey;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * Computes the dense product C = A x B in one job. Mappers split sub rows into records of at most
 * numLimit entries within each column block and copy them to every block triple that needs them.
 * The reducer fills both blocks but emits an all-zero product.
 */
public class BlockBasedMM {
	
	/**
	 * mapper for matrix A
	 * record format: <MatrixPartRowKey, MatrixPartRowEntries>
	 * each record contains a continuous sub row
	 */
	public static class InputMatrixMapper1 extends Mapper<MatrixPartRowKey, MatrixPartRowEntries,
														  MatrixBlockKey, MatrixBlockRow>{

		int n0, n1; // matrix dimensions
		int b0, b1, b2; // block numbers
		
		// the number of elements in a record
		int record_size_limit = 10000;
		
		protected void setup(Context context) {
			n0 = context.getConfiguration().getInt("matrixSize0", 1);
			n1 = context.getConfiguration().getInt("matrixSize1", 1);
			// blockNum0-2 default to 0, so the job must set them. Otherwise the ceiling divisions
			// in map throw ArithmeticException.
			b0 = context.getConfiguration().getInt("blockNum0", 0);
			b1 = context.getConfiguration().getInt("blockNum1", 0);
			b2 = context.getConfiguration().getInt("blockNum2", 0);
			record_size_limit = context.getConfiguration().getInt("numLimit", 10000);
		}
		
		@Override
		public void map(MatrixPartRowKey key, MatrixPartRowEntries value, Context context) throws IOException, InterruptedException{
			
			// for each sub row (corresponds to the entries of a block), emits one pair of <MatrixBlockKey, MatrixBlockRow>
			// for each record, if it corresponds to more than one blocks, a corresponding number of pairs are emitted 
			int matrixID = 1;
			
			// Ceiling division: n0=10, b0=3 gives blockSize0=4, i.e. row blocks 0-3, 4-7 and 8-9.
			int blockSize0 = (n0 + b0 -1) / b0;
			int blockSize1 = (n1 + b1 -1) / b1;
			
			// determine which block the row belongs to (rowblock index)
			// which column blocks are involved
			int blockIndex0 = key.row_index / blockSize0;
			int colBlockIndex1 = key.start_column_index / blockSize1;
			// end_column_index is inclusive. value.entries must hold end-start+1 values, which are
			// consumed in order through j.
			int colBlockIndex2 = key.end_column_index / blockSize1;

			// (colblock index equals to blockIndex1)
			
			// for column blocks, emit for each block
			int eIndex = key.start_column_index;
			int j=0;
			for(int i=colBlockIndex1; i<=colBlockIndex2; i++){
				// iterate over the entries in the current column block
				while(eIndex < i*blockSize1 + blockSize1 && eIndex <= key.end_column_index){
					// obtain a record size of entries 
					ArrayList<Integer> entries = new ArrayList<Integer>();
					int scid = eIndex;
					
					// elements left in the row
					int numEntries = 0;
					// Counts entries from eIndex to whichever comes first, the end of column block
					// i or the end of the sub row. With blockSize1=4, start=2 and end=9: block 0
					// gives 2 (cols 2-3), block 1 gives 4 (4-7), and block 2 gives 2 (8-9, since
					// its end 11 is past 9).
					int numRemainingElements = (i*blockSize1 + blockSize1-1 < key.end_column_index)? i*blockSize1 + blockSize1 - eIndex : key.end_column_index - eIndex + 1;
					// Caps a record at record_size_limit; with a limit of 3, block 1 above becomes
					// records of 3 and 1. numLimit must be positive, or eIndex never advances and
					// the while loop never ends.
					if(numRemainingElements < record_size_limit) {
						numEntries = numRemainingElements;
					}
					else {
						numEntries = record_size_limit;
					}
					// A record never crosses a column block boundary, which the reducer relies on
					// when it places columns by modulo.
					entries.addAll(value.entries.subList(j, j+numEntries));
					j += numEntries;
					eIndex += numEntries;
					// for the same column block, the <MatrixBlockKey, MatrixBlockRow> is duplicated 
					// at most only <b2> times (therefore this is repartition join)
					for(int blockIndex2 = 0; blockIndex2<b2; blockIndex2++){
						// partitionnumber mapping
						int pNum = blockIndex0*b1*b2 + i*b2 + blockIndex2;
						
						// pNum is the row-major index of (blockIndex0, i, blockIndex2) over the b0
						// x b1 x b2 grid, ranging from 0 to b0*b1*b2-1. With b1=2, b2=3, the
						// triple (1,1,2) gives 6+3+2=11. Mapper2 uses the same formula, so A and B
						// pieces of one triple meet. Each record is written b2 times, once per
						// output column block.
						context.write(new MatrixBlockKey(blockIndex0, i, blockIndex2, pNum), 
									  new MatrixBlockRow(matrixID, key.row_index, scid, eIndex-1, entries));
					}
				}
			}
		}
	}
	
	/**
	 * mapper for input matrix 2
	 */
	public static class InputMatrixMapper2 extends Mapper<MatrixPartRowKey, MatrixPartRowEntries, 
														  MatrixBlockKey, MatrixBlockRow>{

		int n1, n2; // matrix dimensions
		int b0, b1, b2; // block numbers
		
		// a record consists of limited number of entries
		int record_size_limit = 10000;
		
		protected void setup(Context context) {
			n1 = context.getConfiguration().getInt("matrixSize1", 1);
			n2 = context.getConfiguration().getInt("matrixSize2", 1);
			b0 = context.getConfiguration().getInt("blockNum0", 0);
			b1 = context.getConfiguration().getInt("blockNum1", 0);
			b2 = context.getConfiguration().getInt("blockNum2", 0);
			record_size_limit = context.getConfiguration().getInt("numLimit", 10000);
		}
		
		/**
		 * emit the sub rows in the same way as matrix A 
		 */
		@Override
		public void map(MatrixPartRowKey key, MatrixPartRowEntries value, Context context) throws IOException, InterruptedException{
			long ts0 = System.currentTimeMillis();
			
			int matrixID = 2;
			
			int blockSize1 = (n1 + b1 -1) / b1;
			int blockSize2 = (n2 + b2 -1) / b2;
			
			// determine which block the sub row belongs to (by rowindex)
			// and which column blocks the sub row is involed in  
			int blockIndex2 = key.row_index / blockSize2;
			int colBlockIndex1 = key.start_column_index / blockSize1;
			int colBlockIndex2 = key.end_column_index / blockSize1;

			// (colblock index equals to blockIndex1)

			double t0 = (System.currentTimeMillis()-ts0)/(double)1000;
			ts0 = System.currentTimeMillis();
			
			// split the sub row into size-limited records within each column block
			int eIndex = key.start_column_index;
			int j=0;
			for(int i=colBlockIndex1; i<=colBlockIndex2; i++){
				while(eIndex < i*blockSize1 + blockSize1 && eIndex <= key.end_column_index){
					// obtain a record size of entries
					ArrayList<Integer> entries = new ArrayList<Integer>();
					int scid = eIndex;
					
					// elements left in the row
					int numEntries = 0;
					int numRemainingElements = (i*blockSize1 + blockSize1-1 < key.end_column_index)? i*blockSize1 + blockSize1 - eIndex : key.end_column_index - eIndex + 1;
					if(numRemainingElements < record_size_limit) {
						numEntries = numRemainingElements;
					}
					else {
						numEntries = record_size_limit;
					}
					entries.addAll(value.entries.subList(j, j+numEntries));
					j += numEntries;
					eIndex += numEntries;
					
					// for the same column block, the <MatrixBlockKey, MatrixBlockRow> is duplicated
					// at most only <b0> times (therefore this is repartition join)
					for(int blockIndex0 = 0; blockIndex0<b0; blockIndex0++){
						// partition mapping
						int pNum = blockIndex0*b1*b2 + i*b2 + blockIndex2;
						
						// Written b0 times, once per output row block.
						context.write(new MatrixBlockKey(blockIndex0, i, blockIndex2, pNum), 
									  new MatrixBlockRow(matrixID, key.row_index, scid, eIndex-1, entries));
					}
				}
			}
			
			double t1 = (System.currentTimeMillis()-ts0)/(double)1000;
			
			// Printed on every map call, so once per input record.
			System.out.println("[timed - multiplication job - map]\n loading input = " + t0 + " s," +
							   "\n duplicating MatrixBlockRow and emitting = " + t1 + "");
		}
	}
	
	/**
	 * custom partitioner
	 */
	public static class BlockPartitioner extends Partitioner<MatrixBlockKey, MatrixBlockRow>{

		@Override
		public int getPartition(MatrixBlockKey key, MatrixBlockRow value, int numPartitions) {
			// When there are fewer reduce tasks than b0*b1*b2, several block triples share one
			// reducer through this modulo.
			return key.blockIndex % numPartitions;
		}
	}
	
	/**
	 * reduce task
	 */
	public static class BlockMultiplyReducer extends Reducer<MatrixBlockKey, MatrixBlockRow, MatrixPartRowKey, MatrixPartRowEntries>{
		int n0, n1, n2; // matrix dimensions
		int b0, b1, b2; // numbers of blocks in each dimension
		public long rTaskBeginTime;
		
		protected void setup(Context cx) {
			rTaskBeginTime = System.currentTimeMillis();
			System.out.println("[timed] reduce task starts at " + rTaskBeginTime);
			n0 = cx.getConfiguration().getInt("matrixSize0", 1);
			n1 = cx.getConfiguration().getInt("matrixSize1", 1);
			n2 = cx.getConfiguration().getInt("matrixSize2", 1);
			b0 = cx.getConfiguration().getInt("blockNum0", 0);
			b1 = cx.getConfiguration().getInt("blockNum1", 0);
			b2 = cx.getConfiguration().getInt("blockNum2", 0);
		}
		
		@Override
		public void reduce(MatrixBlockKey key, Iterable<MatrixBlockRow> values, Context context) throws IOException, InterruptedException{
			
			long ts0 = System.currentTimeMillis();
			int blockSize0 = (n0 + b0 -1) / b0;
			int blockSize1 = (n1 + b1 -1) / b1;
			int blockSize2 = (n2 + b2 -1) / b2;
			
			// compute block size along each dimension from the global configuration
			int bs0; 
			if(key.index_b0 == b0-1){
				// The last block takes the remainder: n0=10, b0=3 gives 10-2*4=2 rows. This
				// requires (b0-1)*blockSize0 < n0; n0=10, b0=7 gives blockSize0=2 and a negative
				// size, so the allocation below fails.
				bs0 = n0 - (b0-1) * blockSize0;
			}
			else{
				bs0 = blockSize0;
			}
			int bs1;
			if(key.index_b1 == b1-1){
				bs1 = n1 - (b1-1) * blockSize1;
			}
			else{
				bs1 = blockSize1;
			}
			int bs2;
			if(key.index_b2 == b2-1){
				bs2 = n2 - (b2-1) * blockSize2;
			}
			else{
				bs2 = blockSize2;
			}
			int[][] matrix1 = new int[bs0][bs1];
			// Stored as [C column][inner index], matching the transposed input. Cells no record
			// covers stay 0.
			int[][] matrix2 = new int[bs2][bs1];
			
			double t0 = (System.currentTimeMillis()-ts0)/(double)1000;
			System.out.println("[timed] " + t0 + " seconds for preparation," +
							   " now start processing input ");
			ts0 = System.currentTimeMillis();
			
			// process input
			for(MatrixBlockRow mbr: values){
				if(mbr.matrixID == 1){
					// Block starts are multiples of the block size, so modulo gives the in-block
					// position. A record stays within one column block, so the end index is never
					// below the start.
					int inBlockRowIndex = mbr.rowID % blockSize0;
					int inBlockColIndex = mbr.startColumnID % blockSize1;
					int endInBlockColIndex = mbr.endColumnID % blockSize1;
					
					int j=0;
					for(; inBlockColIndex<=endInBlockColIndex; inBlockColIndex++){
						matrix1[inBlockRowIndex][inBlockColIndex] = mbr.entries.get(j);
						j++;
					}
				}
				else if(mbr.matrixID == 2){
					int inBlockRowIndex = mbr.rowID % blockSize2;
					int inBlockColIndex = mbr.startColumnID % blockSize1;
					int endInBlockColIndex = mbr.endColumnID % blockSize1;
					
					int j=0;
					for(; inBlockColIndex<=endInBlockColIndex; inBlockColIndex++){
						// Any exception here prints the indices and ends the whole task JVM with
						// status 2.
						try{
							matrix2[inBlockRowIndex][inBlockColIndex] = mbr.entries.get(j);
						}
						catch (Exception e){
							System.out.println("inBlockRowIndex = " + inBlockRowIndex);
							System.out.println("inBlockColIndex = " + inBlockColIndex);
							System.out.println("j = " + j);
							System.out.println(bs0 + " , " + bs1 + " , " + bs2);
							System.out.println("rowID = " + mbr.rowID);
							System.exit(2);
						}
						j++;
					}
				}
			}
			
			double t1 = (System.currentTimeMillis()-ts0)/(double)1000;
			System.out.println("[timed] " + t1 + " seconds for processing input," +
							   " now start multiplication ");
			ts0 = System.currentTimeMillis();
			
			// no arithmetic: the product block is only allocated and left as zeros
			int[][] product = new int[matrix1.length][matrix2.length];
			double t2 = (System.currentTimeMillis()-ts0)/(double)1000;
			System.out.println("[timed] " + t2 + " seconds for multiplication," +
							   " now start emitting results ");
			
			ts0 = System.currentTimeMillis();
			// Output rows start at index_b0*blockSize0, and columns span from index_b2*blockSize2
			// through that value plus bs2-1. For example, blockSize2=4, index_b2=2 and bs2=2 give
			// columns 8-9.
			int pRowIndex = key.index_b0 * blockSize0;
			int pStartColIndex = key.index_b2 * blockSize2;
			int pEndColIndex = pStartColIndex + matrix2.length -1;
			// emit results for the block
			for(int i=0; i<product.length; i++){
				// partial result
				MatrixPartRowKey outKey = new MatrixPartRowKey(pRowIndex + i, pStartColIndex, pEndColIndex);
				// Every one of the b1 keys sharing (index_b0, index_b2) writes the same output
				// cells, so each C row segment appears b1 times in the output.
				MatrixPartRowEntries outValue = new MatrixPartRowEntries(product[i]);
				context.write(outKey, outValue);
			}
			double t3 = (System.currentTimeMillis()-ts0)/(double)1000;
			System.out.println("[timed details]" + "\n preparation = " + t0 + 
															"\n process input = " + t1 +
														  	"\n multiplication = " + t2 + 
														  	"\n emitting = " + t3);
		}
		
		/**
		 * dot product of two vectors of equal length
		 * @param v1
		 * @param v2
		 * @return
		 */
		public int multiplyTwoVectors(int[] v1, int[] v2){
		
			int result = 0;
			// Loops over v1's length, so v2 must be at least as long.
			for(int k=0; k<v1.length; k++){
				result += v1[k]*v2[k];
			}
			return result;
		}
		
		protected void cleanup(Context cx) {
			// Measured from setup, so it covers every reduce call of this task.
			long tTask = System.currentTimeMillis() - rTaskBeginTime;
			System.out.println("[timed reduce task] " + tTask / (double)1000 + " seconds.");
		}
	}
	
	
	/**
	 * @param args
	 * @throws Exception
	 */
	public static ControlledJob generateControlledJob(String[] args) throws Exception{
		
		Configuration conf = new Configuration();
		// Hadoop generic options such as -D are removed first, and only the remaining positional
		// arguments are counted.
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		
		// get args
		if(otherArgs.length != 12){
			System.err.println("Usage: BlockMatrixMultiplyNLineLimit <in1> <in2> <out> <matrixsize0> <matrixsize1> <matrixsize2> <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
			// Exits the whole JVM rather than throwing, so a caller building several jobs stops
			// here too.
			System.exit(2);
		}
		
		// extract parameters from args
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
		
		conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9]));
		conf.setInt("numLimit", Integer.parseInt(otherArgs[10]));
		int numReduceTasks = Integer.valueOf(otherArgs[11]);
		
		String jname = n0 + "-" + n1 + "-" + n2 + "-B" + b0 + "-" + b1 + "-" + b2; 
		Job job = new Job(conf, "dense-mm-"+ jname +"-rec-limit-no-arith");
		
		job.setJarByClass(BlockBasedMM.class);
		
		// set partitioner for customized partition
		job.setPartitionerClass(BlockPartitioner.class);
		job.setReducerClass(BlockMultiplyReducer.class);
		// This is also the numPartitions that BlockPartitioner sees.
		job.setNumReduceTasks(numReduceTasks);
		
		// set output types for map and reduce
		// the default outputformatclass is TextOutputFormat
		job.setMapOutputKeyClass(MatrixBlockKey.class);
		job.setMapOutputValueClass(MatrixBlockRow.class);
		job.setOutputKeyClass(MatrixPartRowKey.class);
		job.setOutputValueClass(MatrixPartRowEntries.class);
		// use SequenceFileOutputFormat for partMatrix file
		job.setOutputFormatClass(SequenceFileOutputFormat.class);
		
		// use per-path InputFormat and Mapper
		MultipleInputs.addInputPath(job, new Path(otherArgs[0]), 
									SequenceFileInputFormat.class, InputMatrixMapper1.class);
		MultipleInputs.addInputPath(job, new Path(otherArgs[1]),
									SequenceFileInputFormat.class, InputMatrixMapper2.class);
		// output path
		SequenceFileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
		
		ControlledJob cjob = new ControlledJob(conf);
		cjob.setJob(job);
		return cjob;
	}

}

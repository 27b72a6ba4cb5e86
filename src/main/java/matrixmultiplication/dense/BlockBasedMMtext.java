/*
 * Builds a Hadoop MapReduce job that multiplies two dense integer matrices stored as text rows.
 * Each mapper cuts an input row segment at column-block boundaries. It emits every piece once for
 * each block of the other matrix that piece must meet, keyed by
 * "blockIndex0,columnBlock,blockIndex2,pNum". BlockPartitioner and BlockKeyComparator both use
 * pNum, so one reduce call receives every piece of one block pair. BlockMultiplyReducer rebuilds
 * both blocks, multiplies them and writes the results as text rows. Block sizes and counts travel
 * from generateControlledJob to the tasks through the job Configuration.
 */
package matrixmultiplication.dense;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import matrixmultiplication.dense.bak.MatrixBlockRowLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.NLineInputFormat;
import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class BlockBasedMMtext {

	/**
	 * Handles lines of the first matrix. Each piece is emitted for all b2 row blocks of the second
	 * matrix, since it takes part in every product block of its row band.
	 */
	public static class InputMatrixMapper1 extends Mapper<Object, Text, Text, MatrixBlockRowLong> {
		
		int bs0; // row-block size of the first input matrix
		int bs1; // column-block size of both input matrices
		int b1; // number of column-blocks of both input matrices
		int b2; // number of row-blocks of the second input matrix
		
		/**
		 * Reads the block geometry written by generateControlledJob. With no configuration, b2
		 * falls back to 0 and map emits nothing.
		 */
		protected void setup(Context context) {
			this.bs0 = context.getConfiguration().getInt("blockSize0", 1);
			this.bs1 = context.getConfiguration().getInt("blockSize1", 1);
			this.b1 = context.getConfiguration().getInt("blockNum1", 0);
			this.b2 = context.getConfiguration().getInt("blockNum2", 0);
		}
		
		@Override
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			
			// A line such as "3:0:4\t7,1,0,2,5" splits on the colon and tab into row 3, columns 0
			// to 4 and the comma-separated values. The values must number at least
			// endColIndex-startColIndex+1, or element[j] throws.
			String[] s = value.toString().split("[:\t]");
			
			int matrixID = 1;
			int rowIndex = Integer.parseInt(s[0]); // start row index in original matrix
			int startColIndex = Integer.parseInt(s[1]); // start column index in original matrix
			int endColIndex = Integer.parseInt(s[2]); // end column index in original matrix
			int blockIndex0 = rowIndex/bs0;
			int colBlockIndex1 = startColIndex/bs1;
			int colBlockIndex2 = endColIndex/bs1;
			
			String[] element = s[3].split(",");
			
			int eIndex = startColIndex; // record the current column index during iteration
			int j = 0; // record the current element index of this input row
			// Walks the column blocks the segment touches, cutting it at multiples of bs1. With
			// bs1=2 and columns 1 to 4, the pieces are column 1, columns 2-3 and column 4, each
			// with its own start and end column id.
			for(int i=colBlockIndex1; i<=colBlockIndex2; i++) {
				LongWritable mbrScid = new LongWritable(eIndex);
				ArrayList<LongWritable> entries = new ArrayList<LongWritable>();
				while(eIndex<(i*bs1+bs1) && eIndex<=endColIndex) {
					entries.add(new LongWritable(Long.parseLong(element[j])));
					j++;
					eIndex++;
				}
				
				// eIndex has already moved one past the last copied column, hence the minus one.
				LongWritable mbrEcid = new LongWritable(eIndex-1);
				
				for(int blockIndex2=0; blockIndex2<this.b2; blockIndex2++) {
					// pNum packs the triple row-major over (blockIndex0, i, blockIndex2). With
					// b1=3 and b2=2, triple (1,2,1) gives 1*6+2*2+1=11, and distinct in-range
					// triples never share a value.
					int pNum = blockIndex0*this.b1*this.b2+i*this.b2+blockIndex2; // partition number of this matrix block
					context.write(new Text(blockIndex0+","+i+","+blockIndex2+","+pNum), new MatrixBlockRowLong(new LongWritable(matrixID), new LongWritable(rowIndex), mbrScid, mbrEcid, entries));
				}
			}
		}
	}
	
	/**
	 * Counterpart of InputMatrixMapper1 for the second matrix. Rows are grouped in blocks of bs2,
	 * and each piece is repeated for all b0 row blocks of the first matrix, so both mappers build
	 * identical keys for the same triple.
	 */
	public static class InputMatrixMapper2 extends Mapper<Object, Text, Text, MatrixBlockRowLong> {
		
		int bs1; // column-block size of both input matrices
		int bs2; // row-block size of the second input matrix
		int b0; // number of row-blocks of the first input matrix
		int b1; // number of column-blocks of both input matrices
		int b2; // number of row-blocks of the second input matrix
		int numLimit;
		
		
		protected void setup(Context context) {
			this.bs1 = context.getConfiguration().getInt("blockSize1", 1);
			this.bs2 = context.getConfiguration().getInt("blockSize2", 1);
			this.b0 = context.getConfiguration().getInt("blockNum0", 0);
			this.b1 = context.getConfiguration().getInt("blockNum1", 0);
			this.b2 = context.getConfiguration().getInt("blockNum2", 0);
			this.numLimit = context.getConfiguration().getInt("numLimit", 1000);
		}
		
		@Override
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			
			// Times parsing and emitting separately for each input line and prints both after that
			// line is done.
			long ts0 = System.currentTimeMillis();
			
			String[] s = value.toString().split("[:\t]");
			
			int matrixID = 2;
			int rowIndex = Integer.parseInt(s[0]); // start row index in original matrix
			int startColIndex = Integer.parseInt(s[1]); // start column index in original matrix
			int endColIndex = Integer.parseInt(s[2]); // end column index in original matrix
			// This row block number fills the third key component, the one the first mapper loops
			// over.
			int blockIndex2 = rowIndex/bs2;
			int colBlockIndex1 = startColIndex/bs1;
			int colBlockIndex2 = endColIndex/bs1;
			
			String[] element = s[3].split(",");
			
			double t0 = (System.currentTimeMillis()-ts0)/1000.0;
			
			ts0 = System.currentTimeMillis();
			
			int eIndex = startColIndex; // record the current column index during iteration
			int j = 0; // record the current element index of this input row
			for(int i=colBlockIndex1; i<=colBlockIndex2; i++) {
				LongWritable mbrScid = new LongWritable(eIndex);
				ArrayList<LongWritable> entries = new ArrayList<LongWritable>();
				while(eIndex<(i*bs1+bs1) && eIndex<=endColIndex) {
					entries.add(new LongWritable(Long.parseLong(element[j])));
					j++;
					eIndex++;
				}
				
				LongWritable mbrEcid = new LongWritable(eIndex-1);
				
				for(int blockIndex0=0; blockIndex0<this.b0; blockIndex0++) {
					// Same packing formula as the first mapper, so pieces of both matrices for one
					// triple meet under one pNum.
					int pNum = blockIndex0*this.b1*this.b2+i*this.b2+blockIndex2; // partition number of this matrix block
					context.write(new Text(blockIndex0+","+i+","+blockIndex2+","+pNum), new MatrixBlockRowLong(new LongWritable(matrixID), new LongWritable(rowIndex), mbrScid, mbrEcid, entries));
				}
			}
			
			double t1 = (System.currentTimeMillis()-ts0)/1000.0;
			System.out.println("[timed - multiplication job - map]\n loading input = "+t0+" s,"+"\n duplicating MatrixBlockRow and emitting = "+t1);
		}
	}
	
	
	/**
	 * Sends each key to reducer pNum modulo the reducer count, so both matrices' pieces for one
	 * triple land in the same task.
	 */
	public static class BlockPartitioner extends Partitioner<Text, MatrixBlockRowLong> {
		
		@Override
		public int getPartition(Text key, MatrixBlockRowLong value, int numPartitions) {
			//Map output key type: Text
		    //Map output value type: MatrixBlockRow
			String[] s = key.toString().split(",");
			int pNum = Integer.parseInt(s[3]); // partition number of this matrix block
			return pNum % numPartitions;
		}
	}
	
	// Groups keys by their partition number so one reduce call sees a whole block pair
	public static class BlockKeyComparator extends WritableComparator {
		/**
		 * Passing true lets the base comparator create Text instances, so compare receives
		 * deserialized keys.
		 */
		protected BlockKeyComparator() {
			super(Text.class,true);
		}
		
		/**
		 * Within range, equal pNum means an equal triple. Keys grouped together therefore carry
		 * identical text and sort next to each other.
		 */
		public int compare(WritableComparable w1, WritableComparable w2) {
			String s1 = ((Text)w1).toString();
			String s2 = ((Text)w2).toString();
			Integer pNum1 = Integer.parseInt(s1.split(",")[3]);
			Integer pNum2 = Integer.parseInt(s2.split(",")[3]);
			return pNum1.compareTo(pNum2);
		}
	}
	
	/**
	 * Rebuilds one block of each matrix from its pieces and writes their bs0 by bs2 partial
	 * product.
	 */
	public static class BlockMultiplyReducer extends Reducer<Text, MatrixBlockRowLong, Text, Text> {
		
		public long rTaskBeginTime;
		/**
		 * Records the task start so cleanup can print the total task time.
		 */
		protected void setup(Context context) {
			rTaskBeginTime = System.currentTimeMillis();
			System.out.println("[timed] reduce task starts at "+rTaskBeginTime);
		}
		
		@Override
		public void reduce(Text key, Iterable<MatrixBlockRowLong> values, Context context) throws IOException, InterruptedException {
			
			long ts0 = System.currentTimeMillis();
			
			//Input parameters
			int bs0 = context.getConfiguration().getInt("blockSize0", 1);
			int bs1 = context.getConfiguration().getInt("blockSize1", 1);
			int bs2 = context.getConfiguration().getInt("blockSize2", 1);

			//Creating two integer matrices
		    int[][] matrix1 = new int[bs0][bs1];
		    int[][] matrix2 = new int[bs2][bs1];
		    
		    double t0 = (System.currentTimeMillis()-ts0)/1000.0;
		    System.out.println("[timed] "+t0+" seconds for preparation,"+" now start processing input ");
		    
		    ts0 = System.currentTimeMillis();
		      
		    //Input processing
		    for(MatrixBlockRowLong mbr: values){
		    	long matrixID = mbr.matrixID.get();
		    	long rowIndex = mbr.rowID.get();
		        long startColumnIndex = mbr.startColumnID.get();
		        long endColumnIndex = mbr.endColumnID.get();

		        if(matrixID == 1){
		        	// The cast binds to rowIndex before the modulo, so row 7 with bs0=3 lands in
		        	// block row 1. A piece never crosses a bs1 boundary, so endInBlockColIndex is
		        	// never below inBlockColIndex.
		        	int inBlockRowIndex = (int) rowIndex%bs0;
		        	int inBlockColIndex = (int) startColumnIndex%bs1;
		        	int endInBlockColIndex = (int) endColumnIndex%bs1;
		        	int j=0;
		        	while(inBlockColIndex<=endInBlockColIndex) {
		        		// Entries are longs narrowed to int, so values outside int range lose
		        		// their high bits.
		        		matrix1[inBlockRowIndex][inBlockColIndex] = (int) mbr.entries.get(j).get();
		        		inBlockColIndex++;
		        		j++;
		        	}
		        }else if(matrixID == 2){
		        	int inBlockRowIndex = (int) rowIndex%bs2;
		        	int inBlockColIndex = (int) startColumnIndex%bs1;
		        	int endInBlockColIndex = (int) endColumnIndex%bs1;
		        	int j=0;
		        	while(inBlockColIndex<=endInBlockColIndex) {
		        		matrix2[inBlockRowIndex][inBlockColIndex] = (int) mbr.entries.get(j).get();
		        		inBlockColIndex++;
		        		j++;
		        	}
		        }
		    }
		    
		    double t1 = (System.currentTimeMillis()-ts0)/1000.0;
		    System.out.println("[timed] "+t1+" seconds for processing input,"+" now start multiplication ");
		    
		    ts0 = System.currentTimeMillis();
		    
		    //Multiplying the matrices 
		    int[][] product = new int[bs0][bs2];
		    
		    // Each cell is a row of matrix1 dotted with a row of matrix2, which gives matrix1
		    // times the transpose of matrix2. The result covers only column block i of the shared
		    // dimension.
		    for(int i=0; i<matrix1.length; i++) {
		    	for(int j=0; j<matrix2.length; j++) {
		    		product[i][j] = multiplyTwoVectors(matrix1[i], matrix2[j]);
		    	}
		    }
		    
		    double t2 = (System.currentTimeMillis()-ts0)/1000.0;
		    System.out.println("[timed] "+t2+" seconds for multiplication,"+" now start emitting results ");
		    
		    ts0 = System.currentTimeMillis();
		    //Emitting the results    
		    String[] blockID = key.toString().split(",");
		    // With bs0=4, bs2=3 and key "2,1,1,...", rows 8 to 11 are written, each spanning
		    // columns 3 to 5. The key drops the column-block number, so all b1 partial rows for
		    // one position share it and must still be summed to give the full product.
		    int pRowIndex = Integer.parseInt(blockID[0])*bs0;  // row index of this iteration 
		    int pStartColIndex = Integer.parseInt(blockID[2])*bs2;
		    int pEndColIndex = pStartColIndex+bs2-1; 
		    
		    for(int i=0; i<product.length; i++) {
		    	String metaInfo = (pRowIndex+i)+":"+pStartColIndex+":"+pEndColIndex;
		    	// Arrays.toString gives "[1, 2, 3]"; stripping brackets and whitespace leaves
		    	// "1,2,3", the same comma form the mappers parse.
		    	String sRow = Arrays.toString(product[i]).replaceAll("[\\[\\]\\s]", "");
		    	context.write(new Text(metaInfo), new Text(sRow));
		    }
		    
		    double t3 = (System.currentTimeMillis()-ts0)/1000.0;
		    
		    System.out.println("[timed details]"
					+"\n preparation = "+t0
					+"\n process input = "+t1
					+"\n multiplication = "+t2
					+"\n emitting = "+t3);  
		}
		
		/**
		 * Sums element products over v1's length, which is bs1 here. The int sum wraps on
		 * overflow.
		 */
		public int multiplyTwoVectors(int[] v1, int[] v2) {
			int result = 0;
			for(int k=0; k<v1.length; k++) {
				result += v1[k]*v2[k];
			}
			return result;
		}
		
		/**
		 * Prints the time since setup, covering every reduce call in this task.
		 */
		protected void cleanup(Context context) {
			long tTask = (System.currentTimeMillis() - rTaskBeginTime);
			System.out.println("[timed reduce task] "+tTask/1000.0+" seconds.");
		}
	}
	
	/**
	 * Reads twelve positional arguments and publishes the block geometry in the Configuration that
	 * every mapper and reducer reads. It returns the job inside an unsubmitted ControlledJob. A
	 * wrong argument count exits the JVM with status 2.
	 */
	public static ControlledJob generateControlledJob(String[] args) throws Exception {
		
		Configuration conf = new Configuration();
		
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		if (otherArgs.length != 12) {
			System.err.println("Usage: BlockMatrixMultiplyNLineLimit <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2> <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
			System.exit(2);
		}
		int bs0 = Integer.parseInt(otherArgs[3]);  // row-block size of A
		int bs1 = Integer.parseInt(otherArgs[4]); // column-block size of A (and B)
		int bs2 = Integer.parseInt(otherArgs[5]); // row-block size of the second input
		int b0 = Integer.parseInt(otherArgs[6]);
		int b1 = Integer.parseInt(otherArgs[7]); // = column-block-number of A = row-block-number of B
		int b2 = Integer.parseInt(otherArgs[8]); // column-block-number of B
		
		conf.setInt("blockSize0", bs0);
		conf.setInt("blockSize1", bs1);
		conf.setInt("blockSize2", bs2);
		conf.setInt("blockNum0", b0);
		conf.setInt("blockNum1", b1);
		conf.setInt("blockNum2", b2);
		
		// NLineInputFormat gives each map task this many input lines.
		conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9]));
		conf.setInt("numLimit", Integer.parseInt(otherArgs[10]));
		int numReduceTasks = Integer.valueOf(otherArgs[11]);
		
		// Integer division yields a size tag: bs0=1000, b0=4, bs1=500, b1=2, b2=3 gives
		// "4k1k-B4-2-3".
		String jname = bs0*b0/1000+"k"+bs1*b1/1000+"k"+"-B"+b0+"-"+b1+"-"+b2;
		
		Job job = new Job(conf,"dense-mm-"+jname);
		
		job.setJarByClass(BlockBasedMMtext.class);
		job.setPartitionerClass(BlockPartitioner.class);
		job.setGroupingComparatorClass(BlockKeyComparator.class);
		job.setReducerClass(BlockMultiplyReducer.class);
		job.setNumReduceTasks(numReduceTasks); 
		// No map output key class is set, so map output keys default to this Text class.
		job.setOutputKeyClass(Text.class);
		job.setMapOutputValueClass(MatrixBlockRowLong.class);
		job.setOutputValueClass(Text.class);

		// Each input path gets its own mapper, and the matrixID each mapper writes is how the
		// reducer tells the two matrices apart.
		MultipleInputs.addInputPath(job, new Path(otherArgs[0]), NLineInputFormat.class, InputMatrixMapper1.class);
	    MultipleInputs.addInputPath(job, new Path(otherArgs[1]), NLineInputFormat.class, InputMatrixMapper2.class);
	    FileOutputFormat.setOutputPath(job,new Path(otherArgs[2]));
	    
	    ControlledJob cjob = new ControlledJob(conf);
	    cjob.setJob(job);
	    
	    return cjob;
	}
}

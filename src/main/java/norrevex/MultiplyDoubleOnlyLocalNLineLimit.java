/*
 * Builds a Hadoop job that cuts the rows of two block-partitioned matrices into chunks and sends
 * each chunk to every reduce group whose product block needs it. InputMatrixMapper1 reads the left
 * matrix, and InputMatrixMapper2 reads the right matrix, whose rows run along the product's column
 * dimension. Both mappers cut each row at column-block boundaries and after at most numLimit
 * elements. Each key ends in a number pNum that linearizes the block triple, and BlockPartitioner
 * and BlockKeyComparator use only that field. generateControlledJob copies the positional
 * arguments into the configuration keys that the mappers and reducer read, then returns the job
 * unsubmitted for a JobControl to run.
 */
package norrevex;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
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

public class MultiplyDoubleOnlyLocalNLineLimit {
	
	public static class InputMatrixMapper1 
	extends Mapper<Object, Text, Text, Text>{
		
		/**
		 * Block sizes along dimensions 0 and 1, block counts along 1 and 2, and the chunk cap. The
		 * setup defaults apply only when a key is absent, and a blockNum2 of 0 means this mapper
		 * writes nothing.
		 */
		int bs0, bs1, b1, b2, numLimit;
		
		protected void setup(Context context) {
			bs0 = context.getConfiguration().getInt("blockSize0", 1);
			bs1 = context.getConfiguration().getInt("blockSize1", 1);
			b1 = context.getConfiguration().getInt("blockNum1", 0);
			b2 = context.getConfiguration().getInt("blockNum2", 0);
			numLimit = context.getConfiguration().getInt("numLimit", 1000);
		}

		public void map(Object key, Text value, Context context ) throws IOException, InterruptedException{
			//Input value  < rowIndex : colStart : colEnd : ele1,ele2,...>
			String[] s = value.toString().split("[:\t]");

			int matrixID = 1;
			int rowIndex = Integer.parseInt(s[0]);
			int startColIndex = Integer.parseInt(s[1]);
			int endColIndex = Integer.parseInt(s[2]);
			// Integer division maps indices to blocks. With bs1=4, columns 2..9 give
			// colBlockIndex1=0 and colBlockIndex2=2, so the loop below handles blocks 0 and 1 and
			// the tail loop handles block 2.
			int blockIndex0 = rowIndex/bs0;
			int colBlockIndex1 = startColIndex/bs1;
			int colBlockIndex2 = endColIndex/bs1;
			String[] element = s[3].split(",");

			int eIndex = startColIndex;
			int j=0, pNum;
			// Each column block before the last is drained up to its exclusive end i*bs1+bs1.
			// eIndex and j advance together, so j stays the offset of eIndex within element.
			for(int i=colBlockIndex1; i<colBlockIndex2; i++){
				String metaValue = matrixID+":"+rowIndex+":";
				String part = "";
				int numInPart = 0;
				while(eIndex<i*bs1+bs1){
					part += "," + element[j];
					j++;
					eIndex++;
					numInPart++;
					// A chunk closes once it holds numLimit elements. With numLimit=3, block 1 of
					// the example yields columns 4..6, and the leftover check below then yields
					// 7..7.
					if(numInPart>=numLimit){
						part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
						// A left-matrix chunk is needed by every product block in its row block,
						// so one key goes out for each result column block blockIndex2, each with
						// an empty value.
						for(int blockIndex2=0; blockIndex2<b2; blockIndex2++){
							// pNum linearizes (row block, inner block, result column block) in
							// row-major order. With b1=2 and b2=3, the triple (1,1,2) gives
							// 1*6+1*3+2=11, the same number the second mapper computes for that
							// triple.
							pNum = blockIndex0*b1*b2 + i*b2 + blockIndex2;
							context.write(new Text(blockIndex0+","+i+","+blockIndex2+","+pNum), new Text());
						}
						numInPart = 0;
						part = "";
					}
				}
				if(numInPart>0){
					part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
					for(int blockIndex2=0; blockIndex2<b2; blockIndex2++){
						pNum = blockIndex0*b1*b2 + i*b2 + blockIndex2;
						context.write(new Text(blockIndex0+","+i+","+blockIndex2+","+pNum), new Text());
					}
				}
			}
			String metaValue = matrixID+":"+rowIndex+":";
			String part = "";
			int numInPart = 0;
			// The last block ends at endColIndex inclusive, not at a block boundary, so it is
			// drained separately with colBlockIndex2 as the inner block.
			while(eIndex<=endColIndex){
				part += "," + element[j];
				j++;
				eIndex++;
				numInPart++;
				if(numInPart>=numLimit){
					part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
					for(int blockIndex2=0; blockIndex2<b2; blockIndex2++){
						pNum = blockIndex0*b1*b2 + colBlockIndex2*b2 + blockIndex2;
						context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex2+","+pNum), new Text());
					}
					numInPart = 0;
					part = "";
				}
			}
			if(numInPart>0){
				part = metaValue+(eIndex-numInPart)+":"+endColIndex+":"+part.substring(1);
				for(int blockIndex2=0; blockIndex2<b2; blockIndex2++){
					pNum = blockIndex0*b1*b2 + colBlockIndex2*b2 + blockIndex2;
					context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex2+","+pNum), new Text());
				}
			}
		}
	}
	
	public static class InputMatrixMapper2
	extends Mapper<Object, Text, Text, Text>{
		
		/**
		 * Reads blockNum0 because each chunk here is copied to every row block of the product.
		 */
		int bs1, bs2, b0, b1, b2, numLimit;
		
		protected void setup(Context context) {
			bs1 = context.getConfiguration().getInt("blockSize1", 1);
			bs2 = context.getConfiguration().getInt("blockSize2", 1);
			b0 = context.getConfiguration().getInt("blockNum0", 0);
			b1 = context.getConfiguration().getInt("blockNum1", 0);
			b2 = context.getConfiguration().getInt("blockNum2", 0);
			numLimit = context.getConfiguration().getInt("numLimit", 1000);
		}
		
		public void map(Object key, Text value, Context context ) throws IOException, InterruptedException{
			//Input value  < rowIndex : colStart : colEnd : ele1,ele2,...>
			String[] s = value.toString().split("[:\t]");

			int matrixID = 2;
			int rowIndex = Integer.parseInt(s[0]);
			int startColIndex = Integer.parseInt(s[1]);
			int endColIndex = Integer.parseInt(s[2]);
			// The row index is divided by bs2 because each row of this matrix is one product
			// column. Both inputs are therefore chunked along the shared dimension using bs1.
			int blockIndex1 = rowIndex/bs2;
			int colBlockIndex1 = startColIndex/bs1;
			int colBlockIndex2 = endColIndex/bs1;
			String[] element = s[3].split(",");

			int eIndex = startColIndex;
			int j=0, pNum;
			for(int i=colBlockIndex1; i<colBlockIndex2; i++){
				String metaValue = matrixID+":"+rowIndex+":";
				String part = "";
				int numInPart = 0;
				while(eIndex<i*bs1+bs1){
					part += "," + element[j];
					j++;
					eIndex++;
					numInPart++;
					if(numInPart>=numLimit){
						part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
						// The chunk is repeated for every row block blockIndex0, with blockIndex1
						// in the third key field, so it lands on the same pNum as the matching
						// left-matrix chunks.
						for(int blockIndex0=0; blockIndex0<b0; blockIndex0++){
							pNum = blockIndex0*b1*b2 + i*b2 + blockIndex1;
							context.write(new Text(blockIndex0+","+i+","+blockIndex1+","+pNum), new Text());
						}
						numInPart = 0;
						part = "";
					}
				}
				if(numInPart>0){
					part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
					for(int blockIndex0=0; blockIndex0<b0; blockIndex0++){
						pNum = blockIndex0*b1*b2 + i*b2 + blockIndex1;
						context.write(new Text(blockIndex0+","+i+","+blockIndex1+","+pNum), new Text());
					}	
				}
			}
			String metaValue = matrixID+":"+rowIndex+":";
			String part = "";
			int numInPart = 0;
			while(eIndex<=endColIndex){
				part += "," + element[j];
				j++;
				eIndex++;
				numInPart++;
				if(numInPart>=numLimit){
					part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
					for(int blockIndex0=0; blockIndex0<b0; blockIndex0++){
						pNum = blockIndex0*b1*b2 + colBlockIndex2*b2 + blockIndex1;
						context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex1+","+pNum), new Text());
					}
					numInPart = 0;
					part = "";
				}
			}
			if(numInPart>0){
				part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
				for(int blockIndex0=0; blockIndex0<b0; blockIndex0++){
					pNum = blockIndex0*b1*b2 + colBlockIndex2*b2 + blockIndex1;
					context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex1+","+pNum), new Text());
				}
			}
		}
	}
	
	/**
	 * Sends all keys with the same pNum to one reducer; with 4 reduce tasks, pNum 11 goes to
	 * partition 3.
	 */
	public static class BlockPartitioner extends Partitioner<Text, Text>{
		public int getPartition(Text key, Text value, int numPartitions){
			String[] s = key.toString().split(",");
			int pNum = Integer.parseInt(s[3]);
			return pNum%numPartitions;
		}
	}
	
	/**
	 * Set only as the grouping comparator, so all keys that share a pNum reach a single reduce
	 * call, while the shuffle still sorts keys in Text's own byte order.
	 */
	public static class BlockKeyComparator extends WritableComparator{
		/**
		 * Passing true makes the base class create Text instances, so compare receives
		 * deserialized keys.
		 */
		protected BlockKeyComparator(){
			super(Text.class, true);
		}
		@SuppressWarnings("rawtypes")
		public int compare(WritableComparable w1, WritableComparable w2){
			String s1 = ((Text)w1).toString();
			String s2 = ((Text)w2).toString();
			Integer pNum1 = Integer.parseInt(s1.split(",")[3]);
			Integer pNum2 = Integer.parseInt(s2.split(",")[3]);
			return pNum1.compareTo(pNum2);
		}
	}
	
	public static class BlockMultiplyReducer extends Reducer<Text, Text, Text, Text>{
		
		/**
		 * Block sizes are read again from the configuration on every call. The values are not
		 * iterated and no record is written, so the work of a call is the block product below.
		 */
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException{
			int bs0, bs1, bs2;
			bs0 = context.getConfiguration().getInt("blockSize0", 1);
			bs1 = context.getConfiguration().getInt("blockSize1", 1);
			bs2 = context.getConfiguration().getInt("blockSize2", 1);
			
			double[][] matrix1 = new double[bs0][bs1];
			// The right block is held as bs2 rows of length bs1, so product[i][j] is the dot
			// product of two rows. Each call costs bs0*bs2*bs1 multiply-adds, for example
			// 2*3*4=24.
			double[][] matrix2 = new double[bs2][bs1];
			double[][] product = new double[bs0][bs2];
			
			for(int i=0; i<matrix1.length; i++)
				for(int j=0; j<matrix2.length; j++){
					product[i][j] = multiplyTwoVectors(matrix1[i], matrix2[j]);
				}
		}
		
		/**
		 * The length of v1 bounds the loop, so v2 must be at least as long; here both have bs1
		 * entries.
		 */
		public double multiplyTwoVectors(double[] v1, double[] v2){
			double result = 0;
			for(int k=0;k<v1.length;k++) 
				result += v1[k]*v2[k];
			return result;
		}
	}

	public static ControlledJob generateControlledJob(String[] args) throws Exception {
	    Configuration conf = new Configuration();
	    // Generic Hadoop options such as -D are applied to conf and removed, which should leave
	    // the twelve positional arguments.
	    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
	    // Any other count prints usage and ends the whole JVM with status 2 rather than throwing
	    // to the caller.
	    if (otherArgs.length != 12) {
	      System.err.println("Usage: BlockMatrixMultiplyNLineLimit <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2> <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
	      System.exit(2);
	    }

	    int bs0, bs1, bs2, b0, b1, b2;//block size and block number on each dimension
	    bs0 = Integer.parseInt(otherArgs[3]);
	    bs1 = Integer.parseInt(otherArgs[4]);
	    bs2 = Integer.parseInt(otherArgs[5]);
	    b0 = Integer.parseInt(otherArgs[6]);
	    b1 = Integer.parseInt(otherArgs[7]);
	    b2 = Integer.parseInt(otherArgs[8]);
	    conf.setInt("blockSize0", bs0);
	    conf.setInt("blockSize1", bs1);
	    conf.setInt("blockSize2", bs2);
	    conf.setInt("blockNum0", b0);
	    conf.setInt("blockNum1", b1);
	    conf.setInt("blockNum2", b2);
	    // NLineInputFormat reads this key and gives each map task that many input lines.
	    conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9]));
	    conf.setInt("numLimit", Integer.parseInt(otherArgs[10]));
	    int numReduceTasks = Integer.valueOf(otherArgs[11]);

	    // Every conf key must be set before this line, because the job takes its own copy of the
	    // configuration.
	    Job job = new Job(conf, "pair-double-matrix-multiply-only-local-nline-limit");
	    job.setJarByClass(MultiplyDoubleOnlyLocalNLineLimit.class);
	    job.setPartitionerClass(BlockPartitioner.class);
	    job.setGroupingComparatorClass(BlockKeyComparator.class);
	    job.setReducerClass(BlockMultiplyReducer.class);
	    job.setNumReduceTasks(numReduceTasks);
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);

	    // Each input path gets its own mapper, which is how a record's matrix ID is decided.
	    MultipleInputs.addInputPath(job, new Path(otherArgs[0]),
	    		NLineInputFormat.class, InputMatrixMapper1.class);
	    MultipleInputs.addInputPath(job, new Path(otherArgs[1]),
	    		NLineInputFormat.class, InputMatrixMapper2.class);
	    FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));

	    // Returned unsubmitted; a JobControl runs it once any depending jobs the caller adds have
	    // finished.
	    ControlledJob cjob = new ControlledJob(conf);
	    cjob.setJob(job);
	    return cjob;
	  }
	
}

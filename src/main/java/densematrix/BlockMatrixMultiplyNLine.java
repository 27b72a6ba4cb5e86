/*
 * Runs the same block matrix multiply as one MapReduce job, but reads both inputs with
 * NLineInputFormat so each map task gets a fixed number of lines, taken from a tenth argument.
 * Each mapper loads the block sizes and counts into fields in setup, once per task, then cuts
 * every row segment into column blocks of width blockSize1 and copies each piece to the block
 * tasks that need it. BlockPartitioner maps each key's pNum to one reduce task and
 * BlockMultiplyReducer multiplies the two blocks it gathers. Mappers and main print millisecond
 * timestamps to standard output at start and end.
 */
package densematrix;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.NLineInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class BlockMatrixMultiplyNLine {
	
	public static class InputMatrixMapper1
	extends Mapper<Object, Text, Text, Text>{
			
		/**
		 * Filled by setup before any map call in the task; map relies on them instead of reading
		 * the configuration per line.
		 */
		int bs0, bs1, b1, b2;
		
		protected void setup(Context context){
			// Prints a start time per map task, not per line.
			System.out.println("job1 map1 starts at "+System.currentTimeMillis());
			
			bs0 = context.getConfiguration().getInt("blockSize0", 1); //block size of C (row)
			bs1 = context.getConfiguration().getInt("blockSize1", 1); //block size of AB (col)
			b1 = context.getConfiguration().getInt("blockNum1", 0); //block number of AB (row)
			b2 = context.getConfiguration().getInt("blockNum2", 0); //block number of C (col)
			
		}
		
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException{
			
			//each line of input is a row vector (col block) of matrix A	
			String[] s = value.toString().split(":");
			int matrixID = 1;
			int rowIndex = Integer.parseInt(s[0]);
			int startColIndex = Integer.parseInt(s[1]);
			int endColIndex = Integer.parseInt(s[2]);
			
			// Row block of this row; with blockSize0 2, row 5 falls in block 2.
			int blockIndex0 = rowIndex/bs0;
			int colBlockIndex1 = startColIndex/bs1;
			// For columns 1..6 and blockSize1 3 these are blocks 0 and 2, so the loop emits blocks
			// 0 and 1 and the tail emits block 2.
			int colBlockIndex2 = endColIndex/bs1;
			
			String[] element = s[3].split(",");
			// eIndex tracks the global column of element[j]; the two move in step through every
			// piece.
			int eIndex = startColIndex;
			int j = 0;
			
			//split this row vector into col blocks
			for(int i=colBlockIndex1;i<colBlockIndex2;i++){
				
				String metaValue = matrixID + ":" + rowIndex + ":" + eIndex + ":";
				String part = "";
				// Stops at the first column of block i+1; with width 3, block 0 takes columns 1..2
				// and block 1 takes 3..5.
				while(eIndex<i*bs1+bs1){
					part = part + "," + element[j];
					j++;
					eIndex++;
				}
				// Piece format is 1:row:firstCol:lastCol:values, the leading comma removed.
				part = metaValue + (eIndex-1) + ":" + part.substring(1);
				//send to b2 reducers
				for(int blockIndex2=0;blockIndex2<b2;blockIndex2++){
					// Row-major number of the block triple; row block 2, middle block 1, column
					// block 0 with b1 2 and b2 2 gives 2*2*2+1*2+0 = 10.
					int pNum = blockIndex0 * b1 * b2 + i * b2 + blockIndex2;
					context.write(new Text(blockIndex0+","+i+","+blockIndex2+","+pNum), new Text(part));
				}
				
			}
			//last part
			String metaValue = matrixID + ":" + rowIndex + ":" + eIndex + ":";
			String part = "";
			while(eIndex<=endColIndex){
				part = part + "," + element[j];
				j++;
				eIndex++;
			}
			part = metaValue + endColIndex + ":" + part.substring(1);
			//send to b2 reducers
			for(int blockIndex2=0;blockIndex2<b2;blockIndex2++){
				int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex2;
				context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex2+","+pNum), new Text(part));
			}
					
		}//end map1
		
		protected void cleanup(Context c){
			// Prints the end time once the task has processed all its lines.
			System.out.println("job1 map1 ends at "+System.currentTimeMillis());
		}
		
	}	
	
	
	/**
	 * Mapper for the second input; its rows are dot-multiplied with first-input rows, so they act
	 * as columns of the right-hand factor.
	 */
	public static class InputMatrixMapper2
	extends Mapper<Object, Text, Text, Text>{
		
		int bs1, bs2, b0, b1, b2;
		
		protected void setup(Context context){
			System.out.println("job1 map1 starts at "+System.currentTimeMillis());
			
			bs1 = context.getConfiguration().getInt("blockSize1", 1); //block size of AB (col)
			bs2 = context.getConfiguration().getInt("blockSize2", 1); //block size of C (col)
			b0 = context.getConfiguration().getInt("blockNum0", 0); //block number of C (row)
			b1 = context.getConfiguration().getInt("blockNum1", 0); //block number of AB (row)
			b2 = context.getConfiguration().getInt("blockNum2", 0); //block number of C (col)
			
		}
		
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException{
			
			//each line of input is a row vector (col block) of matrix B	
			String[] s = value.toString().split(":");
			int matrixID = 2;
			int rowIndex = Integer.parseInt(s[0]);
			int startColIndex = Integer.parseInt(s[1]);
			int endColIndex = Integer.parseInt(s[2]);
			
			// The row index selects the output column block, measured in blockSize2.
			int blockIndex1 = rowIndex/bs2;
			int colBlockIndex1 = startColIndex/bs1;
			int colBlockIndex2 = endColIndex/bs1;
			
			String[] element = s[3].split(",");
			int eIndex = startColIndex;
			int j = 0;
			
			//split this row vector into col blocks
			for(int i=colBlockIndex1;i<colBlockIndex2;i++){
				
				String metaValue = matrixID + ":" + rowIndex + ":" + eIndex + ":";
				String part = "";
				while(eIndex<i*bs1+bs1){
					part = part + "," + element[j];
					j++;
					eIndex++;
				}
				part = metaValue + (eIndex-1) + ":" + part.substring(1);
				//send to b0 reducers
				for(int blockIndex0=0;blockIndex0<b0;blockIndex0++){
					// Sent once per output row block; blockIndex1 goes in the third key field so
					// it lines up with the first mapper's column block.
					int pNum = blockIndex0 * b1 * b2 + i * b2 + blockIndex1;
					context.write(new Text(blockIndex0+","+i+","+blockIndex1+","+pNum), new Text(part));
				}
				
			}
			//last part
			String metaValue = matrixID + ":" + rowIndex + ":" + eIndex + ":";
			String part = "";
			while(eIndex<=endColIndex){
				part = part + "," + element[j];
				j++;
				eIndex++;
			}
			part = metaValue + endColIndex + ":" + part.substring(1);
			//send to b0 reducers
			for(int blockIndex0=0;blockIndex0<b0;blockIndex0++){
				int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex1;
				context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex1+","+pNum), new Text(part));
			}
					
		}//end map2
		
		protected void cleanup(Context c){
			System.out.println("job1 map2 ends at "+System.currentTimeMillis());
		}
		
	}	
	
	
	/**
	 * Routes by pNum mod numPartitions, so identical keys always land in one reduce task.
	 */
	public static class BlockPartitioner extends Partitioner<Text,Text>{

	    @Override
	    public int getPartition(Text key, Text value, int numPartitions) {
	        String[] s = key.toString().split(",");
	        int pNum = Integer.parseInt(s[3]);
	        return pNum%numPartitions;
	    }
	}	
	
	
	public static class BlockMultiplyReducer
	extends Reducer<Text,Text,Text,Text> {
		
		/**
		 * Each call gets every piece for one block triple; missing entries stay 0 in the new
		 * arrays.
		 */
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException{
			
			int bs0 = context.getConfiguration().getInt("blockSize0", 1); //block size of C (row)
			int bs1 = context.getConfiguration().getInt("blockSize1", 1); //block size of AB (col)
			int bs2 = context.getConfiguration().getInt("blockSize2", 1); //block size of C (col)
			
			int[][] matrix1 = new int[bs0][bs1];
			int[][] matrix2 = new int[bs2][bs1];
			
			//cache matrix blocks
			for(Text t:values){
				String[] s = t.toString().split(":");
				int matrixID = Integer.parseInt(s[0]);
				int rowIndex = Integer.parseInt(s[1]);
				int startColIndex = Integer.parseInt(s[2]);
				int endColIndex = Integer.parseInt(s[3]);
				String[] element = s[4].split(",");
				if(matrixID==1){
					// In-block row and column offsets; pieces never cross a column block, so the
					// copy loop stays inside bs1 columns.
					int inBlockRowIndex = rowIndex % bs0;
					int inBlockColIndex = startColIndex % bs1;
					int endInBlockColIndex = endColIndex % bs1;
					int j = 0;
					while(inBlockColIndex<=endInBlockColIndex){
						matrix1[inBlockRowIndex][inBlockColIndex] = Integer.parseInt(element[j]);
						inBlockColIndex++;
						j++;
					}
				}//end matrix1
				else if(matrixID==2){
					int inBlockRowIndex = rowIndex % bs2;
					int inBlockColIndex = startColIndex % bs1;
					int endInBlockColIndex = endColIndex % bs1;
					int j = 0;
					while(inBlockColIndex<=endInBlockColIndex){
						matrix2[inBlockRowIndex][inBlockColIndex] = Integer.parseInt(element[j]);
						inBlockColIndex++;
						j++;
					}
				}//end matrix2
			}//end caching matrix blocks
			
			//multiply two blocks
			int[][] product = new int[bs0][bs2];
			// Product entry (i, j) is row i of the first block dotted with row j of the second,
			// e.g. rows [1,2] and [3,4] give 11.
			for(int i=0;i<matrix1.length;i++){
				for(int j=0;j<matrix2.length;j++){
					product[i][j] = multiplyTwoVectors(matrix1[i],matrix2[j]);
				}
			}//end block products
			
			//send out row-by-row
			String[] blockID = key.toString().split(",");
			// Output row and column start come from the first and third key fields; the middle
			// block is not summed here, so b1 reducers each write a partial block for the same
			// rows and columns.
			int pRowIndex = Integer.parseInt(blockID[0]) * bs0;
			int pStartColIndex = Integer.parseInt(blockID[2]) * bs2;
			int pEndColIndex = pStartColIndex + bs2 - 1;
			for(int i=0;i<product.length;i++){
				// The key carries the global row and column range, the value the row's entries.
				String metaInfo = pRowIndex+i+":"+pStartColIndex+":"+pEndColIndex; //rowIndex:  startColIndex:  endColIndex:  elements
				String sRow = "";
				for(int j=0;j<product[i].length;j++){
					sRow = sRow + "," + product[i][j];
				}
				context.write(new Text(metaInfo), new Text(sRow.substring(1)));
			}
			
		}//end reduce method
		
		//dot product of two vectors
		public int multiplyTwoVectors(int[] v1, int[] v2){
			int result = 0;
			
			for(int k=0;k<v1.length;k++){
				result += v1[k]*v2[k];
			}
			
			return result;
		}
		
	}//end reducer class 
	
	
	public static void main(String[] args) throws Exception {
		

		Configuration conf = new Configuration();
		// Leaves the ten job arguments after Hadoop's generic options are removed.
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		//usage: bin/hadoop jar a.jar in1 in2 out blocksize0 blocksize1 blocksize2 blockNum0 blockNum1 blockNum2 linesPerMap
		if (otherArgs.length != 10) {
			System.err.println("Usage: BlockMatrixMultiply <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2> <blockNum0> <blockNum1> <blockNum2>");
			System.exit(2);
		}
		
		int bs0 = Integer.parseInt(otherArgs[3]);
		int bs1 = Integer.parseInt(otherArgs[4]);
		int bs2 = Integer.parseInt(otherArgs[5]);
		int b0 = Integer.parseInt(otherArgs[6]);
		int b1 = Integer.parseInt(otherArgs[7]);
		int b2 = Integer.parseInt(otherArgs[8]);
		
		conf.setInt("blockSize0", bs0);
		conf.setInt("blockSize1", bs1);
		conf.setInt("blockSize2", bs2);
		conf.setInt("blockNum0", b0);
		conf.setInt("blockNum1", b1);
		conf.setInt("blockNum2", b2);
		
		// Sets how many input lines each map split holds for NLineInputFormat.
		conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9]));
		
		Job job = new Job(conf, "pair-matrix-multiply-nline");
		job.setJarByClass(BlockMatrixMultiplyNLine.class);

		job.setPartitionerClass(BlockPartitioner.class);
		job.setReducerClass(BlockMultiplyReducer.class);
		// One reduce task per block triple, so every pNum from 0 to b0*b1*b2-1 has its own
		// reducer.
		job.setNumReduceTasks(b0*b1*b2);
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		// NLineInputFormat with a mapper per path, each stamping its own matrix ID on its pieces.
		MultipleInputs.addInputPath(job, new Path(otherArgs[0]), NLineInputFormat.class, InputMatrixMapper1.class);
		MultipleInputs.addInputPath(job, new Path(otherArgs[1]), NLineInputFormat.class, InputMatrixMapper2.class);
		FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
		System.out.println("job1 starts at: "+System.currentTimeMillis());
		// Blocks until the job finishes, so the two printed timestamps bracket the whole run.
		job.waitForCompletion(true);
		System.out.println("job1 ends at: "+System.currentTimeMillis());
		
	}
}

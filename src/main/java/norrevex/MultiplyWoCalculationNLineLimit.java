/*
 * Runs a Hadoop job that splits two matrices into blocks and brings together, at one reducer, the
 * blocks that would meet in a block product. Each mapper parses row fragments of the form
 * row:start:end, then a tab, then comma-separated values. It cuts each fragment at column-block
 * boundaries and into chunks of at most numLimit values. It sends every chunk to each block
 * product that needs it, keyed by a block triple plus a flat id pNum. BlockPartitioner and
 * BlockKeyComparator route and group keys by pNum, so each reduce call sees exactly one triple.
 * BlockMultiplyReducer rebuilds the two blocks and writes a product block of row strings.
 * generateControlledJob copies the command-line sizes into the Configuration read by the other
 * classes and wraps the job for job control.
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

public class MultiplyWoCalculationNLineLimit {

  /**
   * Handles rows of the first input (matrixID 1), whose rows are blocked by blockSize0 and columns
   * by blockSize1, and copies each chunk to all b2 column blocks of the product.
   */
  public static class InputMatrixMapper1 extends Mapper<Object, Text, Text, Text> {

	  int bs0;
	  int bs1;
	  int b1;
	  int b2;
	  /**
	   * Chunk size cap; with the default 1000 a column block of 2500 values leaves as chunks of
	   * 1000, 1000 and 500.
	   */
	  int numLimit;
	  
	  /**
	   * The block counts default to 0, so without blockNum settings the replication loops run zero
	   * times and nothing is emitted.
	   */
	  protected void setup(Mapper.Context context) {
		  bs0 = context.getConfiguration().getInt("blockSize0", 1);
		  bs1 = context.getConfiguration().getInt("blockSize1", 1);
		  b1 = context.getConfiguration().getInt("blockNum1", 0);
		  b2 = context.getConfiguration().getInt("blockNum2", 0);
		  numLimit = context.getConfiguration().getInt("numLimit", 1000);
	  }
	  
    @Override
    public void map(Object key, Text value, Context context) throws IOException, InterruptedException {

      // Splitting on both ':' and tab gives row, start, end and the value list; the list must hold
      // at least end-start+1 values or element[j] goes out of bounds.
      String[] s = value.toString().split("[:\t]");
      int matrixID = 1;
      int rowIndex = Integer.parseInt(s[0]);
      int startColIndex = Integer.parseInt(s[1]);
      int endColIndex = Integer.parseInt(s[2]);
		
      // Example with bs1=4, start 2, end 9: column blocks 0 to 2, where block 0 gets columns 2..3,
      // block 1 gets 4..7, and the tail loop gives 8..9.
      int blockIndex0 = rowIndex/bs0;		
      int colBlockIndex1 = startColIndex/bs1;
      int colBlockIndex2 = endColIndex/bs1;
      String[] element = s[3].split(",");
      // eIndex is the absolute column of element[j]; both advance together across all blocks.
      int eIndex = startColIndex;
      int j = 0;
	String metaValue, part;
	int numInPart;

    // emit the elements of each full column block, split into parts of at most numLimit elements
    for (int i=colBlockIndex1; i<colBlockIndex2; i++) {
        metaValue = matrixID+":"+rowIndex+":";
        part = "";
        numInPart = 0;
        // Stops at the first column of the next block, so no chunk crosses a column-block
        // boundary, which the reducer's modulo indexing relies on.
        while (eIndex < i*bs1 + bs1) {
            part += ","+element[j];
            j++;
            eIndex++;
            numInPart++;
            if (numInPart >= numLimit) {				
                // eIndex-numInPart is the chunk's first column; with numLimit 3 and block 4..7
                // this yields 1:r:4:6:a,b,c and then 1:r:7:7:d.
                part = metaValue + ((eIndex-numInPart)) + ":" + (eIndex-1) + ":" + part.substring(1);
                for (int blockIndex2=0; blockIndex2<b2; blockIndex2++) {
                    // pNum flattens the triple (row block, column block, product column block)
                    // into 0..b0*b1*b2-1; with b1=3, b2=2 the triple (1,2,0) gives 6+4+0=10.
                    int pNum = blockIndex0*b1*b2+i*b2+blockIndex2;
                    context.write(new Text(blockIndex0+","+i+","+blockIndex2+","+pNum), new Text(part));
                }


                numInPart = 0;
                part = "";									
            }
        }

        // Flushes the leftover values of a block smaller than numLimit, including the first block
        // when start is mid-block.
        if (numInPart > 0) {
            part = metaValue + ((eIndex-numInPart)) + ":" + (eIndex-1) + ":" + part.substring(1);
            for (int blockIndex2=0; blockIndex2<b2; blockIndex2++) {
                int pNum = blockIndex0*b1*b2+i*b2+blockIndex2;
                context.write(new Text(blockIndex0+","+i+","+blockIndex2+","+pNum), new Text(part));
            }
        }
      } 
		
        // remaining elements in the last column block
        metaValue = matrixID+":"+rowIndex+":";
		part = "";
		numInPart = 0;
		// Handles the last column block, which may be partial; <= makes endColIndex inclusive.
		while (eIndex <= endColIndex) {
			part += ","+element[j];
			j++;
            eIndex++;
            numInPart++;
            if (numInPart >= numLimit) {				
                part = metaValue + ((eIndex-numInPart)) + ":" + (eIndex-1) + ":" + part.substring(1);
                for (int blockIndex2=0; blockIndex2<b2; blockIndex2++) {
                    int pNum = blockIndex0*b1*b2+colBlockIndex2*b2+blockIndex2;
                    context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex2+","+pNum), new Text(part));
                }


                numInPart = 0;
                part = "";									
            }
		} 

        if (numInPart > 0) {
            // After the loop eIndex-1 equals endColIndex, so this matches the in-loop form.
            part = metaValue + ((eIndex-numInPart)) + ":" + endColIndex + ":" + part.substring(1);
            for (int blockIndex2=0; blockIndex2<b2; blockIndex2++) {
                int pNum = blockIndex0*b1*b2+colBlockIndex2*b2+blockIndex2;
                context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex2+","+pNum), new Text(part));
            }
        }
    }
  }

  /**
   * Same chunking for the second input (matrixID 2), but rows are blocked by blockSize2 and the
   * row-block index goes in the third key slot. Each chunk is copied to all b0 first-slot values,
   * matching the reducer's bs2 by bs1 array.
   */
  public static class InputMatrixMapper2 extends Mapper<Object, Text, Text, Text> {

	  int bs1;
	  int bs2;
	  int b0;
	  int b1;
	  int b2;
	  int numLimit;
	  
	  protected void setup(Mapper.Context context) {
		  bs1 = context.getConfiguration().getInt("blockSize1", 1);
		  bs2 = context.getConfiguration().getInt("blockSize2", 1);
		  b0 = context.getConfiguration().getInt("blockNum0", 0);
		  b1 = context.getConfiguration().getInt("blockNum1", 0);
		  b2 = context.getConfiguration().getInt("blockNum2", 0);
		  numLimit = context.getConfiguration().getInt("numLimit", 1000);
	  }
	  
    @Override
    public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
		
      String[] s = value.toString().split("[:\t]");
      int matrixID = 2;
      int rowIndex = Integer.parseInt(s[0]);
      int startColIndex = Integer.parseInt(s[1]);
      int endColIndex = Integer.parseInt(s[2]); 
		
      // Rows of this matrix are grouped by blockSize2, so with bs2=5 row 12 falls in block 2.
      int blockIndex1 = rowIndex/bs2;		
      int colBlockIndex1 = startColIndex/bs1;
      int colBlockIndex2 = endColIndex/bs1;
      String[] element = s[3].split(",");
      int eIndex = startColIndex;
      int j = 0;
    String metaValue, part;
    int numInPart;

    // emit the elements of each full column block, split into parts of at most numLimit elements
    for (int i=colBlockIndex1; i<colBlockIndex2; i++) {
        metaValue = matrixID+":"+rowIndex+":";
        part = "";
        numInPart = 0;
        while (eIndex < i*bs1 + bs1) {
            part += ","+element[j];
            j++;
            eIndex++;
            numInPart++;
            if (numInPart >= numLimit) {				
                part = metaValue + ((eIndex-numInPart)) + ":" + (eIndex-1) + ":" + part.substring(1);
                for (int blockIndex0=0; blockIndex0<b0; blockIndex0++) {
                    // Uses the same formula as the first mapper with this row block in the last
                    // slot, so both inputs' chunks for a given triple share a pNum.
                    int pNum = blockIndex0*b1*b2+i*b2+blockIndex1;
                    context.write(new Text(blockIndex0+","+i+","+blockIndex1+","+pNum), new Text(part));
                }


                numInPart = 0;
                part = "";									
            }
        }

        if (numInPart > 0) {
            part = metaValue + ((eIndex-numInPart)) + ":" + (eIndex-1) + ":" + part.substring(1);
            for (int blockIndex0=0; blockIndex0<b0; blockIndex0++) {
                int pNum = blockIndex0*b1*b2+i*b2+blockIndex1;
                context.write(new Text(blockIndex0+","+i+","+blockIndex1+","+pNum), new Text(part));
            }
        }
      } 
		
        // remaining elements in the last column block
        metaValue = matrixID+":"+rowIndex+":";
        part = "";
        numInPart = 0;
        while (eIndex <= endColIndex) {
            part += ","+element[j];
            j++;
            eIndex++;
            numInPart++;
            if (numInPart >= numLimit) {				
                part = metaValue + ((eIndex-numInPart)) + ":" + (eIndex-1) + ":" + part.substring(1);
                for (int blockIndex0=0; blockIndex0<b0; blockIndex0++) {
                    int pNum = blockIndex0*b1*b2+colBlockIndex2*b2+blockIndex1;
                    context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex1+","+pNum), new Text(part));
                }


                numInPart = 0;
                part = "";									
            }
            
		} 
        if (numInPart > 0) {
            part = metaValue + ((eIndex-numInPart)) + ":" + (endColIndex) + ":" + part.substring(1);
            for (int blockIndex0=0; blockIndex0<b0; blockIndex0++) {
                int pNum = blockIndex0*b1*b2+colBlockIndex2*b2+blockIndex1;;
                context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex1+","+pNum), new Text(part));
            }
        }
    }
  }
  
  /**
   * Sends every key with the same pNum to the same reduce task; with 4 reducers, pNum 10 goes to
   * partition 2.
   */
  public static class BlockPartitioner extends Partitioner<Text, Text> {
  	@Override
  	public int getPartition(Text key, Text value, int numPartitions) {
  		// key layout: blockIndex0,blockIndex1,blockIndex2,pNum
  		String[] s = key.toString().split(",");
  		int pNum = Integer.parseInt(s[3]);
  		return (pNum%numPartitions);
  	}
  }
  
  
  /**
   * Groups reduce input by pNum alone, so equal pNum values form one reduce call regardless of the
   * rest of the key.
   */
  public static class BlockKeyComparator extends WritableComparator {
  	protected BlockKeyComparator() {
  		super(Text.class, true);
  	}
  	@Override
  	public int compare(WritableComparable w1, WritableComparable w2) {
  		String s1 = w1.toString();
  		String s2 = w2.toString();
  		// Field 3 of the comma key is pNum, compared numerically rather than as text.
  		Integer pNum1 = Integer.parseInt(s1.split(",")[3]);
  		Integer pNum2 = Integer.parseInt(s2.split(",")[3]);
  		return pNum1.compareTo(pNum2);
  	}
  }

  /**
   * Receives every chunk of one row block of the first matrix and one row block of the second
   * matrix that share a middle column block. It places them into fixed-size int arrays and writes
   * a bs0 by bs2 block.
   */
  public static class BlockMultiplyReducer extends Reducer<Text, Text, Text, Text> {

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		
	  int bs0 = context.getConfiguration().getInt("blockSize0", 1);
	  int bs1 = context.getConfiguration().getInt("blockSize1", 1);
	  int bs2 = context.getConfiguration().getInt("blockSize2", 1);

		// Fresh arrays per call start at zero, so positions not covered by any chunk stay 0.
		int[][]  matrix1 = new int[bs0][bs1];
		int[][]  matrix2 = new int[bs2][bs1];
		
        for (Text t : values) {
        	String[] s = t.toString().split(":");
        	int matrixID = Integer.parseInt(s[0]);
        	int rowIndex = Integer.parseInt(s[1]);
        	int startColIndex = Integer.parseInt(s[2]);
        	int endColIndex = Integer.parseInt(s[3]);
            String[] element = s[4].split(",");
        	
        	if (matrixID == 1) {
        		// Modulo converts absolute indices to in-block positions; mapper chunking keeps
        		// start%bs1 <= end%bs1 within one block.
        		int inBlockRowIndex = rowIndex%bs0;
        		int inBlockColIndex = startColIndex%bs1;
				int endInBlockColIndex = endColIndex%bs1;
				int j = 0;
				
				while (inBlockColIndex <= endInBlockColIndex) {
					matrix1[inBlockRowIndex][inBlockColIndex] = Integer.parseInt(element[j]);
					inBlockColIndex++;
					j++;
				}				
				
        	} else {
        		if (matrixID == 2) {
        			int inBlockRowIndex = rowIndex%bs2;
            		int inBlockColIndex = startColIndex%bs1;
    				int endInBlockColIndex = endColIndex%bs1;
    				int j = 0;

            		
            		while (inBlockColIndex <= endInBlockColIndex) {
    					matrix2[inBlockRowIndex][inBlockColIndex] = Integer.parseInt(element[j]);
    					inBlockColIndex++;
    					j++;
            		}
        		}
        	}			
        }
		
        // no multiplication is done: the product block stays all zeros
        int[][] product = new int[bs0][bs2];
		
		// Key "1,2,0,10" with bs0=2, bs2=3 gives output rows 2 and 3, each keyed "row:0:2" with
		// three comma-separated values. A reduce call runs once per middle block index, so each
		// product position is written b1 times.
		String[] blockID = key.toString().split(",");
		int pRowIndex = Integer.parseInt(blockID[0]) * bs0;
		int pStartColIndex = Integer.parseInt(blockID[2]) * bs2;
		int pEndColIndex = pStartColIndex + bs2 - 1;
		
		for (int i=0; i<product.length; i++) {
			String metaInfo =  (pRowIndex + i) + ":" + pStartColIndex + ":" + pEndColIndex;
			String sRow = "";
			for (int j=0; j<product[i].length; j++) {
				sRow += "," + product[i][j];
			}
			context.write(new Text(metaInfo), new Text(sRow.substring(1)));
 		}

	}
  }
  
    /**
     * Builds but does not submit the job; the caller runs the returned ControlledJob, for example
     * through a JobControl.
     */
    public static ControlledJob generateControlledJob(String[] args) throws Exception {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        
        // Exactly 12 arguments remain after Hadoop generic options are removed; any other count
        // ends the process with status 2.
        if (otherArgs.length != 12) {
            System.err.println("Usage: BlockMatrixMultiplyNLineLimit <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2> <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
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
      // Sets how many input lines NLineInputFormat gives each map task.
      conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9]));
      conf.setInt("numLimit", Integer.parseInt(otherArgs[10]));
        int numReduceTasks = Integer.valueOf(otherArgs[11]);
	  
      // All settings are placed in conf before this point because Job works on its own copy of the
      // configuration.
      Job job = new Job(conf, "pair-matrix-multiply-no-multiply-nline-limit");
      job.setJarByClass(MultiplyWoCalculationNLineLimit.class);

      job.setPartitionerClass(BlockPartitioner.class);
      // No sort comparator is set, so keys sort as Text bytes. Keys with equal pNum have identical
      // triples and sort together before grouping.
      job.setGroupingComparatorClass(BlockKeyComparator.class);
      
      job.setReducerClass(BlockMultiplyReducer.class);
        job.setNumReduceTasks(numReduceTasks);

      job.setOutputKeyClass(Text.class);
      job.setOutputValueClass(Text.class);

      // Each input path gets its own mapper, which is how the reducer's matrixID 1 and 2 values
      // arise; map output types fall back to the Text/Text output classes.
      MultipleInputs.addInputPath(job, new Path(otherArgs[0]), NLineInputFormat.class, InputMatrixMapper1.class);
      MultipleInputs.addInputPath(job, new Path(otherArgs[1]), NLineInputFormat.class, InputMatrixMapper2.class);

      FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
      // The ControlledJob is built from conf, while setJob attaches the configured Job that will
      // actually run.
      ControlledJob cjob = new ControlledJob(conf);
      cjob.setJob(job);
      return cjob;
    }
}

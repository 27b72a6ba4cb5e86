/*
 * Generates an all-zero dense matrix of n0 rows and n1 columns as a SequenceFile of
 * MatrixPartRowKey/MatrixPartRowEntries records. A MapReduce job does the work, and its input
 * lines only trigger it. main stores the sizes and the file count in the configuration.
 * EmptyMapper reads them back and emits one Text key "startRow:endRow:0:n1-1:fileIndex" per row
 * range, with an empty value. FilePartitioner sends each key to the reducer numbered by its file
 * index, and BinaryMatrixRowReducer expands the range into one full-width zero row record per row,
 * so each reduce task writes its own part file.
 */
package matrixmultiplication.dense.Synthesize;

import java.io.IOException;
import java.util.ArrayList;

import matrixmultiplication.dense.MatrixPartRowEntries;
import matrixmultiplication.dense.MatrixPartRowKey;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * This program is for one file having only one partition.
 * otherArgs:
 *     args[0]: the input file name (no need to have content, just the name)
 *     args[1]: the path of the output binary matrix file
 *     args[2]: n0
 *     args[3]: n1
 *     args[4]: the number of output files (<= n0)
 */
public class BinarySynthesizer {
  public static class EmptyMapper extends Mapper<Object, Text, Text, Text> {
    public void map(Object key, Text value, Context context) 
	throws IOException, InterruptedException {
      // The sizes come from the configuration set in main, not from the input line, so every map
      // call emits the same keys. Because the reducer ignores values, identical keys from several
      // input lines meet in a single reduce call.
      int n0 = context.getConfiguration().getInt("numOfRows", 0);
      int n1 = context.getConfiguration().getInt("numOfColumns", 0);
      int numFiles = context.getConfiguration()
	  .getInt("numOfFiles", 0);

      // Ceiling division gives each range the same row count, and numOfFiles must be at least 1 or
      // this divides by zero. Example: n0=10, numFiles=4 gives 3, so files 0 to 3 get rows 0-2,
      // 3-5, 6-8 and 9-9.
      int numRowsPerFile = (n0 + numFiles - 1) / numFiles;
      for (int i = 0; i < numFiles - 1; ++i) {
	int startRowIndex = numRowsPerFile * i;
	int endRowIndex = startRowIndex + numRowsPerFile - 1;
	// A range that runs past the last row is clipped to n0-1, and the mapper then returns at once,
	// so no key is written for any later file index. Example: n0=5, numFiles=4 gives 2 rows per
	// file, file 2 covers 4-4 and file 3 gets no key.
	if (endRowIndex >= n0) {
	  endRowIndex = n0 - 1;
	  context.write(new Text(startRowIndex + ":" + endRowIndex 
	                       + ":" + 0 + ":" + (n1 - 1) + ":" + i), new Text());
	  return;
	} else {
	  context.write(new Text(startRowIndex + ":" + endRowIndex 
	                       + ":" + 0 + ":" + (n1 - 1) + ":" + i), new Text());
	}
      } 

      // The final file index takes whatever rows follow the equal-size ranges, ending at n0-1.
      int startRowIndex = numRowsPerFile * (numFiles - 1);
      int endRowIndex = n0 - 1;
      context.write(new Text(startRowIndex + ":" + endRowIndex
          + ":" + 0 + ":" + (n1 - 1) + ":" + (numFiles - 1)), new Text());
    }
  }

  public static class FilePartitioner 
          extends Partitioner<Text, Text> {  
    public int getPartition(Text key, Text value, int numPartitions) {
      String[] s = key.toString().split(":");
      int fileIndex = Integer.parseInt(s[4]);
      // Because the reduce task count equals numFiles, file index i goes to reducer i, so each
      // part file holds the rows of one range.
      return fileIndex % numPartitions;
    }
  }

  public static class BinaryMatrixRowReducer 
           extends Reducer<Text, Text, MatrixPartRowKey, MatrixPartRowEntries> {
    public void reduce(Text key, Iterable<Text> value, Context context) 
          throws IOException, InterruptedException {
      // Fields 0 to 3 of the key are the inclusive row and column bounds, and field 4, the file
      // index, is only read by the partitioner.
      String[] s = key.toString().split("[:\t]");
      int startRowIndex = Integer.parseInt(s[0]);
      int endRowIndex = Integer.parseInt(s[1]);
      int startColIndex = Integer.parseInt(s[2]);
      int endColIndex = Integer.parseInt(s[3]);
      
      /* Used the same object to reduce the GC use */
      ArrayList<Integer> entries = new ArrayList<Integer>(endColIndex - startColIndex + 1);
      for (int j = 0; j <= endColIndex - startColIndex; ++j) {
	  entries.add(0);
      }
      // Each row in the inclusive range gets one record spanning all columns, and the incoming
      // values are never read.
      for (int i = startRowIndex; i <= endRowIndex; ++i) {
	MatrixPartRowKey outKey = new MatrixPartRowKey(i, startColIndex, endColIndex);
	MatrixPartRowEntries outValue = new MatrixPartRowEntries(entries);
	context.write(outKey, outValue);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length != 5) {
      System.err.println("Usage: BinaryMatrixSynthesizer <input>"
	      + " <output> <n0> <n2> <num-of-files> ");
      System.exit(2);
    }

    int n0 = Integer.parseInt(otherArgs[2]);
    int n1 = Integer.parseInt(otherArgs[3]);
    int numFiles = Integer.parseInt(otherArgs[4]);
    conf.setInt("numOfRows", n0);
    conf.setInt("numOfColumns", n1);
    conf.setInt("numOfFiles", numFiles);

    Job job = new Job(conf, "binary-matrix-synthesizer");
    job.setJarByClass(BinarySynthesizer.class);
    job.setPartitionerClass(FilePartitioner.class);
    job.setReducerClass(BinaryMatrixRowReducer.class);
    // One reduce task per file index, which FilePartitioner relies on to map keys one-to-one onto
    // output files.
    job.setNumReduceTasks(numFiles);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setOutputKeyClass(MatrixPartRowKey.class);
    job.setOutputValueClass(MatrixPartRowEntries.class);
    job.setOutputFormatClass(SequenceFileOutputFormat.class);

    MultipleInputs.addInputPath(job, new Path(otherArgs[0]), 
	    TextInputFormat.class, EmptyMapper.class);
    SequenceFileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));
    job.waitForCompletion(true);
  }
}

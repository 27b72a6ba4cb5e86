/*
 * Converts a text matrix into a SequenceFile of MatrixPartRowKey/MatrixPartRowEntries records with
 * a map-only job, reading one "rowIndex:startColIndex:endColIndex:value1,value2,..." line at a
 * time. Each input line that parses becomes one output record. With no reduce phase, records keep
 * the line order of their input split.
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
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * This program is to convert a text matrix file to a binary one.
 * Note: every line of the text matrix file ends up as exactly one partition.
 * args:
 *     args[0]: text matrix 
 *     args[1]: the output path of the binary matrix
 */
public class TextMatrixToBinary {
  public static class InputTextMatrixMapper
       extends Mapper<Object, Text, MatrixPartRowKey, MatrixPartRowEntries> {
    public void map(Object key, Text value, Context context)
                throws IOException, InterruptedException {
      /* The row string looks like: 
       *       rowIndex:startColIndex:endColIndex:value1,value2, ... 
       */
      String []s = value.toString().split("[:\t]");
      // Splitting on colons or tabs gives the row index, the two column bounds, and the
      // comma-separated values in s[3]. A line with fewer than four fields throws when s[3] is
      // read.
      int rowIndex = Integer.parseInt(s[0]);
      int startColIndex = Integer.parseInt(s[1]);
      int endColIndex = Integer.parseInt(s[2]);
      String element[] = s[3].split(",");
      
      MatrixPartRowKey outKey = new MatrixPartRowKey(rowIndex, startColIndex, endColIndex);
      
      ArrayList<Integer> entries = new ArrayList<Integer>();
      // Values are parsed in text order into the list, and any non-integer token throws and fails
      // the task.
      for (String e : element) {
	entries.add(Integer.parseInt(e));
      }
      MatrixPartRowEntries outValue = new MatrixPartRowEntries(entries);
      context.write(outKey, outValue);
    }
  }

  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length != 2) {
      System.err.println("Usage: TextMatrixToBinary <in1> <in2> <out>");
      System.exit(2);
    }

    Job job = new Job(conf, "text-matrix-to-binary");
    job.setJarByClass(TextMatrixToBinary.class);
    // Zero reduce tasks make the job map-only, so mapper output goes straight to the SequenceFile
    // output without a shuffle or sort, one part file per map task.
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(MatrixPartRowKey.class);
    job.setOutputValueClass(MatrixPartRowEntries.class);
    job.setOutputFormatClass(SequenceFileOutputFormat.class);
    
    MultipleInputs.addInputPath(job, new Path(otherArgs[0]), 
	    TextInputFormat.class, InputTextMatrixMapper.class);
    FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));
    job.waitForCompletion(true);
  }
}

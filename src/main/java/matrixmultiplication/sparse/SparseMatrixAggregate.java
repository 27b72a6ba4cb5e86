/*
 * Sums the partial values of each matrix cell. The mapper rekeys every TripletEntry by its row and
 * column. The partitioner sends all values of one cell to the same reducer, which adds them into
 * one TripletEntry per cell. generateControlledJob only configures the job for a JobControl and
 * does not submit it.
 */
package matrixmultiplication.sparse;

import java.io.IOException;

import matrixmultiplication.sparse.BinaryFormat.MatrixEntryKey;
import matrixmultiplication.sparse.BinaryFormat.TripletEntry;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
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

/**
 * Sums the partial values of each matrix entry into a single triplet entry.
 */
public class SparseMatrixAggregate{

	public static class SparseMatrixAggregateMapper
  extends Mapper<Object, TripletEntry, MatrixEntryKey, IntWritable> {

		/**
		 * The map input key is ignored; the entry's value becomes an IntWritable keyed by its
		 * cell.
		 */
		public void map(Object key, TripletEntry value, Context context) throws IOException, InterruptedException {

			// set key
			MatrixEntryKey entryKey = new MatrixEntryKey(value.row_index, value.col_index);		
			
			// write to reducer
			// key: entry index, value: matrix entry
      context.write(entryKey, new IntWritable(value.matrix_entry));	
		}

	}

	public static class MatrixEntriesPartitioner extends Partitioner<MatrixEntryKey, IntWritable> {
    public int getPartition(MatrixEntryKey key, IntWritable value, int numPartitions) {
			// The result depends only on the key, so all parts of a cell meet in one reducer; row
			// 2, column 5 with 4 partitions gives 7 % 4 = 3.
			int cellIndex = key.row_index + key.col_index;
      return cellIndex % numPartitions;
      }
 	 }

	public static class SparseMatrixAggregateReducer extends Reducer<MatrixEntryKey, IntWritable, NullWritable, TripletEntry>
	{
		public void reduce(MatrixEntryKey key, Iterable<IntWritable> values, Context context) 
		throws IOException, InterruptedException 
		{
			// The sum is an int, so a total beyond its range wraps around.
			int sum = 0;
			for (IntWritable part : values)
			{
	  	 sum = sum + part.get();
			}

      context.write(NullWritable.get(), new TripletEntry(key.row_index, key.col_index, sum));
		}		

	}

	public static ControlledJob generateControlledJob(String args[]) throws Exception {

    Configuration conf = new Configuration();
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    // On a wrong argument count this exits the whole process instead of throwing.
    if (otherArgs.length != 3) {
      System.err.println("Usage: BlockMatrixAggregate <in> <out> <num-of-reduce-tasks>");
      System.exit(2);
    }


    int numReduceTasks = Integer.parseInt(otherArgs[2]);

		// The leading slash guarantees at least two parts: "out/run1" gives "out-run1", while a
		// bare "out" gives "-out".
		String[] s = ("/" + otherArgs[0]).split("/");
		String aggjname = s[s.length-2] + "-" +  s[s.length-1];

    Job job = new Job(conf, "agg-sparse"+ aggjname);

    job.setJarByClass(SparseMatrixAggregate.class);
    job.setPartitionerClass(MatrixEntriesPartitioner.class);
    job.setReducerClass(SparseMatrixAggregateReducer.class);

    job.setNumReduceTasks(numReduceTasks);

    job.setMapOutputKeyClass(MatrixEntryKey.class);
    job.setMapOutputValueClass(IntWritable.class);
    job.setOutputKeyClass(NullWritable.class);
    job.setOutputValueClass(TripletEntry.class);
		job.setOutputFormatClass(SequenceFileOutputFormat.class);

    MultipleInputs.addInputPath(job, new Path(otherArgs[0]), SequenceFileInputFormat.class, SparseMatrixAggregateMapper.class);
    SequenceFileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));

		// The ControlledJob wraps the job configured above; that job is submitted only when a
		// JobControl runs it.
		ControlledJob cjob = new ControlledJob(conf);
		cjob.setJob(job);
		return cjob;
	}

}

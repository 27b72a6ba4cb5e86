/*
 * Sums the partial result rows written by the block multiplication, as a MapReduce job over
 * sequence files. The mapper passes each record through, and the partitioner sends every piece of
 * a row to the same reducer. The reducer adds entries element by element across values that share
 * a key. generateControlledJob returns the job unsubmitted for a workflow, while main builds the
 * same job and runs it until it finishes.
 */
package matrixmultiplication.dense.recordlimited;

import java.io.IOException;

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

public class BlockMatrixAggregate {

    public static class AggregateMapper 
    extends Mapper<MatrixPartRowKey, MatrixPartRowEntries, MatrixPartRowKey, MatrixPartRowEntries>{
        
        @Override
        public void map(MatrixPartRowKey key, MatrixPartRowEntries value, Context context) throws IOException, InterruptedException{
            // Passes the record through unchanged, wrapped in newly constructed key and value
            // objects.
            context.write(new MatrixPartRowKey(key), new MatrixPartRowEntries(value.entries));
        }
    }
    
    public static class MatrixPartRowPartitioner 
    extends Partitioner<MatrixPartRowKey , MatrixPartRowEntries> {
        @Override
        public int getPartition(MatrixPartRowKey key, MatrixPartRowEntries value, int numPartitions) {
            // Partitioning on row index alone keeps all pieces of one row in one reducer, so equal
            // keys meet there.
            return (key.row_index % numPartitions);
        }
    }

    public static class AggregateReducer
    extends Reducer<MatrixPartRowKey, MatrixPartRowEntries, MatrixPartRowKey, MatrixPartRowEntries>{
        @Override
        public void reduce(MatrixPartRowKey key, Iterable<MatrixPartRowEntries> values, Context context) throws IOException, InterruptedException{            
            // Sum length comes from the key's column range; example: partials [1,2] and [3,4] for
            // columns 4..5 give [4,6].
            int num = key.end_column_index - key.start_column_index + 1;
            int[] sum = new int[num];
            for (MatrixPartRowEntries value : values) {
                for (int k = 0; k < value.entries.size(); k++) {
                    // Index k counts from the range start, so each value must list its entries in
                    // column order from start_column_index.
                    sum[k] += value.entries.get(k);
                }
            }
            
            context.write(key, new MatrixPartRowEntries(sum));
        }
    }
    
    /**
     * Needs three arguments: input path, output path and reducer count; a wrong count prints the
     * usage line and exits with status 2.
     */
    public static ControlledJob generateControlledJob( String[] args ) throws Exception {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        
        if (otherArgs.length != 3) {
          System.err.println("Usage: BlockMatrixAggregate <in> <out> <num-of-reduce-tasks>");
          System.exit(2);
        }
        
        int numReduceTasks = Integer.parseInt(otherArgs[2]);
        
        // Prepending '/' guarantees at least two parts: 'a/b/c' gives 'b-c', and a single name 'c'
        // splits into '' and 'c', giving '-c'.
        String [] s = ("/" + otherArgs[0]).split("/");
        String aggjname = s[s.length-2]+"-"+s[s.length-1];

        Job job = new Job(conf, "agg-dense"+aggjname);

        job.setJarByClass(BlockMatrixAggregate.class);

        job.setPartitionerClass(MatrixPartRowPartitioner.class);
        job.setReducerClass(AggregateReducer.class);
        
        job.setNumReduceTasks(numReduceTasks);
        
        job.setOutputKeyClass(MatrixPartRowKey.class);
        job.setOutputValueClass(MatrixPartRowEntries.class);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);

        MultipleInputs.addInputPath(job, new Path(otherArgs[0]), SequenceFileInputFormat.class, AggregateMapper.class);
        
        SequenceFileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));
        
        ControlledJob cjob = new ControlledJob(conf);
        cjob.setJob(job);
        
        return cjob;
    }
    
    /**
     * Builds the same job as generateControlledJob, using Job.getInstance, and runs it at once;
     * waitForCompletion(true) blocks and prints progress.
     */
    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        
        if (otherArgs.length != 3) {
          System.err.println("Usage: BlockMatrixAggregate <in> <out> <num-of-reduce-tasks>");
          System.exit(2);
        }
        
        int numReduceTasks = Integer.parseInt(otherArgs[2]);
        
        String [] s = ("/" + otherArgs[0]).split("/");
        String aggjname = s[s.length-2]+"-"+s[s.length-1];

        Job job = Job.getInstance(conf, "agg-dense"+aggjname);

        job.setJarByClass(BlockMatrixAggregate.class);

        job.setPartitionerClass(MatrixPartRowPartitioner.class);
        job.setReducerClass(AggregateReducer.class);
        
        job.setNumReduceTasks(numReduceTasks);
        
        job.setOutputKeyClass(MatrixPartRowKey.class);
        job.setOutputValueClass(MatrixPartRowEntries.class);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);

        MultipleInputs.addInputPath(job, new Path(otherArgs[0]), SequenceFileInputFormat.class, AggregateMapper.class);
        
        SequenceFileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));

        job.waitForCompletion(true);
    }
}

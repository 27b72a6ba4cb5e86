/*
 * Sums matrix row segments element by element in one Hadoop job. The mapper turns each text line
 * '<row>:<start>:<end>\t<elements>' into a key/value pair split at the tab. Every line for the
 * same row segment therefore meets in one reduce call, which adds the comma-separated values
 * position by position and writes the sums back in the same layout. The static
 * generateControlledJob builds the job from command-line arguments and wraps it in a ControlledJob
 * for a caller to schedule.
 */
package densematrix;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class TimedMatrixAggregate {

    public static class AggregateMapper
            extends Mapper<Object, Text, Text, Text> {

        @Override
        public void map(Object key, Text value, Context context) throws IOException, InterruptedException {

            long ts0 = System.currentTimeMillis();
            
            // input value format <rowIndex>:<startColIndex>:<endColIndex>\t<matrix-elements>
            String[] s = value.toString().split("\t");
            // Only the first two tab-separated fields are used; a line without a tab makes s[1]
            // throw.
            context.write(new Text(s[0]), new Text(s[1]));
            
            double t0 = (System.currentTimeMillis() - ts0) / 1000.0;
            System.out.println("[timed aggregation job - map function] " + t0 + " seconds.");

        }
    }

    public static class AggregateReducer
            extends Reducer<Text, Text, Text, Text> {
        /**
         * Running totals across every reduce call of this task; setup resets them and cleanup
         * prints them once.
         */
        public double t0, t1;

        protected void setup(Context cx) {
            t0 = t1 = 0.0;
        }

        @Override
        public void reduce(Text key, Iterable<Text> values, Context context
        ) throws IOException, InterruptedException {

            long ts0 = System.nanoTime();
            
            // key : format <rowIndex>:<startColIndex>:<endColIndex>
            String[] meta = key.toString().split(":");
            // Segment width from inclusive column bounds, e.g. key 5:4:7 gives 7 - 4 + 1 = 4
            // slots.
            int num = Integer.parseInt(meta[2]) - Integer.parseInt(meta[1]) + 1;
            // Integer objects rather than int so StringUtils.join can take the array as Object[];
            // each slot starts at zero so positions no value reaches sum to 0.
            Integer[] sum = new Integer[num];
            for (int k = 0; k < num; k++) {
                sum[k] = 0;
            }
            // value : format <elements>, added element-wise to the sum
            for (Text t : values) {

                String[] s = t.toString().split(",");
                // Values are added by position, so a value longer than num overruns the array and
                // a shorter one leaves the remaining slots unchanged; sums wrap on int overflow.
                for (int k = 0; k < s.length; k++) {
                    sum[k] += Integer.parseInt(s[k]);
                }

            }
            
            // Elapsed nanoseconds divided by 1000 are added to the task-wide total, not reset per
            // key.
            t0 += (System.nanoTime() - ts0) / 1000.0;

            ts0 = System.nanoTime();
            String sums = StringUtils.join(sum, ",");
            context.write(key, new Text(sums));
            
            t1 += (System.nanoTime() - ts0) / 1000.0;
        }
        
        protected void cleanup(Context cx) {
            System.out.println("[timed aggregation job - reduce]\n addition = " + t0 
                    + "\n string concatenation and emitting = " + t1 + " seconds.");
        }
    }
    
    
    public static ControlledJob generateControlledJob(String[] args) throws Exception {

        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // Exactly three arguments must remain after generic Hadoop options are removed; otherwise
        // the JVM exits with status 2.
        if (otherArgs.length != 3) {
            System.err.println("Usage: BlockMatrixAggregate <in> <out> <num-of-reduce-tasks>");
            System.exit(2);
        }
        int numReduceTasks = Integer.parseInt(otherArgs[2]);

        String[] s = otherArgs[0].split("/");
        // The job name ends with the last path component of the input, e.g. input out/partials
        // gives timed-matrix-agg-partials.
        String aggjname = s[s.length - 1];
        Job job = new Job(conf, "timed-matrix-agg-" + aggjname);
        job.setJarByClass(TimedMatrixAggregate.class);
        job.setReducerClass(AggregateReducer.class);
        job.setNumReduceTasks(numReduceTasks);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        // MultipleInputs with a single path attaches AggregateMapper to that input without setting
        // a job-wide mapper class.
        MultipleInputs.addInputPath(job, new Path(otherArgs[0]), TextInputFormat.class, AggregateMapper.class);

        FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));

        // The job is only built here, not submitted; the returned ControlledJob lets a JobControl
        // run it.
        ControlledJob cjob = new ControlledJob(conf);

        cjob.setJob(job);

        return cjob;
    }
}

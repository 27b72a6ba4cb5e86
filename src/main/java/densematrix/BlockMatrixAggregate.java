/*
 * Sums pieces of dense matrix rows element by element in one Hadoop MapReduce job. Each input line
 * is "<rowIndex>:<startColIndex>:<endColIndex>", a tab, then comma-separated integers. The mapper
 * splits the line at the tab, so all partial rows for one row segment meet in one reduce call.
 * That call adds them position by position and writes the key with the summed list.
 * generateControlledJob builds the job from command-line arguments, and main runs it until it
 * finishes.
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

public class BlockMatrixAggregate {

    public static class AggregateMapper
            extends Mapper<Object, Text, Text, Text> {

        @Override
        public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            // input value format <rowIndex>:<startColIndex>:<endColIndex>\t<matrix-elements>
            String[] s = value.toString().split("\t");
            // Any text after a second tab is dropped, and a line with no tab throws when s[1] is
            // read.
            context.write(new Text(s[0]), new Text(s[1]));
        }
    }

    public static class AggregateReducer
            extends Reducer<Text, Text, Text, Text> {

        @Override
        public void reduce(Text key, Iterable<Text> values, Context context
        ) throws IOException, InterruptedException {
            // key : format <rowIndex>:<startColIndex>:<endColIndex>
            String[] meta = key.toString().split(":");
            // The segment width comes from the inclusive column bounds, so key "3:0:4" gives 4 - 0
            // + 1 = 5 sums.
            int num = Integer.parseInt(meta[2]) - Integer.parseInt(meta[1]) + 1;
            // The array is boxed Integer so StringUtils.join can take it as Object[]. Its elements
            // start as null, so each one must be set to zero before += unboxes it.
            Integer[] sum = new Integer[num];
            for (int k = 0; k < num; k++) {
                sum[k] = 0;
            }
            // value : format <elements>, added element-wise to the sum
            for (Text t : values) {
                String[] s = t.toString().split(",");
                for (int k = 0; k < s.length; k++) {
                    // A value with fewer than num elements leaves the rest of the sums at zero,
                    // and one with more throws. For example, "1,2,3,4,5" and "1,1,1,1,1" give
                    // "2,3,4,5,6".
                    sum[k] += Integer.parseInt(s[k]);
                }
            }
            context.write(key, new Text(StringUtils.join(sum, ",")));
        }
    }

    public static ControlledJob generateControlledJob(String[] args) throws Exception {

        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // With three arguments the third is the reduce count itself. With four, the third and
        // fourth are block counts and their product is used.
        if (otherArgs.length != 3 && otherArgs.length != 4) {
            System.err.println("Usage: BlockMatrixAggregate <in> <out> <num-of-reduce-tasks> | <in> <out> <blockNum0> <blockNum2>");
            System.exit(2);
        }
        int numReduceTasks = Integer.parseInt(otherArgs[2]);
        if (otherArgs.length == 4) {
            // one reduce task for each block of the product
            numReduceTasks *= Integer.parseInt(otherArgs[3]);
        }

        // The job is named after the last path segment of the input, so "/data/partials" gives
        // "matrix-agg-partials".
        String[] s = otherArgs[0].split("/");
        Job job = new Job(conf, "matrix-agg-" + s[s.length - 1]);
        job.setJarByClass(BlockMatrixAggregate.class);
        job.setReducerClass(AggregateReducer.class);
        job.setNumReduceTasks(numReduceTasks);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        // MultipleInputs installs its delegating mapper on the job, which is why setMapperClass is
        // never called.
        MultipleInputs.addInputPath(job, new Path(otherArgs[0]), TextInputFormat.class, AggregateMapper.class);

        FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));

        // The job is returned unsubmitted inside a ControlledJob so a caller can chain it in a
        // JobControl. main runs it directly and blocks until it ends.
        ControlledJob cjob = new ControlledJob(conf);
        cjob.setJob(job);
        return cjob;
    }

    public static void main(String[] args) throws Exception {
        generateControlledJob(args).getJob().waitForCompletion(true);
    }
}

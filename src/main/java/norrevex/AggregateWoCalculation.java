/*
 * Builds a job with the same layout as the dense row aggregation and reuses its mapper. The
 * reducer only parses each incoming element and then writes a row of zeros as wide as the key's
 * segment. The output therefore has the aggregate's shape but not its sums. generateControlledJob
 * takes exactly an input path, an output path and a reduce-task count, and returns the job
 * unsubmitted.
 */
package norrevex;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

import densematrix.BlockMatrixAggregate.AggregateMapper;

public class AggregateWoCalculation {

  public static class AggregateReducer extends Reducer<Text, Text, Text, Text> {

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		// key : format <rowIndex>:<startColIndex>:<endColIndex>
		String[] meta = key.toString().split(":");
		// The width comes from the inclusive column bounds in the key, so "2:5:7" gives 3 and the
		// written value is "0,0,0".
		int num = Integer.parseInt(meta[2]) - Integer.parseInt(meta[1]) + 1;
		int[] sum = new int[num];
		for (Text t : values) {
			String[] s = t.toString().split(",");
			// A non-integer element still throws NumberFormatException here, just as it does in
			// the summing reducer.
			for (int k = 0; k < s.length; k++) {
				// the elements are parsed, but not added: the sum stays all zeros
				Integer.parseInt(s[k]);
			}
		}
		// Each value gets a leading comma, and substring(1) below strips the first one.
		String sRow = "";
		for (int k = 0; k < num; k++) {
			sRow += "," + sum[k];
		}
		context.write(key, new Text(sRow.substring(1)));
	}
  }

    public static ControlledJob generateControlledJob(String[] args) throws Exception {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();

        if (otherArgs.length != 3) {
            System.err.println("Usage: AggregateWoCalculation <in> <out> <num-of-reduce-tasks>");
            System.exit(2);
        }
        int numReduceTasks = Integer.valueOf(otherArgs[2]);

      // The job name is fixed, unlike the dense job, which appends the input directory name.
      Job job = new Job(conf, "matrix-agg-no-calculation");
      job.setJarByClass(AggregateWoCalculation.class);

      job.setReducerClass(AggregateReducer.class);
        job.setNumReduceTasks(numReduceTasks);

      job.setOutputKeyClass(Text.class);
      job.setOutputValueClass(Text.class);

      MultipleInputs.addInputPath(job, new Path(otherArgs[0]), TextInputFormat.class, AggregateMapper.class);

      FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));
      ControlledJob cjob = new ControlledJob(conf);
      cjob.setJob(job);
      return cjob;
    }
}

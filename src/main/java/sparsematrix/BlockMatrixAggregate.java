/*
 * Adds partial products of a sparse matrix for each cell in one MapReduce job. Input lines are
 * "i<tab>j<tab>partial". The mapper keys on "i<tab>j", so every partial for a cell reaches one
 * reduce call, which sums them as int and writes the cell key with the total. NLineInputFormat
 * splits the input so each map task gets a set number of lines, taken from the arguments.
 */
package sparsematrix;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.NLineInputFormat;
import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class BlockMatrixAggregate {

  public static class AggregateMapper extends
      Mapper<Object, Text, Text, Text> {
    @Override
    public void map(Object key, Text value, Context context)
        throws IOException, InterruptedException {
      String s[] = value.toString().split("\t"); // Format: i j partial
      // The key keeps its tab, so the default text output writes the line as "i<tab>j<tab>sum".
      // For example, "1\t2\t5" and "1\t2\t7" become "1\t2\t12".
      context.write(new Text(s[0] + "\t" + s[1]), new Text(s[2]));
    }
  }

  public static class AggregateReducer extends
      Reducer<Text, Text, Text, Text> {
    @Override
    public void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      int sum = 0;
      for (Text t : values) {
        // A partial that is not an integer throws NumberFormatException, and the int total wraps
        // silently on overflow.
        sum += Integer.parseInt(t.toString());
      }
      context.write(key, new Text(Integer.toString(sum)));
    }
  }

  public static ControlledJob generateControlledJob(String[] args)
      throws Exception {
    Configuration conf = new Configuration();

    String[] otherArgs = new GenericOptionsParser(conf, args)
        .getRemainingArgs();
    // The arguments are input, output, lines per map task, then reduce tasks.
    if (otherArgs.length != 4) {
      System.err
          .println("Usage: BlockMatrixAggregate <in> <out> <nline> <num-of-reduce-tasks>");
      System.exit(2);
    }
    // This is set on conf before the Job is built from it, so the job picks up the lines-per-map
    // value.
    conf.setInt("mapreduce.input.lineinputformat.linespermap",
      Integer.parseInt(otherArgs[2]));

    @SuppressWarnings("deprecation")
    Job job = new Job(conf, "sparse-matrix-aggregate");
    job.setJarByClass(BlockMatrixAggregate.class);
    job.setReducerClass(AggregateReducer.class);
    job.setNumReduceTasks(Integer.parseInt(otherArgs[3]));
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    // MultipleInputs installs its delegating mapper, so no job-level mapper class is set.
    MultipleInputs.addInputPath(job, new Path(otherArgs[0]),
      NLineInputFormat.class, AggregateMapper.class);
    FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));

    ControlledJob cjob = new ControlledJob(conf);
    cjob.setJob(job);
    return cjob;
  }
}

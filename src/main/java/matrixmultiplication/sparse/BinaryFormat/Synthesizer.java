/*
 * Generates a random sparse binary matrix with one MapReduce job. Each map call emits one text key
 * per output file, encoding a row range, the column range, the entries per row and the file index.
 * The partitioner sends each key to the reducer for its file index. That reducer writes, for every
 * row in the range, TripletEntry records with value 0 at random columns into a sequence file. main
 * passes its settings to the tasks through the job configuration.
 */
package matrixmultiplication.sparse.BinaryFormat;

import java.io.IOException;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class Synthesizer {

	public static class EmptyMapper extends Mapper<Object, Text, Text, Text>{
		public void map(Object key, Text value, Context context ) throws IOException, InterruptedException{
			int n0 = context.getConfiguration().getInt("numOfRows", 0);
      int n1 = context.getConfiguration().getInt("numOfColumns", 0);
      int nnz = context.getConfiguration().getInt("numOfNonZeros", 0);
      int numFiles = context.getConfiguration().getInt("numOfFiles", 0);

			// Rounding up lets the first numFiles-1 ranges take equal shares while the last takes
			// what is left; 10 rows in 3 files gives 4 rows each, so the ranges are 0-3, 4-7 and
			// 8-9. A file count of zero divides by zero here.
			int numRowsPerFile = (n0 + numFiles - 1) / numFiles;
			// Every input line emits this same set of keys, but equal keys are grouped into one
			// reduce call, so each range is still generated only once.
			for(int i=0; i<numFiles-1; i++){
				int startRowIndex = numRowsPerFile * i;
				int endRowIndex = startRowIndex + numRowsPerFile -1;
				context.write(new Text(startRowIndex + ":" + endRowIndex + ":0:" + (n1-1) + ":" + nnz + ":" + i), new Text());
			}
			// If the rows run out early, this range is empty: 2 rows in 3 files gives start 2 and
			// end 1, and the reducer's loop then writes nothing.
			int startRowIndex = numRowsPerFile * (numFiles-1);
			int endRowIndex = n0-1;
			context.write(new Text(startRowIndex + ":" + endRowIndex + ":0:" + (n1-1) + ":" + nnz + ":" + (numFiles-1)), new Text());
		}
	}

  public static class FilePartitioner extends Partitioner<Text, Text>{
    @Override
    public int getPartition(Text key, Text value, int numPartitions){
			String keyStr = key.toString();
			// Field 5 of the key is the file index. Because main sets as many reduce tasks as
			// files, each range gets its own reducer and output file.
			int fileIndex = Integer.parseInt(keyStr.split(":")[5]);
			return fileIndex % numPartitions;
		}
  }

	public static class BinaryMatrixRowReducer extends Reducer<Text, Text, NullWritable, TripletEntry>{
		public void reduce(Text key, Iterable<Text> value, Context context) throws IOException, InterruptedException{
			String[] s = key.toString().split("[:\t]");
			int startRowIndex = Integer.parseInt(s[0]);
			int endRowIndex = Integer.parseInt(s[1]);
			int startColIndex = Integer.parseInt(s[2]);
      int endColIndex = Integer.parseInt(s[3]);
      int nnz = Integer.parseInt(s[4]);
			// column range is inclusive, like the row range
			int numCols = endColIndex - startColIndex + 1;

			Random random = new Random();
      for(int i=startRowIndex; i<=endRowIndex; i++){
				for(int j=0; j<nnz; j++){
					// Columns are drawn independently from an unseeded Random, so a row can
					// receive the same column more than once, and each run differs.
					int colIndex = random.nextInt(numCols);
          TripletEntry outValue = new TripletEntry(i, colIndex, 0);
          context.write(NullWritable.get(), outValue);
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length != 6) {
      System.err.println("Usage: BinaryMatrixSynthesizer <input> <output> <n0> <n2> <num-of-nnz-per-row> <num-of-files> ");
      System.exit(2);
    }

    int n0 = Integer.parseInt(otherArgs[2]);
    int n1 = Integer.parseInt(otherArgs[3]);
    int nnz = Integer.parseInt(otherArgs[4]);
    int numFiles = Integer.parseInt(otherArgs[5]);

    conf.setInt("numOfRows", n0);
    conf.setInt("numOfColumns", n1);
    conf.setInt("numOfNonZeros", nnz);
    conf.setInt("numOfFiles", numFiles);

    Job job = new Job(conf, "sparse-binary-matrix-synthesizer");

    job.setJarByClass(Synthesizer.class);
    job.setPartitionerClass(FilePartitioner.class);

    job.setReducerClass(BinaryMatrixRowReducer.class);
    job.setNumReduceTasks(numFiles);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setOutputKeyClass(NullWritable.class);
    job.setOutputValueClass(TripletEntry.class);

    job.setOutputFormatClass(SequenceFileOutputFormat.class);

    MultipleInputs.addInputPath(job, new Path(otherArgs[0]), TextInputFormat.class, EmptyMapper.class);
    SequenceFileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));
    job.waitForCompletion(true);
  }

}

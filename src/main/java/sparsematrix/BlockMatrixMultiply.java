/*
 * Multiplies two sparse matrices, given as tab-separated row, column, value lines, by cutting them
 * into blocks and multiplying block pairs in one MapReduce job. The first mapper copies each entry
 * of A in block (p,q) to the keys (p,q,k) for every block column k of B. The second copies each
 * entry of B in block (q,t) to the keys (i,q,t) for every block row i of A. Each key also carries
 * a linear partition number, which the partitioner and grouping comparator use so that one reduce
 * call gets one A block together with its matching B block. Block sizes and counts reach every
 * task through the job Configuration.
 */
package sparsematrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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

public class BlockMatrixMultiply {

  public static class InputMatrixMapper1 extends
      Mapper<Object, Text, Text, Text> {
    /**
     * Block heights of A, block widths of A, and the number of block columns of B; read once per
     * task in setup.
     */
    int bs0, bs1, b1, b2;

    protected void setup(Context context) {
      bs0 = context.getConfiguration().getInt("blockSize0", 1);
      bs1 = context.getConfiguration().getInt("blockSize1", 1);
      b1 = context.getConfiguration().getInt("blockNum1", 0);
      b2 = context.getConfiguration().getInt("blockNum2", 0);
    }

    @Override
    public void map(Object key, Text value, Context context)
        throws IOException, InterruptedException {
      String sValue = value.toString(); // Format: i j val
      String s[] = sValue.split("\t");
      int matrixID = 1; // matrix A
      int rowIndex = Integer.parseInt(s[0]);
      int colIndex = Integer.parseInt(s[1]);
      // With bs0=4 and bs1=3, entry (5,7) falls in block (1,2).
      int blockIndex0 = rowIndex / bs0;
      int blockIndex1 = colIndex / bs1;
      // Block[p][q] --> Partition [p][q][:] -->
      // p * (b1 * b2) + q * (b2) + [0, b2-1]
      for (int k = 0; k < b2; k++) {
        // k: block column index in B
        // p: blockIndex0
        // q: blockIndex1
        int pNum = blockIndex0 * b1 * b2 + blockIndex1 * b2 + k;
        // Each A entry is written b2 times, once for each B block it meets. The value is the
        // original line prefixed with 1, giving "1\ti\tj\tval".
        context
            .write(new Text(blockIndex0 + "\t" + blockIndex1 + "\t" + k + "\t"
                + pNum),
          new Text(matrixID + "\t" + sValue));
        // (blockIndex0, blockIndex1, k, pNum) --> (matrixID, rowIndex, colIndex,
        // value)
      }
    }
  }

  public static class InputMatrixMapper2 extends
      Mapper<Object, Text, Text, Text> {
    int bs1, bs2, b0, b1, b2;

    protected void setup(Context context) {
      bs1 = context.getConfiguration().getInt("blockSize1", 1);
      bs2 = context.getConfiguration().getInt("blockSize2", 1);
      b0 = context.getConfiguration().getInt("blockNum0", 0);
      b1 = context.getConfiguration().getInt("blockNum1", 0);
      b2 = context.getConfiguration().getInt("blockNum2", 0);
    }

    @Override
    public void map(Object key, Text value, Context context)
        throws IOException, InterruptedException {
      String sValue = value.toString(); // Format: i j val
      String s[] = sValue.split("\t");
      int matrixID = 2; // matrix B
      int rowIndex = Integer.parseInt(s[0]);
      int colIndex = Integer.parseInt(s[1]);
      // Row blocks use bs1, the same size as A's column blocks, so A's block column q lines up
      // with B's block row q.
      int blockIndex1 = rowIndex / bs1;
      int blockIndex2 = colIndex / bs2;
      // Block[q][t] --> Partition [:][q][t] --> [0, b0-1] * (b1 * b2) + q * (b2) + t
      for (int i = 0; i < b0; i++) {
        // i: block row index in A
        // q: blockIndex1
        // t: blockIndex2
        int pNum = i * b1 * b2 + blockIndex1 * b2 + blockIndex2;
        // Each B entry is written b0 times. Its key has the same layout as in the A mapper, so the
        // matching A and B blocks share a pNum.
        context.write(new Text(i + "\t" + blockIndex1 + "\t" + blockIndex2
            + "\t" + pNum),
          new Text(matrixID + "\t" + sValue));
        // (i, blockIndex1, blockIndex2, pNum) --> (matrixID, rowIndex, colIndex,
        // value)
      }
    }
  }

  /**
   * Routes records by the pNum field alone, so all copies of one (p,q,k) triple reach the same
   * reducer.
   */
  public static class BlockPartitioner extends Partitioner<Text, Text> {
    @Override
    public int getPartition(Text key, Text value, int numPartitions) {
      String s[] = key.toString().split("\t");
      // p = blockIndex0 * b1 * b2 + blockIndex1 * b2 + blockIndex2
      int pNum = Integer.parseInt(s[3]);

      // With b1=2 and b2=3, key (1,0,2) has pNum 1*6+0*3+2 = 8. With 4 reduce tasks, 8 % 4 sends
      // it to partition 0.
      return pNum % numPartitions;
    }
  }

  /**
   * Used as the grouping comparator. Sorted keys with equal pNum are handed to a single reduce
   * call.
   */
  public static class BlockKeyComparator extends WritableComparator {
    protected BlockKeyComparator() {
      // The true flag makes the parent create Text instances, so compare receives deserialized
      // keys instead of raw bytes.
      super(Text.class, true);
    }

    public int compare(WritableComparable w1, WritableComparable w2) {
      String s1 = ((Text) w1).toString();
      String s2 = ((Text) w2).toString();

      Integer pNum1 = Integer.parseInt(s1.split("\t")[3]);
      Integer pNum2 = Integer.parseInt(s2.split("\t")[3]);
      return pNum1.compareTo(pNum2);
    }
  }

  /**
   * Multiplies the A block and the B block that share one pNum. Each value is
   * "matrixID\trow\tcol\tval", as built by the mappers.
   */
  public static class BlockMultiplyReducer extends
      Reducer<Text, Text, Text, Text> {
    int bs0, bs1, bs2, b0, b1, b2;
    int numRows, numCols;

    protected void setup(Context context) {
      bs0 = context.getConfiguration().getInt("blockSize0", 1);
      bs1 = context.getConfiguration().getInt("blockSize1", 1);
      bs2 = context.getConfiguration().getInt("blockSize2", 1);
      b0 = context.getConfiguration().getInt("blockNum0", 0);
      b1 = context.getConfiguration().getInt("blockNum1", 0);
      b2 = context.getConfiguration().getInt("blockNum2", 0);
      // numCols is the full width of the product. It is used as the stride to pack a (row, col)
      // cell into one long key.
      numRows = bs0 * b0;
      numCols = bs2 * b2;
    }

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      // hash1 holds A entries grouped by column index, and hash2 holds B entries grouped by row
      // index. These are the indices that must match for a product term.
      HashMap<Integer, ArrayList<IntegerPair>> hash1 = new HashMap<Integer, ArrayList<IntegerPair>>();
      HashMap<Integer, ArrayList<IntegerPair>> hash2 = new HashMap<Integer, ArrayList<IntegerPair>>();
      HashMap<Long, Integer> hResult = new HashMap<Long, Integer>();
      // both hash1 and hash2 are used for storing the inputs from Matrix1 and
      // Matrix2,
      // respectively
      // the hash map key can be the rowIndex or colIndex
      // the hash map value can be the pairs of (index, value)

      // hResult is used to store the results of current block, where
      /*
       * hResult<Long, Integer> key = rowIndex * numCols + colIndex
       * value = result
       */
      for (Text t : values) {
        String s[] = t.toString().split("\t");
        int matrixID = Integer.parseInt(s[0]);
        int rowIndex = Integer.parseInt(s[1]);
        int colIndex = Integer.parseInt(s[2]);
        int element = Integer.valueOf(s[3]);

        // Each new entry is multiplied only against partners that have already arrived, and is
        // then stored for later ones. Every A/B pair is therefore counted exactly once, whatever
        // order the values come in.
        if (matrixID == 1) {
          // store the values of Matrix1 into hash1
          ArrayList<IntegerPair> al;
          // A entries are keyed by column, because A[i][j] pairs with B[j][*].
          if (!hash1.containsKey(colIndex)) {
            al = new ArrayList<IntegerPair>();
            hash1.put(colIndex, al);
          } else {
            al = hash1.get(colIndex);
          }
          al.add(new IntegerPair(rowIndex, element));

          // update result
          if (!hash2.containsKey(colIndex))
            continue;
          ArrayList<IntegerPair> list2 = hash2.get(colIndex);
          for (IntegerPair pair : list2) {
            // calculate the result for each (rowIndex , colIndex)
            // store the result in hResult
            int prod = element * pair.v2;
            // The cell row comes from A and the column from B. With numCols=6, row 2 and col 3
            // pack to 15. The cast to long keeps row*numCols from overflowing int.
            long hashKey = (long) rowIndex * numCols + pair.v1;
            if (hResult.containsKey(hashKey)) {
              int newProd = hResult.get(hashKey) + prod;
              hResult.put(hashKey, newProd);
            } else
              hResult.put(hashKey, prod);
          }
        } else if (matrixID == 2) {
          // store the values of Matrix 2 into hash2
          ArrayList<IntegerPair> al;
          // B entries are keyed by row, so they meet A entries stored under the same index in
          // hash1.
          if (!hash2.containsKey(rowIndex)) {
            al = new ArrayList<IntegerPair>();
            hash2.put(rowIndex, al);
          } else {
            al = hash2.get(rowIndex);
          }
          al.add(new IntegerPair(colIndex, element));

          // update result
          if (!hash1.containsKey(rowIndex))
            continue;
          ArrayList<IntegerPair> list1 = hash1.get(rowIndex);
          for (IntegerPair pair : list1) {
            // calculate the result for each (rowIndex , colIndex)
            // store the result in hResult
            int prod = pair.v2 * element;
            // This mirrors the A branch: the stored A pair gives the row, and this B entry gives
            // the column.
            long hashKey = (long) pair.v1 * numCols + colIndex;
            if (hResult.containsKey(hashKey)) {
              int newProd = hResult.get(hashKey) + prod;
              hResult.put(hashKey, newProd);
            } else
              hResult.put(hashKey, prod);
          }
        }
      }

      // construct final result
      for (Map.Entry<Long, Integer> entry : hResult.entrySet()) {
        long hashKey = entry.getKey();
        // This reverses the packing: 15/6 gives row 2, and 15-12 gives col 3.
        long rowIndex = hashKey / numCols;
        long colIndex = hashKey - rowIndex * numCols;
        // Each line holds only this block pair's contribution. The same cell from different q
        // blocks is written as separate lines.
        context.write(new Text(rowIndex + "\t" + colIndex),
          new Text(entry.getValue().toString()));
      }
    }
  }

  /**
   * Builds the same job as main but does not run it. The job is wrapped in a ControlledJob so a
   * JobControl can schedule it with dependencies.
   */
  public static ControlledJob getControlledJob(String[] args) throws Exception {
    Configuration conf = new Configuration();

    // Generic Hadoop options are applied to conf and removed, leaving the eleven positional
    // arguments.
    String[] otherArgs = new GenericOptionsParser(conf, args)
        .getRemainingArgs();
    // The process exits with status 2 on a wrong argument count, before any value is parsed.
    if (otherArgs.length != 11) {
      System.err
          .println("Usage: BlockMatrixMultiply <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2> <blockNum0> <blockNum1> <blockNum2> <nline> <num-of-reduce-tasks>");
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
    // Sets how many input lines each NLineInputFormat split, and so each map task, receives.
    conf
    .setInt("mapreduce.input.lineinputformat.linespermap",
      Integer.parseInt(otherArgs[9]));
    int numRTasks = Integer.parseInt(otherArgs[10]);

    @SuppressWarnings("deprecation")
    Job job = new Job(conf, "pair-sparse-matrix-multiply");
    job.setJarByClass(BlockMatrixMultiply.class);

    // MultipleInputs: use different MapperClass for differet input paths
    job.setPartitionerClass(BlockPartitioner.class);
    // Only the grouping comparator is replaced. Sorting still uses Text's own order, under which
    // keys with equal pNum are identical strings.
    job.setGroupingComparatorClass(BlockKeyComparator.class);
    // set Reduce
    job.setReducerClass(BlockMultiplyReducer.class);
    job.setNumReduceTasks(numRTasks);
    // set Output
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    // Each input path gets its own mapper, so the matrix ID tag comes from which file a line is
    // read from.
    MultipleInputs.addInputPath(job, new Path(otherArgs[0]),
      NLineInputFormat.class, InputMatrixMapper1.class);
    MultipleInputs.addInputPath(job, new Path(otherArgs[1]),
      NLineInputFormat.class, InputMatrixMapper2.class);
    FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));

    // The ControlledJob is built on conf, while the Job holds its own copy of the settings made
    // above.
    ControlledJob cjob = new ControlledJob(conf);
    cjob.setJob(job);
    return cjob;
  }

  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();

    String[] otherArgs = new GenericOptionsParser(conf, args)
        .getRemainingArgs();
    if (otherArgs.length != 11) {
      System.err
          .println("Usage: BlockMatrixMultiply <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2> <blockNum0> <blockNum1> <blockNum2> <nline> <num-of-reduce-tasks>");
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
    conf
        .setInt("mapreduce.input.lineinputformat.linespermap",
            Integer.parseInt(otherArgs[9]));
    int numRTasks = Integer.parseInt(otherArgs[10]);

    @SuppressWarnings("deprecation")
    Job job = new Job(conf, "pair-sparse-matrix-multiply");
    job.setJarByClass(BlockMatrixMultiply.class);

    // MultipleInputs: use different MapperClass for differet input paths
    job.setPartitionerClass(BlockPartitioner.class);
    job.setGroupingComparatorClass(BlockKeyComparator.class);
    // set Reduce
    job.setReducerClass(BlockMultiplyReducer.class);
    job.setNumReduceTasks(numRTasks);
    // set Output
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    MultipleInputs.addInputPath(job, new Path(otherArgs[0]),
        NLineInputFormat.class, InputMatrixMapper1.class);
    MultipleInputs.addInputPath(job, new Path(otherArgs[1]),
        NLineInputFormat.class, InputMatrixMapper2.class);
    FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
    // Blocks until the job finishes, printing progress. The returned success flag is not used.
    job.waitForCompletion(true);
  }
}

/*
 * Multiplies two integer matrices, each stored as text row segments, in one MapReduce job. Each
 * mapper cuts a row segment into pieces aligned to inner column blocks of width bs1 and puts a
 * header with the matrix ID and coordinates in front of each piece. It then copies the piece to
 * every block triple that needs it: pieces of the first matrix go to all b2 column blocks, and
 * pieces of the second to all b0 row blocks. Keys hold the triple plus a partition number pNum,
 * and both the partitioner and the grouping comparator read only pNum. Each reduce call rebuilds
 * one pair of blocks, multiplies them and writes the product rows keyed "row:start:end".
 * generateControlledJob builds the configuration from twelve arguments and wraps the job in a
 * ControlledJob.
 */
package densematrix;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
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

public class TimedPairMMnlineLimit {
    /**
     * mapper for first input matrix
     * splits each row segment into pieces of at most bs1 elements per block
     */
    public static class InputMatrixMapper1 extends Mapper<Object, Text, Text, Text> {
        /**
         * The block sizes and counts come from the configuration that generateControlledJob fills:
         * bs0 is the output row block height, bs1 the inner block width, and b1 and b2 enter the
         * partition number.
         */
        int bs0, bs1, b1, b2, numLimit;

        protected void setup(Context context) {
            bs0 = context.getConfiguration().getInt("blockSize0", 1);
            bs1 = context.getConfiguration().getInt("blockSize1", 1);
            b1 = context.getConfiguration().getInt("blockNum1", 0);
            b2 = context.getConfiguration().getInt("blockNum2", 0);
            numLimit = context.getConfiguration().getInt("numLimit", 1000);
        }

        public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            // Input lines read "row:start:end", then a tab, then comma-separated values, so the
            // split gives the row, first column, last column and value list in s[0] to s[3].
            String[] s = value.toString().split("[:\t]");
            int matrixID = 1;
            // rowIndex, startColIndex, endColIndex
            int rowIndex = Integer.parseInt(s[0]);
            int startColIndex = Integer.parseInt(s[1]);
            int endColIndex = Integer.parseInt(s[2]);
            // Row block of the first matrix, which becomes the first field of every key this row
            // emits.
            int blockIndex0 = rowIndex / bs0;

            // The loop expects startColIndex to be a multiple of bs1, so that each full piece
            // matches one inner block. With bs1 = 10, start 1000 and end 1015 give blocks 100 and
            // 101: one full piece 1000..1009 in the loop and a trailing piece 1010..1015 after it.
            int colBlockIndex1 = startColIndex / bs1;
            int colBlockIndex2 = endColIndex / bs1;
            String[] element = s[3].split(",");

            /**
             * s[3]是矩阵的value字段，需要修改以添加block信息元字段，再写入context
             */
            int eIndex = startColIndex;
            int j = 0;
            for (int i = colBlockIndex1; i < colBlockIndex2; i++) {
                /**
                 * block的信息元字段，matrixID,rowIndex，eIndex:(eIndex+bs1-1)，在s[3].split到的字符串数组的基础上，加上这些信息标识block，写入到context
                 */
                // 写入完整的bs1个元素
                String metaValue = matrixID + ":" + rowIndex + ":" + eIndex + ":" + (eIndex + bs1 - 1) + ":";
                // Putting the header in front of the first element makes the joined text
                // "1:row:first:last:v,v,...". The reducer splits it on colons, and since values
                // hold no colons the fifth field is the whole value list.
                element[j] = metaValue + element[j];
                String blockRow = StringUtils.join(element, ",", j, j + bs1);
                j += bs1;
                eIndex += bs1;
                // Each piece of the first matrix is sent to all b2 column blocks, because every
                // output block in this row block needs it.
                for (int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) {
                    // pNum turns the triple (row block, inner block, column block) into one
                    // number. With b1 = 3 and b2 = 4, the triple (1, 2, 3) gives 1*12 + 2*4 + 3 =
                    // 23, and each triple in range gets a different number.
                    int pNum = blockIndex0 * b1 * b2 + i * b2 + blockIndex2;
                    context.write(new Text(blockIndex0 + "," + i + "," + blockIndex2 + "," + pNum), new Text(blockRow));
                }
            }
            // 写入栓后面的不足bs1个元素
            String metaValue = matrixID + ":" + rowIndex + ":" + eIndex + ":" + endColIndex + ":";
            element[j] = metaValue + element[j];
            // end - eIndex + 1 counts the values left, e.g. 1015 - 1010 + 1 = 6.
            String blockRow = StringUtils.join(element, ",", j, j + endColIndex - eIndex + 1);
            for (int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) {
                int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex2;
                context.write(new Text(blockIndex0 + "," + colBlockIndex2 + "," + blockIndex2 + "," + pNum), new Text(blockRow));
            }
        }
    }

    /**
     * mapper for second input matrix
     * splits each row segment into pieces of at most bs1 elements per block
     */
    public static class InputMatrixMapper2 extends Mapper<Object, Text, Text, Text> {
        /**
         * Same settings as the first mapper plus b0, since pieces of the second matrix are copied
         * across all row blocks.
         */
        int bs1, bs2, b0, b1, b2, numLimit;

        protected void setup(Context context) {
            bs1 = context.getConfiguration().getInt("blockSize1", 1);
            bs2 = context.getConfiguration().getInt("blockSize2", 1);
            b0 = context.getConfiguration().getInt("blockNum0", 0);
            b1 = context.getConfiguration().getInt("blockNum1", 0);
            b2 = context.getConfiguration().getInt("blockNum2", 0);
            numLimit = context.getConfiguration().getInt("numLimit", 1000);
        }

        public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            long ts0 = System.currentTimeMillis();

            String[] s = value.toString().split("[:\t]"); // 8119:1000:1010:815,-296,78,943,798,-303,292,-800,-844,-478,391
            int matrixID = 2;
            // rowIndex, startColIndex, endColIndex
            int rowIndex = Integer.parseInt(s[0]);
            int startColIndex = Integer.parseInt(s[1]);
            int endColIndex = Integer.parseInt(s[2]);
            // Rows of the second input are grouped by bs2, and this index fills the third key
            // field. The second matrix is therefore read with its rows as the product's columns,
            // that is, already transposed.
            int blockIndex1 = rowIndex / bs2;

            int colBlockIndex1 = startColIndex / bs1;
            int colBlockIndex2 = endColIndex / bs1;
            String[] element = s[3].split(",");

            double t0 = (System.currentTimeMillis() - ts0) / 1000.0;
            ts0 = System.currentTimeMillis();

            /**
             * s[3]是矩阵的value字段，需要修改以添加block信息元字段，再写入context
             */
            int eIndex = startColIndex;
            int j = 0;
            for (int i = colBlockIndex1; i < colBlockIndex2; i++) {
                /**
                 * block的信息元字段，matrixID,rowIndex，eIndex:(eIndex+bs1-1)，在s[3].split到的字符串数组的基础上，加上这些信息标识block，写入到context
                 */
                // 写入完整的bs1个元素
                String metaValue = matrixID + ":" + rowIndex + ":" + eIndex + ":" + (eIndex + bs1 - 1) + ":";
                element[j] = metaValue + element[j];
                String blockRow = StringUtils.join(element, ",", j, j + bs1);
                j += bs1;
                eIndex += bs1;
                for (int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) {
                    // Same pNum formula as the first mapper with this row block in third place. A
                    // piece from each matrix meeting at one triple therefore gets the same number.
                    int pNum = blockIndex0 * b1 * b2 + i * b2 + blockIndex1;
                    context.write(new Text(blockIndex0 + "," + i + "," + blockIndex1 + "," + pNum), new Text(blockRow));
                }
            }
            // 写入栓后面的不足bs1个元素
            String metaValue = matrixID + ":" + rowIndex + ":" + eIndex + ":" + endColIndex + ":";
            element[j] = metaValue + element[j];
            String blockRow = StringUtils.join(element, ",", j, j + endColIndex - eIndex + 1);
            for (int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) {
                int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex1;
                context.write(new Text(blockIndex0 + "," + colBlockIndex2 + "," + blockIndex1 + "," + pNum), new Text(blockRow));
            }
            double t1 = (System.currentTimeMillis() - ts0) / 1000.0;
            // Timings go to the map task's standard output log.
            System.out.println("[timed - multiplication job - map]\n loading input = " + t0 + " s," + "\n duplication and emitting = " + t1);
        }
    }

    /**
     * partition all intermediate <key, values> by partition number.
     * <p>
     * The partition is the pNum field of the key, computed by the mappers, mod numPartitions.
     */
    public static class BlockPartitioner extends Partitioner<Text, Text> {
        /**
         * The key is "rowBlock,innerBlock,colBlock,pNum". Only pNum picks the reducer, so keys
         * with the same triple always reach the same task.
         */
        public int getPartition(Text key, Text value, int numPartitions) {
            String[] s = key.toString().split(",");
            int pNum = Integer.parseInt(s[3]);
            return pNum % numPartitions;
        }
    }

    public static class BlockKeyComparator extends WritableComparator {
        protected BlockKeyComparator() {
            // Passing true makes the parent create key instances, so serialized keys are read back
            // into Text objects and handed to the compare below.
            super(Text.class, true);
        }

        @SuppressWarnings("rawtypes")
        @Override
        //The comparator used to compare Text keys
        public int compare(WritableComparable w1, WritableComparable w2) {
            String s1 = w1.toString();
            String s2 = w2.toString();
            Integer pNum1 = Integer.parseInt(s1.split(",")[3]);
            Integer pNum2 = Integer.parseInt(s2.split(",")[3]);
            return pNum1.compareTo(pNum2);
        }
    }

    public static class BlockMultiplyReducer extends Reducer<Text, Text, Text, Text> {
        /**
         * Set once per reduce task in setup and read in cleanup to print the whole task's running
         * time.
         */
        public long rTaskBeginTime;

        protected void setup(Context cx) {
            rTaskBeginTime = System.currentTimeMillis();
        }

        public void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            long ts0 = System.currentTimeMillis();

            int bs0 = context.getConfiguration().getInt("blockSize0", 1);
            int bs1 = context.getConfiguration().getInt("blockSize1", 1);
            int bs2 = context.getConfiguration().getInt("blockSize2", 1);

            // New arrays are made for each call and start at zero. Positions no piece covers
            // therefore add nothing to the products, and a short last block is padded with zeros.
            int[][] matrix1 = new int[bs0][bs1];
            int[][] matrix2 = new int[bs2][bs1]; // the block from the second matrix has been transposed.

            double t0 = (System.currentTimeMillis() - ts0) / 1000.0;
            ts0 = System.currentTimeMillis();

            for (Text t : values) {
                // The fields are matrix ID, row, first column, last column and the value list, in
                // the order the mappers write them.
                String[] s = t.toString().split(":"); // [1, 5000, 1000, 1009, 5,-101,414,-882,186,-28,-354,-566,-294,-658]
                int matrixID = Integer.parseInt(s[0]);
                int rowIndex = Integer.parseInt(s[1]);
                int startColIndex = Integer.parseInt(s[2]);
                int endColIndex = Integer.parseInt(s[3]);
                String[] element = s[4].split(",");
                if (matrixID == 1) {
                    // Row and column are taken modulo the block sizes to get positions inside the
                    // block. For example, start 1010 and end 1015 with bs1 = 10 fill columns 0 to
                    // 5.
                    int inBlockRowIndex = rowIndex % bs0;
                    int inBlockColIndex = startColIndex % bs1;
                    int endInBlockColIndex = endColIndex % bs1;
                    int j = 0;
                    /**
                     * magic: endColIndex - endInBlockColIndex 必然能整除bs1
                     */
                    for (; inBlockColIndex <= endInBlockColIndex; inBlockColIndex++) {
                        matrix1[inBlockRowIndex][inBlockColIndex] = Integer.parseInt(element[j]);
                        j++;
                    }
                } else if (matrixID == 2) {
                    // For the second matrix the row is taken modulo bs2, so each stored row holds
                    // the inner values for one product column.
                    int inBlockRowIndex = rowIndex % bs2;
                    int inBlockColIndex = startColIndex % bs1;
                    int endInBlockColIndex = endColIndex % bs1;
                    int j = 0; // index of element
                    for (; inBlockColIndex <= endInBlockColIndex; inBlockColIndex++) {
                        matrix2[inBlockRowIndex][inBlockColIndex] = Integer.parseInt(element[j]);
                        j++;
                    }
                }
            }

            double t1 = (System.currentTimeMillis() - ts0) / 1000.0;
            ts0 = System.currentTimeMillis();

            /**
             * matrix multiplication per multiplicant matrix block
             */
            int[][] product = new int[bs0][bs2];
            // Each product cell is the dot product of a row of the first block and a row of the
            // transposed second block, over the bs1 inner positions.
            for (int i = 0; i < matrix1.length; i++) {
                for (int j = 0; j < matrix2.length; j++) {
                    product[i][j] = multiplyTwoVectors(matrix1[i], matrix2[j]);
                }
            }

            double t2 = (System.currentTimeMillis() - ts0) / 1000.0;
            ts0 = System.currentTimeMillis();

            // A product block covers one inner block only. So the same output row range is written
            // once for each inner block that pairs its row and column blocks.
            String[] blockID = key.toString().split(",");
            // 输出product block的每一行，key为rowIndex:startColIndex:endColIndex，startColIndex=blockIndex2*bs2, endColIndex=startColIndex+bs2-1
            int pRowIndex = Integer.parseInt(blockID[0]) * bs0;
            int pStartColIndex = Integer.parseInt(blockID[2]) * bs2;
            int pEndColIndex = pStartColIndex + bs2 - 1;
            for (int i = 0; i < product.length; i++) {
                String metaInfo = (pRowIndex + i) + ":" + pStartColIndex + ":" + pEndColIndex;
                String sRow = Arrays.toString(product[i]);
                // Arrays.toString gives "[1, 2, 3]"; removing brackets and whitespace leaves
                // "1,2,3", the same comma-separated form as the input.
                sRow = sRow.replaceAll("[\\[\\]\\s]", "");
                context.write(new Text(metaInfo), new Text(sRow));
            }

            double t3 = (System.currentTimeMillis() - ts0) / 1000.0;
            System.out.println("[timed details]\n preparation = " + t0 + "\n process input = " + t1 +
                    "\n multiplication = " + t2 + "\n emitting = " + t3);
        }

        /**
         * Runs over v1's length, so v2 must be at least as long; here both are bs1. The sum uses
         * int arithmetic, which wraps silently on overflow.
         */
        public int multiplyTwoVectors(int[] v1, int[] v2) {
            int result = 0;
            for (int k = 0; k < v1.length; k++) {
                result += v1[k] * v2[k];
            }
            return result;
        }

        protected void cleanup(Context cx) {
            long tTask = (System.currentTimeMillis() - rTaskBeginTime);
            System.out.println("[timed reduce task] " + (tTask / 1000.0)+ " seconds.");
        }
    }

    public static ControlledJob generateControlledJob(String[] args) throws Exception {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // Any count other than twelve remaining arguments, after Hadoop's generic options are
        // removed, prints the usage and exits with status 2.
        if (otherArgs.length != 12) {
            System.err.println("Usage: BlockMatrixMultiplyNLineLimit " +
                    "<in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2> <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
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
        conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9]));
        conf.setInt("numLimit", Integer.parseInt(otherArgs[10]));
        int numReduceTasks = Integer.valueOf(otherArgs[11]);

        /* the default partitioner is hash partitioner */
        @SuppressWarnings("deprecation")
        Job job = new Job(conf, "timed-pair-mm-nline");
        job.setJarByClass(TimedPairMMnlineLimit.class);
        // The partitioner and grouping comparator both read pNum, while sorting keeps Text's
        // default order, which places identical keys next to each other.
        job.setPartitionerClass(BlockPartitioner.class);
        job.setGroupingComparatorClass(BlockKeyComparator.class);
        job.setReducerClass(BlockMultiplyReducer.class);
        job.setNumReduceTasks(numReduceTasks);

        // No separate map output classes are set, so these Text types also serve as the map output
        // types.
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        /* multiple input paths */
        MultipleInputs.addInputPath(job, new Path(otherArgs[0]), NLineInputFormat.class, InputMatrixMapper1.class);
        MultipleInputs.addInputPath(job, new Path(otherArgs[1]), NLineInputFormat.class, InputMatrixMapper2.class);

        FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));

        // Wraps the job for JobControl so callers can chain it with other jobs; nothing is
        // submitted here.
        ControlledJob cjob = new ControlledJob(conf);
        cjob.setJob(job);

        return cjob;
    }
}

package densematrix;

import java.io.IOException;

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

// matrix multiply optimisation, with N-line input and row size limit for each entry mapper output
public class BlockMatrixMultiplyNLineLimit {
    /**
     * Maps rows of the left-hand matrix into column-block slices. Each slice is sent to every
     * output column block, because every block of the product in that row band needs it.
     */
    public static class InputMatrixMapper1 extends Mapper<Object, Text, Text, Text> {
        int bs0, bs1, b1, b2;
        int numLimit; // limitation of row size for each map output entry

        protected void setup(Context context) {
            bs0 = context.getConfiguration().getInt("blockSize0", 1);
            bs1 = context.getConfiguration().getInt("blockSize1", 1);
            b1 = context.getConfiguration().getInt("blockNum1", 0);
            b2 = context.getConfiguration().getInt("blockNum2", 0);
            numLimit = context.getConfiguration().getInt("numLimit", 1000); // default 1000
        }

        /**
         * input is one row one line, which represents a vector, some elements in the vector may be 0
         * mapper output depends on the block size, each row may generate multiple mapper output
         */
        public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            // A line reads "row:start:end<TAB>v,v,...". It must hold at least end-start+1 values,
            // or element[j] runs past the array.
            String[] s = value.toString().split("[:\t]"); // line num, col start idx, col end idx, comma separated vals
            int matrixID = 1;
            int rowIndex = Integer.parseInt(s[0]);
            int startColIndex = Integer.parseInt(s[1]);
            int endColIndex = Integer.parseInt(s[2]);
            // Example with bs0=2 and bs1=4: row 5, cols 2..9 gives row block 2, first column block
            // 0 and last column block 2.
            int blockIndex0 = rowIndex/bs0;
            int colBlockIndex1 = startColIndex / bs1;
            int colBlockIndex2 = endColIndex / bs1;
            String[] element = s[3].split(","); // elements in this row
            int eIndex = startColIndex, j = 0; // abs element idx, relative element idx
            for (int i = colBlockIndex1; i < colBlockIndex2; i++) {   // per column-block
                String metaValue = matrixID + ":" + rowIndex + ":";
                String part = "";
                int numInPart = 0; // num in each column-block. used to limit the number in each entry
                // This ends the slice at the last column of block i, so a slice never crosses a
                // column-block boundary. With bs1=4 and cols 2..9, block 0 gets 2..3, block 1 gets
                // 4..7, and the tail loop gets 8..9.
                while (eIndex < i*bs1+bs1) { // represent a vector slice!
                    part = part + "," + element[j];
                    j++;
                    eIndex++;
                    numInPart ++;
                    // With numLimit=3, block 1 (cols 4..7) is sent as two values, 4..6 and 7..7.
                    // The reducer rebuilds the row from the start:end in each value.
                    if (numInPart >= numLimit) { // limit the element number in each entry
                        // The value is "matrixID:row:start:end:v,...". The reducer splits on ':'
                        // and reads the values from field 4.
                        part = metaValue + (eIndex-numInPart) + ":" + (eIndex-1) + ":" + part.substring(1); // remove the first comma
                        for (int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) {
                            // Gives each (row block, inner block, column block) a distinct number
                            // in [0, b0*b1*b2). Example with b1=2, b2=3 and block (1,1,2): 1*6 +
                            // 1*3 + 2 = 11.
                            int pNum = blockIndex0 * b1 * b2 + i * b2 + blockIndex2;
                            context.write(new Text(blockIndex0 + "," + i + "," + blockIndex2 + "," + pNum), new Text(part));
                        }
                        numInPart=0;
                        part="";
                    }
                }
                if (numInPart>0) { // the rest of the row vector outputting, smaller than limitation of row size
                    part = metaValue + (eIndex-numInPart) + ":" + (eIndex-1) + ":" + part.substring(1); // remove the first comma
                    for (int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) {
                        int pNum = blockIndex0 * b1 * b2 + i * b2 + blockIndex2;
                        context.write(new Text(blockIndex0 + "," + i + "," + blockIndex2 + "," + pNum), new Text(part));
                    }
                }
            }
            // last column-block
            String metaValue = matrixID + ":" + rowIndex + ":";
            String part = "";
            int numInPart = 0; // num in each column-block. used to limit the number in each entry
            // The last block runs through endColIndex inclusive, since its upper bound is the row
            // end rather than the block edge.
            while (eIndex <= endColIndex) { // equal or less than, the difference with the ones above!!
                part = part + "," + element[j];
                j++;
                eIndex++;
                numInPart++;
                if (numInPart >= numLimit) { // limit the element number in each entry
                    part = metaValue + (eIndex-numInPart) + ":" + (eIndex-1) + ":" + part.substring(1); // remove the first comma
                    for (int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) {
                        int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex2;
                        context.write(new Text(blockIndex0 + "," + colBlockIndex2 + "," + blockIndex2 + "," + pNum), new Text(part));
                    }
                    numInPart = 0;
                    part = "";
                }
            }
            if (numInPart>0) { // the rest of the row vector outputting, smaller than limitation of row size
                // Here eIndex-1 equals endColIndex, so the range matches the one the loop would
                // give.
                part = metaValue + (eIndex-numInPart) + ":" + endColIndex + ":" + part.substring(1); // remove the first comma
                for (int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) {
                    int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex2;
                    context.write(new Text(blockIndex0 + "," + colBlockIndex2 + "," + blockIndex2 + "," + pNum), new Text(part));
                }
            }
        }
    }

    // similar structure with 1st one
    public static class InputMatrixMapper2 extends Mapper<Object, Text, Text, Text> {
        /**
         * Maps rows of the right-hand operand in transposed form. Each line is one column of that
         * operand, which is why rows are grouped by bs2, the product's column block size. Slices
         * are copied to every row block 0..b0-1. If blockNum0 is unset (0), nothing is written.
         */
        int bs1, bs2, b0, b1, b2;
        int numLimit; // limitation of row size for each map output entry

        protected void setup(Context context) {
            bs1 = context.getConfiguration().getInt("blockSize1", 1);
            bs2 = context.getConfiguration().getInt("blockSize2", 1);
            b0 = context.getConfiguration().getInt("blockNum0", 0);
            b1 = context.getConfiguration().getInt("blockNum1", 0);
            b2 = context.getConfiguration().getInt("blockNum2", 0);
            numLimit = context.getConfiguration().getInt("numLimit", 1000); // default 1000
        }

        public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            String[] s = value.toString().split("[:\t]");
            int matrixID = 2;
            int rowIndex = Integer.parseInt(s[0]);
            int startColIndex = Integer.parseInt(s[1]);
            int endColIndex = Integer.parseInt(s[2]);
            int blockIndex1 = rowIndex / bs2;
            int colBlockIndex1 = startColIndex / bs1;
            int colBlockIndex2 = endColIndex / bs1;
            String[] element = s[3].split(",");

            int eIndex = startColIndex, j = 0;
            for (int i = colBlockIndex1; i < colBlockIndex2; i++) {
                String metaValue = matrixID + ":" + rowIndex + ":";
                String part = "";
                int numInPart = 0; // num in each column-block. used to limit the number in each entry
                while (eIndex < i*bs1+bs1) {
                    part = part + "," + element[j];
                    j++;
                    eIndex++;
                    numInPart++;
                    if (numInPart >= numLimit) { // limit the element number in each entry
                        part = metaValue + (eIndex-numInPart) + ":" + (eIndex-1) + ":" + part.substring(1);
                        for (int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) {
                            // Same numbering as mapper 1, with blockIndex1 in the column-block
                            // position. Both sides of a block pair get equal keys and meet in one
                            // reduce call.
                            int pNum = blockIndex0 * b1 * b2 + i * b2 + blockIndex1;
                            context.write(new Text(blockIndex0 + "," + i + "," + blockIndex1 + "," + pNum), new Text(part));
                        }
                        numInPart=0;
                        part="";
                    }
                }
                if (numInPart>0) { // the rest of the row vector outputting, smaller than limitation of row size
                    part = metaValue + (eIndex-numInPart) + ":" + (eIndex-1) + ":" + part.substring(1);
                    for (int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) {
                        int pNum = blockIndex0 * b1 * b2 + i * b2 + blockIndex1;
                        context.write(new Text(blockIndex0 + "," + i + "," + blockIndex1 + "," + pNum), new Text(part));
                    }
                }
            }
            // last column-block
            String metaValue = matrixID + ":" + rowIndex + ":";
            String part = "";
            int numInPart = 0; // num in each column-block. used to limit the number in each entry
            while (eIndex <= endColIndex) {
                part = part + "," + element[j];
                j++;
                eIndex++;
                numInPart ++;
                if (numInPart >= numLimit) { // limit the element number in each entry
                    part = metaValue + (eIndex-numInPart) + ":" + (eIndex-1) + ":" + part.substring(1);
                    for (int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) {
                        int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex1;
                        context.write(new Text(blockIndex0 + "," + colBlockIndex2 + "," + blockIndex1 + "," + pNum), new Text(part));
                    }
                    numInPart = 0;
                    part = "";
                }
            }
            if (numInPart>0) { // the rest of the row vector outputting, smaller than limitation of row size
                part = metaValue + (eIndex-numInPart) + ":" + (eIndex-1) + ":" + part.substring(1);
                for (int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) {
                    int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex1;
                    context.write(new Text(blockIndex0 + "," + colBlockIndex2 + "," + blockIndex1 + "," + pNum), new Text(part));
                }
            }
        }
    }

    /**
     * Routes by the pNum field alone. With the default reducer count of b0*b1*b2, each reducer
     * receives exactly one block.
     */
    public static class BlockPartitioner extends Partitioner<Text, Text> {
        public int getPartition(Text key, Text value, int numPartitions) {
            String[] s = key.toString().split(",");
            int pNum = Integer.parseInt(s[3]);
            return pNum % numPartitions;
        }
    }

    /**
     * Groups reduce input by pNum only. This matches full-key grouping because pNum fixes the
     * three indices, as long as they are within their block counts.
     */
    public static class BlockKeyComparator extends WritableComparator {
        protected BlockKeyComparator() {
            super(Text.class, true);
        }

        public int compare(WritableComparable w1, WritableComparable w2) {
            String s1 = ((Text) w1).toString();
            String s2 = ((Text) w2).toString();
            Integer pNum1 = Integer.parseInt(s1.split(",")[3]);
            Integer pNum2 = Integer.parseInt(s2.split(",")[3]);
            return pNum1.compareTo(pNum2);
        }
    }

    /**
     * Rebuilds one bs0×bs1 block of the left matrix and one bs2×bs1 block of the transposed right
     * matrix, then writes their product. The result covers only one inner block, so results for
     * the same output block must still be summed across inner blocks.
     */
    public static class BlockMultiplyReducer extends Reducer<Text, Text, Text, Text> {
        public void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            // get sub-matrixes
            int bs0 = context.getConfiguration().getInt("blockSize0", 1);
            int bs1 = context.getConfiguration().getInt("blockSize1", 1);
            int bs2 = context.getConfiguration().getInt("blockSize2", 1);

            // Arrays start zeroed, so any cell with no incoming slice counts as 0 in the product.
            int[][] matrix1 = new int[bs0][bs1]; // todo: no parallel of multi threads!
            int[][] matrix2 = new int[bs2][bs1];
            for (Text t : values) {
                String[] s = t.toString().split(":");
                int matrixID = Integer.parseInt(s[0]);
                int rowIndex = Integer.parseInt(s[1]);
                int startColIndex = Integer.parseInt(s[2]);
                int endColIndex = Integer.parseInt(s[3]);
                String[] element = s[4].split(",");
                if (matrixID==1) {
                    int inBlockRowIndex = rowIndex%bs0;
                    // Slices never cross a column-block boundary, so start%bs1 <= end%bs1. Example
                    // with bs1=4: cols 8..9 fill in-block columns 0..1.
                    int inBlockColIndex = startColIndex%bs1;
                    int endInBlockColIndex = endColIndex%bs1;
                    int j = 0; // relative element idx
                    // limited-size entry does not break the vector
                    while(inBlockColIndex <= endInBlockColIndex) { // up to and including end index
                        matrix1[inBlockRowIndex][inBlockColIndex] = Integer.parseInt(element[j]);
                        inBlockColIndex++;
                        j++;
                    }
                } else if (matrixID==2) {
                    int inBlockRowIndex = rowIndex%bs2;
                    int inBlockColIndex = startColIndex%bs1;
                    int endInBlockColIndex = endColIndex%bs1;
                    int j = 0; // relative element idx
                    // limited-size entry does not break the vector
                    while(inBlockColIndex <= endInBlockColIndex) { // up to and including end index
                        matrix2[inBlockRowIndex][inBlockColIndex] = Integer.parseInt(element[j]);
                        inBlockColIndex++;
                        j++;
                    }
                }
            }

            // multiply matrix1 and matrix2 of current block
            int[][] product = new int[bs0][bs2];
            for (int i = 0; i < matrix1.length; i++) {
                // Because matrix2 holds the right operand transposed, a row-by-row dot product
                // gives entry (i,j).
                for (int j = 0; j < matrix2.length; j++) { // todo: 按列乘！改进法则！
                    product[i][j] = multiplyTwoVectors(matrix1[i], matrix2[j]);
                }
            }

            // output matrix product
            String[] blockID = key.toString().split(","); // row block idx, inner block idx, col block idx, partition num
            // Example with bs0=2, bs2=3 and key "1,0,2,...": output rows 2..3, columns 6..8.
            int pRowIndex = Integer.parseInt(blockID[0])*bs0;
            int pStartColIndex = Integer.parseInt(blockID[2])*bs2;
            int pEndColIndex = pStartColIndex + bs2 - 1;
            for (int i = 0; i < product.length; i++) { // row idx in the matrix product
                // result
                String metaInfo = (pRowIndex+i) + ":" + pStartColIndex + ":" + pEndColIndex;
                String sRow = "";
                for (int j = 0; j < product[i].length; j++) { // col idx in the matrix product
                    sRow = sRow + "," + product[i][j];
                }
                // Always writes bs0 lines of bs2 values, in the same "row:start:end" layout the
                // mappers read.
                context.write(new Text(metaInfo), new Text(sRow.substring(1)));
            }
        }

        // multiply 2 vectors
        public int multiplyTwoVectors(int[] v1, int[] v2) {
            int result = 0;
            for (int k = 0; k < v1.length; k++) {
                result += v1[k] * v2[k];
            }
            return result;
        }
    }

    /**
     * Arguments: in1, in2, out, three block sizes, three block counts, lines per map, slice limit,
     * and an optional reducer count. The second input goes to mapper 2 and must be in transposed
     * row form.
     */
    public static Job generateJob(String[] args)
            throws Exception {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length != 11 && otherArgs.length != 12) {
            System.err.println("Usage: BlockMatrixMultiplyNLineLimit <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2>" +
                    " <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
            System.exit(2);
        }
        // set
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
        // This is the NLineInputFormat setting: how many input lines each map task reads.
        conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9])); // otherArgs[9]为每个map读取的行数
        // map output entry limit (per output)
        conf.setInt("numLimit", Integer.parseInt(otherArgs[10]));
        // Default is one reduce task per block triple, matching pNum's range.
        int numReduceTasks = otherArgs.length == 12 ? Integer.valueOf(otherArgs[11]) : b0*b1*b2; // number of reduce!

        Job job = new Job(conf, "pair-matrix-multiply-nline-limit");
        job.setJarByClass(BlockMatrixMultiplyNLineLimit.class);

        job.setPartitionerClass(BlockPartitioner.class);
        // The sort still uses full Text order. The grouping comparator only decides which adjacent
        // keys share a reduce call.
        job.setGroupingComparatorClass(BlockKeyComparator.class);
        job.setReducerClass(BlockMultiplyReducer.class);
        job.setNumReduceTasks(numReduceTasks);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        // each input matrix gets its own mapper
        MultipleInputs.addInputPath(job, new Path(otherArgs[0]), NLineInputFormat.class, InputMatrixMapper1.class);
        MultipleInputs.addInputPath(job, new Path(otherArgs[1]), NLineInputFormat.class, InputMatrixMapper2.class);

        FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
        return job;
    }

    // 将Job生成ControlledJob
    public static ControlledJob generateControlledJob(String[] args) throws Exception {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length != 11 && otherArgs.length != 12) {
            System.err.println("Usage: BlockMatrixMultiplyNLineLimit <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2>" +
                    " <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
            System.exit(2);
        }
        // set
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
        conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9])); // otherArgs[9]为每个map读取的行数
        // map output entry limit (per output)
        conf.setInt("numLimit", Integer.parseInt(otherArgs[10]));
        int numReduceTasks = otherArgs.length == 12 ? Integer.valueOf(otherArgs[11]) : b0*b1*b2; // number of reduce!

        Job job = new Job(conf, "pair-matrix-multiply-nline-limit");
        job.setJarByClass(BlockMatrixMultiplyNLineLimit.class);

        job.setPartitionerClass(BlockPartitioner.class);
        job.setGroupingComparatorClass(BlockKeyComparator.class);
        job.setReducerClass(BlockMultiplyReducer.class);
        job.setNumReduceTasks(numReduceTasks);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        // each input matrix gets its own mapper
        MultipleInputs.addInputPath(job, new Path(otherArgs[0]), NLineInputFormat.class, InputMatrixMapper1.class);
        MultipleInputs.addInputPath(job, new Path(otherArgs[1]), NLineInputFormat.class, InputMatrixMapper2.class);

        FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));

        ControlledJob cjob = new ControlledJob(conf);
        cjob.setJob(job);
        return cjob;
    }

    public static void main(String[] args) throws Exception {
        Job job = generateJob(args);
        job.waitForCompletion(true);
    }
}

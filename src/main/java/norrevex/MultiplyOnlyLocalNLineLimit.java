/*
 * Sets up a Hadoop job that cuts two row-stored matrices into blocks and routes every block triple
 * of a blocked product to a reducer. InputMatrixMapper1 and InputMatrixMapper2 read lines holding
 * a row, a first and last column and comma-separated values. They cut each line into pieces by
 * block along the shared middle dimension and by at most numLimit elements, and emit, per piece,
 * one key per block of the dimension that matrix lacks. Each key carries the block triple and its
 * linear number pNum, which BlockPartitioner uses to pick a reducer and BlockKeyComparator uses to
 * group keys. BlockMultiplyReducer then writes one block of product rows per group, and
 * generateJob or generateControlledJob copy block sizes, counts and limits from the command line
 * into the Configuration that mappers and reducer read back.
 */
package norrevex;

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

public class MultiplyOnlyLocalNLineLimit {

    public static class InputMatrixMapper1 extends Mapper<Object, Text, Text, Text> {

        /**
         * Block sizes along the first and middle dimensions, block counts along the middle and
         * last dimensions, and the cap on elements per piece, all filled in setup from the job
         * Configuration.
         */
        int bs0;
        int bs1;
        int b1;
        int b2;
        int numLimit;

        @Override
        protected void setup(Context context){
            // Defaults give block size 1 and zero block counts; with b2 at 0 the replication loops
            // below run zero times and the mapper writes nothing.
            bs0 = context.getConfiguration().getInt("blockSize0",1);
            bs1 = context.getConfiguration().getInt("blockSize1",1);
            b1 = context.getConfiguration().getInt("blockNum1",0);
            b2 = context.getConfiguration().getInt("blockNum2",0);
            numLimit = context.getConfiguration().getInt("numLimit",1000);
        }

        @Override
        public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            // Splitting on colon or tab yields row, first column, last column and the value list;
            // the list must hold endColIndex - startColIndex + 1 entries, since j reads one entry
            // per column.
            String[] s = value.toString().split("[:\t]");
            int matrixID = 1; //(1为第一个矩阵标志，2为第二个矩阵标志)
            int rowIndex = Integer.parseInt(s[0]);
            int startColIndex = Integer.parseInt(s[1]);
            int endColIndex = Integer.parseInt(s[2]);
            // Block coordinates come from integer division: with bs1 = 4, startColIndex 2 and
            // endColIndex 9 give middle blocks 0 and 2, so the loop below covers columns 2..3 and
            // 4..7 and the tail after it covers 8..9.
            int blockIndex0 = rowIndex / bs0;
            int colBlockIndex1 = startColIndex / bs1;
            int colBlockIndex2 = endColIndex / bs1; //取得第一个矩阵在每个维度上的块坐标，可以由block size计算得到
            String[] element = s[3].split(",");
            // eIndex is the current column and j the matching position in element; both advance
            // together through the block loop and the tail.
            int eIndex = startColIndex;
            int j = 0;
            for(int i = colBlockIndex1; i < colBlockIndex2; i++) { //每次循环处理该行中属于同一个块的元素
                String metaValue = matrixID + ":" + rowIndex + ":"; //定义value的前两个字段
                String part = "";
                int numInPart = 0;
                // Collects columns up to the end of middle block i, which is column i*bs1 + bs1 -
                // 1.
                while(eIndex < i * bs1 + bs1) {
                    part += "," + element[j++];
                    eIndex++;
                    numInPart++;
                    // A piece closes as soon as it holds numLimit elements, so a 4-column block
                    // with numLimit 3 yields a piece of 3 columns and then a piece of 1.
                    if(numInPart >= numLimit){
                        // eIndex - numInPart is the piece's first column and eIndex - 1 its last,
                        // because eIndex already points one past the piece.
                        part = metaValue + (eIndex - numInPart) + ":" + (eIndex - 1) + ":" + part.substring(1);
                        // The piece is needed by every output block in its row band, so one key is
                        // written per last-dimension block.
                        for(int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) { //生成多份数据
                            // pNum numbers the triple row-major over b0 x b1 x b2: with b1 = 2 and
                            // b2 = 3, triple (1,0,2) gives 1*6 + 0*3 + 2 = 8.
                            int pNum =  blockIndex0 * b1 * b2 + i * b2 + blockIndex2;
                            context.write(new Text(blockIndex0 + "," + i + "," +  blockIndex2 + "," + pNum), new Text()); //写到reducer中
                        }
                        numInPart = 0;
                        part = "";
                    }
                }
                // Flushes the leftover piece of block i when the block's element count is not a
                // multiple of numLimit.
                if(numInPart > 0) {
                    part = metaValue + (eIndex - numInPart) + ":" + (eIndex - 1) + ":" + part.substring(1);
                    for(int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) { //生成多份数据
                        int pNum =  blockIndex0 * b1 * b2 + i * b2 + blockIndex2;
                        context.write(new Text(blockIndex0 + "," + i + "," +  blockIndex2 + "," + pNum), new Text()); //写到reducer中
                    }
                }
            }

            //下边的代码针对这行的剩余部分，是为了让NLineInputFormat切分时，不让位于同一个块的元素位于不同的切片中
            String metaValue = matrixID + ":" + rowIndex + ":"; //定义value的前两个字段
            String part = "";
            int numInPart = 0;
            // The tail runs through endColIndex inclusive and lies wholly in block colBlockIndex2,
            // so its keys use that block in place of i; with bs1 = 4 and endColIndex 7 the tail
            // covers columns 4..7.
            while(eIndex <= endColIndex) {
                part += "," + element[j++];
                eIndex++;
                numInPart++;
                if(numInPart >= numLimit){
                    part = metaValue + (eIndex - numInPart) + ":" + (eIndex - 1) + ":" + part.substring(1);
                    for(int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) { //生成多份数据
                        int pNum =  blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex2;
                        context.write(new Text(blockIndex0 + "," + colBlockIndex2 + "," +  blockIndex2 + "," + pNum), new Text()); //写到reducer中
                    }
                    numInPart = 0;
                    part = "";
                }
            }
            if(numInPart > 0) {
                // The last column is written as endColIndex, which equals eIndex - 1 once the loop
                // has ended.
                part = metaValue + (eIndex - numInPart) + ":" + endColIndex + ":" + part.substring(1);

                for(int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) { //生成多份数据
                    int pNum =  blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex2;
                    context.write(new Text(blockIndex0 + "," + colBlockIndex2 + "," +  blockIndex2 + "," + pNum), new Text()); //写到reducer中
                }
            }
        }
    }

    /**
     * Handles the second matrix, whose line index falls along the last dimension and whose columns
     * run along the middle dimension, matching the [bs2][bs1] layout the reducer uses for it.
     */
    public static class InputMatrixMapper2 extends Mapper<Object, Text, Text, Text> {

        int bs1;
        int bs2;
        int b0;
        int b1;
        int b2;
        int numLimit;

        @Override
        protected void setup(Context context){
            bs1 = context.getConfiguration().getInt("blockSize1",1);
            bs2 = context.getConfiguration().getInt("blockSize2",1);
            // b0 sets how many copies of each piece are keyed; with the default 0 no keys are
            // emitted.
            b0 = context.getConfiguration().getInt("blockNum0",0);
            b1 = context.getConfiguration().getInt("blockNum1",0);
            b2 = context.getConfiguration().getInt("blockNum2",0);
            numLimit = context.getConfiguration().getInt("numLimit",1000);
        }

        @Override
        public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            String[] s = value.toString().split("[:\t]");
            int matrixID = 2; //(1为第一个矩阵标志，2为第二个矩阵标志)
            int rowIndex = Integer.parseInt(s[0]);
            int startColIndex = Integer.parseInt(s[1]);
            int endColIndex = Integer.parseInt(s[2]);
            // blockIndex1 holds the last-dimension block rowIndex / bs2 and fills the third key
            // field, so both mappers build identical key strings for the same triple.
            int blockIndex1 = rowIndex / bs2;
            int colBlockIndex1 = startColIndex / bs1;
            int colBlockIndex2 = endColIndex / bs1;
            String[] element = s[3].split(",");
            int eIndex = startColIndex;
            int j = 0;
            for(int i = colBlockIndex1; i < colBlockIndex2; i++) {
                String metaValue = matrixID + ":" + rowIndex + ":"; //定义value的前两个字段
                String part = "";
                int numInPart = 0;
                while(eIndex < i * bs1 + bs1) {
                    part += "," + element[j++];
                    eIndex++;
                    numInPart++;
                    if(numInPart >= numLimit){
                        part = metaValue + (eIndex - numInPart) + ":" + (eIndex - 1) + ":" + part.substring(1);
                        // Each piece is keyed for every first-dimension block, with pNum from the
                        // same formula as in InputMatrixMapper1, so both matrices reach the same
                        // reducer group.
                        for(int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) { //生成多份数据
                            int pNum =  blockIndex0 * b1 * b2 + i * b2 + blockIndex1;
                            context.write(new Text(blockIndex0 + "," + i + "," +  blockIndex1 + "," + pNum), new Text()); //写到reducer中
                        }
                        numInPart = 0;
                        part = "";
                    }
                }
                if(numInPart > 0) {
                    part = metaValue + (eIndex - numInPart) + ":" + (eIndex - 1) + ":" + part.substring(1);
                    for(int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) { //生成多份数据
                        int pNum =  blockIndex0 * b1 * b2 + i * b2 + blockIndex1;
                        context.write(new Text(blockIndex0 + "," + i + "," +  blockIndex1 + "," + pNum), new Text()); //写到reducer中
                    }
                }
            }

            String metaValue = matrixID + ":" + rowIndex + ":"; //定义value的前两个字段
            String part = "";
            int numInPart = 0;
            // The tail is handled as in InputMatrixMapper1, keyed by block colBlockIndex2.
            while(eIndex <= endColIndex) {
                part += "," + element[j++];
                eIndex++;
                numInPart++;
                if(numInPart >= numLimit){
                    part = metaValue + (eIndex - numInPart) + ":" + (eIndex - 1) + ":" + part.substring(1);
                    for(int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) { //生成多份数据
                        int pNum =  blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex1;
                        context.write(new Text(blockIndex0 + "," + colBlockIndex2 + "," +  blockIndex1 + "," + pNum), new Text()); //写到reducer中
                    }
                    numInPart = 0;
                    part = "";
                }
            }
            if(numInPart > 0) {
                part = metaValue + (eIndex - numInPart) + ":" + (eIndex - 1) + ":" + part.substring(1);
                for(int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) { //生成多份数据
                    int pNum =  blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex1;
                    context.write(new Text(blockIndex0 + "," + colBlockIndex2 + "," +  blockIndex1 + "," + pNum), new Text()); //写到reducer中
                }
            }
        }
    }

    /**
     * 该类继承自Partitioner，根据key中的计划分区号决定数据发往哪个reducer
     * key = "blockIndex0,blockIndex1,blockIndex2,pNum"
     */
    public static class BlockPartitioner extends Partitioner<Text, Text> {
        /**
         * 用计划的分区号对reducer数量取余
         * @param key
         * @param value
         * @param numPartitions
         * @return
         */
        @Override
        public int getPartition(Text key, Text value, int numPartitions) {
            // 通过key中的最后一项：pNum（计划的分区号）来计算reducer
            String[] s = key.toString().split(",");
            // With 4 reducers, pNum 8 goes to partition 0 and pNum 9 to partition 1, so
            // consecutive triples are spread round-robin.
            int pNum = Integer.parseInt(s[3]);
            return pNum % numPartitions;
        }
    }

    /**
     * 该类继承自WritableComparator，用于对key分组
     */
    public static class BlockKeyComparator extends WritableComparator {
        // 调用父类的构造函数
        protected BlockKeyComparator() {
            // Passing true makes the comparator create Text instances, so compare receives
            // deserialized keys.
            super(Text.class, true);
        }

        /**
         * @Description: 通过比较第四列（计划的分区号）的大小，返回比较的值
         * @param w1: WritableComparable
         * @param w2: WritableComparable
         * @return: int
         */
        public int compare(WritableComparable w1, WritableComparable w2) {
            // 转变为文本格式
            String s1 = ((Text) w1).toString();
            // Only the fourth field is compared; while each block index stays below its count,
            // pNum encodes one triple, so keys with equal pNum are the same string and arrive in
            // one reduce call.
            String s2 = ((Text) w2).toString();
            // 将s1的第四列（计划的分区号）转为Integer
            Integer pNum1 = Integer.parseInt(s1.split(",")[3]);
            // 将s2的第四列（计划的分区号）转为Integer
            Integer pNum2 = Integer.parseInt(s2.split(",")[3]);

            // 根据pNum1和pNum2的大小比较排序
            return pNum1.compareTo(pNum2);
        }
    }

    /**
     * Produces one product block per reduce group and writes it as one line per output row.
     */
    public static class BlockMultiplyReducer extends Reducer<Text, Text, Text, Text> {

        @Override
        public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

            // 获取blocksize大小，这次传入的是一个块大小
            int bs0 = context.getConfiguration().getInt("blockSize0",1);
            int bs1 = context.getConfiguration().getInt("blockSize1",1);
            int bs2 = context.getConfiguration().getInt("blockSize2",1);
            // 定义二维数组，不读取values，块中的值均为java的默认值0
            int[][] matrix1 = new int[bs0][bs1]; // 存放m1的一个块
            int[][] matrix2 = new int[bs2][bs1]; // 存放m2的一个块
            int[][] product = new int[bs0][bs2]; // 存放运算得到的矩阵
            // product[i][j] is the dot product of row i of the first block with row j of the
            // second, because the second block is stored with the last dimension first; the result
            // is bs0 x bs2.
            for(int i = 0; i < matrix1.length; i++) { // 矩阵行
                for(int j = 0; j < matrix2.length; j++) { // 矩阵列
                    product[i][j] = multiplyTwoVectors(matrix1[i], matrix2[j]);
                }
            }

            // 根据key确定块的行列坐标
            String[] blockID = key.toString().split(",");
            // Position comes from the key's first and third fields: with bs0 = 2, bs2 = 3 and key
            // 1,0,2,8, rows 2 and 3 are written with columns 6 to 8. The middle field is unused,
            // so the b1 groups sharing the first and third fields each write lines for the same
            // rows and columns.
            int pRowIndex = Integer.parseInt(blockID[0]) * bs0;
            int pStartColIndex = Integer.parseInt(blockID[2]) * bs2;
            int pEndColIndex = pStartColIndex + bs2 - 1;
            // 在乘积矩阵的每一行前边加上块的行列坐标
            for(int i = 0; i < product.length; i++) {
                // key为行号、起始列号和结束列号，value为该行的值
                // pRowIndex + i，根据这个block在M中的起始行决定
                String metaInfo = pRowIndex + i + ":" + pStartColIndex + ":" + pEndColIndex;
                String sRow = "";
                for(int j = 0; j < product[i].length; j++) {
                    sRow += "," + product[i][j];
                }
                // Drops the leading comma; bs2 must be at least 1, since an empty sRow would make
                // substring(1) throw.
                sRow = sRow.substring(1);
                context.write(new Text(metaInfo), new Text(sRow));
            }
        }

        /**
         * @Description: 对两个向量元素依次相乘并将乘积相加（即向量乘法）
         * @param v1: int[] 数组
         * @param v2: int[] 数组
         * @return: int
         */
        public int multiplyTwoVectors(int[] v1, int[] v2) {
            // The loop follows v1's length, so v2 must be at least as long; both block rows here
            // hold bs1 entries.
            int result = 0;
            for (int k = 0; k < v1.length; k++) {
                result += v1[k] * v2[k];
            }
            return result;
        }
    }

    /**
     * Builds the job without submitting it; the JVM exits with status 2 unless exactly 12
     * arguments remain after generic Hadoop options are removed.
     */
    public static Job generateJob(String[] args) throws Exception {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length != 12) {
            System.err.println("Usage: BlockMatrixMultiplyNLineLimit <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2> <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
            System.exit(2);
        }

        String inputPath1 = otherArgs[0]; //存放第一个矩阵的目录
        String inputPath2 = otherArgs[1]; //存放第二个矩阵的目录
        String outPath = otherArgs[2]; //结果输出目录

        int bs0 = Integer.parseInt(otherArgs[3]); //第一维上块的尺寸
        int bs1 = Integer.parseInt(otherArgs[4]); //第二维上块的尺寸
        int bs2 = Integer.parseInt(otherArgs[5]); //第三维上块的尺寸
        int b0 = Integer.parseInt(otherArgs[6]); //第一维上块的个数
        int b1 = Integer.parseInt(otherArgs[7]); //第二维上块的个数
        int b2 = Integer.parseInt(otherArgs[8]); //第三维上块的个数
        // Every setting goes into conf before the Job is created, because the Job works on its own
        // copy of the Configuration.
        conf.setInt("blockSize0", bs0); //使用命令行传进来的值
        conf.setInt("blockSize1", bs1);
        conf.setInt("blockSize2", bs2); //使用命令行传进来的值
        conf.setInt("blockNum0", b0); //使用命令行传进来的值
        conf.setInt("blockNum1", b1);
        conf.setInt("blockNum2", b2); //使用命令行传进来的值
        // Sets how many input lines each NLineInputFormat split holds, while numLimit caps the
        // elements per piece within one line.
        conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9]));
        conf.setInt("numLimit", Integer.parseInt(otherArgs[10]));
        int numReduceTasks = Integer.valueOf(otherArgs[11]); //可以多开点reduce

        Job job = new Job(conf, "pair-matrix-multiply-nline-limit");
        job.setJarByClass(MultiplyOnlyLocalNLineLimit.class);
        //使用了自定义的partitioner、GroupingComparator，以及reducer
        job.setPartitionerClass(MultiplyOnlyLocalNLineLimit.BlockPartitioner.class);
        // The grouping comparator merges keys by pNum only, while sorting keeps the default order
        // of the Text keys.
        job.setGroupingComparatorClass(MultiplyOnlyLocalNLineLimit.BlockKeyComparator.class);
        job.setReducerClass(MultiplyOnlyLocalNLineLimit.BlockMultiplyReducer.class);

        // 设置reducer任务数
        job.setNumReduceTasks(numReduceTasks);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // NLineInputFormat
        MultipleInputs.addInputPath(job, new Path(inputPath1), NLineInputFormat.class, InputMatrixMapper1.class); //添加输入目录1
        MultipleInputs.addInputPath(job, new Path(inputPath2), NLineInputFormat.class, InputMatrixMapper2.class); //添加输入目录2
        FileOutputFormat.setOutputPath(job, new Path(outPath)); //设置输出目录

        return job;
    }

    /**
     * Repeats the setup of generateJob under another job name and wraps the result in a
     * ControlledJob for use in a JobControl chain.
     */
    public static ControlledJob generateControlledJob(String[] args) throws Exception {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length != 12) {
            System.err.println("Usage: BlockMatrixMultiplyNLineLimit <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2> <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
            System.exit(2);
        }

        String inputPath1 = otherArgs[0]; //存放第一个矩阵的目录
        String inputPath2 = otherArgs[1]; //存放第二个矩阵的目录
        String outPath = otherArgs[2]; //结果输出目录

        int bs0 = Integer.parseInt(otherArgs[3]); //第一维上块的尺寸
        int bs1 = Integer.parseInt(otherArgs[4]); //第二维上块的尺寸
        int bs2 = Integer.parseInt(otherArgs[5]); //第三维上块的尺寸
        int b0 = Integer.parseInt(otherArgs[6]); //第一维上块的个数
        int b1 = Integer.parseInt(otherArgs[7]); //第二维上块的个数
        int b2 = Integer.parseInt(otherArgs[8]); //第三维上块的个数
        conf.setInt("blockSize0", bs0); //使用命令行传进来的值
        conf.setInt("blockSize1", bs1);
        conf.setInt("blockSize2", bs2); //使用命令行传进来的值
        conf.setInt("blockNum0", b0); //使用命令行传进来的值
        conf.setInt("blockNum1", b1);
        conf.setInt("blockNum2", b2); //使用命令行传进来的值
        conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9]));
        conf.setInt("numLimit", Integer.parseInt(otherArgs[10]));
        int numReduceTasks = Integer.valueOf(otherArgs[11]); //可以多开点reduce

        Job job = new Job(conf, "pair-multiply-local-write-nline-limit");
        job.setJarByClass(MultiplyOnlyLocalNLineLimit.class);
        //使用了自定义的partitioner、GroupingComparator，以及reducer
        job.setPartitionerClass(MultiplyOnlyLocalNLineLimit.BlockPartitioner.class);
        job.setGroupingComparatorClass(MultiplyOnlyLocalNLineLimit.BlockKeyComparator.class);
        job.setReducerClass(MultiplyOnlyLocalNLineLimit.BlockMultiplyReducer.class);

        // 设置reducer任务数
        job.setNumReduceTasks(numReduceTasks);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // NLineInputFormat
        MultipleInputs.addInputPath(job, new Path(inputPath1), NLineInputFormat.class, InputMatrixMapper1.class); //添加输入目录1
        MultipleInputs.addInputPath(job, new Path(inputPath2), NLineInputFormat.class, InputMatrixMapper2.class); //添加输入目录2
        FileOutputFormat.setOutputPath(job, new Path(outPath)); //设置输出目录

        // The ControlledJob is built from conf and then handed the configured job through setJob.
        ControlledJob cjob = new ControlledJob(conf);
        cjob.setJob(job);

        return cjob;
    }

    /**
     * @Description: 主函数
     */
    public static void main(String[] args) throws Exception {
        Job job = generateJob(args);
        // waitForCompletion(true) blocks and prints progress; a failed job ends the process with
        // status 1.
        if (!job.waitForCompletion(true)) {
            System.exit(1);
        }
    }

}

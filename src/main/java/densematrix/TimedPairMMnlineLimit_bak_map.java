/*
 * Multiplies two integer matrices in one MapReduce pass by cutting them into blocks: rows of the
 * first matrix into blocks of blockSize0, rows of the second into blocks of blockSize2, and the
 * shared column dimension of both into blocks of blockSize1. Each mapper parses
 * rowIndex:start:end:values lines, splits every row into per-block chunks of at most numLimit
 * values and copies each chunk to every reducer key that needs it. Keys hold a block triple plus a
 * flat number pNum, which the partitioner and grouping comparator use for routing. The reducer
 * rebuilds both blocks and multiplies them, and generateControlledJob wires everything into a job.
 */
package densematrix;

import java.io.IOException;
import java.util.Arrays;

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

public class TimedPairMMnlineLimit_bak_map {

    /**
     * Maps rows of the first matrix; each chunk is sent to all b2 keys that share its row block
     * and column block, one per column block of the product.
     */
    public static class InputMatrixMapper1 extends Mapper<Object, Text, Text, Text> {
        /**
         * All values come from the job configuration in setup; if blockNum2 is missing it defaults
         * to 0, the inner emit loops never run and nothing is written.
         */
        int bs0, bs1, b1, b2, numLimit;

        protected void setup(Context context) {
            this.bs0 = context.getConfiguration().getInt("blockSize0", 1);
            this.bs1 = context.getConfiguration().getInt("blockSize1", 1);
            this.b1 = context.getConfiguration().getInt("blockNum1",0);
            this.b2 = context.getConfiguration().getInt("blockNum2",0);
            this.numLimit = context.getConfiguration().getInt("numLimit",1000);
        }

        /**
         * Walks the row's values once, with eIndex as the column and j as the position in the
         * value array, so the two always advance together.
         */
        public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            //value: rowIndex:colStartIndex:colEndIndex:e1,e2,..,eN
            //compose key: (blockIndex0,i,blockIndex2,pNum) -> value: matrixID:rowIndex:colStartIndex:colEndIndex:e1,e2,..eN
            String[] s = value.toString().split("[:\t]");
            // Tags each chunk so the reducer knows which block array to fill.
            int matrixID = 1;
            int rowIndex = Integer.parseInt(s[0]);
            int startColIndex = Integer.parseInt(s[1]);
            int endColIndex = Integer.parseInt(s[2]);
            //find range of column block
            int blockIndex0 = rowIndex/bs0;
            // For example, with blockSize1 4, start 2 and end 9, the column blocks are 0 to 2:
            // block 0 gets columns 2-3, block 1 gets 4-7, and the tail below gets 8-9.
            int colBlockIndex1 = startColIndex/bs1;
            int colBlockIndex2 = endColIndex/bs1;
            String[] element = s[3].split(",");    //element array

            // split the row per column block into parts of at most numLimit elements
            int eIndex = startColIndex;
            int j = 0;
            // Covers every column block except the last one the row touches; if start and end fall
            // in the same block this loop is skipped and the tail handles the whole row.
            for (int i=colBlockIndex1; i<colBlockIndex2; i++){
                String metaValue = matrixID+":"+rowIndex+":";
                String part = "";
                int numInPart = 0;
                // Stops at the first column of the next block, i*bs1+bs1.
                while(eIndex<(i*bs1+bs1)){
                    part += ","+element[j];
                    j++;eIndex++;numInPart++;
                    // Caps chunk size: with numLimit 3 and columns 4-7, columns 4-6 are emitted
                    // here and column 7 is flushed after the loop.
                    if(numInPart>=numLimit){
                        // The chunk's first column is eIndex-numInPart because eIndex already
                        // points one past its last value.
                        part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
                        for(int blockIndex2=0; blockIndex2<b2;blockIndex2++){
                            // Flat partition number, so each (row block, shared block, column
                            // block) triple gets its own number; with b1 3, b2 2 and indices 1,2,1
                            // it is 1*6+2*2+1=11.
                            int pNum = blockIndex0*b1*b2+i*b2+blockIndex2;
                            context.write(new Text(blockIndex0+","+i+","+blockIndex2+","+pNum), new Text(part));
                        }
                        // Resets so the next chunk starts empty; without this the range in the
                        // header would be wrong.
                        numInPart =0;part = "";
                    }
                }
                // Flushes the values left after the last full chunk of this block.
                if(numInPart>0){
                    part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
                    for (int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) {
                        int pNum = blockIndex0 * b1 * b2 + i * b2 + blockIndex2;
                        context.write(new Text(blockIndex0+","+i+","+blockIndex2+","+pNum), new Text(part));
                    }
                }
            }
            String metaValue = matrixID+":"+rowIndex+":";
            String part = "";
            int numInPart = 0;
            // Handles the last column block, which ends at endColIndex rather than at a block
            // boundary.
            while (eIndex<=endColIndex) {
                part += ","+element[j];
                j++;eIndex++;numInPart++;
                if (numInPart >= numLimit) {
                    part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
                    for (int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) {
                        int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex2;
                        context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex2+","+pNum), new Text(part));
                    }
                    numInPart = 0;
                    part = "";
                }
            }
            if (numInPart > 0) {
                part = metaValue+(eIndex-numInPart)+":"+(endColIndex)+":"+(part.substring(1));
                for (int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++) {
                    int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex2;
                    context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex2+","+pNum), new Text(part));
                }
            }
        }
    }
    /**
     * Maps rows of the second matrix, each standing for one product column; the row index picks
     * the product column block and every chunk is copied to all b0 row blocks of the first matrix.
     */
    public static class InputMatrixMapper2 extends Mapper<Object, Text, Text, Text> {
        int bs1, bs2, b0, b1 ,b2,numLimit;

        protected void setup(Context context) {
            this.bs1 = context.getConfiguration().getInt("blockSize1", 1);
            this.bs2 = context.getConfiguration().getInt("blockSize2", 1);
            this.b0 = context.getConfiguration().getInt("blockNum0",0);
            this.b1 = context.getConfiguration().getInt("blockNum1",0);
            this.b2 = context.getConfiguration().getInt("blockNum2",0);
            this.numLimit = context.getConfiguration().getInt("numLimit",1000);
        }

        /**
         * Same chunking as the first mapper, but with timings for parsing and emitting printed to
         * the task log.
         */
        public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            //value: rowIndex:colStartIndex:colEndIndex:e1,e2,..,eN
            //compose key: (blockIndex0,i,blockIndex1,pNum) -> value: matrixID:rowIndex:colStartIndex:colEndIndex:e1,e2,..eN
            long ts0 = System.currentTimeMillis();
            String[] s = value.toString().split("[:\t]");
            // Tags chunks so the reducer puts them into the second block array.
            int matrixID = 2;
            int rowIndex = Integer.parseInt(s[0]);
            int startColIndex = Integer.parseInt(s[1]);
            int endColIndex = Integer.parseInt(s[2]);
            //find range of column block
            int blockIndex1 = rowIndex/bs2;
            // The shared dimension uses blockSize1, the same as the first matrix's columns, so
            // chunks of both matrices line up per shared block.
            int colBlockIndex1 = startColIndex/bs1;
            int colBlockIndex2 = endColIndex/bs1;
            String[] element = s[3].split(",");    //element array
            double t0 = (System.currentTimeMillis() - ts0)/1000.0;

            //write
            ts0 = System.currentTimeMillis();
            int eIndex = startColIndex;
            int j = 0;
            for (int i=colBlockIndex1; i<colBlockIndex2; i++){
                String metaValue = matrixID+":"+rowIndex+":";
                String part = "";
                int numInPart = 0;
                while(eIndex<(i*bs1+bs1)){
                    part += ","+element[j];
                    j++;eIndex++;numInPart++;
                    if(numInPart>=numLimit){
                        part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+(part.substring(1));
                        for(int blockIndex0=0; blockIndex0<b0;blockIndex0++){
                            // Built from the same formula as the first mapper, so chunks from both
                            // matrices needed for one block product get the same pNum and key.
                            int pNum = blockIndex0*b1*b2+i*b2+blockIndex1;
                            context.write(new Text(blockIndex0+","+i+","+blockIndex1+","+pNum), new Text(part));

                        }
                        numInPart =0;part = "";
                    }
                }
                if(numInPart>0){
                    part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+(part.substring(1));
                    for (int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) {
                        int pNum = blockIndex0 * b1 * b2 + i * b2 + blockIndex1;
                        context.write(new Text(blockIndex0+","+i+","+blockIndex1+","+pNum), new Text(part));
                    }
                }
            }
            String metaValue = matrixID+":"+rowIndex+":";
            String part = "";
            int numInPart = 0;
            // Tail block, handled as in the first mapper.
            while (eIndex<=endColIndex) {
                part += ","+element[j];
                j++;eIndex++;numInPart++;
                if (numInPart >= numLimit) {
                    part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
                    for (int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) {
                        int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex1;
                        context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex1+","+pNum), new Text(part));
                    }
                    numInPart = 0;
                    part = "";
                }
            }
            if (numInPart > 0) {
                part = metaValue+(eIndex-numInPart)+":"+(eIndex-1)+":"+part.substring(1);
                for (int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++) {
                    int pNum = blockIndex0 * b1 * b2 + colBlockIndex2 * b2 + blockIndex1;
                    context.write(new Text(blockIndex0+","+colBlockIndex2+","+blockIndex1+","+pNum), new Text(part));
                }
            }

            double t1 = (System.currentTimeMillis() - ts0)/1000.0;
            System.out.println("[timed - multiplication job - map]"
                              +"\n loading input = "+t0+" s,"
                              +"\n duplication and emitting = "+t1);
        }
    }

    /**
     * Sends all chunks with the same pNum to one reducer; pNum is the fourth comma-separated field
     * of the key.
     */
    public static class BlockPartitioner extends Partitioner<Text, Text>{
        @Override
        public int getPartition(Text key, Text value, int numPartitions){
            String[] s = key.toString().split(",");
            int pNum = Integer.parseInt(s[3]);  //key=i,k,j,pNum
            // Consecutive pNums go to consecutive reducers, e.g. pNum 11 with 4 reducers goes to
            // reducer 3.
            return pNum%numPartitions;          //partition evenly
        }
    }

    // comparator
    public static class BlockKeyComparator extends WritableComparator {
        /**
         * Passing true makes the parent create key instances so compare gets deserialized Text
         * objects.
         */
        protected  BlockKeyComparator(){
            super(Text.class,true);
        }

        /**
         * Groups reduce input by pNum alone, ignoring the three block indices in the key.
         */
        @Override
        public int compare(WritableComparable k1, WritableComparable k2){
            String s1 = ((Text)k1).toString();
            String s2 = ((Text)k2).toString();
            Integer pNum1 = Integer.parseInt(s1.split(",")[3]);
            Integer pNum2 = Integer.parseInt(s2.split(",")[3]);
            return pNum1.compareTo(pNum2); //compare them based on pNum

        }
    }




// BlockMultiplyReducer
    public static class BlockMultiplyReducer extends Reducer<Text, Text, Text, Text> {
        /**
         * Set once per reduce task in setup and read in cleanup to log the whole task's run time.
         */
        public long rTaskBeginTime;
        protected void setup(Context cx){
            rTaskBeginTime = System.currentTimeMillis();
        }

        /**
         * Rebuilds one block of each matrix from the chunks for this key and writes their product,
         * one line per row of the block.
         */
        public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            long ts0 = System.currentTimeMillis();
            //initiate size of the block
            int bs0 = context.getConfiguration().getInt("blockSize0", 1);
            int bs1 = context.getConfiguration().getInt("blockSize1", 1);
            int bs2 = context.getConfiguration().getInt("blockSize2", 1);

            //declare new 2D array
            int[][] matrix1 = new int[bs0][bs1];
            // Stored with one row per product column, so both arrays are indexed by the shared
            // dimension in their second index; cells with no chunk stay 0.
            int[][] matrix2 = new int[bs2][bs1];
            double t0 = (System.currentTimeMillis() - ts0)/1000.0;
            ts0 = System.currentTimeMillis();

            //put in all elements of the input value of the reducer
            for(Text t :values) {
               String[] s = t.toString().split(":");
                int matrixID = Integer.parseInt(s[0]);
                int rowIndex = Integer.parseInt(s[1]);
                int startColIndex = Integer.parseInt(s[2]);
                int endColIndex = Integer.parseInt(s[3]);
                String[] element = s[4].split(",");
                // Chunk column ranges never cross a block edge, so taking start and end modulo bs1
                // gives a valid in-block range; e.g. columns 4-7 with bs1 4 fill cells 0-3.
                if(matrixID==1){
                    int inBlockRowIndex = rowIndex%bs0;
                    int inBlockColIndex = startColIndex%bs1;
                    int endInBlockColIndex = endColIndex%bs1;
                    int j = 0;
                    while(inBlockColIndex<=endInBlockColIndex){
                        matrix1[inBlockRowIndex][inBlockColIndex]=Integer.parseInt(element[j]);
                        inBlockColIndex++;
                        j++;
                    }
               }
                else if(matrixID==2){
                    // Row index is taken modulo blockSize2 because rows of the second matrix are
                    // grouped in blocks of that size.
                    int inBlockRowIndex = rowIndex%bs2;
                    int inBlockColIndex = startColIndex%bs1;
                    int endInBlockColIndex = endColIndex%bs1;
                    int j=0;
                    while (inBlockColIndex<=endInBlockColIndex){
                        matrix2[inBlockRowIndex][inBlockColIndex] = Integer.parseInt(element[j]);
                        inBlockColIndex++;
                        j++;
                    }
                }
            }
            double t1 = (System.currentTimeMillis() - ts0)/1000.0;
            ts0 = System.currentTimeMillis();

            //do multiplication operation between row i in matrix1 with column j in matrix 2
            int[][] product = new int[bs0][bs2];
            // Multiplies row i of the first block with row j of the second, which is column j of
            // the product, giving a bs0 by bs2 block.
            for(int i=0; i<matrix1.length;i++){
                for(int j=0; j<matrix2.length; j++){
                    product[i][j] = multiplyTwoVectors(matrix1[i],matrix2[j]);
                }
            }
            double t2 = (System.currentTimeMillis() - ts0)/1000.0;
            ts0 = System.currentTimeMillis();

            // emit result
            String[] blockID = key.toString().split(",");
            // The first and third key fields give the product block's first row and first column.
            int pRowIndex = Integer.parseInt(blockID[0])*bs0;
            int pStartColIndex = Integer.parseInt(blockID[2])*bs2;
            // The range always spans a full bs2 columns, even for the last block.
            int pEndColIndex = pStartColIndex+bs2-1;

            // Only the shared block from the key's middle field is summed here, so rows for the
            // same product row and columns are written once per shared block.
            for(int i=0; i<product.length;i++){
                String metaInfo = (pRowIndex+i)+":"+pStartColIndex+":"+pEndColIndex;
                // Strips brackets and spaces so a row [1, 2, 3] becomes 1,2,3.
                String sRow = Arrays.toString(product[i]).replaceAll("[\\[\\]\\s]","");
                context.write(new Text(metaInfo), new Text(sRow));
            }
             double t3 = (System.currentTimeMillis() - ts0)/1000.0 ;
            System.out.println("[timed details]"+
            "\n preparation = "+ t0+
            "\n process input = "+t1+
            "\n multiplication = "+t2+
            "\n emitting = "+t3);

        }
        /**
         * Dot product over the whole of v1; both arrays here have length bs1.
         */
        public int multiplyTwoVectors(int[] v1, int[] v2){
            int result = 0;
            for(int k=0; k<v1.length;k++){
                result +=v1[k]*v2[k];
            }
            return result;
        }

        /**
         * Logs the time since setup for the whole reduce task.
         */
        protected void cleanup(Context cx){
            long tTask = System.currentTimeMillis()-rTaskBeginTime;
            System.out.println("[timed reduce task] "+(tTask/1000.0)+" seconds.");
        }
    }

    /**
     * Builds the multiplication job from twelve arguments and returns it unstarted, wrapped for
     * job control.
     */
    public static ControlledJob generateControlledJob(String[] args) throws Exception {
        Configuration conf = new Configuration();
        // Strips generic Hadoop options so the remaining arguments follow the usage order.
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length != 12) {
            System.err.println("Usage: BlockMatrixMultiplyNLineLimit <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2> <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
            // Stops the JVM with status 2 on a wrong argument count.
            System.exit(2);
        }

        int bs0 = Integer.parseInt(otherArgs[3]);
        int bs1 = Integer.parseInt(otherArgs[4]);
        int bs2 = Integer.parseInt(otherArgs[5]);
        int b0 = Integer.parseInt(otherArgs[6]);
        int b1 = Integer.parseInt(otherArgs[7]);
        int b2 = Integer.parseInt(otherArgs[8]);
        // Mappers and reducer read these settings back by the same names.
        conf.setInt("blockSize0",bs0);
        conf.setInt("blockSize1",bs1);
        conf.setInt("blockSize2",bs2);
        conf.setInt("blockNum0",b0);
        conf.setInt("blockNum1",b1);
        conf.setInt("blockNum2",b2);

        // Sets how many input lines each map task gets.
        conf.setInt(NLineInputFormat.LINES_PER_MAP, Integer.parseInt(otherArgs[9]));
        conf.setInt("numLimit",Integer.parseInt(otherArgs[10]));

        int numReduceTasks = Integer.valueOf(otherArgs[11]);


        Job job = new Job(conf, "timed-pair-mm-nline-limit");
        job.setJarByClass(TimedPairMMnlineLimit_bak_map.class);
        job.setPartitionerClass(BlockPartitioner.class);
        // Only grouping is set here; keys are still sorted in their default Text order.
        job.setGroupingComparatorClass(BlockKeyComparator.class);
        job.setReducerClass(BlockMultiplyReducer.class);
        job.setNumReduceTasks(numReduceTasks);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        //input format
        MultipleInputs.addInputPath(job, new Path(otherArgs[0]), NLineInputFormat.class, InputMatrixMapper1.class);
        // Each input path gets its own mapper, which tags every chunk with its matrix ID.
        MultipleInputs.addInputPath(job, new Path(otherArgs[1]), NLineInputFormat.class, InputMatrixMapper2.class);
        FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
        // The job is built from conf, so the settings above must be done before this point.
        ControlledJob cjob = new ControlledJob(conf);
        cjob.setJob(job);
        return cjob;
    }
}

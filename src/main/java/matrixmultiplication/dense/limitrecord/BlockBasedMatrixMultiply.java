/*
 * Builds one MapReduce job that multiplies two dense matrices stored as row segments in sequence
 * files. Each mapper cuts a row segment at column-block boundaries and sends a copy to every
 * reduce key that needs it: rows of the first input go to every blockIndex2, and rows of the
 * second input go to every blockIndex0. A key names one (b0, b1, b2) block triple and carries its
 * linear number, which the partitioner maps to a reduce task. The reducer fills two blocks,
 * multiplies them slice by slice and emits one partial product row per first-block row.
 * generateControlledJob wires these classes together from twelve arguments.
 */
package matrixmultiplication.dense.limitrecord;

import java.io.IOException;
import java.util.ArrayList;

import matrixmultiplication.dense.MatrixBlockKey;
import matrixmultiplication.dense.MatrixBlockRow;
import matrixmultiplication.dense.MatrixPartRowEntries;
import matrixmultiplication.dense.MatrixPartRowKey;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class BlockBasedMatrixMultiply {

    /**
     * Handles the first matrix: its row index selects blockIndex0, and its column index runs along
     * the b1 dimension it shares with the second matrix.
     */
    public static class InputMatrixMapper1 extends Mapper<MatrixPartRowKey, MatrixPartRowEntries, MatrixBlockKey, MatrixBlockRow> {
        int bs0;
        int bs1;
        int b1;
        int b2;
        int numEntryLimit;
        /**
         * Values come from the keys set by generateControlledJob; the defaults of 1 and 0 apply
         * only when a key is absent, and b2 = 0 would make map emit nothing.
         */
        protected void setup(Context context){
            bs0= context.getConfiguration().getInt("blockSize0", 1);
            bs1 = context.getConfiguration().getInt("blockSize1", 1);
            b1 = context.getConfiguration().getInt("blockNum1", 0);
            b2 = context.getConfiguration().getInt("blockNum2", 0);
            numEntryLimit = context.getConfiguration().getInt("numEntryLimit", 1000);
        }

        @Override
        public void map(MatrixPartRowKey key, MatrixPartRowEntries value, Context context) throws IOException, InterruptedException {

            int matrixID=1;
            // Row block of the output; for example, with bs0 = 100, row 250 falls in block 2.
            int blockIndex0 = key.row_index / bs0;
            int colBlockIndex1 = key.start_column_index/ bs1;
            int colBlockIndex2 = key.end_column_index/ bs1;

            int eIndex = key.start_column_index;
            int j=0;
            // Splits the segment at column-block edges. With bs1 = 4 and columns 2..9, block 0
            // gets columns 2..3, block 1 gets 4..7 and block 2 gets 8..9. eIndex and j carry over
            // between blocks, so each entry is taken once and in order.
            for ( int i = colBlockIndex1; i<=colBlockIndex2; i++ ){
                ArrayList<Integer> entries = new ArrayList<Integer>();
                int scid = eIndex;
                // Stops at the next block edge (i*bs1+bs1) or after the segment's last column,
                // whichever comes first. The emitted end column is eIndex-1 because eIndex has
                // moved one past the last copied column.
                for ( ; (eIndex< i*bs1+bs1) && (eIndex<=key.end_column_index); eIndex++ ){
                    entries.add( value.entries.get(j));
                    j++;
                }
                // Every output column block needs this row segment, so it is emitted b2 times with
                // the same entry list.
                for ( int blockIndex2 = 0; blockIndex2 < b2; blockIndex2 ++ ) {
                    // Linear number of the (blockIndex0, i, blockIndex2) triple in row-major
                    // order. With b1 = 3 and b2 = 2, the triple (1, 2, 1) gives 1*6 + 2*2 + 1 =
                    // 11.
                    int pNum = blockIndex0*b1*b2 + i*b2 + blockIndex2;
                    context.write(new MatrixBlockKey(blockIndex0, i, blockIndex2, pNum),
                            new MatrixBlockRow(matrixID, key.row_index, scid, eIndex-1, entries));
                }
            }

        }
    }

    /**
     * Handles the second matrix, whose rows are indexed by output column: row_index / bs2 picks
     * blockIndex2. Its columns run along the same b1 dimension as the first matrix's columns, so
     * matching block triples line up.
     */
    public static class InputMatrixMapper2 extends Mapper<MatrixPartRowKey, MatrixPartRowEntries, MatrixBlockKey, MatrixBlockRow> {
        int bs1;
        int bs2;
        int b0;
        int b1;
        int b2;
        int numEntryLimit;
        protected void setup(Context context){
            bs1 = context.getConfiguration().getInt("blockSize1", 1);
            bs2 = context.getConfiguration().getInt("blockSize2", 1);
            b0 = context.getConfiguration().getInt("blockNum0", 0);
            b1 = context.getConfiguration().getInt("blockNum1", 0);
            b2 = context.getConfiguration().getInt("blockNum2", 0);
            numEntryLimit = context.getConfiguration().getInt("numEntryLimit", 1000);
        }

        @Override
        public void map(MatrixPartRowKey key, MatrixPartRowEntries value, Context context) throws IOException, InterruptedException {
            // The timings printed at the end split map into two parts: t0 covers only the
            // block-index arithmetic, and t1 covers the splitting and emitting loop.
            long ts0 = System.currentTimeMillis();


            int matrixID=2;
            int blockIndex2 = key.row_index / bs2;
            int colBlockIndex1 = key.start_column_index/ bs1;
            int colBlockIndex2 = key.end_column_index/ bs1;

            double t0 = (System.currentTimeMillis()-ts0)/1000.0;
            ts0 = System.currentTimeMillis();

            int eIndex = key.start_column_index;
            int j=0;
            for ( int i = colBlockIndex1; i<=colBlockIndex2; i++ ){

                ArrayList<Integer> entries = new ArrayList<Integer>();
                int scid = eIndex;
                for ( ; (eIndex< i*bs1+bs1) && (eIndex<=key.end_column_index); eIndex++ ){
                    entries.add( value.entries.get(j));
                    j++;
                }
                // Each segment is replicated across all b0 row blocks. pNum uses the same formula
                // as InputMatrixMapper1, so both inputs for one triple get the same key number.
                for ( int blockIndex0 = 0; blockIndex0 < b0; blockIndex0 ++ ) {

                    int pNum = blockIndex0*b1*b2 + i*b2 + blockIndex2;
                    context.write(new MatrixBlockKey(blockIndex0, i, blockIndex2, pNum),
                            new MatrixBlockRow(matrixID, key.row_index, scid, eIndex-1, entries));
                }
            }
            double t1 = (System.currentTimeMillis() - ts0) / 1000.0;
            System.out.println("[timed - multiplication job - map]\n loading input = "+t0+" s,"+"\n duplicating MatrixBlockRow and emitting = "+t1);

        }
    }

    /**
     * Sends each block triple to task pNum mod numPartitions. With at least b0*b1*b2 reduce tasks,
     * each triple gets its own task; with fewer, several triples share a task.
     */
    public static class BlockPartitioner extends Partitioner<MatrixBlockKey, MatrixBlockRow> {
        @Override
        public int getPartition(MatrixBlockKey key, MatrixBlockRow value, int numPartitions) {
            int pNum = key.blockIndex;
            return pNum%numPartitions;
        }
    }

    public static class BlockMultiplyReducer extends Reducer<MatrixBlockKey, MatrixBlockRow, MatrixPartRowKey, MatrixPartRowEntries> {
        /**
         * Start time of this reduce task, set in setup and read in cleanup to print the task's
         * total run time.
         */
        public long rTaskBeginTime;
        /**
         * Width of each column slice; the reducer stores a block as bs1 / vector_length slices of
         * this width.
         */
        int vector_length;

        protected void setup(Context context){
            rTaskBeginTime = System.currentTimeMillis();
            System.out.println("[timed] reduce task starts at "+ rTaskBeginTime);

            vector_length = context.getConfiguration().getInt("vectorLength", 1000);
        }

        @Override
        public void reduce(MatrixBlockKey key, Iterable<MatrixBlockRow> values, Context context) throws IOException, InterruptedException {


            long ts0 = System.currentTimeMillis();

            int bs0 = context.getConfiguration().getInt("blockSize0", 1);
            int bs1 = context.getConfiguration().getInt("blockSize1", 1);
            int bs2 = context.getConfiguration().getInt("blockSize2", 1);

            // each block row is split into sub-vectors of vector_length entries
            int numSubVectors = bs1/vector_length;
            // Slice k holds columns k*vector_length through (k+1)*vector_length-1 of every row in
            // the block. New arrays start at zero, so any column that no input row covers adds
            // nothing to the product.
            ArrayList<int [][]> block1list = new ArrayList<int [][]>();
            ArrayList<int [][]> block2list = new ArrayList<int [][]>();
            for ( int i = 0; i < numSubVectors; i++ ){
                block1list.add(new int [bs0][vector_length] );
                block2list.add(new int [bs2][vector_length] );
            }

            double t0 = (System.currentTimeMillis()-ts0)/1000.0;
            System.out.println("[timed] "+t0+" seconds for preparation,"+" now start processing input ");
            ts0 = System.currentTimeMillis();

            // Values from both matrices arrive mixed under one key, and matrixID tells which block
            // to fill.
            for (MatrixBlockRow mbr : values) {

                if (mbr.matrixID == 1) {
                    // Positions are taken modulo the block sizes because all rows under this key
                    // lie in one row block and one column block. With bs1 = 300 and vector_length
                    // = 100, columns 650..899 give in-block columns 50..299. Slice 0 then gets
                    // offsets 50..99, and slices 1 and 2 get 0..99, which uses all 250 entries.
                    int inBlockRowIndex = mbr.rowID % bs0;
                    int inBlockColIndex = mbr.startColumnID % bs1;
                    int endInBlockColIndex = mbr.endColumnID % bs1;
                    int j=0;
                    int smallIndex1 = inBlockColIndex/vector_length;
                    int smallIndex2 = endInBlockColIndex/vector_length;
                    int smallColIndex = inBlockColIndex % vector_length;
                    for ( ; smallIndex1 <= smallIndex2; smallIndex1++ ){
                        for ( ; smallColIndex < vector_length && j<mbr.entries.size(); smallColIndex++ ){
                            block1list. get(smallIndex1)[inBlockRowIndex][smallColIndex]  = mbr.entries.get(j);
                            j++;
                        }
                        // Only the first slice can start part-way through; each following slice is
                        // filled from offset 0.
                        smallColIndex = 0;
                    }
                }
                else if (mbr.matrixID == 2) {
                    // Placement is the same as for the first matrix, but the row offset is taken
                    // modulo bs2 because these rows index output columns.
                    int inBlockRowIndex = mbr.rowID % bs2;
                    int inBlockColIndex = mbr.startColumnID % bs1;
                    int endInBlockColIndex = mbr.endColumnID % bs1;
                    int j=0;
                    int smallIndex1 = inBlockColIndex/vector_length;
                    int smallIndex2 = endInBlockColIndex / vector_length;
                    int smallColIndex = inBlockColIndex % vector_length;
                    for ( ; smallIndex1 <= smallIndex2; smallIndex1++ ){
                        for ( ; smallColIndex < vector_length && j<mbr.entries.size(); smallColIndex++ ){
                            block2list. get(smallIndex1)[inBlockRowIndex][smallColIndex] = mbr.entries.get(j);
                            j++;
                        }
                        smallColIndex = 0;
                    }
                }
            }

            double t1 = (System.currentTimeMillis()-ts0)/1000.0;
            System.out.println("[timed] "+t1+" seconds for processing input,"+" now start multiplication ");
            ts0 = System.currentTimeMillis();


            // product[i][j] is the dot product of row i of block1 and row j of block2, summed
            // slice by slice over k. It is only the share contributed by this key's b1 column
            // block.
            int[][] product = new int[bs0][bs2];
            for ( int k = 0; k < numSubVectors; k++ ){
                for (int i = 0; i < block1list.get(k).length; i++) {
                    for (int j = 0; j < block2list.get(k).length; j++) {
                        product[i][j] += multiplyTwoVectors(block1list.get(k)[i], block2list.get(k)[j]);
                    }
                }
            }

            double t2 = (System.currentTimeMillis()-ts0)/1000.0;

            System.out.println("[timed] "+t2+" seconds for multiplication," +
                    " now start emitting results ");
            ts0 = System.currentTimeMillis();

            // Output rows start at the row block's first row and span the bs2 columns of block
            // index_b2. Keys that differ only in their b1 index emit rows with the same row and
            // column range.
            int pRowIndex = key.index_b0 * bs0;
            int pStartColIndex = key.index_b2*bs2;
            int pEndColIndex = pStartColIndex + bs2-1;
            for ( int i = 0; i < product.length; i++ ){
                MatrixPartRowKey outKey = new MatrixPartRowKey(pRowIndex+i, pStartColIndex, pEndColIndex);
                MatrixPartRowEntries outValue = new MatrixPartRowEntries(product[i]);
                context.write(outKey, outValue);
            }

            double t3 = (System.currentTimeMillis()-ts0)/1000.0;

            System.out.println("[timed details]\n preparation = "+t0+"\n process input = "+t1+"\n multiplication = "+t2+"\n emitting = "+t3);
        }


        /**
         * Dot product over the length of v1; both slices passed in are vector_length long. The
         * arithmetic is int, so a sum past Integer.MAX_VALUE wraps around.
         */
        public int multiplyTwoVectors(int[] v1, int[] v2){
            int result = 0;
            for ( int k = 0; k < v1.length; k++ ){
                result += v1[k]*v2[k];
            }
            return result;
        }

        /**
         * Prints the wall time from setup to cleanup for the whole reduce task, covering every
         * reduce call it made.
         */
        protected void cleanup(Context context){
            long tTask = System.currentTimeMillis() - rTaskBeginTime;
            System.out.println("[timed reduce task] "+ (double)tTask/1000+" seconds.");
        }
    }

    /**
     * Works on the arguments left after GenericOptionsParser removes generic options; exactly
     * twelve must remain, or the process exits with status 2.
     */
    public static ControlledJob generateControlledJob(String[] args) throws Exception{
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length != 12) {
            System.err.println("Usage: BlockMatrixMultiplyNLineLimit <in1> <in2> <out> <blocksize0> <blocksize1> <blocksize2> <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
            System.exit(2);
        }

        // set up parameters
        int bs0 = Integer.parseInt(otherArgs[3]);
        int bs1 = Integer.parseInt(otherArgs[4]);
        int bs2 = Integer.parseInt(otherArgs[5]);
        int b0 = Integer.parseInt(otherArgs[6]);
        int b1 = Integer.parseInt(otherArgs[7]);
        int b2 = Integer.parseInt(otherArgs[8]);
        // The mappers and reducer read these keys back; if a key name differs there, getInt
        // silently falls back to its default.
        conf.setInt("blockSize0", bs0);
        conf.setInt("blockSize1", bs1);
        conf.setInt("blockSize2", bs2);
        conf.setInt("blockNum0", b0);
        conf.setInt("blockNum1", b1);
        conf.setInt("blockNum2", b2);
        // The tenth remaining argument sets the lines-per-map value, and the eleventh sets the
        // slice width vectorLength read by the reducer.
        conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9]));
        conf.setInt("vectorLength", Integer.parseInt(otherArgs[10]));

        int numReduceTasks = Integer.valueOf(otherArgs[11]);

        // Job name built from sizes in thousands using integer division; bs0 = 2000, b0 = 5, bs1 =
        // 1000, b1 = 4 and b2 = 3 give 10k4k-B5-4-3.
        String jname = bs0*b0/1000+"k"+bs1*b1/1000+"k-B"+b0+"-"+b1+"-"+b2;

        // generate controlled job
        Job job = new Job(conf, "dense-mm-"+jname);

        job.setJarByClass(BlockBasedMatrixMultiply.class);
        job.setPartitionerClass(BlockPartitioner.class);
        job.setReducerClass(BlockMultiplyReducer.class);
        job.setNumReduceTasks(numReduceTasks);
        job.setMapOutputKeyClass(MatrixBlockKey.class);
        job.setMapOutputValueClass(MatrixBlockRow.class);
        job.setOutputKeyClass(MatrixPartRowKey.class);
        job.setOutputValueClass(MatrixPartRowEntries.class);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);
        // Each input path gets its own mapper, so the first path is always treated as matrix 1 and
        // the second as matrix 2.
        MultipleInputs.addInputPath(job, new Path(otherArgs[0]),
                SequenceFileInputFormat.class, InputMatrixMapper1.class);
        MultipleInputs.addInputPath(job, new Path(otherArgs[1]),
                SequenceFileInputFormat.class, InputMatrixMapper2.class);
        SequenceFileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));

        // Wrapped as a ControlledJob so that a caller can add it to a JobControl and make later
        // jobs depend on it.
        ControlledJob cjob = new ControlledJob(conf);
        cjob.setJob(job);
        return cjob;

    }
}

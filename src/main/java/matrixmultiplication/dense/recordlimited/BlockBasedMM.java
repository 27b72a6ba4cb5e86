/*
 * Multiplies two dense integer matrices as one MapReduce job that a JobControl workflow can
 * schedule. Both mappers cut each stored row piece at column-block boundaries of blockSize1
 * columns, then into records of at most numLimit entries. Each record is copied to every block
 * triple (i0,i1,i2) that needs it: the first input's records go to all b2 result column blocks,
 * and the second input's go to all b0 result row blocks. Each reducer rebuilds block (i0,i1) of
 * the first input and block (i2,i1) of the second, then takes dot products of their rows, so the
 * result is the first matrix times the transpose of the second. Each reducer writes one partial
 * row per key, and partials from different i1 still have to be summed by the aggregation job,
 * which groups identical row keys.
 */
package matrixmultiplication.dense.recordlimited;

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

// Block-based dense matrix multiplication; the mappers split each input row
// into records of at most record_size_limit entries per block.
public class BlockBasedMM {
    
    /**
     * M1
     * Partition M1 in (b0 X b1) blocks.
     * 
     * */
    public static class InputMatrixMapper1 
    extends Mapper<MatrixPartRowKey, MatrixPartRowEntries, MatrixBlockKey, MatrixBlockRow>{
        
        /**
         * Sizes and block counts are read from the job configuration in setup; the first input is
         * n0 rows by n1 columns, split into b0 by b1 blocks.
         */
        int n0;
        int n1;
        int b0;
        int b1;
        int b2;
        
        /**
         * Largest number of entries one emitted record may carry; setup replaces it with the
         * numLimit setting.
         */
        int record_size_limit = 10000;
        
        protected void setup (Context context){
            n0 = context.getConfiguration().getInt("matrixSize0", 1);
            n1 = context.getConfiguration().getInt("matrixSize1", 1);
            // Block counts default to 0, so without these settings the divisions in map throw
            // ArithmeticException.
            b0 = context.getConfiguration().getInt("blockNum0", 0);
            b1 = context.getConfiguration().getInt("blockNum1", 0);
            b2 = context.getConfiguration().getInt("blockNum2", 0);
            record_size_limit = context.getConfiguration().getInt("numLimit", 10000);
        }
        
        @Override
        public void map(MatrixPartRowKey key, MatrixPartRowEntries value, Context context) throws IOException, InterruptedException{
            int matrixID = 1;
            // Ceiling division: with n1=10 and b1=3 each column block spans 4 columns, and the
            // last block holds the remaining 2.
            int blockSize0 = (n0+b0-1)/b0;
            int blockSize1 = (n1+b1-1)/b1;
            int blockIndex0 = key.row_index/blockSize0;
            // The piece's first and last columns fix the range of column blocks it overlaps.
            int colBlockIndex1 = key.start_column_index/blockSize1;
            int colBlockIndex2 = key.end_column_index/blockSize1;
            
            // eIndex is the next global column to emit and j is its offset in value.entries, so
            // the entries are read as columns start_column_index..end_column_index in order.
            int eIndex = key.start_column_index;
            int j = 0;
            for(int i = colBlockIndex1; i <= colBlockIndex2; i++){
                // Emits until the current block is used up or the piece ends, so no record crosses
                // a block boundary; the reducer relies on this when it maps both ends of a record
                // into one block.
                while((eIndex < i*blockSize1+blockSize1) && (eIndex <= key.end_column_index)){
                    ArrayList<Integer> entries = new ArrayList<Integer>();
                    int scid = eIndex;
                    int numEntries = 0; 
                    // The chunk runs to the end of block i or to the piece's end, whichever comes
                    // first, capped at record_size_limit. Example with blockSize1=4, columns 2..9
                    // and a limit of 3: block 0 gives columns 2-3, block 1 gives 4-6 and then 7,
                    // block 2 gives 8-9.
                    int numRemainingElements = (i*blockSize1+blockSize1-1 < key.end_column_index)? i*blockSize1+blockSize1-eIndex : (key.end_column_index-eIndex+1);                   
                    if (numRemainingElements<record_size_limit) {
                        numEntries = numRemainingElements;
                    } else {
                        numEntries = record_size_limit;
                    }

                    entries.addAll(value.entries.subList(j, j+numEntries));
                    j += numEntries;
                    eIndex += numEntries;
                    
                    // Every result column block needs this chunk of the left matrix, so it is
                    // written once per blockIndex2.
                    for(int blockIndex2 = 0; blockIndex2 < b2; blockIndex2++){
                        // pNum numbers each (i0,i1,i2) triple uniquely from 0 to b0*b1*b2-1;
                        // InputMatrixMapper2 uses the same formula, so matching blocks get the
                        // same number.
                        int pNum = blockIndex0*b1*b2 + i*b2 + blockIndex2;
                        // The record carries its first and last global columns (scid and eIndex-1)
                        // so the reducer can place its entries.
                        context.write(new MatrixBlockKey(blockIndex0, i, blockIndex2, pNum), new MatrixBlockRow(matrixID, key.row_index, scid, (eIndex-1), entries));
                    }
                }
            }
        }
    }
    
    /**
     * M2
     * Partition M2 in (b1 X b2) blocks.
     * 
     * */
    public static class InputMatrixMapper2 
    extends Mapper<MatrixPartRowKey, MatrixPartRowEntries, MatrixBlockKey, MatrixBlockRow>{
        
        /**
         * The second input has n2 rows over n1 columns; its rows fall into b2 blocks and its
         * columns into the same b1 blocks as the first input's columns, which is what lets the
         * reducer pair the two.
         */
        int n1;
        int n2;
        int b0;
        int b1;
        int b2;
        
        int record_size_limit = 10000;

        protected void setup (Context context){
            n1 = context.getConfiguration().getInt("matrixSize1", 1);
            n2 = context.getConfiguration().getInt("matrixSize2", 1);
            b0 = context.getConfiguration().getInt("blockNum0", 0);
            b1 = context.getConfiguration().getInt("blockNum1", 0);
            b2 = context.getConfiguration().getInt("blockNum2", 0);
            record_size_limit = context.getConfiguration().getInt("numLimit", 10000);
        }
        
        @Override
        public void map(MatrixPartRowKey key, MatrixPartRowEntries value, Context context) throws IOException, InterruptedException{
            long ts0 = System.currentTimeMillis();

            int matrixID = 2;
            int blockSize1 = (n1+b1-1)/b1;
            int blockSize2 = (n2+b2-1)/b2;
            // Rows of this input choose the column block of the result.
            int blockIndex2 = key.row_index/blockSize2;
            int colBlockIndex1 = key.start_column_index/blockSize1;
            int colBlockIndex2 = key.end_column_index/blockSize1;

            // Time spent computing block indices, printed together with the emit time when map
            // ends.
            double t0 = (System.currentTimeMillis()-ts0)/1000d;
            ts0 = System.currentTimeMillis();

            int eIndex = key.start_column_index;
            int j = 0;

            for(int i = colBlockIndex1; i <= colBlockIndex2; i++){
                // Same chunking as InputMatrixMapper1, so both inputs split identical column
                // ranges.
                while((eIndex < i*blockSize1+blockSize1)  && (eIndex <= key.end_column_index)){
                    ArrayList<Integer> entries = new ArrayList<Integer>();
                    int scid = eIndex;
                    
                    int numEntries = 0; 
                    int numRemainingElements = (i*blockSize1+blockSize1-1 < key.end_column_index)? i*blockSize1+blockSize1-eIndex : (key.end_column_index-eIndex+1);                   
                    if (numRemainingElements<record_size_limit) {
                        numEntries = numRemainingElements;
                    } else {
                        numEntries = record_size_limit;
                    }
                    entries.addAll(value.entries.subList(j, j+numEntries));
                    j += numEntries;
                    eIndex += numEntries;
                    
                    // Every result row block needs this chunk, so it is written once per
                    // blockIndex0.
                    for(int blockIndex0 = 0; blockIndex0 < b0; blockIndex0++){
                        int pNum = blockIndex0*b1*b2 + i*b2 + blockIndex2;
                        context.write(new MatrixBlockKey(blockIndex0, i, blockIndex2, pNum),new MatrixBlockRow(matrixID, key.row_index, scid, (eIndex-1), entries));
                    }
                }
            }

            double t1 = (System.currentTimeMillis()-ts0)/1000d;
            System.out.println("[timed - multiplication job - map]\n loading input = "+t0+" s,"
            		+"\n duplicating MatrixBlockRow and emitting = "+t1);
        }
    }

    // shuffler need a customized hash to delegate the blocks to
    // reducers. Here, a block is transfered to reducer, whose index
    // equals block index module num_of_reducers
    public static class BlockPartitioner 
    extends Partitioner<MatrixBlockKey , MatrixBlockRow> {
        @Override
        public int getPartition(MatrixBlockKey key, MatrixBlockRow value, int numPartitions) {
            // Example: with 12 block numbers and 5 reducers, blockIndex 7 goes to partition 2; one
            // reducer may receive several blocks.
            return (key.blockIndex % numPartitions);
        }
    }

    public static class BlockMultiplyReducer 
    extends Reducer<MatrixBlockKey, MatrixBlockRow, MatrixPartRowKey, MatrixPartRowEntries>{
        
    	/**
    	 * Set in setup and read in cleanup to report the run time of the whole task.
    	 */
    	public long rTaskBeginTime;

        int n0;
        int n1;
        int n2;
        int b0;
        int b1;
        int b2;

        protected void setup (Context cx){
        	rTaskBeginTime = System.currentTimeMillis();  
        	System.out.println("[timed] reduce task starts at "+rTaskBeginTime);

            n0 = cx.getConfiguration().getInt("matrixSize0", 1);
            n1 = cx.getConfiguration().getInt("matrixSize1", 1);
            n2 = cx.getConfiguration().getInt("matrixSize2", 1);
            b0 = cx.getConfiguration().getInt("blockNum0", 0);
            b1 = cx.getConfiguration().getInt("blockNum1", 0);
            b2 = cx.getConfiguration().getInt("blockNum2", 0);
        }

        @Override
        public void reduce(MatrixBlockKey key, Iterable<MatrixBlockRow> values, Context context) throws IOException, InterruptedException{
            long ts0 = System.currentTimeMillis();

            // Block sizes are recomputed with the mappers' formulas; the two must agree or entries
            // land in the wrong cells.
            int blockSize0 = (n0+b0-1)/b0;
            int blockSize1 = (n1+b1-1)/b1;
            int blockSize2 = (n2+b2-1)/b2;
            int bs0, bs1, bs2;
            // The last block in each dimension holds the remainder: with n0=10 and b0=3, blocks 0
            // and 1 have 4 rows and block 2 has 10-8=2.
            if(key.index_b0 == b0-1)
                bs0 = n0-(b0-1)*blockSize0;
            else
                bs0 = blockSize0;
            if(key.index_b1 == b1-1)
                bs1 = n1-(b1-1)*blockSize1;
            else
                bs1 = blockSize1;
            if(key.index_b2 == b2-1)
                bs2 = n2-(b2-1)*blockSize2;
            else
                bs2 = blockSize2;

            // matrix2 keeps the second input's rows, so both arrays are indexed [row][shared
            // column]; cells that no record fills stay 0.
            int[][] matrix1 = new int[bs0][bs1];
            int[][] matrix2 = new int[bs2][bs1];

            int inBlockRowIndex;
            int inBlockColIndex;
            int endInBlockColIndex;

			double t0;
			t0 = (System.currentTimeMillis()-ts0)/1000d;
			System.out.println("[timed] "+t0+" seconds for preparation,"
							+" now start processing input ");
			ts0 = System.currentTimeMillis();

            for(MatrixBlockRow mbr : values){
                if(mbr.matrixID == 1){
                    // Modulo turns global indices into in-block ones; this is valid only because
                    // each record lies inside one block.
                    inBlockRowIndex = (mbr.rowID)%blockSize0;
                    inBlockColIndex = (mbr.startColumnID)%blockSize1;
                    endInBlockColIndex = (mbr.endColumnID)%blockSize1;
                    int j = 0;
                    while( inBlockColIndex <= endInBlockColIndex ){
                        matrix1[inBlockRowIndex][inBlockColIndex] = mbr.entries.get(j);
                        inBlockColIndex++;
                        j++;
                    }
                }else if(mbr.matrixID == 2){
                    inBlockRowIndex = (mbr.rowID)%blockSize2;
                    inBlockColIndex = (mbr.startColumnID)%blockSize1;
                    endInBlockColIndex = (mbr.endColumnID)%blockSize1;
                    int j = 0;
                    while(inBlockColIndex <= endInBlockColIndex ){
                        // Any failure while storing an entry prints the indices and block sizes,
                        // then exits the JVM with status 2, which ends the task.
                        try {
                            matrix2[inBlockRowIndex][inBlockColIndex] = mbr.entries.get(j);
                        } catch (Exception e) {
                            System.out.println("inBlockRowIndex = "+inBlockRowIndex);
                            System.out.println("inBlockColIndex = "+inBlockColIndex);
                            System.out.println("j = "+j);
                            System.out.println(bs0+" , "+bs1+" , "+bs2);
                            System.out.println("rowID = "+mbr.rowID);
                            System.exit(2);
                        }

                        inBlockColIndex++;
                        j++;
                    }
                }
            }

			double t1;
			t1 = (System.currentTimeMillis()-ts0)/1000d;
			System.out.println("[timed] "+t1+" seconds for processing input,"
							+" now start multiplication ");
			ts0 = System.currentTimeMillis();

            // The result block is bs0 by bs2, since matrix2.length is bs2.
            int[][] product = new int[matrix1.length][matrix2.length];// m0 X m2

            for(int i=0; i<matrix1.length; i++){
                for(int j=0; j<matrix2.length; j++){
                    // Entry (i,j) is row i of the first block dotted with row j of the second over
                    // the bs1 shared columns, a partial sum for block i1 only.
                    product[i][j] = multiplyTwoVectors(matrix1[i], matrix2[j]);
                }
            }

			double t2;
			t2 = (System.currentTimeMillis()-ts0)/1000d;
			System.out.println("[timed] "+t2+" seconds for multiplication,"
							+" now start emitting results ");
			ts0 = System.currentTimeMillis();

            // Global coordinates of the block's top-left cell; the column range covers the bs2
            // columns of block index_b2.
            int pRowIndex = key.index_b0*blockSize0;
            int pStartColIndex = key.index_b2*blockSize2;
            int pEndColIndex = pStartColIndex+matrix2.length-1;

            for(int i=0; i<product.length; i++){
                // Every reducer with the same i0 and i2 writes keys with the same row and column
                // range, one per i1, and the aggregation job adds them up.
                MatrixPartRowKey outKey = new MatrixPartRowKey(pRowIndex+i, pStartColIndex, pEndColIndex);
                MatrixPartRowEntries outValue = new MatrixPartRowEntries(product[i]);
                context.write(outKey, outValue);
            }

			double t3;
			t3 = (System.currentTimeMillis()-ts0)/1000d;
			System.out.println("[timed details]"
							+"\n preparation = "+t0
							+"\n process input = "+t1
							+"\n multiplication = "+t2
							+"\n emitting = "+t3);
        }
        
        /**
         * Sums element products over v1's length; both rows passed in have bs1 entries.
         */
        public int multiplyTwoVectors(int[] v1, int[] v2) {
            int result = 0;
            for (int k = 0; k < v1.length; k++)
                result += v1[k] * v2[k];
            return result;
        }

        /**
         * Reports the time from setup to the end of the task.
         */
        protected void cleanup(Context cx) {
        	long tTask = System.currentTimeMillis() - rTaskBeginTime;
        	System.out.println("[timed reduce task] "+tTask/1000.0+" seconds.");
        }
    }

    /**
     * Builds the multiplication job but does not submit it. It takes 12 arguments: two input
     * paths, an output path, three matrix sizes, three block counts, lines per map, the record
     * limit and the reducer count.
     */
    public static ControlledJob generateControlledJob( String[] args ) throws Exception {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        
        // A wrong argument count prints the usage line and exits the JVM with status 2.
        if (otherArgs.length != 12) {
            System.err.println("Usage: BlockMatrixMultiplyNLineLimit <in1> <in2> <out> <matrixsize0> <matrixsize1> <matrixsize2> <blockNum0> <blockNum1> <blockNum2> <NLines> <NumLimit> <num-of-reduce-tasks");
            System.exit(2);
        }
        
        int n0 = Integer.parseInt(otherArgs[3]);
        int n1 = Integer.parseInt(otherArgs[4]);
        int n2 = Integer.parseInt(otherArgs[5]);
        int b0 = Integer.parseInt(otherArgs[6]);
        int b1 = Integer.parseInt(otherArgs[7]);
        int b2 = Integer.parseInt(otherArgs[8]);
        
        conf.setInt("matrixSize0", n0);
        conf.setInt("matrixSize1", n1);
        conf.setInt("matrixSize2", n2);
        conf.setInt("blockNum0", b0);
        conf.setInt("blockNum1", b1);
        conf.setInt("blockNum2", b2);
        conf.setInt("mapreduce.input.lineinputformat.linespermap", Integer.parseInt(otherArgs[9]));	
        conf.setInt("numLimit", Integer.parseInt(otherArgs[10]));
        
        int numReduceTasks = Integer.valueOf(otherArgs[11]);
        
        // The job name encodes sizes and block counts, e.g. 1000-800-600-B4-2-3.
        String jname = n0+"-"+n1+"-"+n2+"-B"+b0+"-"+b1+"-"+b2;

        Job job = new Job(conf, "dense-mm-"+jname+"-rec-limit");
        
        job.setJarByClass(BlockBasedMM.class);
        job.setPartitionerClass(BlockPartitioner.class);
        job.setReducerClass(BlockMultiplyReducer.class);
        
        job.setNumReduceTasks(numReduceTasks);
        
        job.setMapOutputKeyClass(MatrixBlockKey.class);
        job.setMapOutputValueClass(MatrixBlockRow.class);
        job.setOutputKeyClass(MatrixPartRowKey.class);
        job.setOutputValueClass(MatrixPartRowEntries.class);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);
        
        // Add two datasets
        MultipleInputs.addInputPath(job, new Path(otherArgs[0]), SequenceFileInputFormat.class, InputMatrixMapper1.class);
        // Each path gets its own mapper: the first path is read as the left matrix, and the second
        // as the matrix whose rows meet it in dot products.
        MultipleInputs.addInputPath(job, new Path(otherArgs[1]), SequenceFileInputFormat.class, InputMatrixMapper2.class);
        
        SequenceFileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
        
        // The ControlledJob wraps the configured job so that a JobControl can schedule it.
        ControlledJob cjob = new ControlledJob(conf);
        cjob.setJob(job);
        
        return cjob;
    }
}

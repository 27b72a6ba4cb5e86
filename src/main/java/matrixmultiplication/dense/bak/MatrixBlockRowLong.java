/*
 * Holds one stretch of a matrix row as a Hadoop Writable: a matrix id, a row id, the first and
 * last column ids, and the list of long entries in that stretch. write emits the four ids, then
 * the entry count, then each entry. readFields consumes the same sequence into an existing
 * instance, so the two methods must change together.
 */
package matrixmultiplication.dense.bak;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Writable;

public class MatrixBlockRowLong implements Writable{
    public LongWritable matrixID;
    public LongWritable rowID;
    public LongWritable startColumnID;
    public LongWritable endColumnID;

    public  ArrayList<LongWritable> entries;

    public MatrixBlockRowLong(){
        matrixID = new LongWritable();
        rowID = new LongWritable();
        startColumnID = new LongWritable();
        endColumnID = new LongWritable();
        entries = new ArrayList<LongWritable>();

    }

    /**
     * The list is copied, so later changes to e do not alter this row's list. The id objects and
     * the entry objects themselves are still shared with the caller.
     */
    public MatrixBlockRowLong(LongWritable mid, LongWritable rid,
                              LongWritable scid, LongWritable ecid, ArrayList<LongWritable> e){
        this.matrixID = mid;
        this.rowID = rid;
        this.startColumnID = scid;
        this.endColumnID = ecid;
        this.entries = new ArrayList<LongWritable>(e);
    }

    /**
     * Ids are copied into fresh LongWritables, but entries gets a new list holding the same
     * LongWritable objects as mbr, so mutating an entry in one row shows in the other.
     */
    public MatrixBlockRowLong(MatrixBlockRowLong mbr){
        this.matrixID = new LongWritable( mbr.matrixID.get() );
        this.rowID = new LongWritable( mbr.rowID.get() );
        this.startColumnID = new LongWritable( mbr.startColumnID.get() );
        this.endColumnID = new LongWritable( mbr.endColumnID.get() );
        this.entries = new ArrayList<LongWritable>();
        this.entries.addAll( mbr.entries );
    }


    public void write(DataOutput dataOutput) throws IOException {
        matrixID.write(dataOutput);
        rowID.write(dataOutput);
        startColumnID.write(dataOutput);
        endColumnID.write(dataOutput);
        // The count is written as a LongWritable so that readFields can read it back the same way
        // before it reads the entries.
        LongWritable size = new LongWritable( entries.size() );
        size.write( dataOutput );
        for ( LongWritable entry : entries ){
            entry.write( dataOutput );
        }
    }

    public void readFields(DataInput dataInput) throws IOException {
        matrixID.readFields( dataInput );
        rowID.readFields( dataInput );
        startColumnID.readFields( dataInput );
        endColumnID.readFields( dataInput );
        LongWritable size = new LongWritable();
        size.readFields( dataInput );

        // the instance may be reused for several records
        entries.clear();
        for (int i = 0; i < size.get(); i++) {
            // A fresh object is needed for each entry because the list keeps references; reusing
            // one object would leave every element holding the last value read.
            LongWritable entry = new LongWritable();
            entry.readFields( dataInput );
            entries.add( entry );
        }
    }
}

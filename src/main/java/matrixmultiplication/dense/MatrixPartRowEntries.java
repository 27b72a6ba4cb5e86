/*
 * Holds a list of integers as a Hadoop value, with no row or column data of its own. It is written
 * as a count followed by each value, so [4, 7] becomes the ints 2, 4, 7, and readFields rebuilds a
 * new list from that count.
 */
package matrixmultiplication.dense;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Writable;

public class MatrixPartRowEntries implements Writable{
    public ArrayList<Integer>  entries;

    public MatrixPartRowEntries() {
        entries = new ArrayList<Integer>();
    }

    public MatrixPartRowEntries(ArrayList<Integer> e) {
        entries = new ArrayList<Integer>(e);
    }

    /**
     * Boxes each int of the array in order; an empty array gives an empty list.
     */
    public MatrixPartRowEntries(int[] ints) {
        entries = new ArrayList<Integer>(ints.length);
        for (int entry : ints) {
            entries.add(entry);
        }
    }

    @Override
    public void write(DataOutput output) throws IOException {
        int size = entries.size();
        output.writeInt(size);
        for (int entry : entries){
            output.writeInt(entry);
        }
    }

    @Override
    public void readFields(DataInput input) throws IOException {
        int size = input.readInt();
        entries = new ArrayList<Integer>(size);
        for (int i = 0; i < size; ++i) {
            int entry = input.readInt();
            entries.add(entry);
        }
    }
}

/*
 * Serves as a Hadoop key for part of a matrix row: a row index plus a start and end column. Its
 * serialized form is these three ints in that order, and readFields reads them back in the same
 * order.
 */
package matrixmultiplication.dense;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

public class MatrixPartRowKey implements WritableComparable<MatrixPartRowKey> {
    public int row_index;
    public int start_column_index;
    public int end_column_index;

    public MatrixPartRowKey() {
    }

    public MatrixPartRowKey(MatrixPartRowKey mprk) {
        this.row_index = mprk.row_index;
        this.start_column_index = mprk.start_column_index;
        this.end_column_index = mprk.end_column_index;
    }

    public MatrixPartRowKey(int ri, int sci, int eci) {
        row_index = ri;
        start_column_index = sci;
        end_column_index = eci;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(row_index);
        out.writeInt(start_column_index);
        out.writeInt(end_column_index);
    }

    @Override
    public void readFields(DataInput input) throws IOException {
        row_index = input.readInt();
        start_column_index =  input.readInt();
        end_column_index =  input.readInt();
    }

    /**
     * Orders by row_index, then by start_column_index. end_column_index is never compared, so (3,
     * 0, 9) and (3, 0, 4) return 0 and count as the same key wherever this ordering is used to
     * sort or group.
     */
    public int compareTo(MatrixPartRowKey key) {
        if (row_index < key.row_index) {
            return -1;
        } else if (row_index > key.row_index) {
            return 1;
        }
        if (start_column_index < key.start_column_index) {
            return -1;
        } else if (start_column_index > key.start_column_index) {
            return 1;
        }
        return 0;
    }

}

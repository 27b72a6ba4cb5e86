package matrixmultiplication.sparse.BinaryFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

/**
 * A key class for a matrix entry.
 * A matrix entry key consist of the following 2 items:
 * <ol>
 *  <li> row_index: the row index of the entry; 
 *  <li> col_index: the col index of the entry; 
 *</ol>
 */
public class MatrixEntryKey implements WritableComparable<MatrixEntryKey>{
		public int row_index;
		public int col_index;

    public MatrixEntryKey() {}

		public MatrixEntryKey(int rid, int cid){
    	row_index = rid;
      col_index = cid;
		}
	
    /**
     * Serialized as two ints, row then column, and readFields must keep this order.
     */
    @Override
    public void write(DataOutput out) throws IOException {
      out.writeInt(row_index);
      out.writeInt(col_index);
    }

    @Override
    public void readFields(DataInput input) throws IOException {
      row_index = input.readInt();
      col_index = input.readInt();
    }

		/**
		 * Row-major order: by row_index, then col_index, so sorted keys group each row's cells in
		 * column order. Compares rather than subtracts, so no overflow.
		 */
		@Override
  	public int compareTo(MatrixEntryKey key) {  
			//compare each index
			if(this.row_index < key.row_index)
      	return -1;
    	if(this.row_index > key.row_index)
      	return 1; 
	    else if(this.col_index < key.col_index)
      	return -1;
    	else if(this.col_index > key.col_index)
      	return 1; 
			else 
				return 0;
  	}
		
}

package matrixmultiplication.sparse.BinaryFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Similar to triplet format used in matlab. 
 * We use three integers to represent a non-zero entry in a matrix:
 * <ol>
 *    <li> row_index: the row index of the non-zero entry; 
 *    <li> col_index: the column index of the non-zero entry; 
 *    <li> matrix_entry: the non-zero value of the entry;
 * </ol>
 */
public class TripletEntry implements Writable{
	public int row_index;
	public int col_index;
	public int matrix_entry;	
	
	/**
	 * No-arg constructor lets Hadoop create an instance before calling readFields.
	 */
	public TripletEntry(){
	}
	
	public TripletEntry(int rid, int cid, int e){
		row_index = rid;
		col_index = cid;
		matrix_entry = e;
	}

	/**
	 * Copies the three fields, so the copy keeps its values when the source object is reused.
	 */
	public TripletEntry(TripletEntry te){
		row_index = te.row_index;
		col_index = te.col_index;
		matrix_entry = te.matrix_entry;
	}
	
	/**
	 * Fixed 12-byte record of row, column and value as ints. readFields must read them in this
	 * same order.
	 */
	public void write(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(row_index);
		dataOutput.writeInt(col_index);
		dataOutput.writeInt(matrix_entry);
	}

	public void readFields(DataInput dataInput) throws IOException {
		row_index = dataInput.readInt();
		col_index = dataInput.readInt();
		matrix_entry = dataInput.readInt();	
	}
	

}

package matrixmultiplication.sparse.BinaryFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

/**
 * A key class for a block in a matrix.
 * A matrix block key consist of the following 4 items:
 * <ol>
 *  <li> matrix_id: the id of a matrix; 
 *  <li> index_b0: 0-dimension index of the block; 
 *  <li> index_b1: 1-dimension index of the block; 
 *  <li> index_b2: 2-dimension index of the block;
 *</ol>
 */
public class MatrixBlockKey implements WritableComparable<MatrixBlockKey>{
		public int matrix_id;
		public int index_b0, index_b1, index_b2;
		public int blockIndex;

    public MatrixBlockKey() {}

		public MatrixBlockKey(int mid, int b0, int b1, int b2, int p){
    	matrix_id = mid;
      index_b0 = b0;
    	index_b1 = b1;
    	index_b2 = b2;
	 		blockIndex = p;				
		}
	
    /**
     * Serialized form is four ints in the order matrix_id, index_b0, index_b1, index_b2, and
     * readFields must read them back in that same order.
     */
    @Override
    public void write(DataOutput out) throws IOException {
      out.writeInt(matrix_id);
      out.writeInt(index_b0);
      out.writeInt(index_b1);
      out.writeInt(index_b2);
    }

    @Override
    public void readFields(DataInput input) throws IOException {
      matrix_id = input.readInt();
      index_b0 = input.readInt();
      index_b1 = input.readInt();
      index_b2 = input.readInt();
    }

		/**
		 * Orders by index_b0, then index_b1, then index_b2, and returns 0 only when all three
		 * match. It compares rather than subtracts, so large or negative indices cannot overflow
		 * the result.
		 */
		@Override
  	public int compareTo(MatrixBlockKey key) {  
			//compare each index
			if(this.index_b0 < key.index_b0)
      	return -1;
    	if(this.index_b0 > key.index_b0)
      	return 1; 
	    else if(this.index_b1 < key.index_b1)
      	return -1;
    	else if(this.index_b1 > key.index_b1)
      	return 1; 
			else if(this.index_b2 < key.index_b2)
      	return -1;
    	else if(this.index_b2 > key.index_b2)
      	return 1; 
			else 
				return 0;
  	}
		
		public int getBlockIndex(){
			return blockIndex;
		}
}

/*
 * Serves as a Hadoop key for matrix blocks, written and ordered by three block indexes. Only
 * index_b0, index_b1 and index_b2 are serialized and compared, so blockIndex lives only in the
 * object that was constructed with it.
 */
package matrixmultiplication.dense;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

public class MatrixBlockKey implements WritableComparable<MatrixBlockKey> {
	
	public int index_b0;
	public int index_b1;
	public int index_b2;
	public int blockIndex;	

	public MatrixBlockKey() {
	}
	
	public MatrixBlockKey(int b0, int b1, int b2, int p) {
		index_b0 = b0;
		index_b1 = b1;
		index_b2 = b2;
		blockIndex = p;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(index_b0);
		out.writeInt(index_b1);
		out.writeInt(index_b2);
	}

	@Override
	public void readFields(DataInput input) throws IOException {
		
		index_b0 = input.readInt();
		index_b1 = input.readInt();
		index_b2 = input.readInt();
	}

	/**
	 * Orders by index_b0, then index_b1, then index_b2, so (1,2,5) sorts before (1,3,0).
	 * blockIndex plays no part, so keys that differ only there compare equal.
	 */
	@Override
	public int compareTo(MatrixBlockKey key) {
		if (index_b0 < key.index_b0) {
			return -1;
		} else if (index_b0 > key.index_b0) {
			return 1;
		}
		if (index_b1 < key.index_b1) {
			return -1;
		} else if (index_b1 > key.index_b1) {
			return 1;
		}
		if (index_b2 < key.index_b2) {
			return -1;
		} else if (index_b2 > key.index_b2) {
			return 1;
		}
		return 0;
	}

	// block index given at construction; it is not serialized
	public int getBlockIndex() {
		return blockIndex;
	}
}

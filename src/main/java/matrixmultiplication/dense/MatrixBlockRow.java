/*
 * Carries one row segment of a matrix as a Hadoop value: the matrix and row it belongs to, the
 * column range it covers and its integer entries. write and readFields share one format: four
 * ints, then the entry count, then each entry, so a row with three entries takes eight ints.
 */
package matrixmultiplication.dense;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Writable;

public class MatrixBlockRow implements Writable {
	// ID of the matrix that the row belongs to
	public int matrixID;
	public int rowID;
	public int startColumnID;
	public int endColumnID;
	
	public ArrayList<Integer> entries;
	
	public MatrixBlockRow() {
		entries = new ArrayList<Integer>();
	}
	
	public MatrixBlockRow(int mid, int rid, int scid, int ecid, ArrayList<Integer> e) {
		matrixID = mid;
		rowID = rid;
		startColumnID = scid;
		endColumnID = ecid;
		// Both this constructor and the copy constructor copy the list, so later changes to the
		// caller's list do not reach this row.
		entries = new ArrayList<Integer>(e);
	}
	
	public MatrixBlockRow(MatrixBlockRow mbr) {
		matrixID = mbr.matrixID;
		rowID = mbr.rowID;
		startColumnID = mbr.startColumnID;
		endColumnID = mbr.endColumnID;
		entries = new ArrayList<Integer>();
		entries.addAll(mbr.entries);
	}

	@Override
	public void write(DataOutput dataOutput) throws IOException {
		
		dataOutput.writeInt(matrixID);
		dataOutput.writeInt(rowID);
		dataOutput.writeInt(startColumnID);
		dataOutput.writeInt(endColumnID);
		
		int size = entries.size();
		dataOutput.writeInt(size);
		for (int entry : entries) {
			dataOutput.writeInt(entry);
		}

	}

	@Override
	public void readFields(DataInput dataInput) throws IOException {
		
		matrixID = dataInput.readInt();
		rowID = dataInput.readInt();
		startColumnID = dataInput.readInt();
		endColumnID = dataInput.readInt();
		
		int size = dataInput.readInt();
		
		// A fresh list replaces the old one, so a reused instance keeps no entries from the
		// previous record.
		entries = new ArrayList<Integer>(size);
		for (int i = 0; i < size; ++i) {
			int entry = dataInput.readInt();
			entries.add(entry);
		}
	}
	
}

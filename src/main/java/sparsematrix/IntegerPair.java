/*
 * Holds two ints with value-based equality and hashing, so pairs can serve as hash keys. Here it
 * stores (index, value) entries.
 */
package sparsematrix;

import java.util.HashMap;

public class IntegerPair{
	public int v1, v2;
	public IntegerPair(int v1_, int v2_){
		v1 = v1_;
		v2 = v2_;
	}
	
	public int hashCode(){
		// Equal pairs always give equal hashes, which keeps this consistent with equals.
		return 31 * v1 + v2;
	}
	
	public boolean equals(Object o){
		if (!(o instanceof IntegerPair))
			return false;
		IntegerPair pair = (IntegerPair) o;
		return v1 == pair.v1 && v2 == pair.v2;
	}
	
	/**
	 * Shows that a separately built pair with the same fields finds the stored entry.
	 */
	public static void main(String args[]){
		HashMap<IntegerPair, Integer> hash = new HashMap<IntegerPair, Integer>();
		IntegerPair pair1 = new IntegerPair(1,2);
		IntegerPair pair2 = new IntegerPair(1,2);
		hash.put(pair1, 1);
		System.out.println("pair1 ->" + hash.get(pair1));
		System.out.println(hash.containsKey(pair2));
	}
}

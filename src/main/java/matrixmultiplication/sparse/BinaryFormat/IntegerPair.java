/*
 * Holds two ints as a value key for hash collections. hashCode and equals both look only at v1 and
 * v2, so two pairs built from the same numbers find the same HashMap entry.
 */
package matrixmultiplication.sparse.BinaryFormat;

import java.util.HashMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class IntegerPair
{
  public int v1;
  public int v2;

  public IntegerPair(int a1, int a2)
  {
    v1 = a1;
    v2 = a2;
  }

  public int hashCode()
  {
    return new HashCodeBuilder(17, 31). // two prime numbers
      append(v1).
      append(v2).
      toHashCode();
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof IntegerPair))
      return false;
    if (o == this)
      return true;

    IntegerPair pair = (IntegerPair) o;
    return new EqualsBuilder().
      append(v1, pair.v1).
      append(v2, pair.v2).
      isEquals();
  }

  /**
   * Stores pair1 in a map, then looks up pair2, a separate but equal pair; this prints "pair1 ->1"
   * and then "true".
   */
  public static void main(String[] args)
  {
    HashMap<IntegerPair, Integer> hash = new HashMap<IntegerPair, Integer>();

    IntegerPair pair1 = new IntegerPair(1, 2);
    IntegerPair pair2 = new IntegerPair(1, 2);

    hash.put(pair1, 1);
    System.out.println("pair1 ->" + hash.get(pair1));
    System.out.println(hash.containsKey(pair2));
  }
}

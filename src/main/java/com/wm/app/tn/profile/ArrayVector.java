package com.wm.app.tn.profile;

import java.util.Arrays;
import java.util.Vector;

/**
 * Conversions between the arrays and Vectors that profile services pass around.
 */
public class ArrayVector {

	/**
	 * The Vector's elements as Strings, in order; null for a null Vector.
	 */
	public static String[] stringsToArray(Vector v) {
		if (v == null)
			return null;
		String[] result = new String[v.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (String) v.elementAt(i);
		return result;
	}

	/**
	 * The fields in a Vector, in order; an empty Vector for a null array.
	 */
	public static Vector extendedToVector(ExtendedProfileField[] fields) {
		Vector<ExtendedProfileField> v = new Vector<ExtendedProfileField>();
		if (fields != null)
			v.addAll(Arrays.asList(fields));
		return v;
	}
}

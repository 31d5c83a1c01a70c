package com.wm.app.tn.util;

import java.util.Vector;

/**
 * A Vector of any objects, such as the stored queries of a query set.
 */
public class ExtendedVector extends Vector<Object> {
	private static final long serialVersionUID = 1L;
}

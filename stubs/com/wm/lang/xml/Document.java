// Stand-in for the integration server's parsed XML document node (com.wm.lang.xml): the code only passes it on by reference.
package com.wm.lang.xml;

public class Document {
}

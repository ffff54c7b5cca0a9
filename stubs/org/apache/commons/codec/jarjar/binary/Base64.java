// Stands in for the jarjar-repackaged copy of commons-codec's Base64: hands on to the real class.
package org.apache.commons.codec.jarjar.binary;

public class Base64 extends org.apache.commons.codec.binary.Base64 {
}

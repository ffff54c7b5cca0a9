// Stands in for the jarjar-repackaged copy of commons-codec's DigestUtils: hands on to the real class.
package org.apache.commons.codec.jarjar.digest;

@SuppressWarnings("deprecation")
public class DigestUtils extends org.apache.commons.codec.digest.DigestUtils {
}

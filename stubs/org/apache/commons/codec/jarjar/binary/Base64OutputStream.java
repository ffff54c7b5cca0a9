// Stands in for the jarjar-repackaged copy of commons-codec's Base64OutputStream: hands on to the real class.
package org.apache.commons.codec.jarjar.binary;

import java.io.OutputStream;

public class Base64OutputStream extends org.apache.commons.codec.binary.Base64OutputStream {

    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    public Base64OutputStream(OutputStream out, boolean doEncode) {
        super(out, doEncode);
    }

    public Base64OutputStream(OutputStream out, boolean doEncode, int lineLength, byte[] lineSeparator) {
        super(out, doEncode, lineLength, lineSeparator);
    }
}

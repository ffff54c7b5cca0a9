/*
 * Turns text or files into a compact text form using raw deflate at level 9 with no zlib header,
 * then 10 random prefix bytes, then Base64, then a rotation that moves the first six Base64
 * characters to the end. mangledString does this in memory through compress3. mangleStreaming does
 * the same steps on disk, writing each stage to a FilePathHelper path and reading it back for the
 * next stage. The unmangle methods Base64-decode their input and raw-inflate it, either in memory
 * through uncompress or on disk through unmangleStreaming and uncompressStreaming. The streaming
 * methods poll a Cancelable between stages or chunks and stop early on cancellation.
 */
package com.renvinia.android.util;

import android.util.Log;

import com.renvinia.android.CLZApplication;
import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.InflaterInputStream;
import com.jcraft.jzlib.JZlib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.apache.commons.codec.jarjar.binary.Base64;
import org.apache.commons.codec.jarjar.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;

/**
 * Has only static methods and no shared mutable state; each call builds its own Deflater or
 * Inflater.
 */
public class CLZStringMangler {

    private static final String LOG = CLZStringMangler.class.getSimpleName();

    public static String mangledString(String originalString) {
        int sourceLength = originalString.length();
        // Sizes the deflate output as the input length, plus a tenth of it rounded up, plus 12;
        // for 100 characters that is 100 + 10 + 12 = 122 bytes, and compress3 returns null rather
        // than grow this buffer.
        int destLength = sourceLength + (sourceLength + 9) / 10 + 12;
        byte[] obfusBuffer = new byte[10];
        byte[] compressBuffer = new byte[destLength];

        int i = 10;

        Random rand = new Random(System.currentTimeMillis());
        // Each prefix byte is 65 plus the random int masked with 0x17, so it lies between 65 and
        // 88; the seed is the current time, so two calls in the same millisecond get the same
        // prefix.
        for (int l = 0; l < i; l++)
            obfusBuffer[l] = (byte) ((rand.nextInt() & 0x17) + 0x41);

        try {
            // compress3 returns only the used part of compressBuffer, so its length here is the
            // true compressed size.
            compressBuffer = compress3(compressBuffer, originalString.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Layout before encoding is the 10 prefix bytes followed by the raw deflate stream.
        byte[] resultingBytes = new byte[compressBuffer.length + i];
        System.arraycopy(obfusBuffer, 0, resultingBytes, 0, i);
        System.arraycopy(compressBuffer, 0, resultingBytes, i, compressBuffer.length);

        byte[] encodedBuffer = Base64.encodeBase64(resultingBytes);

        String result;
        try {
            result = new String(encodedBuffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        if (result.length() > 0) {
            // Rotates the Base64 text left by six, so "ABCDEFGHIJ" becomes "GHIJABCDEF"; with the
            // 10-byte prefix the text is at least 16 characters, so substring(6) stays in range.
            result = result.substring(6) + result.subSequence(0, 6);
        }
        return result;
    }

    public static String unmangledString(String mangledString) {
        // Decodes Base64 and passes the bytes straight to the raw inflater; a null from uncompress
        // becomes a null result.
        byte[] b = Base64.decodeBase64(mangledString);

        byte[] returnByteArray = uncompress(b);

        if (returnByteArray == null) {
            return null;
        }

        try {
            return new String(returnByteArray, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as the String overload but takes the Base64 text as bytes; every failure ends in null.
     */
    public static String unmangledString(byte[] mangledBytes) {
        byte[] b = Base64.decodeBase64(mangledBytes);

        byte[] returnByteArray = uncompress(b);

        if (returnByteArray != null) {
            try {
                return new String(returnByteArray, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the inflated bytes with no charset conversion, or null when uncompress fails.
     */
    public static byte[] unmangledBytes(byte[] mangledBytes) {

        byte[] b = Base64.decodeBase64(mangledBytes);

        return uncompress(b);
    }

    /**
     * Runs four file stages in order, each reading the file the previous one wrote: input to the
     * zipped path, zipped to the padded path, padded to the Base64 path, and Base64 to
     * outputFileName. A cancellation check before each stage skips it and all later ones, and
     * exceptions inside a stage are caught, so the next stage still runs on whatever file exists.
     */
    public static void mangleStreaming(String inputFileName, String outputFileName, FilePathHelper filePathHelper, Cancelable cancelable) {
        byte[] readBuffer = new byte[4096];
        byte[] writeBuffer = new byte[4096];

        File fileToReadFrom = new File(inputFileName);

        Deflater deflater = new Deflater();

        deflater.next_in = readBuffer;
        deflater.next_out = writeBuffer;

        final int dAlgoritm = 9;
        // Negative window bits make jzlib write a raw deflate stream without header or checksum,
        // matching the -15 used by uncompress and uncompressStreaming.
        final int wBits = -15;
        final boolean gzip = false;
        deflater.deflateInit(dAlgoritm, wBits, gzip);

        if (!cancelable.isCancelled()) {
            // Deflate XML file into zip file
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fileToReadFrom);
                FileOutputStream fosCompressed = new FileOutputStream(filePathHelper.getCloudUpSyncZippedFilePath());

                int flush = JZlib.Z_NO_FLUSH;
                int bytesRead;

                do {
                    bytesRead = fis.read(readBuffer);

                    if (bytesRead == -1) {
                        // At end of file the loop passes zero input with Z_FINISH, so the deflater
                        // emits its pending data and the end marker.
                        flush = JZlib.Z_FINISH;
                    }

                    // Clamps the -1 end-of-file result to zero so it is valid as avail_in.
                    bytesRead = (bytesRead > 0) ? bytesRead : 0;

                    deflater.avail_in = bytesRead;
                    deflater.next_in = readBuffer;
                    deflater.next_in_index = 0;

                    // Keeps deflating while a call fills all 4096 output bytes, since a full
                    // buffer means more output may be pending; each pass writes only 4096 -
                    // avail_out bytes, for example 1000 bytes when avail_out is 3096.
                    do {
                        deflater.avail_out = 4096;
                        deflater.next_out = writeBuffer;
                        deflater.next_out_index = 0;

                        deflater.deflate(flush);

                        fosCompressed.write(writeBuffer, 0, 4096 - deflater.avail_out);
                    } while (deflater.avail_out == 0);
                } while (!deflater.finished());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // Debug only: reads the zipped file back, inflates it in memory and logs the text; an
            // IOException here is turned into an Error.
            if (CLZApplication.DEBUG) {
                // Just a test to read the zippedFile and output it on the console
                try {
                    InputStream zippedFileStream = new FileInputStream(new File(filePathHelper.getCloudUpSyncZippedFilePath()));
                    byte[] xmlBytesArray = IOUtils.toByteArray(zippedFileStream);
                    String unzippedString = new String(uncompress(xmlBytesArray), "utf-8");
                    Log.d(LOG, "UNCOMPRESSED:\n" + unzippedString);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new Error("KAPOT");
                }
            }

            // Prefix file with 10 obfuscated bytes

            if (!cancelable.isCancelled()) {
                int i = 10;
                byte[] obfuscatedKey = new byte[i];

                Random rand = new Random(System.currentTimeMillis());
                for (int l = 0; l < i; l++) {
                    // Prefix bytes lie in the same 65 to 88 range as in mangledString and are
                    // written ahead of the compressed data.
                    obfuscatedKey[l] = (byte)((rand.nextInt() & 23) + 65);
                }

                InputStream uncompressedInputStream = null;
                FileOutputStream obufsFileOutputStream = null;
                try {
                    uncompressedInputStream = new FileInputStream(new File(filePathHelper.getCloudUpSyncZippedFilePath()));
                    obufsFileOutputStream = new FileOutputStream(new File(filePathHelper.getCloudUpSyncPaddedFilePath()));
                    obufsFileOutputStream.write(obfuscatedKey);
                    int bufferSize;
                    while ((bufferSize = uncompressedInputStream.read(readBuffer)) != -1) {
                        obufsFileOutputStream.write(readBuffer, 0, bufferSize);
                    }
                    uncompressedInputStream.close();
                    obufsFileOutputStream.close();

                } catch (Exception ignored) {
                } finally {
                    try {
                        if (uncompressedInputStream != null) {
                            uncompressedInputStream.close();
                        }
                        if (obufsFileOutputStream != null) {
                            obufsFileOutputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Encodes the padded file into a Base64 file

            if (!cancelable.isCancelled()) {
                InputStream fisObufs = null;
                Base64OutputStream b64os = null;
                try {
                    fisObufs = new FileInputStream(new File(filePathHelper.getCloudUpSyncPaddedFilePath()));
                    // Encoding mode with line length Integer.MAX_VALUE and an empty separator, so
                    // the Base64 file has no line breaks and its first six bytes are six Base64
                    // characters.
                    b64os = new Base64OutputStream(new FileOutputStream(filePathHelper.getCloudUpSyncBase64FilePath()), true, Integer.MAX_VALUE, new byte[0]);

                    int available;
                    while ((available = fisObufs.read(readBuffer)) != -1) {
                        b64os.write(readBuffer, 0, available);
                    }
                    fisObufs.close();

                } catch (Exception ignored) {
                } finally {
                    try {
                        if (fisObufs != null) {
                            fisObufs.close();
                        }
                        if (b64os != null) {
                            // Closing the Base64 stream writes the final group and its padding, so
                            // the encoded file is complete only after this close.
                            b64os.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // Move the first 6 characters of the Base64 file to its end

            if (!cancelable.isCancelled()) {
                InputStream fisBase64 = null;
                FileOutputStream fosFinalOutput = null;
                try {
                    byte[] readBuffer2 = new byte[4096];
                    byte[] writeBuffer2 = new byte[6];

                    fisBase64 = new FileInputStream(new File(filePathHelper.getCloudUpSyncBase64FilePath()));
                    fosFinalOutput = new FileOutputStream(new File(outputFileName));

                    // Holds back the first six Base64 characters, one byte each, and writes them
                    // after the rest, matching the rotation in mangledString.
                    fisBase64.read(writeBuffer2, 0, 6);

                    int available2;
                    while ((available2 = fisBase64.read(readBuffer2, 0, readBuffer2.length)) != -1) {
                        fosFinalOutput.write(readBuffer2, 0, available2);
                    }

                    fosFinalOutput.write(writeBuffer2);
                } catch (IOException ignored) {
                } finally {
                    try {
                        if (fisBase64 != null) {
                            fisBase64.close();
                        }
                        if (fosFinalOutput != null) {
                            fosFinalOutput.close();
                        }
                    } catch (Exception ignored) {
                    }
                }

                // Outside debug builds, the source XML path and all intermediate files are deleted
                // once the final file is written.
                if (!CLZApplication.DEBUG) {
                    new File(filePathHelper.getCloudUpSyncXMLFilePath()).delete();
                    new File(filePathHelper.getCloudUpSyncZippedFilePath()).delete();
                    new File(filePathHelper.getCloudUpSyncPaddedFilePath()).delete();
                    new File(filePathHelper.getCloudUpSyncBase64FilePath()).delete();
                }
            }
        }
    }

    /**
     * Base64-decodes the stream into uncompressedFile, then inflates that file into outputFile
     * through uncompressStreaming; inputStream is read here but not closed.
     */
    public static void unmangleStreaming(BufferedInputStream inputStream, File uncompressedFile, File outputFile, Cancelable cancelable) throws IOException {

        System.out.println("Decode starting");

        OutputStream outputStream = null;
        Base64OutputStream b64os = null;
        int buffersize = 8192;
        byte[] bytes = new byte[buffersize];
        try {
            int available;
            outputStream = new FileOutputStream(uncompressedFile);
            // false selects decoding, so the bytes written to uncompressedFile are the decoded
            // Base64 content.
            b64os = new Base64OutputStream(outputStream, false);
            while ((available = inputStream.read(bytes, 0, buffersize)) != -1) {
                b64os.write(bytes, 0, available);
                // Checked after each chunk of up to 8192 bytes; a cancel leaves a partly decoded
                // file and skips the inflate step.
                if (cancelable.isCancelled()) {
                    break;
                }
            }
        } finally {
            if (b64os != null) {
                try {
                    // Closing flushes any buffered decoded bytes before the file is inflated.
                    b64os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }

        }

        if (!cancelable.isCancelled()) {
            System.out.println("Decode complete");
            uncompressStreaming(uncompressedFile, outputFile, cancelable);
        }
    }

    //////////////////////////////////////////////////////
    //
    //  Private methods
    //
    //////////////////////////////////////////////////////

    private static byte[] compress3(byte[] output, byte[] input) {
        // Deflates all input in one call into the caller's buffer and returns a copy trimmed to
        // total_out; null means setup failed or the stream did not end in that call, as when the
        // output buffer is too small.
        Deflater compresser = new Deflater();

        compresser.next_in = input;
        compresser.avail_in = input.length;
        if (compresser.avail_in != input.length) {
            return null;
        }
        compresser.next_out = output;
        compresser.avail_out = output.length;
        if (compresser.avail_out != output.length) {
            return null;
        }

        final int dAlgoritm = 9;
        final int wBits = -15;
        final boolean gzip = false;
        int r = compresser.deflateInit(dAlgoritm, wBits, gzip);
        if (r != JZlib.Z_OK) {
            return null;
        }

        int maxOutput = JZlib.Z_FINISH;
        r = compresser.deflate(maxOutput);
        // With a single Z_FINISH call, Z_STREAM_END comes back only when all input and the end
        // marker fit in the output.
        if (r != JZlib.Z_STREAM_END) {
            compresser.deflateEnd();
            return null;
        }

        int outputLength = (int) compresser.total_out;
        byte[] result = new byte[outputLength];
        System.arraycopy(output, 0, result, 0, outputLength);
        compresser.deflateEnd();

        return result;
    }

    private static byte[] uncompress(byte[] input) {
        // Inflates a raw deflate stream in one call into a fixed buffer of input length times 100
        // plus 1000, so 2000 input bytes give 201000 bytes of room.
        Inflater compresser = new Inflater();

        int returnSize = input.length * 100 + 1000;
        byte[] returnBuffer = new byte[returnSize];

        compresser.next_in = input;
        compresser.avail_in = input.length;
        if (compresser.avail_in != input.length) {
            return null;
        }
        compresser.next_out = returnBuffer;
        compresser.avail_out = returnSize;

        final int wBits = -15;
        if (compresser.inflateInit(wBits) != JZlib.Z_OK) {
            return null;
        }

        int maxOutput = JZlib.Z_FINISH;
        int r = compresser.inflate(maxOutput);
        // Fails only when the stream did not end and input is left over; a stream that stops with
        // all input consumed still returns the bytes produced so far.
        if ((r != JZlib.Z_STREAM_END) && (compresser.avail_in > 0)) {
            compresser.inflateEnd();
            return null;
        }

        // total_out counts every byte written, so the result is the filled head of the buffer.
        int outputLength = (int) compresser.total_out;
        byte[] result = new byte[outputLength];
        System.arraycopy(returnBuffer, 0, result, 0, outputLength);
        compresser.inflateEnd();

        return result;
    }

    private static void uncompressStreaming(File compressedFile, File uncompressedFile, Cancelable cancelable) throws IOException {
        System.out.println("Unzip starting");

        Inflater compresser = new Inflater();
        // Raw inflate with -15 window bits, matching the streams written by compress3 and
        // mangleStreaming.
        compresser.init(-15);

        InputStream inputStream = null;
        BufferedOutputStream fileOutputStream = null;

        try {
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            // InflaterInputStream uses the preconfigured raw inflater, so each read returns
            // decompressed bytes.
            inputStream = new InflaterInputStream(new FileInputStream(compressedFile), compresser);
            fileOutputStream = new BufferedOutputStream(new FileOutputStream(uncompressedFile));
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
                // Cancellation stops after the current chunk, leaving a partial output file.
                if (cancelable.isCancelled()) {
                    break;
                }
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    // Flushes before close so the buffered tail reaches the file.
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (IOException closingException) {
                closingException.printStackTrace();
            }
        }
        System.out.println("Unzip complete");
    }

}

/*
 * Saves one object to a fixed file path with Java serialization and reads it back. writeToFile
 * stacks file, buffer and object streams, writes the object, then closes them outermost first. It
 * prints any error and returns success as a boolean. getFromFile returns the deserialized object,
 * or null after printing any failure.
 */
package com.renvinia.android.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ObjectPersister<Type> {
    private String mFilePath = null;

    public ObjectPersister(String filePath) {
        mFilePath = filePath;
    }

    public boolean writeToFile(Type object) {
        // Holds the first failure from any stage, and the method succeeds only if it stays null.
        Exception exception = null;

        // A null or empty path counts as a failure without touching the file system, and the
        // stream block below is skipped.
        if (mFilePath == null || mFilePath.isEmpty()) {
            exception = new Exception("Empty file path");
        }

        FileOutputStream outputStream = null;
        OutputStream bufferedOutputStream = null;
        ObjectOutputStream output = null;

        if (exception == null) {
            try {
                // FileOutputStream creates or truncates the file, so a failure after this point
                // can leave it empty or partial.
                outputStream = new FileOutputStream(mFilePath);
                bufferedOutputStream = new BufferedOutputStream(outputStream);
                output = new ObjectOutputStream(bufferedOutputStream);

                output.writeObject(object);
            } catch (IOException ex) {
                exception = ex;
            } finally {
                // Closing the outer ObjectOutputStream first flushes buffered bytes. A close error
                // makes the write fail unless an earlier error was already recorded.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }


                } catch (IOException ex) {
                    // keep the first error; a failed close may mean unflushed bytes were lost
                    if (exception == null) {
                        exception = ex;
                    }
                }
            }
        }

        if (exception != null) {
            exception.printStackTrace();
        }

        return exception == null;
    }

    public Type getFromFile() {
        Type object = null;
        FileInputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        ObjectInputStream input = null;
        try {
            inputStream = new FileInputStream(mFilePath);
            bufferedInputStream = new BufferedInputStream(inputStream);
            input = new ObjectInputStream(bufferedInputStream);
            // The cast is unchecked because Type is erased, so a stored object of another type is
            // not caught here and fails only where the caller uses it.
            object = (Type) input.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close errors are only printed, and an object already read is still returned.
            try {
                if (input != null) {
                    input.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return object;
    }
}

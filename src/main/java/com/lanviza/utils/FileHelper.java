/*
 * Static helpers for reading and writing whole files as bytes, text or serialized objects, and for
 * deleting directory trees. The read* and writeBytes methods turn IOException into an unchecked
 * throw through sneakyThrow. The try* methods report failure as false instead. Deletion recurses
 * through deleteRecursively and deleteChildren.
 */
package com.lanviza.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

public class FileHelper {

    /**
     * Read text from a file
     */
    public static String readFileText(File file)  {
        try {
            byte[] bytes = readFileBytes(file);
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            // The IOException leaves this method unchecked, so callers need no throws clause but
            // can still catch it.
            throw sneakyThrow(e);
        }
    }

    /**
     * Read bytes from a file
     */
    public static byte[] readFileBytes(File file) throws IOException {

        // The array is sized from the length seen before opening. The loop ends when the array is
        // full or read reports end of stream, so if the file shrank in between, the trailing bytes
        // stay zero.
        long length = file.length();
        try (FileInputStream is = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) length];

            int offset = 0;
            int numRead = 0;
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length
                    - offset)) > 0) {
                offset += numRead;
            }

            return bytes;
        }
    }

    /**
     * Read text from a file
     */
    public static String readPathText(String path) {
        return readFileText(new File(path));
    }

    /**
     * Deserialize object from file
     */
    public static Object readSerialized(String path) throws IOException, ClassNotFoundException {
        try (FileInputStream is = new FileInputStream(path)) {
            // Closing the FileInputStream in the try statement is what releases the file; the
            // object stream wrapping it is not closed separately.
            ObjectInputStream ois = new ObjectInputStream(is);
            return ois.readObject();
        }
    }

    public static void writeBytes(String path, byte[] bytes) {
        // The File is built from the string that Sanitizer.sanitize returns, not from the caller's
        // string.
        path = Sanitizer.sanitize(path);

        try {
            writeBytesToFile(new File(path), bytes);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private static void writeBytesToFile(File file, byte[] bytes) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
            fos.flush();
        }
    }

    /**
     * Only IOException becomes false; unchecked exceptions such as a SecurityException still reach
     * the caller.
     */
    public static boolean tryWriteBytes(File file, byte[] bytes) {
        try {
            writeBytesToFile(file, bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean tryWriteText(File file, String text) {
        try {
            writeText(file,text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The writer uses the platform default charset. Closing the BufferedWriter flushes and closes
     * the whole chain, so the later closes have no effect; the file is closed on failure too.
     */
    private static void writeText(File file, String text) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(osw);

            bw.write(text);

            bw.close();
            osw.close();
        }
    }


    private static void writeMap(File file, Map<String, String> map) throws IOException {


        try (FileOutputStream fos = new FileOutputStream(file)) {
            // The object stream writes its header on construction. Closing it closes fos too, so
            // the close from the try statement then has no further effect.
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(map);

            oos.flush();
            oos.close();
        }

    }

    public static boolean tryWriteMap(File file, Map<String, String> map) {
        try {
            writeMap(file, map);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Delete recursively directory and all sudirectories and files in it.
     * @param dir
     */
    public static void deleteRecursively(File dir) {
        // A missing path is a no-op. A directory goes through deleteChildren, which deletes its
        // contents first and the directory itself last. The boolean results of delete are ignored.
        if (!dir.exists())
            return;

        if (dir.isDirectory())
            deleteChildren(dir);
        else
            dir.delete();
    }

    private static void deleteChildren(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles returns null on an I/O error; the empty array then skips the loop, and
            // deleting the directory is still attempted.
            for (File file : files != null ? files : new File[0]) {
                deleteRecursively(file);
            }

            dir.delete();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler accepts the throw.
        // The cast is erased, so the original checked exception is what gets thrown. The
        // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}

package com.belraria.osutil;

import com.belraria.osutil.internal.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File utilities.
 */
public class FileUtil {
    /**
     * 64 KiB buffer, used by every copy and unzip below.
     */
    private static final int COPY_BUFFER_SIZE = 64 * 1024;

    private FileUtil() {
    }

    /**
     * Remove the file's extension, if any. This only removes the final
     * extension. So foo.widget.zip becomes foo.widget. NOTE: If one wants to
     * delete all extensions, keep calling this method until there are no more
     * changes.
     * 
     * @param filename
     *            the file name string
     * 
     * @return the file name with the final extension removed
     */
    public static String removeExtension(String filename) {
        // Cuts at the last dot anywhere in the string. "foo." gives "foo" and ".bashrc" gives "".
        int sep = filename.lastIndexOf('.');
        if (sep != -1)
            return filename.substring(0, sep);

        return filename;
    }

    /**
     * Get the file's extension, if any. This handles nested extensions, where
     * only the final extension is returned
     * 
     * @param filename
     *            the file name string
     * @return the final extension without the '.', empty string otherwise
     */
    public static String getExtension(String filename) {
        int sep = filename.lastIndexOf('.');
        // A trailing dot or no dot gives "". "archive.tar.gz" gives "gz".
        if (sep != -1 && sep < filename.length() - 1) {
            return filename.substring(sep+1);
        }

        return "";
    }

    /**
     * get canonical path of a string
     * 
     * @param arg
     *            the argument
     * @param parseQuoted
     *            should we check for quoted arg?
     * @return the path
     * @throws IOException
     */
    public static String getCanonicalPath(String arg, boolean parseQuoted)
            throws IOException {

        // An empty argument comes back unchanged and is not canonicalized.
        if(arg.length() == 0)
            return arg;

        char firstCh = arg.charAt(0);
        // Quotes are stripped only when parseQuoted is true. Both ends must hold the same quote
        // character, and "''" throws. Example: 'a b' becomes a b.
        if (parseQuoted && (firstCh == '\'' || firstCh == '"')) {
            // Check size of string
            if (arg.length() <= 2)
                throw new IOException("malformed path " + arg);

            char lastCh = arg.charAt(arg.length() - 1);
            if (lastCh != firstCh)
                throw new IOException("malformed path " + arg);

            arg = arg.substring(1, arg.length() - 1);
        }

        // A relative path resolves against the current working directory.
        return new File(arg).getCanonicalPath();
    }

    /**
     * copy file util
     * 
     * @param srcFile
     *            source file
     * @param destFile
     *            destination file
     * @param progress
     *            a progress indicator, null is ok
     * @throws IOException
     */
    public static void copyFile(File srcFile, File destFile,
            ProgressReporter progress) throws IOException {

        // The isLoggable check skips building the message when INFO is off.
        if (Logging.getLogger().isLoggable(Level.INFO)) {
            Logging.getLogger().log(Level.INFO,
                    "copying " + srcFile + " to " + destFile);
        }
        // Swapping null for a NullProgress lets the loop report without null checks.
        if (progress == null) {
            progress = new NullProgress();
        }

        // make sure that src is valid
        if (!srcFile.isFile())
            throw new FileNotFoundException(srcFile.getAbsolutePath());

        // Progress is counted in thousands of bytes. A 2,500,000-byte file gives a total of 2500,
        // and a full 65536-byte read reports 65.
        int total = (int) (srcFile.length() / 1000);
        progress.begin("Copying " + srcFile + " to " + destFile, total);

        byte[] buf = new byte[COPY_BUFFER_SIZE];
        FileInputStream fin = null;
        FileOutputStream fout = null;
        try {
            fin = new FileInputStream(srcFile);
            // Creates destFile, or truncates it if it exists.
            fout = new FileOutputStream(destFile);

            int count = 0;
            while ((count = fin.read(buf)) != -1) {
                fout.write(buf, 0, count);
                progress.worked(count / 1000);
            }
            fout.flush();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }

            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }

            progress.done();
        }
    }

    /**
     * copyResource util. Copies a file resource from a JAR to an external file.
     * 
     * @param classInPackage
     *            Any class in the package containing the resource to copy
     * @param resource
     *            path to the resource in the package, relative to classInPackage
     * @param destFile
     *            destination file location
     * @param progress
     *            a progress indicator, null is ok
     * @param size
     *            size of the resource. This is needed because the resource
     *            may come from a compressed archive, and there is no way to
     *            figure out the size of the resource without reading the whole
     *            entire resource first
     * @throws IOException
     */
    public static void copyResource(Class<?> classInPackage, String resource,
            File destFile, ProgressReporter progress, long size)
            throws IOException {
        if (Logging.getLogger().isLoggable(Level.INFO)) {
            Logging.getLogger().log(
                    Level.INFO,
                    "copying resource " + classInPackage.getCanonicalName()
                            + "$" + resource + " to " + destFile);
        }
        if (progress == null) {
            progress = new NullProgress();
        }

        // Here size and worked are both counted in bytes, so size must be the resource's byte
        // length.
        progress.begin("Copying " + resource + " to " + destFile, size);

        byte[] buf = new byte[COPY_BUFFER_SIZE];
        InputStream fin = null;
        FileOutputStream fout = null;
        try {
            // A name without a leading '/' resolves against the package of classInPackage.
            fin = classInPackage.getResourceAsStream(resource);
            if (fin == null)
                throw new FileNotFoundException(resource);
            fout = new FileOutputStream(destFile);

            int count = 0;
            while ((count = fin.read(buf)) != -1) {
                fout.write(buf, 0, count);
                progress.worked(count);
            }
            fout.flush();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }

            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }

            progress.done();
        }
    }

    /**
     * unzipResource util. Extracts all entries of a zip resource from a JAR
     * into an external directory.
     * 
     * @param classInPackage
     *            Any class in the package containing the resource to unzip
     * @param path
     *            path to the resource in the package, relative to classInPackage
     * @param destFile
     *            destination directory location
     * @throws IOException
     */
    public static void unzipResource(Class<?> classInPackage, String path,
            File destFile) throws IOException {

        // Extracts every entry of the zip into the destFile directory.
        byte[] buf = new byte[COPY_BUFFER_SIZE];
        InputStream fin = null;
        ZipInputStream zinput = null;
        try {
            fin = classInPackage.getResourceAsStream(path);
            zinput = new ZipInputStream(fin);

            // copy file from resource to destination
            ZipEntry entry = null;
            
            while ((entry = zinput.getNextEntry()) != null) {
                String entryName = entry.getName();
                // The entry name is joined onto destFile with '/'.
                File entryFile = new File(destFile.toString()+"/"+entryName);
                
                // mkdir if this entry is a directory
                if(entry.isDirectory()){
                    entryFile.mkdirs();
                    continue;
                }
                // A file entry may come without an entry for its folder.
                entryFile.getParentFile().mkdirs();

                // copy file
                if (Logging.getLogger().isLoggable(Level.INFO)) {
                    Logging.getLogger().log(
                            Level.INFO,
                            "copying " + classInPackage.getCanonicalName() + "$"
                                    + entry.getName() + " to " + destFile);
                }
                FileOutputStream fout = null;
                try {
                    fout = new FileOutputStream(entryFile);

                    int count = 0;
                    // read returns -1 at the end of the current entry, so only that entry's bytes
                    // are copied.
                    while ((count = zinput.read(buf)) != -1) {
                        fout.write(buf, 0, count);
                    }
                    fout.flush();
                } finally {
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } finally {
            // Closing the ZipInputStream also closes fin. fin is closed directly only when the
            // wrapper was never created.
            if (zinput != null) {
                try {
                    zinput.close();
                } catch (IOException e) {
                }
            } else if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * unzipResource util. Copies a single entry of a zip resource from a JAR
     * to an external file. Does nothing if the entry is not found.
     * 
     * @param classInPackage
     *            Any class in the package containing the resource to copy
     * @param path
     *            path to the resource in the package, relative to classInPackage
     * @param entryName
     *            name of the zip entry to unzip.
     * @param destFile
     *            destination file location
     * @param progress
     *            a progress indicator, null is ok
     * @throws IOException
     */
    public static void unzipResource(Class<?> classInPackage, String path,
            String entryName, File destFile, ProgressReporter progress) throws IOException {
        if (progress == null) {
            progress = new NullProgress();
        }

        byte[] buf = new byte[COPY_BUFFER_SIZE];
        InputStream fin = null;
        ZipInputStream zinput = null;
        try {
            fin = classInPackage.getResourceAsStream(path);
            zinput = new ZipInputStream(fin);

            ZipEntry entry = null;
            // The loop has an empty body. It skips entries until the names match, leaving the
            // stream at the start of that entry.
            while ((entry = zinput.getNextEntry()) != null
                    && !entry.getName().equals(entryName));

            // make sure that entry is valid
            if (entry == null) {
                // No match: the method returns without touching destFile, and begin and done are
                // never called.
                return;
            }

            // copy file
            if (Logging.getLogger().isLoggable(Level.INFO)) {
                Logging.getLogger()
                        .log(Level.INFO,
                                "copying " + classInPackage.getCanonicalName()
                                        + "$" + entry.getName() + " to "
                                        + destFile);
            }

            // getSize returns -1 when the size isn't known from the entry header.
            long total = entry.getSize();
            progress.begin("Copying " + entry.getName() + " to " + destFile,
                    total);

            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(destFile);

                int count = 0;
                while ((count = zinput.read(buf)) != -1) {
                    fout.write(buf, 0, count);
                    progress.worked(count);
                }
                fout.flush();
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                    }
                }

                progress.done();
            }
        } finally {
            if (zinput != null) {
                try {
                    zinput.close();
                } catch (IOException e) {
                }
            } else if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Delete files util
     * 
     * @param file
     *            file to delete
     * @return true if the file gets deleted, false otherwise
     */
    public static boolean deleteFile(File file) {
        // Only regular files are deleted. A directory or a missing path returns false.
        if (file.isFile()) {
            if (Logging.getLogger().isLoggable(Level.FINEST)) {
                Logging.getLogger().finest(
                        "deleting " + file.getAbsolutePath());
            }

            return file.delete();
        }

        return false;
    }

    /**
     * Delete directories util
     * 
     * @param dir
     *            directory to delete
     * @param recursive
     *            true to recurse and delete all items, false otherwise
     * @return true if the directory gets deleted, false otherwise
     */
    public static boolean deleteDir(File dir, boolean recursive) {
        // Without recursive, only an empty directory can be deleted. Failed child deletions are
        // not reported, but then dir.delete fails and false is returned.
        if (dir.isDirectory()) {
            if (Logging.getLogger().isLoggable(Level.FINEST)) {
                Logging.getLogger().finest(
                        "deleting " + dir.getAbsolutePath());
            }

            if (recursive) {
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            deleteDir(file, recursive);
                        } else {
                            if (Logging.getLogger().isLoggable(Level.FINEST)) {
                                Logging.getLogger().finest(
                                        "deleting " + file.getAbsolutePath());
                            }

                            file.delete();
                        }
                    }
                }
            }

            return dir.delete();
        }

        return false;
    }

    /**
     * Get the size of a file or directory
     */
    public static long getSize(File file) {
        // Sums file lengths recursively. A path that doesn't exist counts as 0.
        if (file.isDirectory()) {
            long size = 0;
            File[] files = file.listFiles();

            // listFiles() returns null when the directory can't be read
            if (files != null) {
                for (File f : files) {
                    size += getSize(f);
                }
            }

            return size;
        } else {
            return file.length();
        }
    }
}

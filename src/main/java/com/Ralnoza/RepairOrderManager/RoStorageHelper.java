/*
 * Keeps repair order files on external storage and backs them up. Each order's files live in a
 * folder named by its sanitized number under the app's external files directory, and an older
 * pictures folder under Android/data is still read and cleared alongside it. backup zips the app's
 * Android/data folder into RoBackup/<name>.bkp while holding BackupLock. restore unzips such a
 * file back under Android/data, then refreshes and releases BackupLock without taking it, so the
 * caller must hold the lock first. Reads need storage mounted, read-only or not, and writes need a
 * full mount.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class RoStorageHelper
{
    private final static String TAG = ("RoStorageHelper");

    /**
     * Returns the absolute path of the order's folder, creating it if needed. The result is null
     * when the number is empty, storage is not readable, or the folder cannot be made.
     */
    static String getRoDirectory(Context context, String number)
    {
        String result = null;
        if(!TextUtils.isEmpty(number))
        {
            result = getOrCreateDirectory(sanitizeRoNumber(number) + "/", context);
        }
        return (result);
    }

    /**
     * Each map holds backup_filename, the name cut at the first ".bkp" ("1234.bkp" gives "1234"),
     * and backup_filesize as formatted by AppLog. The list is empty when storage is unreadable or
     * RoBackup is missing.
     */
    static public List<HashMap<String, String>> listBackups()
    {
        final List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        if(isExternalReadable())
        {
            final File backupDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "RoBackup/");
            FileFilter backupFileFilter = new FileFilter()
            {
                public boolean accept(File file)
                {
                    // Only visible plain files ending in .bkp count as backups.
                    return ((file.isFile()) && (!file.isHidden()) && (file.getName().endsWith(".bkp")));
                }
            };

            if(backupDir.exists())
            {
                final File[] backupFiles = backupDir.listFiles(backupFileFilter);

                // listFiles returns null on an I/O error, which leaves the list empty.
                if(backupFiles != null)
                {
                    for(File backupFile : backupFiles)
                    {
                        HashMap<String, String> node = new HashMap<>();

                        String nameString = backupFile.getName();
                        node.put("backup_filename", nameString.substring(0, nameString.indexOf(".bkp")));
                        node.put("backup_filesize", AppLog.formatFileSize(backupFile.length(), false));
                        result.add(node);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only WARN and ERROR messages are written; the guard drops lower levels, including the DEBUG
     * path logs below.
     */
    private static void log(int level, String message)
    {
        if(level >= Log.WARN)
        {
            switch(level)
            {
                case Log.ERROR:
                {
                    Log.e(TAG, message);
                    break;
                }
                case Log.WARN:
                {
                    Log.w(TAG, message);
                    break;
                }
                case Log.INFO:
                {
                    Log.i(TAG, message);
                    break;
                }
                case Log.DEBUG:
                {
                    Log.d(TAG, message);
                    break;
                }
                case Log.VERBOSE:
                {
                    Log.v(TAG, message);
                    break;
                }
            }
        }
    }

    /**
     * Copies until read reports end of stream. Neither stream is closed, so callers own them, and
     * a zip entry stays open until the next putNextEntry or close.
     */
    private static void copyStream(InputStream input, OutputStream output)
        throws IOException
    {
        byte[] buffer = new byte[8192];
        int bytesRead = 0;

        while((bytesRead = input.read(buffer)) > 0)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

    static void backup(String number)
    {
        // The lock is held for the whole zip.
        BackupLock.lock();
        zipBackup(number);
        BackupLock.unlock();
    }

    /**
     * Walks the folder tree depth first and adds each file as an entry named by its path minus the
     * first basePathLength characters. With a base of /x/Android/data, the file
     * /x/Android/data/com.Ralnoza.RepairOrderManager/files/12/a.jpg becomes
     * /com.Ralnoza.RepairOrderManager/files/12/a.jpg, which unzipBackup resolves back under
     * Android/data.
     */
    private static void zipDirectory(ZipOutputStream zos, File folder, int basePathLength)
        throws IOException
    {
        BufferedInputStream origin = null;
        FileInputStream fileInputStream;
        final File[] files = folder.listFiles();
        String fullPath;
        String relativePath;
        for(File file : files)
        {
            if(file.isDirectory())
            {
                zipDirectory(zos, file, basePathLength);
            }
            else
            {
                fullPath = file.getPath();
                relativePath = fullPath.substring(basePathLength);
                log(Log.DEBUG, "Zip Relative Path : " + relativePath);
                fileInputStream = new FileInputStream(fullPath);
                try
                {
                    origin = new BufferedInputStream(fileInputStream, 8192);

                    ZipEntry entry = new ZipEntry(relativePath);
                    zos.putNextEntry(entry);
                    copyStream(origin, zos);
                }
                finally
                {
                    if(origin != null)
                    {
                        // Closing the buffered stream also closes the file stream under it.
                        origin.close();
                    }
                }
            }
        }
    }

    /**
     * Returns visible plain files from the legacy folder followed by those from the current one.
     * It returns null when storage is unreadable, the sanitized number is empty, or neither folder
     * gives a listing.
     */
    static File[] listRoFiles(String number, Context context)
    {
        File[] result = null;
        File[] legacy = null;
        // The number is sanitized first, so one made only of stripped characters counts as empty.
        final String number_ = sanitizeRoNumber(number);
        if(!isExternalReadable() || TextUtils.isEmpty(number_))
        {
            log(Log.WARN, "Storage not mounted, or invalid ro number.  RO Number: " + number_);
        }
        else
        {
            // Legacy files
            final File imagesDirectory = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Android/data/com.Ralnoza.RepairOrderManager/pictures/" + number_ + "/");
            if(!imagesDirectory.exists())
            {
                log(Log.DEBUG, "Old Repair Order directory does not exist");
            }
            else
            {
                legacy = imagesDirectory.listFiles(new FileFilter()
                {
                    public boolean accept(File file)
                    {
                        return ((file.isFile()) && (!file.isHidden()));
                    }
                });
            }

            // Current File
            final File currentDirectory = new File(context.getExternalFilesDir(null), number_);
            if(!currentDirectory.exists())
            {
                log(Log.DEBUG, "Repair Order directory does not exist");
            }
            else
            {
                result = currentDirectory.listFiles(new FileFilter()
                {
                    public boolean accept(File file)
                    {
                        return ((file.isFile()) && (!file.isHidden()));
                    }
                });
            }
        }

        if((legacy != null) || (result != null))
        {
            if(legacy == null)
            {
                // If we can't find legacy files return the normal files.
                result = result;
            }
            else if(result == null)
            {
                // If we can't find normal files return the legacy files.
                result = legacy;
            }
            else
            {
                // We found files in both locations.  Combine them into one.
                final File[] combined = new File[legacy.length + result.length];
                // Legacy files come first: 2 legacy and 3 current files give 5, with the legacy
                // ones at indices 0 and 1.
                System.arraycopy(legacy, 0, combined, 0, legacy.length);
                System.arraycopy(result, 0, combined, legacy.length, result.length);
                result = combined;
            }
        }

        return (result);
    }

    static void restore(String number)
    {
        // BackupLock is refreshed and released after the unzip, whatever its outcome.
        unzipBackup(number);
        BackupLock.refresh();
        BackupLock.unlock();
    }

    /**
     * Deletes only the plain files in both folders; the folders and any subfolders remain, and a
     * failed delete is ignored. Nothing happens unless storage is fully mounted and the sanitized
     * number is non-empty.
     */
    static void deleteRoFiles(String number, Context context)
    {
        final String number_ = sanitizeRoNumber(number);
        if(isExternalWritable() && !TextUtils.isEmpty(number_))
        {
            // Delete legacy files
            final File imagesDirectory = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Android/data/com.Ralnoza.RepairOrderManager/pictures/" + number_ + "/");
            if(!imagesDirectory.exists())
            {
                log(Log.DEBUG, "Old Repair Order directory does not exist");
            }
            else
            {
                final File[] repairOrderFiles = imagesDirectory.listFiles(new FileFilter()
                {
                    public boolean accept(File file)
                    {
                        return (file.isFile());
                    }
                });

                for(File file : repairOrderFiles)
                {
                    file.delete();
                }
            }

            // Delete new files
            final File currentDirectory = new File(context.getExternalFilesDir(null), number_);
            if(!currentDirectory.exists())
            {
                log(Log.DEBUG, "Repair Order directory does not exist");
            }
            else
            {
                final File[] repairOrderFiles = currentDirectory.listFiles(new FileFilter()
                {
                    public boolean accept(File file)
                    {
                        return (file.isFile());
                    }
                });

                for(File file : repairOrderFiles)
                {
                    file.delete();
                }
            }
        }
    }

    /**
     * A read-only mount counts as readable but not writable.
     */
    private static boolean isExternalWritable()
    {
        boolean result = false;

        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            result = true;
        }
        return (result);
    }

    /**
     * An existing folder is returned even on a read-only mount. A missing one is created only when
     * storage is writable, and the result is null if that fails.
     */
    private static String getOrCreateDirectory(String privateDirectory, Context context)
    {
        String result = null;
        if(isExternalReadable())
        {
            final File imagesDirectory = new File(context.getExternalFilesDir(null), privateDirectory);

            if(!imagesDirectory.exists())
            {
                if(isExternalWritable())
                {
                    if(imagesDirectory.mkdirs())
                    {
                        result = imagesDirectory.getAbsolutePath();
                    }
                }
            }
            else
            {
                result = imagesDirectory.getAbsolutePath();
            }
        }
        return (result);
    }

    private static boolean isExternalReadable()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
            || Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * backupName is given without the .bkp extension; returns false when the file is missing or
     * cannot be deleted.
     */
    public static boolean deleteBackup(String backupName)
    {
        File myfile = new File(Environment.getExternalStorageDirectory(), "RoBackup/" + backupName + ".bkp");
        return (myfile.delete());
    }

    /**
     * Truncates to 32 characters before removing slashes, quotes and backslashes, so the result
     * can be shorter: "12/34" becomes "1234". Null or empty input gives an empty string.
     */
    private static String sanitizeRoNumber(String number)
    {
        String result = "";
        if(!TextUtils.isEmpty(number))
        {
            result = (number.substring(0, Math.min(number.length(), 32)));
            result = result.replace("/", "");
            result = result.replace("\"", "");
            result = result.replace("\\", "");
        }
        return (result);
    }

    /**
     * Extracts every entry of RoBackup/<number>.bkp under Android/data and returns backup_missing,
     * backup_ioexception or backup_noerror.
     */
    private static String unzipBackup(String number)
    {
        String result = "backup_missing";
        final File outputDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/");
        final File inputFile = new File(Environment.getExternalStorageDirectory(), "RoBackup/" + number + ".bkp");
        if(!inputFile.exists())
        {
            result = "backup_missing";
        }
        else if(!isExternalWritable())
        {
            result = "backup_ioexception";
        }
        else
        {
            try
            {
                FileInputStream fileInputStream = new FileInputStream(inputFile);
                BufferedInputStream origin = new BufferedInputStream(fileInputStream, 8192);
                ZipInputStream zipInput = new ZipInputStream(origin);
                ZipEntry entry;
                FileOutputStream fileOutputStream = null;
                while((entry = zipInput.getNextEntry()) != null)
                {
                    log(Log.DEBUG, "Unzip Entry - Name: " + entry.getName()
                        + " IsDirectory: " + entry.isDirectory());
                    // Entry names from zipDirectory begin with a separator; File joins them under
                    // outputDir rather than treating them as absolute.
                    File toWrite = new File(outputDir, entry.getName());

                    // Refuse entries that would be written outside of the output directory.
                    if(!toWrite.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator))
                    {
                        throw new IOException("Zip entry is outside of the output directory");
                    }

                    // mkdirs returns false when the folder already exists, so isDirectory
                    // separates that case from a real failure.
                    if(!(toWrite.getParentFile()).mkdirs() && !(toWrite.getParentFile()).isDirectory())
                    {
                        throw new IOException("Failed to create / find output directory");
                    }
                    try
                    {

                        fileOutputStream = new FileOutputStream(toWrite);
                        // copyStream reads only to the end of the current entry, because
                        // ZipInputStream signals end of stream there.
                        copyStream(zipInput, fileOutputStream);
                    }
                    catch(IOException e)
                    {
                        FirebaseCrash.report(e);
                        // Stop restoring after a failed entry.
                        break;
                    }
                    finally
                    {
                        // Prevent data leak.
                        if(fileOutputStream != null)
                        {
                            fileOutputStream.close();
                        }
                    }
                }
                if(zipInput != null)
                {
                    zipInput.close();
                }
                result = "backup_noerror";
            }
            catch(IOException e)
            {
                // Any I/O error outside the per-entry copy, including an entry outside the output
                // folder, ends the restore with backup_ioexception.
                FirebaseCrash.report(e);
                result = "backup_ioexception";
            }
        }
        return result;
    }

    /**
     * Zips the app's Android/data folder into RoBackup/<number>.bkp. It returns backup_exists
     * without touching an existing file, backup_ioexception on any failure, and backup_noerror
     * otherwise.
     */
    private static String zipBackup(String number)
    {
        String result;
        final File sourceFiles = new File(Environment.getExternalStorageDirectory(),
            "/Android/data/com.Ralnoza.RepairOrderManager/");
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "RoBackup");
        // mkdirs is tried only when RoBackup is missing.
        if(!dir.exists() && !dir.mkdirs())
        {
            AppLog.log(Log.ERROR, "RoStorageHelper", "Unable to make backup folder!");
            result = "backup_ioexception";
        }
        else
        {
            final File outputFile = new File(dir.getAbsolutePath(), number + ".bkp");
            if(outputFile.exists())
            {
                result = "backup_exists";
            }
            else
            {
                if(!isExternalWritable())
                {
                    result = "backup_ioexception";
                }
                else
                {
                    ZipOutputStream output = null;
                    BufferedInputStream origin = null;
                    try
                    {
                        FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                        output = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
                        if(sourceFiles.isDirectory())
                        {
                            // Trimming only the parent path keeps the app folder's own name in
                            // each entry, with a leading separator, so restore recreates that
                            // folder under Android/data.
                            int baseFolderLength = sourceFiles.getParent().length();

                            zipDirectory(output, sourceFiles, baseFolderLength);
                        }
                        else
                        {
                            // When the source is not a folder, it is zipped as a single entry
                            // under its own name.
                            FileInputStream sourceInputStream = new FileInputStream(sourceFiles);

                            origin = new BufferedInputStream(sourceInputStream, 8192);
                            ZipEntry entry = new ZipEntry(sourceFiles.getName());
                            output.putNextEntry(entry);
                            copyStream(origin, output);

                        }
                        result = "backup_noerror";
                    }
                    catch(Exception e)
                    {
                        // Any failure, including one while opening the output file, is reported
                        // and turned into backup_ioexception.
                        FirebaseCrash.report(e);
                        result = "backup_ioexception";
                    }
                    finally
                    {
                        try
                        {
                            if(origin != null)
                            {
                                origin.close();
                            }
                            if(output != null)
                            {
                                output.close();
                            }
                        }
                        catch(IOException e)
                        {
                            FirebaseCrash.report(e);
                            // A failure while closing can leave the zip unfinished, so it also
                            // counts as backup_ioexception.
                            result = "backup_ioexception";
                        }
                    }
                    // A partial backup is removed, so a later one under this number is not
                    // refused as existing.
                    if(result.equals("backup_ioexception"))
                    {
                        outputFile.delete();
                    }
                }
            }
        }
        return (result);
    }
}

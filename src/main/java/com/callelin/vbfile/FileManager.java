/*
 * Supports browsing storage through UniFile objects. Parent paths and display names are
 * special-cased so the default external storage directory sits directly under /storage/. listFiles
 * hides /storage/self/ and points /storage/emulated/ at that directory, and the returned
 * UniFileFilter objects narrow what it lists. updateDiskAvailableBytes stores free space in a
 * static field that getDiskAvailableBytes reads; both synchronize on the class.
 */
package com.callelin.vbfile;

import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.system.Os;
import android.system.StructStatVfs;

import java.util.Arrays;
import java.util.Comparator;

public class FileManager {

    /**
     * StatFs cache for API 8 and below, rebuilt only when a different path is measured.
     */
    private static StatFs statFs;
    private static String statFsPath;
    private static long diskAvailableBytes;
    private static String dirAbsPath;

    public static UniFile getParent(UniFile uniFile) {

        String parentPath = getParentPathOrUri(uniFile);

        if(parentPath==null) return null;

        return new UniFile(uniFile.getContext(), parentPath, true);
    }

    /**
     * Returns null at "/storage/" and "/", ending upward navigation. Example: with default
     * directory "/storage/emulated/0/", the parent is "/storage/" rather than
     * "/storage/emulated/". Any other path uses the UniFile's own parent.
     */
    public static String getParentPathOrUri(UniFile uniFile) {

        String absolutePath = uniFile.getAbsolutePathOrUri();

        if(absolutePath.equals("/storage/")) {
            return null;
        } else if(absolutePath.equals("/")) {
            return null;
        } else if(absolutePath.equals(getDefaultDirLegacyPath())
                && absolutePath.startsWith("/storage/emulated/")) {
            // default storage dir under /storage/emulated/ goes straight up to /storage/
            return "/storage/";
        }

        return uniFile.getParentPathOrUri();
    }

    /**
     * Only the legacy default directory gets a special name. Example: "/storage/emulated/0/" loses
     * its last slash and the "/storage/" prefix.
     */
    public static String getFileName(UniFile uniFile) {
        if(uniFile.isLegacyFile()) {
            String absolutePath = uniFile.getAbsolutePathOrUri();
            if(absolutePath.equals(getDefaultDirLegacyPath())) {
                return absolutePath.substring(0,absolutePath.length()-1).replace("/storage/",""); // returning "emulated/0"
            }
        }

        return uniFile.getName();
    }

    /**
     * The trailing slash lets this string be compared for equality with absolute paths in
     * getParentPathOrUri, getFileName and listFiles.
     */
    public static String getDefaultDirLegacyPath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if(!path.endsWith("/")) {
            // ensure trailing "/"
            path = path + "/";
        }
        return path;
    }


    /**
     * Returns null for a null, missing or non-directory argument or a failed listing. Example: [a,
     * /storage/self/, /storage/emulated/] gives validCount 2 and returns [a, default dir].
     */
    public static UniFile[] listFiles(UniFile directory, UniFileFilter filter) {

        if(directory==null) return null;
        if(!directory.exists()) return null;
        if(!directory.isDirectory()) return null;

        UniFile[] files;

        if(filter==null) {
            files = directory.listFiles();
        } else {
            files = directory.listFiles(filter);
        }

        if(files==null) return null;

        // drop /storage/self/
        int validCount = files.length;
        for(int i=0; i<files.length; i++) {

            String absPath = files[i].getAbsolutePathOrUri();

            if(absPath.equals("/storage/self/")) {
                files[i] = null;
                validCount --;
            } else if(absPath.equals("/storage/emulated/")) {
                // change /storage/emulated/ to the default storage dir
                String absPathFixed = getDefaultDirLegacyPath();
                files[i] = new UniFile(files[i].getContext(), absPathFixed, true);
            }

        }

        // Nothing was dropped, so the array is returned with any replacement made in place.
        if(validCount==files.length) {
            return files;
        }

        // remove nulls from array
        UniFile[] files2 = new UniFile[validCount];
        int index = 0;
        for(int i=0; i<files.length; i++) {

            if(files[i]==null) continue;
            files2[index] = files[i];
            index++;
        }

        return files2;
    }

    public static UniFileFilter filterDirsOnly() {
        return new UniFileFilter() {
            @Override
            public boolean accept(UniFile file) {
                return file.isDirectory();
            }
        };
    }

    /**
     * Directories always pass. Files match case-insensitively on a dot plus the extension, so
     * "png" accepts "Photo.PNG" but not "apng".
     */
    public static UniFileFilter filterExtensions(final String[] extensionsWithoutDot) {
        return new UniFileFilter() {
            @Override
            public boolean accept(UniFile file) {

                if(file.isDirectory()) {
                    return true;
                }

                String name = file.getName().toLowerCase();
                for(String ext : extensionsWithoutDot) {
                    String ext2 = ext.toLowerCase();
                    if(name.endsWith("."+ext2)) {
                        return true;
                    }
                }

                return false;
            }
        };
    }

    public static UniFileFilter filterExtension(final String extensionWithoutDot) {
        return filterExtensions(new String[]{extensionWithoutDot});
    }

    /**
     * Case-insensitive suffix check; the listed extensions already include the dot.
     */
    public static boolean isImage(UniFile file) {
        String name = file.getName().toLowerCase();
        String[] extensions = new String[]{".jpg", ".jpeg", ".png", ".bmp", ".gif"};
        for(String ext : extensions) {
            if(name.endsWith(ext)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAudio(UniFile file) {
        String name = file.getName().toLowerCase();
        String[] extensions = new String[]{".wav", ".mp3", ".m4a", ".wma", ".ogg"};
        for(String ext : extensions) {
            if(name.endsWith(ext)) {
                return true;
            }
        }

        return false;
    }

    public static UniFileFilter filterImages() {
        return new UniFileFilter() {
            @Override
            public boolean accept(UniFile file) {
                return file.isDirectory() || isImage(file);
            }
        };
    }

    /**
     * Sorts in place: directories first, then each group by descending lastModified. Arrays.sort
     * on objects is stable, so equal times keep input order.
     */
    public static  void sortNewestFirstDirsFirst(UniFile[] files) {
        Arrays.sort(files, new Comparator<UniFile>() {
            @Override
            public int compare(UniFile o1, UniFile o2) {
                if(o1.isDirectory() && !o2.isDirectory()) return -1;
                if(!o1.isDirectory() && o2.isDirectory()) return 1;
                long l1 = o1.lastModified();
                long l2 = o2.lastModified();
                if(l1>l2) return -1;
                else if(l1<l2) return 1;
                return 0;
            }
        });
    }

    /**
     * Returns 0 for null, non-directories and failed listings, so these look like an empty
     * directory.
     */
    public static int getDirItemCount(UniFile directory) {
        if(directory==null) return 0;
        if(!directory.isDirectory()) return 0;
        String[] children = directory.list();
        if(children==null) return 0;
        return children.length;
    }

    /**
     * Stores 0 for a null or missing file; the argument only picks the volume to measure.
     */
    public static synchronized void updateDiskAvailableBytes(UniFile anyFilePathForDiskIdent) {

        if(anyFilePathForDiskIdent==null) {
            diskAvailableBytes = 0;
            return;
        }

        if(!anyFilePathForDiskIdent.exists()) {
            diskAvailableBytes = 0;
            return;
        }

        // A UniFile that is neither legacy nor document leaves the stored value unchanged.
        if(anyFilePathForDiskIdent.isLegacyFile()) {

            if(Build.VERSION.SDK_INT<=8) {

                dirAbsPath = anyFilePathForDiskIdent.getAbsolutePathOrUri();
                if(statFsPath==null) {
                    statFsPath = dirAbsPath;
                    statFs = new StatFs(statFsPath);
                } else if(!statFsPath.equals(dirAbsPath)) {
                    statFsPath = dirAbsPath;
                    statFs = new StatFs(statFsPath);
                }

                // Casting before multiplying keeps the product in long: 1,000,000 blocks of 4096
                // bytes is 4,096,000,000, beyond int range.
                diskAvailableBytes = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();

            } else {
                diskAvailableBytes = anyFilePathForDiskIdent.getLegacyFile().getUsableSpace();
            }

        } else if(anyFilePathForDiskIdent.isDocumentFile()) {

            if(Build.VERSION.SDK_INT>=21) {
                try {
                    // The document's own descriptor identifies its file system; finally closes it
                    // even if fstatvfs throws.
                    ParcelFileDescriptor pfd = anyFilePathForDiskIdent.getContext().getContentResolver()
                            .openFileDescriptor(anyFilePathForDiskIdent.getDocumentFile().getUri(), "r");
                    try {
                        StructStatVfs statVfs = Os.fstatvfs(pfd.getFileDescriptor());
                        diskAvailableBytes = statVfs.f_bavail * statVfs.f_bsize;
                    } finally {
                        pfd.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            } else {
                // Below API 21 no free space is read for document files; a fixed value is stored
                // instead.
                diskAvailableBytes = 1000000000;
            }

        }

    }

    public static synchronized long getDiskAvailableBytes() {
        return diskAvailableBytes;
    }

    /**
     * True from API level 29 on.
     */
    public static boolean mustUseSAF() {
        return Build.VERSION.SDK_INT>=29;
    }

}

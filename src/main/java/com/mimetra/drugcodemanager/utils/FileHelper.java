/*
 * Sets up the app's on-disk layout and provides file helpers for copying, deleting, serializing
 * and writing text. init picks the external files directory when storage is mounted and the
 * internal files directory otherwise, then builds a versioned data root with its database, temp
 * file and temp photo subfolders. It stores the Context and the resulting paths in static fields
 * that copyAssetsDataBase and getVersionName read, so init has to run before them. The remaining
 * helpers work only on the paths they are given. Several report failure through the return value
 * (a message string, false, -1 or null), while copyDirectory, both copyFile overloads, Serialize
 * and Deserialize throw.
 */
package com.mimetra.drugcodemanager.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;

public class FileHelper {
    /**
     * Set only by init; stays null until then, so the methods that read it need init to have run.
     */
    private static Context context;

    public static int CurrentDataVersion = 1;
    public static String dataVersionPrefix = "dataVersion_";
    public static String AppDataRoot;
    public static String CurrentVersionDataRoot;
    public static String database_path = null;
    public static String temp_file_path = null;
    public static String tmp_photo_path = null;
    public static String upgrade_apk_path = null;

    public static void init(Context context) {

        FileHelper.context = context;

        // Only the MEDIA_MOUNTED state selects external storage; any other state falls back to
        // internal storage.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdCardExist) //如果有SD卡
        {
            AppDataRoot = context.getExternalFilesDir("").getPath() + "/";// 路径是 <外部存储>/Android/data/<package_name>/files/
        } else {
            AppDataRoot = context.getFilesDir().getPath() + "/";
        }

        upgrade_apk_path = AppDataRoot + "upgrade_apk/";
        CreateDir(upgrade_apk_path);

        // With CurrentDataVersion = 1 this yields AppDataRoot + "dataVersion_1/". Raising the
        // version therefore points every derived path at a fresh, empty tree and leaves the old
        // one on disk.
        CurrentVersionDataRoot = AppDataRoot + dataVersionPrefix + String.valueOf(CurrentDataVersion) + "/";
        CreateDir(CurrentVersionDataRoot);

        database_path = CurrentVersionDataRoot + "database/";
        CreateDir(database_path);

        temp_file_path = CurrentVersionDataRoot + "temp_file/";
        CreateDir(temp_file_path);

        tmp_photo_path = CurrentVersionDataRoot + "temp_photo/";
        CreateDir(tmp_photo_path);
    }

    //复制assets中的数据库到数据目录
    public static String copyAssetsDataBase() {
        // An empty string means success; otherwise the text of the first exception is returned and
        // copying stops at that file, with the files already copied left in place.
        String strResult = "";
        try {
            AssetManager am = context.getAssets();
            String[] files = null;
            //获取原始数据文件夹中文件列表
            files = am.list("database");
            // If the assets "database" folder has no entries the loop does nothing and the method
            // still reports success.
            for (int i = 0; i < files.length; i++) {
                InputStream is = context.getAssets().open("database/" + files[i]);
                // copyFile takes ownership of the opened stream and closes it, and it replaces any
                // file of the same name in database_path.
                copyFile(is, database_path + files[i]);
            }
        } catch (Exception ex) {
            strResult = "复制基础数据库异常:" + ex.toString();
        }
        return strResult;
    }

    public static String getVersionName() {
        // An empty string comes back when the package lookup fails; the error is logged, not
        // thrown.
        String version = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = String.valueOf(packageInfo.versionName);
        } catch (Exception ex) {
            LogUtil.error("获取versionName error:" + ex.toString(), ex);
        }
        return version;
    }

    public static int getDataVersionFromPath(String strDirPath) {
        int iDataVersion = -1;
        try {
            // The last occurrence of the prefix is used, and everything after it must be digits.
            // "…/dataVersion_3" gives 3, but "…/dataVersion_3/" fails to parse and gives -1, so
            // trailing slashes must be removed first, for example with trimLastSlash.
            int iPosition = strDirPath.lastIndexOf(FileHelper.dataVersionPrefix);
            if (iPosition >= 0) {
                String strVersion = strDirPath.substring(iPosition + FileHelper.dataVersionPrefix.length());
                iDataVersion = Integer.parseInt(strVersion);
            }
        } catch (Exception ex) {
            LogUtil.error("获取数据目录的版本异常+" + ex.toString(), ex);
        }

        return iDataVersion;
    }

    /**
     * Removes at most one trailing "/", so "a//" becomes "a/". An empty string is returned
     * unchanged.
     */
    public static String trimLastSlash(String strPath) {
        String str = strPath;
        if (str.length() > 0) {
            if (str.substring(str.length() - 1).equals("/")) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;
    }

    /**
     * The result of mkdirs is not checked, so callers cannot tell whether the directory was
     * actually created.
     */
    public static void CreateDir(String dirPath) {
        File myPath = new File(dirPath);
        if (!myPath.exists()) {
            myPath.mkdirs();
        }
    }

    /**
     * Returns true both when the path is absent and when deletion ran. False comes only from an
     * exception thrown by the recursive delete.
     */
    public static boolean DeleteFile(String strFile) {
        File sFile = new File(strFile);
        try {
            if (sFile.exists()) {
                DeleteFile(sFile);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The size is whatever available() reports on a freshly opened stream. Any failure, including
     * a missing file, yields -1.
     */
    public static long GetFileSize(String strFile) {
        try {
            FileInputStream fs = new FileInputStream(strFile);
            int iSize = fs.available();
            fs.close();
            return iSize;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Deletes depth-first: each directory is emptied recursively before it is deleted itself.
     * Results of delete() are ignored, so true means only that no exception occurred.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean DeleteFile(File f) {

        try {
            //不存在则不用做动作
            if (!f.exists()) {
                return true;
            }

            if (f.isFile()) {
                f.delete();
                return true;
            }
            if (f.isDirectory()) {
                // listFiles may return null (for example when the directory cannot be read); that
                // case ends up in the catch block and returns false.
                File[] delFile = f.listFiles();
                for (int i = 0; i < delFile.length; i++) {
                    DeleteFile(delFile[i]);
                }
            }
            f.delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //复制文件夹
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void copyDirectory(String strSrcDir, String strDstDir) throws Exception {
        // Recursively mirrors strSrcDir into strDstDir, creating destination directories as needed
        // and overwriting files of the same name. It throws if the source is missing or is not a
        // directory, or if the destination exists as a non-directory.
        File src = new File(strSrcDir);
        if (!src.exists()) {

            throw new Exception("来源路径目录<" + strSrcDir + ">不存在");
        } else {
            if (!src.isDirectory()) {
                throw new Exception("来源路径<" + strSrcDir + ">不是目录");
            }
        }

        File dst = new File(strDstDir);
        if (!dst.exists()) {
            try {
                dst.mkdirs();
            } catch (Exception ex) {
                throw new Exception("创建目录<" + strDstDir + ">异常" + ex.toString());
            }
        } else {
            if (!dst.isDirectory()) {
                throw new Exception("目标路径<" + strDstDir + ">不是目录");
            }
        }

        File[] filelist = src.listFiles();
        for (int i = 0; i < filelist.length; i++) {
            if (filelist[i].isDirectory()) {
                // Subdirectories recurse with paths joined by "/", so each level gets the same
                // existence and type checks.
                copyDirectory(strSrcDir + "/" + filelist[i].getName(), strDstDir + "/" + filelist[i].getName());
            } else {
                try {
                    // A failed file copy is rethrown with both paths in the message and stops the
                    // whole copy, leaving a partial destination.
                    copyFile(strSrcDir + "/" + filelist[i].getName(), strDstDir + "/" + filelist[i].getName());
                } catch (Exception ex) {
                    throw new Exception("复制<" + strSrcDir + "/" + filelist[i].getName() + ">到<" +
                            strDstDir + "/" + filelist[i].getName() + "出现异常:" + ex.toString());
                }
            }
        }
    }

    //复制文件
    public static void copyFile(String oldPath, String newPath) throws IOException {

        // A missing source is skipped silently rather than reported.
        File oldfile = new File(oldPath);
        if (oldfile.exists()) {
            InputStream inStream = new FileInputStream(oldPath);
            copyFile(inStream, newPath);
        }
    }

    /**
     * The caller hands over inStream: try-with-resources closes it together with the output, even
     * when the copy fails.
     */
    public static void copyFile(InputStream inStream, String newPath) throws IOException {

        int bytesum;
        int byteread;

        File newFile = new File(newPath);
        // An existing destination is deleted first, so the result is always a fresh file rather
        // than an append.
        if (newFile.exists()) {
            newFile.delete();
        }

        bytesum = 0;
        try (inStream; FileOutputStream fs = new FileOutputStream(newPath)) {
            byte[] buffer = new byte[1444];

            // Each chunk is written immediately, and the running byte total is printed to standard
            // output as it grows.
            while ((byteread = inStream.read(buffer)) != -1) {
                bytesum += byteread; //字节数 文件大小
                System.out.println(bytesum);
                fs.write(buffer, 0, byteread);
            }
        }
    }

    //反序列化一个对象
    @SuppressWarnings({"unchecked"})
    public static <T> T Deserialize(String strFileName) throws StreamCorruptedException, FileNotFoundException, IOException, ClassNotFoundException {
        // A missing file yields null rather than an exception, so callers must handle null as
        // "nothing saved yet".
        File file = new File(strFileName);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        Object obj = in.readObject();
        in.close();

        // The cast is unchecked; a type mismatch surfaces as a ClassCastException only where the
        // caller assigns the result.
        return (T) obj;
    }

    //序列化一个对象
    public static void Serialize(Object obj, String strFileName) throws Exception, IOException {
        // Any existing file is removed and recreated empty before the object is written, so a
        // failed write leaves no earlier copy behind.
        DeleteFile(strFileName);
        File myFile = new File(strFileName);
        if (!myFile.exists()) {
            myFile.createNewFile();
        }
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(strFileName));
        out.writeObject(obj);
        out.close();
    }

    //删除文件夹里面的所有文件
    public static boolean delAllFile(String path) {
        // Deletes only files. Subdirectories are emptied recursively but remain as empty
        // directories. A missing path or a plain file counts as success.
        boolean flag = true;
        try {
            File file = new File(path);
            if (!file.exists()) {
                return flag;
            }
            if (!file.isDirectory()) {
                return flag;
            }
            // Children are joined to the path without a duplicate separator when path already ends
            // with one.
            String[] tempList = file.list();
            File temp = null;
            for (int i = 0; i < tempList.length; i++) {
                if (path.endsWith(File.separator)) {
                    temp = new File(path + tempList[i]);
                } else {
                    temp = new File(path + File.separator + tempList[i]);
                }
                if (temp.isFile()) {
                    temp.delete();
                }
                if (temp.isDirectory()) {
                    // Recursion stops at the first subdirectory whose cleanup reports false, and
                    // that false propagates up.
                    if (!delAllFile(path + "/" + tempList[i])) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return flag;
    }

    ///存储到磁盘
    public static String writeContentToFile(String strPath, String strFileName, String strFileContent, String strEncode) {
        // An empty string means success; otherwise an error message is returned.
        String strResult = "";
        BufferedWriter bw = null;
        System.out.println(strFileContent);
        byte tag_utf[] = new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
        FileOutputStream fos;
        try {
            File file = new File(strPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            File xmlFile = new File(strPath, strFileName);
            fos = new FileOutputStream(xmlFile);
            // The tag_utf bytes are written before the text only when strEncode is exactly
            // "utf_8". Any other spelling writes none.
            if (strEncode.equals("utf_8")) {
                fos.write(tag_utf);
            }
            // strEncode must name a charset Java recognises; an unknown name throws and the method
            // returns the error message.
            bw = new BufferedWriter(new OutputStreamWriter(fos, strEncode));
            bw.write(strFileContent);

        } catch (Exception ex) {
            ex.printStackTrace();
            strResult = "写入文件异常:" + ex.toString();
            return strResult;
        } finally {
            if (bw != null) {
                try {
                    // Closing the BufferedWriter also flushes the text and closes the underlying
                    // FileOutputStream.
                    bw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return strResult;
    }

    //验证文件名称
    public static boolean validFileName(String strInputFileName) {
        // Any name containing one of these characters is rejected, including underscore and space.
        // For example, "a_b" and "a b" both return false.
        String strCode = "\\/:*?\"<>|_ ";
        for (int i = 0; i < strCode.length(); i++) {
            String strChar = strCode.substring(i, i + 1);
            if (strInputFileName.indexOf(strChar) >= 0) {
                return false;
            }
        }
        return true;
    }


}

/*
 * Stores and reads JSON text as one file per order id or master id, in per-category directories
 * under the external cache dir, or under the internal one when that is null. The constructor
 * builds the directory paths from the master id stored in PreferenceUtil and creates any that are
 * missing. getInstance keeps the first instance, so the directories stay tied to the master id
 * read at that first call. The put methods write through saveString, the get methods read through
 * getStringFromFile, and history and ongoing reads expire by file modification time.
 */
package com.mivavel.gf.cache;

import android.content.Context;
import android.util.Log;

import com.mivavel.gf.utils.PreferenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Text cache kept under the external cache dir (the internal one when external storage is not
 * available), laid out as
 * <cacheDir>/<masterId>/{history,ongoing,image,userInfo,skill}. Each entry is one file named by an
 * order id or a master id.
 */
public class FileCache {

    /**
     * Durations in milliseconds, compared against differences of System.currentTimeMillis() and
     * File.lastModified(); DAY works out to 86,400,000.
     */
    private static final long MILLISECOND = 1;
    private static final long SECOND = MILLISECOND * 1000;
    private static final long MINUTES = SECOND * 60;
    private static final long HOUR = MINUTES * 60;
    private static final long DAY = HOUR * 24;

    /**
     * Created lazily by getInstance; the public constructor can still build separate instances.
     */
    private static FileCache instance;
    private File cacheHistoryOrder;
    private File cacheOngoingOrder;
    private File cacheImages;
    private File cacheUserInfo;
    private File cacheSkill;
    private File cacheDir;

    private static String TAG = "cache dir";

    public FileCache(Context context) {
        // getExternalCacheDir returns null when external storage is unavailable, hence the
        // fallback to the internal cache dir.
        cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        Log.e(TAG, "cacheDir " + cacheDir.getAbsolutePath());

        // The master id is read once per path at construction, so an instance keeps pointing at
        // the directories of the id stored when it was built.
        cacheHistoryOrder = new File(cacheDir, PreferenceUtil.getInstance(context).getMasterId() + "/history");
        cacheOngoingOrder = new File(cacheDir, PreferenceUtil.getInstance(context).getMasterId() + "/ongoing");
        cacheImages = new File(cacheDir, PreferenceUtil.getInstance(context).getMasterId() + "/image");
        cacheUserInfo = new File(cacheDir, PreferenceUtil.getInstance(context).getMasterId() + "/userInfo");
        cacheSkill = new File(cacheDir, PreferenceUtil.getInstance(context).getMasterId() + "/skill");

        // mkdirs also creates the parent master id directory on the first of these calls.
        if (!cacheHistoryOrder.exists()) {
            cacheHistoryOrder.mkdirs();
            Log.d(TAG, "history dir = " + cacheHistoryOrder.getAbsolutePath());
        }

        if (!cacheOngoingOrder.exists()) {
            cacheOngoingOrder.mkdirs();
            Log.d(TAG, "ongoing dir = " + cacheOngoingOrder.getAbsolutePath());
        }

        if (!cacheImages.exists()) {
            cacheImages.mkdirs();
            Log.d(TAG, "image dir = " + cacheImages.getAbsolutePath());
        }

        if (!cacheUserInfo.exists()) {
            cacheUserInfo.mkdirs();
            Log.d(TAG, "info dir = " + cacheUserInfo.getAbsolutePath());
        }

        if (!cacheSkill.exists()) {
            cacheSkill.mkdirs();
            Log.d(TAG, "skill dir = " + cacheSkill.getAbsolutePath());
        }
    }

    /**
     * Later calls return the first instance whatever context they pass; the context is used only
     * when the instance is created.
     */
    public static FileCache getInstance(Context context) {
        if (instance == null) {
            instance = new FileCache(context);
        }

        return instance;
    }

    /** 历史缓存有效期为一天 */
    public String getHistoryString(String orderId) {
        // Returns null when the file is missing or was last modified more than a day ago. A file
        // written 25 hours ago exceeds DAY and returns null; one written 23 hours ago is read.
        File file = getHistory(orderId);
        if (file != null) {
            long time = System.currentTimeMillis() - file.lastModified();
            if (time > DAY * 1) {
                return null;
            } else {
                return getStringFromFile(file);
            }
        }

        return null;
    }

    /**
     * Works like getHistoryString with a five-minute window: a file modified 300,001 ms ago is
     * treated as stale and returns null.
     */
    public String getOngoingString(String orderId) {
        File file = getOngoing(orderId);
        if (file != null) {
            long time = System.currentTimeMillis() - file.lastModified();
            if (time > MINUTES * 5) {
                return null;
            } else {
                return getStringFromFile(file);
            }
        }

        return null;

    }

    /**
     * User info and skill entries have no expiry; they are read whenever the file exists.
     */
    public String getInfoString(String masterId) {
        File file = getInfo(masterId);
        return file == null ? null : getStringFromFile(file);
    }

    public String getSkillString(String masterId) {
        File file = getSkill(masterId);
        return file == null ? null : getStringFromFile(file);
    }



    /**
     * Returns null rather than a missing file, and the get*String methods depend on that null to
     * skip reading.
     */
    public File getHistory(String orderId) {
        File file = new File(cacheHistoryOrder, orderId);

        if (file.exists()) {
            Log.i(TAG, "file exists :" + file.getAbsolutePath());
        } else {
            Log.w(TAG, "file not exists :" + file.getAbsolutePath());
            file = null;
        }
        return file;
    }

    public File getOngoing(String orderId) {
        File file = new File(cacheOngoingOrder, orderId);

        if (file.exists()) {
            Log.i(TAG, "file exists :" + file.getAbsolutePath());
        } else {
            Log.w(TAG, "file not exists :" + file.getAbsolutePath());
            file = null;
        }
        return file;
    }

    public File getInfo(String masterId) {
        File file = new File(cacheUserInfo, masterId);

        if (!file.exists()) {
            Log.w(TAG, "file not exist :" + file.getAbsolutePath());
            return null;
        }

        return file;
    }

    public File getSkill(String masterId) {
        File file = new File(cacheSkill, masterId);
        if (!file.exists()) {
            Log.w(TAG, "file not exist :" + file.getAbsolutePath());
            return null;
        }
        return file;
    }



    /**
     * Creation errors are only printed and the write is still attempted. Rewriting also resets
     * lastModified, which restarts the one-day window getHistoryString checks.
     */
    public void putHistory(String orderId, String json) {
        File file = new File(cacheHistoryOrder, orderId);

        if (!file.exists()) {
            // 若该文件不存在 先创建文件
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // 存在则先删除
            file.delete();
            // 然后重新创建
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (saveString(file, json)) {
            Log.d(TAG, "save History success");
        } else {
            Log.w(TAG, "save history failed");
        }
    }

    /**
     * An existing entry is written over, because the FileOutputStream opened in saveString
     * truncates it; the write also refreshes the time that getOngoingString compares.
     */
    public void putOngoing(String orderId, String json) {
        File file = new File(cacheOngoingOrder, orderId);

        if (!file.exists()) {
            // 若该文件不存在 先创建文件
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (saveString(file, json)) {
            Log.d(TAG, "save ongoing success");
        } else {
            Log.w(TAG, "save ongoing failed");
        }
    }

    /**
     * Same write path as putOngoing, keyed by master id; putSkill below does the same in the skill
     * directory.
     */
    public void putInfo(String masterId, String json) {
        File file = new File(cacheUserInfo, masterId);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (saveString(file, json)) {
            Log.d(TAG, "save user info success");
        } else {
            Log.w(TAG, "save user info failed");
        }
    }

    public void putSkill(String masterId, String json) {
        File file = new File(cacheSkill, masterId);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (saveString(file, json)) {
            Log.d(TAG, "save skill success");
        } else {
            Log.w(TAG, "save skill failed");
        }
    }


    /**
     * Only the directory is exposed; this class has no methods that read or write images inside
     * it.
     */
    public File getCacheImages() {
        return cacheImages;
    }

    /**
     * 删除缓存的订单(未开始)
     */
    public void clearOngoing() {
        // Empties the directory but keeps it, so later puts can still create files there.
        deleteAllFiles(cacheOngoingOrder);
    }

    /**
     * 删除缓存的订单 (历史记录)
     */
    public void clearHistory() {
        deleteAllFiles(cacheHistoryOrder);
    }

    /**
     * 递归删除文件
     */
    private void deleteAllFiles(File root) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion. For a plain file the recursive call does nothing and the file is then
        // deleted. The root directory itself is never removed.
        File[] files = root.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) { // 判断是否为文件夹
                    deleteAllFiles(f);
                    f.delete();
                } else {
                    if (f.exists()) { // 判断是否存在
                        deleteAllFiles(f);
                        f.delete();
                    }
                }
            }
    }

    /**
     * 递归删除所有文件
     */
    public boolean DeleteFile(File file) {
        // Returns true when the file is already absent. Otherwise it returns the result of
        // deleting the file itself; a directory whose children were not all removed gives false,
        // because a non-empty directory cannot be deleted.
        boolean result = false;

        // 若存在  则删除
        if (file.exists()) {
            if (file.isFile()) {
                result = file.delete();
            } else if (file.isDirectory()) {
                // 如果是文件夹  遍历删除
                File[] childFile = file.listFiles();
                if (childFile == null || childFile.length == 0) {
                    result = file.delete();
                } else {
                    for (File child : childFile) {
                        DeleteFile(child);
                    }
                    result = file.delete();
                }
            }
        } else {
            result = true;
        }

        return result;
    }


    /**
     * Reads line by line and joins the lines without separators, so a file holding a, newline, b
     * comes back as "ab". An empty file gives "", a missing file or a directory gives null, and a
     * read error returns whatever was read before it.
     */
    private String getStringFromFile(File file) {
        String result = null;
        // 判断文件是否存在
        if (file.exists() && !file.isDirectory()) {

            StringBuffer buffer = new StringBuffer();
            BufferedReader bufferedReader = null;
            try {
                // FileReader decodes with the platform default charset, which matches the encoding
                // getBytes() uses in saveString.
                bufferedReader = new BufferedReader(new FileReader(file));
                String str = bufferedReader.readLine();
                while (str != null) {
                    buffer.append(str);
                    str = bufferedReader.readLine();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            result = buffer.toString();
        } else {
            Log.e(TAG, "file not found");
        }
        return result;
    }

    /**
     * Returns true only when the write and flush both finish; any exception, including one from a
     * null string, gives false.
     */
    private boolean saveString(File file, String string) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            // Opening the stream creates or truncates the file, so the exists check just after it
            // normally finds the file already present.
            fos = new FileOutputStream(file);
            if (!file.exists()) {
                file.createNewFile();
            }
            byte[] bytes = string.getBytes();
            fos.write(bytes);
            fos.flush();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}

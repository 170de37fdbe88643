/*
 * Keeps bitmaps in two levels: an in-memory LRU cache and a directory of PNG files under the app's
 * files directory, with a text "journal" in that directory holding one "key & millis" last-access
 * line per file. init must run first; it builds the memory cache and opens the directory, and for
 * a directory that already exists it reloads the journal, rewrites it and trims the directory once
 * it passes 1 MB. put, get and getCacheStatus Base64-encode the caller's string into a key, then
 * check memory before disk. The in-memory journal map is the record of what is on disk, and each
 * disk read or write stamps a fresh time. Each method first hands its call to PatchDispatcher and
 * returns that result instead when the call is reported handled.
 */
package com.xiaomi.gamecenter.sdk.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class ImageCache {
    public static Invoker patchDescriptor;

    /**
     * Maps an encoded key to its last-access time, stored as decimal milliseconds; isOnDisk treats
     * a key's presence here as the file being on disk. The map stays null until initDiskCache
     * runs.
     */
    private Map<String, String> journalEntries;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ImageCache instance;

    private LruCache<String, Bitmap> memoryCache;

    /**
     * Starts true and is never changed here; when false, put skips memory and isInMemory and get
     * ignore it.
     */
    private boolean memoryCacheEnabled = true;

    /**
     * Null until initDiskCache succeeds, and reset to null if the directory can't be created;
     * loadFromDisk then returns null.
     */
    private File cacheDir = null;

    /**
     * Set by readJournal, or lazily by appendJournal when it is still null.
     */
    private File journalFile = null;

    private ImageCache() {
    }

    /**
     * The outer null check avoids taking the lock once the instance exists; the inner check stops
     * two threads that both passed the outer one from creating two instances.
     */
    public static ImageCache getInstance() {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{}, null, patchDescriptor, true,
                2013, new Class[]{}, ImageCache.class);
        if (result.handled) {
            return (ImageCache) result.result;
        }
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache();
                }
            }
        }
        return instance;
    }

    /**
     * The journal map is created before the directory check, so isOnDisk and appendJournal have a
     * map even when the directory is new or could not be made.
     */
    private void initDiskCache(Context context) {
        if (PatchDispatcher.dispatch(new Object[]{context}, this, patchDescriptor, false, 2021,
                new Class[]{Context.class}, void.class).handled) {
            return;
        }
        String path = getCachePath(context);
        if (TextUtils.isEmpty(path)) {
            Logger.error("MiGameImgLoader", "Cache file path null!!!");
            return;
        }
        cacheDir = new File(path, "/Image_Cache");
        Logger.info("MiGameImgLoader", "Cache dir path:" + cacheDir.getPath());
        boolean dirReady = cacheDir.exists();
        if (journalEntries == null) {
            journalEntries = new HashMap<String, String>();
        }

        // A new directory has no journal to read, so readJournal runs only for an existing one;
        // until a later start creates the file, appendJournal records entries in the map only.
        if (!dirReady) {
            dirReady = cacheDir.mkdirs();
        } else {
            readJournal();
        }
        if (!dirReady) {
            cacheDir = null;
            Logger.error("MiGameImgLoader", "Cache file creation failed !!!");
            return;
        }
    }

    private void putMemory(String url, Bitmap bitmap) {
        if (PatchDispatcher.dispatch(new Object[]{url, bitmap}, this, patchDescriptor, false, 2027,
                new Class[]{String.class, Bitmap.class}, void.class).handled) {
            return;
        }
        if (memoryCache != null && bitmap != null) {
            memoryCache.put(url, bitmap);
        }
    }

    private void initMemoryCache() {
        if (PatchDispatcher.dispatch(new Object[]{}, this, patchDescriptor, false, 2020,
                new Class[]{}, void.class).handled) {
            return;
        }
        // Heap limit in KB, matching the KB units sizeOf returns. For example, a 256 MB heap gives
        // 262144 KB, so the cache holds 26214 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        Logger.reset("MiGameImgLoader");
        int cacheSize = maxMemory / 10;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            public static Invoker patchDescriptor;

            @Override
            public int sizeOf(String key, Bitmap value) {
                DispatchResult result = PatchDispatcher.dispatch(new Object[]{key, value}, this, patchDescriptor,
                        false, 2034, new Class[]{Object.class, Object.class}, int.class);
                if (result.handled) {
                    return (int) result.result;
                }
                return bitmapSize(key, value);
            }

            public int bitmapSize(String key, Bitmap value) {
                DispatchResult result = PatchDispatcher.dispatch(new Object[]{key, value}, this, patchDescriptor,
                        false, 2033, new Class[]{String.class, Bitmap.class}, int.class);
                if (result.handled) {
                    return (int) result.result;
                }
                // Pixel bytes in KB with integer division: a 100x100 ARGB_8888 bitmap has 400 row
                // bytes, so 400*100/1024 = 39; a bitmap under 1 KB counts as 0.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    private boolean isInMemory(String key) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{key}, this, patchDescriptor, false, 2023,
                new Class[]{String.class}, boolean.class);
        if (result.handled) {
            return (boolean) result.result;
        }
        // Answers false before initMemoryCache or when memory caching is off, so get falls through
        // to the disk check.
        if (memoryCacheEnabled && memoryCache != null) {
            return memoryCache.get(key) != null;
        } else {
            return false;
        }
    }

    private String getCachePath(Context context) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{context}, this, patchDescriptor, false, 2029,
                new Class[]{Context.class}, String.class);
        if (result.handled) {
            return (String) result.result;
        }
        // A null files directory yields null, which initDiskCache logs before giving up.
        File filesDir = context.getFilesDir();
        return filesDir != null ? filesDir.getPath() : null;
    }

    private Bitmap getFromMemory(String key) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{key}, this, patchDescriptor, false, 2024,
                new Class[]{String.class}, Bitmap.class);
        if (result.handled) {
            return (Bitmap) result.result;
        }
        if (memoryCache == null) {
            return null;
        }
        Logger.info("MiGameImgLoader", "Load from memory");
        return memoryCache.get(key);
    }

    /*
     * load a bitmap from disk by its encoded key
     * 
     * and refresh its journal entry
     */
    public Bitmap loadFromDisk(String key) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{key}, this, patchDescriptor, false, 2026,
                new Class[]{String.class}, Bitmap.class);
        if (result.handled) {
            return (Bitmap) result.result;
        }
        if (cacheDir == null) {
            return null;
        }
        File bitmapFile = new File(cacheDir, key);
        // decodeFile gives null for a missing or undecodable file, yet the journal is still
        // stamped below.
        Bitmap bm = BitmapFactory.decodeFile(bitmapFile.getPath());
        Logger.info("MiGameImgLoader", "Load from disk");
        appendJournal(key);
        return bm;
    }

    /*
     * read the journal, rewrite it with the entries whose files still exist
     * 
     * and trim the disk cache when it grows too large
     */
    private void readJournal() {
        if (PatchDispatcher.dispatch(new Object[]{}, this, patchDescriptor, false, 2022,
                new Class[]{}, void.class).handled) {
            return;
        }
        // A journal created here is empty, so there is nothing to reconcile; the method returns
        // before the size check.
        journalFile = new File(cacheDir, "journal");
        if (!journalFile.exists()) {
            try {
                journalFile.createNewFile();
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        long totalSize = 0;
        List<String> keys = new ArrayList<String>();
        // Lists every name in the directory, the journal included; only names in this list are
        // kept from the journal.
        String[] keyList = cacheDir.list();
        for (String key : keyList) {
            keys.add(key);
        }
        if (journalFile.exists()) {
            BufferedReader reader = null;
            FileOutputStream os = null;
            try {
                reader = new BufferedReader(new FileReader(journalFile));
                String line;
                String[] parts;
                while ((line = reader.readLine()) != null) {
                    // Each line is "key & millis". Lines are read in append order and put
                    // overwrites, so the last timestamp written for a key wins.
                    parts = line.split(" & ");
                    if (keys.contains(parts[0])) {
                        journalEntries.put(parts[0], parts[1]);
                    }
                }
                keys.clear();
                // Rewriting from the map compacts the journal to one line per surviving key,
                // dropping repeated appends and entries whose files are gone.
                os = new FileOutputStream(journalFile);
                StringBuffer sbuffer = new StringBuffer();
                Set<Entry<String, String>> set = journalEntries.entrySet();
                Iterator<Entry<String, String>> itrSet = set.iterator();
                while (itrSet.hasNext()) {
                    Entry<String, String> journalEntry = itrSet.next();
                    sbuffer.append(journalEntry.getKey()).append(" & ").append(journalEntry.getValue()).append("\n");
                }
                os.write(sbuffer.toString().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The total counts the journal file as well as the images.
        File[] files = cacheDir.listFiles();
        for (File file : files) {
            totalSize += file.length();
        }

        Logger.info("MiGameImgLoader", "DiskCache size :" + totalSize);
        // The limit is 1024*1024 = 1048576 bytes.
        if (totalSize > 1024 * 1024) {
            trimDiskCache();
        }
    }

    /*
     * delete files missing from the journal, then the older half of the journaled entries
     */
    private void trimDiskCache() {
        if (PatchDispatcher.dispatch(new Object[]{}, this, patchDescriptor, false, 2032,
                new Class[]{}, void.class).handled) {
            return;
        }
        // Timestamps are the keys, so ascending iteration visits the least recently used entries
        // first.
        TreeMap<Long, String> byTime = new TreeMap<Long, String>();
        String[] keys = cacheDir.list();
        for (String key : keys) {
            // Deletes files with no journal entry, leaving only the journal and tracked images.
            if (!"journal".equals(key) && !journalEntries.containsKey(key)) {
                File orphan = new File(cacheDir, key);
                orphan.delete();
            }
        }
        for (Entry<String, String> entry : journalEntries.entrySet()) {
            byTime.put(Long.parseLong(entry.getValue()), entry.getKey());
        }
        List<String> oldestKeys = new LinkedList<String>();
        // Half the entries, rounded down: 5 entries delete the 2 oldest, and 1 entry deletes none.
        int deleteCount = byTime.size() / 2;
        for (Long key : byTime.keySet()) {
            if (deleteCount > 0) {
                oldestKeys.add(byTime.get(key));
                deleteCount--;
            } else {
                break;
            }
        }
        byTime.clear();
        for (String oldestKey : oldestKeys) {
            File file = new File(cacheDir, oldestKey);
            Logger.info("MiGameImgLoader", "Delete cache:" + oldestKey);
            file.delete();
            // Removing the key keeps isOnDisk from reporting a deleted file.
            journalEntries.remove(oldestKey);
        }
        oldestKeys.clear();
    }

    private boolean isOnDisk(String key) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{key}, this, patchDescriptor, false, 2025,
                new Class[]{String.class}, boolean.class);
        if (result.handled) {
            return (boolean) result.result;
        }
        // Checks the journal map, not the file itself; before initDiskCache the map is null and
        // the answer is false.
        return journalEntries != null ? journalEntries.containsKey(key) : false;
    }

    private String encodeKey(String key) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{key}, this, patchDescriptor, false, 2030,
                new Class[]{String.class}, String.class);
        if (result.handled) {
            return (String) result.result;
        }
        // The encoded key becomes a file name, so URL-safe letters are used and the encoder's line
        // breaks are stripped. For example, a 32-character key gives 44 characters.
        return new String(Base64.encode(key.getBytes(), Base64.URL_SAFE)).replace("\n", "");
    }

    private void appendJournal(String key) {
        if (PatchDispatcher.dispatch(new Object[]{key}, this, patchDescriptor, false, 2031,
                new Class[]{String.class}, void.class).handled) {
            return;
        }
        // The map is updated before the file checks, so the new time holds in memory even if
        // nothing is written.
        long time = System.currentTimeMillis();
        String timeStamp = String.valueOf(time);
        journalEntries.put(key, timeStamp);
        FileOutputStream os = null;
        try {
            if (journalFile == null) {
                journalFile = new File(cacheDir, "journal");
            }
            // Appends only to a journal that readJournal already created.
            if (!journalFile.exists()) {
                return;
            }
            // true opens the file in append mode; duplicate keys pile up until readJournal
            // compacts them.
            os = new FileOutputStream(journalFile, true);
            os.write((key + " & " + timeStamp + "\n").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void saveToDisk(String key, Bitmap value) {
        if (PatchDispatcher.dispatch(new Object[]{key, value}, this, patchDescriptor, false, 2028,
                new Class[]{String.class, Bitmap.class}, void.class).handled) {
            return;
        }
        File bitmapFile = new File(cacheDir, key);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(bitmapFile);
            // PNG is lossless, so the quality argument of 100 has no effect.
            value.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            // Stamped only after the write succeeds; an IOException skips the journal, so the file
            // is never reported as on disk.
            appendJournal(key);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * get cache status
     * 
     * url
     * 
     * 1 in memory or on disk, -1 otherwise
     */
    int getCacheStatus(String url) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{url}, this, patchDescriptor, false, 2015,
                new Class[]{String.class}, int.class);
        if (result.handled) {
            return (int) result.result;
        }
        // Empty or null input counts as not cached, without encoding.
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        // The status check must encode the same way put and get do, or the lookups would never
        // match.
        String key = encodeKey(url);
        if (isInMemory(key)) {
            return 1;
        }
        if (isOnDisk(key)) {
            return 1;
        }
        return -1;
    }

    /*
     * init cache module
     */
    void init(Context context, Handler initState) {
        if (PatchDispatcher.dispatch(new Object[]{context, initState}, this, patchDescriptor, false, 2014,
                new Class[]{Context.class, Handler.class}, void.class).handled) {
            return;
        }
        Logger.info("MiGameImgLoader", "Cache start init");
        // The Handler gets message 0 after both caches are set up, or -1 if no instance exists.
        if (instance != null) {
            initMemoryCache();
            initDiskCache(context);
            initState.sendEmptyMessage(0);
            Logger.info("MiGameImgLoader", "Cache init success");
        } else {
            Logger.error("MiGameImgLoader", "Cache init failed");
            initState.sendEmptyMessage(-1);
        }
    }

    /*
     * put Cache
     */
    void put(String url, Bitmap bitmap, boolean storeIntoDisk) {
        if (PatchDispatcher.dispatch(new Object[]{url, bitmap, new Byte(storeIntoDisk ? (byte) 1 : (byte) 0)}, this,
                patchDescriptor, false, 2017,
                new Class[]{String.class, Bitmap.class, boolean.class}, void.class).handled) {
            return;
        }
        // Neither an empty URL nor a null bitmap is stored; this is what lets a failed download be
        // passed straight in.
        if (TextUtils.isEmpty(url) || bitmap == null) {
            return;
        }
        String key = encodeKey(url);
        if (memoryCacheEnabled) {
            putMemory(key, bitmap);
        }
        // The disk copy is written even when memory caching is off.
        if (storeIntoDisk) {
            saveToDisk(key, bitmap);
        }
    }

    /*
     * get Cache
     */
    Bitmap get(String url) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{url}, this, patchDescriptor, false, 2016,
                new Class[]{String.class}, Bitmap.class);
        if (result.handled) {
            return (Bitmap) result.result;
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String key = encodeKey(url);
        // Memory is checked first. A disk hit is decoded and its journal time refreshed, but it is
        // not copied into memory.
        if (isInMemory(key) && memoryCacheEnabled) {
            return getFromMemory(key);
        } else if (isOnDisk(key)) {
            return loadFromDisk(key);
        }
        return null;
    }
}

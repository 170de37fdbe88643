/*
 * Loads hot-fix dex patches in the app's main process and installs them at runtime. init stores
 * the context, config and listener, creates three cache directories and runs runLocalPatch once on
 * a worker thread. That run first reapplies a descriptor cached in preferences when its target
 * version equals the config key, then asks the server for the current descriptor, downloads the
 * dex if it is not already on disk and applies it. applyPatch checks the MD5, decrypts and loads
 * the dex, then writes new patch-class instances into static Invoker fields of the patched
 * classes. Each stage calls a listener callback and posts a numbered analytics event.
 */
package com.xiaomi.gamecenter.sdk.support;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;
import dalvik.system.InMemoryDexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchManager {

    private Context context;

    private PatchConfig provider;
    private PatchListener listener;

    private File downloadDir;
    private File patchDir;
    private File outputDir;

    private final AtomicInteger threadCounter = new AtomicInteger();
    /**
     * The SynchronousQueue holds no tasks, so a thread is created per task when none is idle; idle
     * threads end after 60 seconds and are named patch-0, patch-1 and so on.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "patch-" + threadCounter.getAndIncrement());
        }
    });

    /**
     * 清理临时文件
     */
    private void clearPatchFiles(DexInfo dexInfo) {
        // Removes the downloaded dex, its decrypted copy and the per-MD5 output directory; a null
        // descriptor, as when no cache was parsed, does nothing.
        if (dexInfo == null) {
            return;
        }
        File dexDownloadFile = getDownloadFile(dexInfo);
        if (dexDownloadFile.exists()) {
            dexDownloadFile.delete();
        }

        File dexFile = getPatchFile(dexInfo);
        if (dexFile.exists()) {
            dexFile.delete();
        }

        // getOutputDir creates the directory if it is missing, so this check always passes; only
        // files directly inside it are deleted before the directory itself.
        File outputDir = getOutputDir(dexInfo);
        if (outputDir.exists()) {
            File[] outputFiles = outputDir.listFiles();
            if (outputFiles != null) {
                for (File outputFile : outputFiles) {
                    outputFile.delete();
                }
            }
            outputDir.delete();
        }
    }

    /**
     * Streams the file in 8 KB chunks into an MD5 digest and returns lowercase hex, two digits per
     * byte; a read failure returns an empty string, which never equals the non-empty expected hash
     * in applyPatch.
     */
    public static String computeMd5(File file) {
        try {
            byte[] buffer = new byte[8192];
            int len;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            try {
                while ((len = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }

            byte[] bytes = digest.digest();
            StringBuilder builder = new StringBuilder(2 * bytes.length);
            for (byte b : bytes) {
                int v = b & 0xFF;
                // Pads one-digit values: byte 0x0A gives v = 10, so "0" goes before "a" to make
                // "0a" and keep the result 32 characters long.
                if (v < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(v));
            }

            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline, where trim also strips the trailing NUL
     * padding; any failure, including a null line, falls back to the package name, which init then
     * treats as the main process.
     */
    private String getProcessName(Context cxt) {
        int pid = android.os.Process.myPid();
        String processName = "";
        try {
            File processFile = new File("/proc/" + pid + "/cmdline");
            BufferedReader cmdlineReader =
                    new BufferedReader(new FileReader(processFile));
            processName = cmdlineReader.readLine().trim();
            cmdlineReader.close();
        } catch (Throwable throwable) {
            Log.e("MiPatchManager","get process info failed");
            processName = cxt.getPackageName();
        }
        return processName;
    }

    /**
     * A failed mkdirs is ignored, so the File is returned whether or not the directory now exists.
     */
    private File ensureDir(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * dex指定输出路径
     */
    private File getOutputDir(DexInfo dexInfo) {
        File dir = new File(outputDir, dexInfo.fileMd5);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * dex下载文件
     */
    private File getDownloadFile(DexInfo dexInfo) {
        return new File(downloadDir, dexInfo.getDexName());
    }

    /**
     * dex解密文件
     */
    private File getPatchFile(DexInfo dexInfo) {
        return new File(patchDir, dexInfo.getDexName());
    }

    /**
     * Missing string keys become empty and a missing strategyId becomes 0. mock is true for server
     * responses, where ".PatchesInfoImpl" is appended to the class name, and false for the cached
     * copy, which serializePatchInfo stored already suffixed: server value "com.a.b" becomes
     * "com.a.b.PatchesInfoImpl" once and stays so when read back.
     */
    private DexInfo parsePatchInfo(String response, boolean mock) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            DexInfo dexInfo = new DexInfo();

            dexInfo.fixPackageUrl = jsonObject.optString("fixPackageUrl");
            dexInfo.fileMd5 = jsonObject.optString("md5");
            dexInfo.patchesInfoClassName = mock ? jsonObject.optString("patchClassFullName") + ".PatchesInfoImpl"
                    : jsonObject.optString("patchClassFullName");
            dexInfo.targetVersionCode = jsonObject.optString("targetVersion");
            dexInfo.strategyId = jsonObject.optInt("strategyId");
            // The MD5 is used as a file and directory name, so a value that resolves outside the
            // three cache directories, such as one containing "../", is refused; any parse error
            // also yields null.
            if (!isInside(outputDir, new File(outputDir, dexInfo.fileMd5))
                    || !isInside(downloadDir, getDownloadFile(dexInfo))
                    || !isInside(patchDir, getPatchFile(dexInfo))) {
                return null;
            }
            return dexInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links first; the appended separator keeps a
     * sibling like /c/download2 from counting as inside /c/download, a path equal to the base
     * counts as inside, and an I/O error counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 加载 dex 补丁文件
     */
    private ClassLoader loadPatchClassLoader(DexInfo dexInfo, File dex) {
        log("loadPatch start " + dexInfo.fileMd5);
        BaseDexClassLoader classLoader = null;
        try {
            // From API 26 the dex is decrypted into memory only; older releases need a file, so
            // the decrypted copy in patchDir is written once and reused while it exists, with
            // optimized output in the per-MD5 directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                log("loadPatch with InMemoryDexClassLoader");
                ByteBuffer decrypted = RsaDecryptor.decryptFile(dex, null);
                // The parent is the loader of PatchListProvider, so classes the app already has
                // resolve through it before the patch dex is searched.
                classLoader = new InMemoryDexClassLoader(decrypted, PatchListProvider.class.getClassLoader());
            } else {
                File decrypted = getPatchFile(dexInfo);
                if (!decrypted.exists()) {
                    log("decrypt patch file to " + decrypted.getAbsolutePath());
                    RsaDecryptor.decryptFile(dex, decrypted);
                }
                log("loadPatch with DexClassLoader");
                classLoader = new DexClassLoader(decrypted.getAbsolutePath(), getOutputDir(dexInfo).getAbsolutePath(), null, PatchListProvider.class.getClassLoader());
            }
        } catch (Throwable throwable) {
            // Any failure, decryption included, is logged and leaves null, which applyPatch
            // reports as status 118.
            log("load patch file failed " + Log.getStackTraceString(throwable));
        }
        return classLoader;
    }

    /**
     * Writes the same keys parsePatchInfo reads, so the cached string parses back with mock false.
     */
    private String serializePatchInfo(DexInfo dexInfo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fixPackageUrl", dexInfo.fixPackageUrl);
            jsonObject.put("md5", dexInfo.fileMd5);
            jsonObject.put("patchClassFullName", dexInfo.patchesInfoClassName);
            jsonObject.put("targetVersion", dexInfo.targetVersionCode);
            jsonObject.put("strategyId", dexInfo.strategyId);
            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Status events: 115 on entry, then 117 for an MD5 mismatch, 118 when the download is missing
     * or no loader was built, 119 when the list class cannot be loaded or created, 120 for an
     * empty list and 116 for success; 117 and 119 report and return early, the others report at
     * the end.
     */
    private UpdateResult applyPatch(DexInfo dexInfo) {
        log("patchFile start : " + dexInfo.fileMd5);
        int patchResultStatus;
        UpdateResult patch = new UpdateResult();
        listener.onCancel();
        reportPatchEvent(115, dexInfo.strategyId);
        File tempDexFile = getDownloadFile(dexInfo);

        ClassLoader classLoader = null;
        // Without a downloaded file the loader stays null and the result falls into the 118
        // branch.
        if (tempDexFile.exists()) {
            String md5 = computeMd5(tempDexFile);
            if (!TextUtils.equals(md5, dexInfo.fileMd5)) {
                log("patch source not match, md5 :" + md5);
                patch.message = "md5 not match";
                listener.onResult(patch.success, "md5 not match");
                patchResultStatus = 117;
                reportPatchEvent(patchResultStatus, dexInfo.strategyId);
                return patch;
            }
            classLoader = loadPatchClassLoader(dexInfo, tempDexFile);
        }

        if (classLoader == null) {
            log("classLoader is null, return");
            patch.message = "load dex failed";
            listener.onResult(patch.success, "load dex failed");
            patchResultStatus = 118;
        } else {
            PatchListProvider patchesInfo;
            try {
                log("patch patch_info_name:" + dexInfo.getPatchesInfoClassName());
                Class<?> patchesInfoClass = classLoader.loadClass(dexInfo.getPatchesInfoClassName());
                log("patchesInfoClass:" + patchesInfoClass.getName());
                // A class that does not implement PatchListProvider throws ClassCastException
                // here, which is handled like any load failure as status 119.
                patchesInfo = (PatchListProvider) patchesInfoClass.newInstance();
                log("patchesInfo:" + patchesInfo.getPatches().size());
            } catch (Throwable throwable) {
                log("patch failed 188 " + Log.getStackTraceString(throwable));
                patch.message = "load class failed";
                listener.onResult(patch.success, "load class failed");
                patchResultStatus = 119;
                reportPatchEvent(patchResultStatus, dexInfo.strategyId);
                return patch;
            }
            List<PatchEntry> patches = patchesInfo.getPatches();

            if (patches == null || patches.isEmpty()) {
                log("patchedClasses is null");
                patch.message = "patchedClasses is null";
                listener.onResult(patch.success, "patchedClasses is null");
                patchResultStatus = 120;
            } else {
                // Each entry maps the class to patch (key) to its replacement (value); a bad entry
                // is logged and skipped, and the run still counts as success as long as the list
                // was non-empty.
                for (PatchEntry patchModel : patches) {
                    String patchedClassName = patchModel.key;
                    String patchClassName = patchModel.value;

                    if (TextUtils.isEmpty(patchedClassName) || TextUtils.isEmpty(patchClassName)) {
                        log("patchedClasses or patchClassName is empty");
                    } else {
                        log("current path:" + patchedClassName);
                        try {
                            // The patch loader asks its parent first, so this resolves to the
                            // app's own class, the one whose static field running code reads.
                            Class oldClass = classLoader.loadClass(patchedClassName.trim());
                            Field[] fields = oldClass.getDeclaredFields();
                            log("oldClass :" + oldClass + "     fields " + fields.length);
                            Field changeQuickRedirectField = null;
                            // Takes the first Invoker-typed field the class declares itself, not
                            // one inherited from a superclass.
                            for (Field f : fields) {
                                if (TextUtils.equals(f.getType().getCanonicalName(), Invoker.class.getCanonicalName())
                                        &&
                                        TextUtils.equals(f.getDeclaringClass().getCanonicalName(), oldClass.getCanonicalName()))//ChangeQuickRedirect 不可以是继承来的
                                {
                                    changeQuickRedirectField = f;
                                    break;
                                }

                            }

                            if (changeQuickRedirectField == null) {
                                log("current path:" + patchedClassName + " something wrong !! can  not find:ChangeQuickRedirect in" + patchClassName);
                                continue;
                            }

                            log("current path:" + patchedClassName + " find:ChangeQuickRedirect " + patchClassName);

                            try {
                                Class newClass = classLoader.loadClass(patchClassName);
                                Object newInstance = newClass.newInstance();
                                changeQuickRedirectField.setAccessible(true);
                                // A null target only works for a static field; the value is one
                                // fresh instance of the patch class, built with its no-argument
                                // constructor.
                                changeQuickRedirectField.set(null, newInstance);
                                log("changeQuickRedirectField set success " + patchClassName);
                            } catch (Throwable e) {
                                log("patch failed! " + Log.getStackTraceString(e));
                            }

                        } catch (ClassNotFoundException e) {
                            log("patch failed " + Log.getStackTraceString(e));
                        } catch (Throwable e) {
                            log("patch failed! " + Log.getStackTraceString(e));
                        }

                    }
                }

                log("patch finished ");
                patch.success = true;
                patch.message = "patch finished";
                listener.onResult(true, "patch finished");
                patchResultStatus = 116;
            }
        }
        reportPatchEvent(patchResultStatus, dexInfo.strategyId);
        return patch;
    }

    /**
     * Events: 101 on start, 103 when a cached descriptor exists, 104 or 105 for the cached apply,
     * 106 before the remote phase, 107 or 108 for the remote result, and 102 or 121 overall, where
     * success means either phase succeeded.
     */
    private void runLocalPatch() {
        log("start patch local");
        listener.onPause();
        reportPatchEvent(101, 0);
        // 做本地 patch
        String patchCache = PrefsHelper.getString(context, "patch_info_cache_" + provider.getBaseUrl());
        DexInfo dexInfo = null;
        boolean skip = false;
        UpdateResult cacheResult;

        if (!TextUtils.isEmpty(patchCache)) {
            log("cached patch info : " + patchCache);
            listener.onStart();
            reportPatchEvent(103, 0);
            dexInfo = parsePatchInfo(patchCache, false);
            if (dexInfo != null) {
                // On a version mismatch the descriptor and its files are removed but dexInfo stays
                // set, so the remote phase finds no download file and fetches again even for the
                // same MD5.
                if (TextUtils.equals(dexInfo.targetVersionCode, provider.getKey())) {
                    log("patch.targetVersion : " + dexInfo.targetVersionCode + " continue ");
                    cacheResult = applyPatch(dexInfo);
                    skip = cacheResult.success;
                    listener.onProgress(skip, cacheResult.message);
                    reportPatchEvent(skip ? 104 : 105, dexInfo.strategyId);
                } else {
                    log("version not matched : delete local cache");
                    PrefsHelper.remove(context, "patch_info_cache_" + provider.getBaseUrl());
                    clearPatchFiles(dexInfo);
                }
            }
        }

        listener.onResume();
        reportPatchEvent(106, 0);
        // 做远程 patch
        UpdateResult remoteResult = fetchRemotePatch(dexInfo);
        if (!skip) {
            skip = remoteResult.success;
        }
        listener.onError(remoteResult.success, remoteResult.message);
        reportPatchEvent(remoteResult.success ? 107 : 108, remoteResult.code);
        listener.onWarning(skip, remoteResult.message);
        reportPatchEvent(skip ? 102 : 121, remoteResult.code);
        // After this the pool rejects new tasks, so this instance's executor runs the patch job
        // only once.
        executor.shutdown();
    }

    /**
     * Each failure path returns an unsuccessful result with a message, and code carries the
     * strategy id once a descriptor parses. Events: 109 request, 111 request failure, 110 valid
     * descriptor, 112 download start, 113 or 114 download result.
     */
    private UpdateResult fetchRemotePatch(DexInfo cachedDexInfo) {
        String message;
        UpdateResult patch = new UpdateResult();

        String url = RequestBuilder.getUrl(provider.isEnabled());
        listener.onRetry();
        reportPatchEvent(109, 0);
        HttpRequest connection = new HttpRequest(url);
        log("start patch remote : " + url);
        connection.addParams(RequestBuilder.buildParams(context, provider), listener);
        String response = connection.execute();
        // Only HTTP 200 continues; any other code ends with "request patch info failed".
        final boolean success = connection.responseCode == HttpURLConnection.HTTP_OK;
        listener.onDebug(success, "" + connection.responseCode);

        log("patch remote url : " + connection.url);
        log("patch remote responseCode : " + connection.responseCode);
        log("patch remote response : " + response);
        if (success) {
            DexInfo dexInfo = parsePatchInfo(response, true);

            if (dexInfo == null) {
                message = "patch parse error";
            } else {
                patch.code = dexInfo.strategyId;
                // An invalid descriptor turns patching off through PatchDispatcher and wipes the
                // cached descriptor and its files, so the next start has nothing local to reapply.
                if (!dexInfo.isValid()) {
                    PatchDispatcher.setDisabled(true);
                    PrefsHelper.remove(context, "patch_info_cache_" + provider.getBaseUrl());
                    clearPatchFiles(cachedDexInfo);
                    message = "patch info is not validate";
                } else {
                    reportPatchEvent(110, dexInfo.strategyId);
                    PatchDispatcher.setDisabled(false);
                    // True only when the server MD5 equals the cached one and that file is still
                    // on disk, which means the local phase already ran applyPatch on it, so
                    // success is returned without applying again.
                    boolean skip = cachedDexInfo != null && TextUtils.equals(dexInfo.fileMd5, cachedDexInfo.fileMd5) && getDownloadFile(dexInfo).exists();
                    if (skip) {
                        patch.success = true;
                        message = "patch file already exists";
                    } else {
                        File targetFile = getDownloadFile(dexInfo);
                        log("start download patch from : " + dexInfo.fixPackageUrl);
                        listener.onFinish();
                        reportPatchEvent(112, dexInfo.strategyId);
                        HttpRequest downloadConnection = new HttpRequest(dexInfo.fixPackageUrl);
                        int responseCode = downloadConnection.downloadFile(targetFile);
                        log("downloadConnection responseCode : " + downloadConnection.responseCode);

                        if (responseCode == HttpURLConnection.HTTP_OK && targetFile.exists()) {
                            listener.onSkip(true, "");
                            reportPatchEvent(113, dexInfo.strategyId);
                            // The downloaded file stays even when the version does not match; the
                            // descriptor is cached only after a successful apply, so the next
                            // start's local phase reapplies it.
                            if (TextUtils.equals(dexInfo.targetVersionCode, provider.getKey())) {

                                UpdateResult patchResult = applyPatch(dexInfo);
                                if (patchResult.success) {
                                    PrefsHelper.putString(context, "patch_info_cache_" + provider.getBaseUrl(), serializePatchInfo(dexInfo));
                                    // 删除旧文件
                                    if (cachedDexInfo != null) {
                                        // Runs after the new descriptor is cached, deleting the
                                        // files named by the previous cached MD5.
                                        clearPatchFiles(cachedDexInfo);
                                    }
                                }
                                patchResult.code = dexInfo.strategyId;
                                return patchResult;
                            } else {
                                log("patch.targetVersion : " + dexInfo.targetVersionCode + " && provider.getVersionCode() : " + provider.getKey());
                                message = "patch version not matched";
                            }
                        } else {
                            listener.onSkip(false, "" + responseCode);
                            reportPatchEvent(114, dexInfo.strategyId);
                            message = "download patch failed";
                        }
                    }
                }
            }
        } else {
            message = "request patch info failed";
            reportPatchEvent(111, 0);
        }

        patch.message = message;
        log(message);
        return patch;
    }

    /**
     * Posted to the background task so analytics calls stay off the patch thread; events are
     * dropped until OneTrackHelper finishes its own setup.
     */
    private void reportPatchEvent(int number, int patchId) {
        BackgroundTask.getInstance().post(() -> OneTrackHelper.trackPatchEvent(number, patchId));
    }

    /**
     * Does nothing unless context, config and callback are all non-null; the application context
     * is kept rather than the one passed in, so no Activity is held.
     */
    public void init(Context cxt, PatchConfig config, PatchListener callback) {
        if (cxt == null || config == null || callback == null) {
            log("init params should not be null");
            return;
        }

        this.context = cxt.getApplicationContext();
        this.listener = callback;
        this.provider = config;

        // Patching and analytics start only where the process name equals the package name, so
        // secondary processes leave the directories and executor untouched.
        if (cxt.getPackageName().equals(getProcessName(cxt))) {
            log("start patch : " + cxt.getPackageName());
            OneTrackHelper.init(cxt, "YOUR_ONETRACK_APP_ID", config);
            String baseDir
                    = cxt.getCacheDir().getAbsoluteFile() + File.separator + "MiPatchManager";
            // All three directories live under the app cache directory, and files inside them are
            // named by MD5.
            downloadDir = ensureDir(baseDir + File.separator + "download");
            patchDir = ensureDir(baseDir + File.separator + "patch");
            outputDir = ensureDir(baseDir + File.separator + "patch_out");
            // 启动任务
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    runLocalPatch();
                }
            });
        }
    }

    /**
     * Routed through the listener, so messages logged before init sets it are discarded.
     */
    public void log(String message) {
        if (listener != null) {
            listener.logEvent("MiPatchManager", message);
        }
    }

}

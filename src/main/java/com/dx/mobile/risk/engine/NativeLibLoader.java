/*
 * Loads a named native library for the app, trying in turn the installed native-library directory,
 * the class loader's lookup, direct loading from inside an APK or ZIP, and extraction from the APK
 * or its splits into a private cache directory. loadLibrary drives these attempts, and
 * loadFromFile chooses for one file between a plain System.load and the ZIP routes.
 * resolveLibraryFile and extractLibraryFile choose which archives and entry paths extractFromZip
 * searches. The ABI used in entry paths comes from the ELF header of the running process, with the
 * build's supported ABIs as further candidates. Extracted copies are named by a hash of the
 * entry's time, CRC and size, so an unchanged entry is reused and older copies are deleted.
 */
package com.dx.mobile.risk.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dx.mobile.risk.engine.shield.com.security.shell._sre_.StringDecoder;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibLoader {

    /**
     * Tilde-separated table of encoded path formats, messages and ABI names, read through
     * StringDecoder.decode with a selector built from a fixed literal's length XOR a constant.
     * Places that must agree on one value use the same selector, for example 0xdd for the fallback
     * ABI.
     */
    private static final String encodedStrings = "SDE3ODY2MDM0MzE1MzYtNDM4NDU2Nzk0NTIxMzQxMzk5MQ==~bGli~JXMhL2xpYi9hcm02NC12OGEvbGliJXMuc28=~LnNv~RFhSaXNr~ZmFpbCB0byBleHRyYWN0IG00~YXJtZWFiaQ==~Y29udGV4dCBpcyBudWxs~bGliJXMuc28=~eDg2XzY0~ZmFpbCBsb2FkIA==~YXJtZWFiaS12N2E=~L3Byb2Mvc2VsZi9leGU=~Xw==~ZmFpbCB0byBsb2FkIHppcC1zbzog~bTI=~bTQ=~VVRGLTg=~dG1wX3Jpc2s=~IS8=~Lw==~JXNISEhIJTA4eCUwOHglMDh4~cg==~Z2V0IG1hY2hpbmUgYWJpIGVycm9yLCB0cnkgYXJt~JXMhL2xpYi8lcy9saWIlcy5zbw==~Y29kZV9jYWNoZS9saWJfcmlza18lc18lcy9saWIlc18lMDh4LnNv~eDg2~bGliL2FybTY0LXY4YS9saWIlcy5zbw==~bGliTmFtZSBpcyBub3QgdmFsaWRhdGUg~c28gZmlsZSBtaXNzaW5nOiA=~bGliLyVzL2xpYiVzLnNv~YXJtNjQtdjhh~";

    /**
     * Keeps the first LinkageError from any attempt and rethrows it only after every route has
     * failed. A file that exists is tried once, while a missing file starts a per-ABI extraction
     * loop, so the two branches never both run.
     */
    public static void loadLibrary(Context context, String libName) throws LinkageError {
        LinkageError firstError = null;

        if (context == null) {
            throw new UnsatisfiedLinkError(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x99).toString());
        } else if (libName.contains(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x12e).toString())) {
            // A library name containing the rejected substring fails at once, before any file is
            // touched.
            throw new UnsatisfiedLinkError(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x1ea).toString() + libName);
        } else {
            File nativeLibFile = new File(context.getApplicationInfo().nativeLibraryDir, String.format(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0xb2).toString(), libName));
            if (!nativeLibFile.exists()) {
                try {
                    // The cast throws ClassCastException if the loader is not a
                    // BaseDexClassLoader; the catch below swallows it and leaves the default path
                    // in place.
                    String nativeLibPath = ((BaseDexClassLoader) NativeLibLoader.class.getClassLoader()).findLibrary(libName);
                    // A path returned by the class loader is used only if it lacks the rejected
                    // substring; otherwise the default path, which does not exist, is kept.
                    if (nativeLibPath != null && !nativeLibPath.contains(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x125).toString())) {
                        nativeLibFile = new File(nativeLibPath);
                    }
                } catch (Exception ignore) {}
            }

            boolean libraryExists = nativeLibFile.exists();

            if (libraryExists) {
                int magic = 0;
                try (FileInputStream is = new FileInputStream(nativeLibFile)) {
                    byte[] buffer = new byte[4];
                    // The byte count is ignored, so a file shorter than four bytes leaves zeros in
                    // the buffer, and its magic can never match the ZIP signature.
                    is.read(buffer);
                    magic = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                } catch (Throwable ignore) {}

                // ZIP 本地文件头魔数 (PK\x03\x04). 若非 ZIP, 直接按库名加载.
                if (magic != ZipFile.LOCSIG) {
                    try {
                        // Loading by name lets the platform search its own paths; on success no
                        // further route is tried.
                        System.loadLibrary(libName);
                        return;
                    } catch (LinkageError e) {
                        // The first error of any attempt is kept and is thrown at the end if no
                        // later attempt succeeds.
                        firstError = e;
                    }
                }
            }

            if (libraryExists) {
                try {
                    // A ZIP file, or a plain file that System.loadLibrary rejected, is passed to
                    // loadFromFile with no ABI, so that method uses the preferred ABI.
                    loadFromFile(context, libName, nativeLibFile, null);
                    return;
                } catch (LinkageError e) {
                    if (firstError == null) {
                        firstError = e;
                    }
                }
            } else {
                List<String> candidates = new ArrayList<>();
                // The preferred ABI goes first, so the ABI of the running process is tried before
                // the others the build reports; addAbiCandidate removes duplicates.
                addAbiCandidate(candidates, getPreferredAbi());  // 首选 ABI
                for (String abi : getSupportedAbis()) {
                    addAbiCandidate(candidates, abi);
                }

                for (String abi : candidates) {
                    try {
                        // IOException from opening an archive lands in the catch below and skips
                        // only this ABI.
                        File libFile = resolveLibraryFile(context, libName, abi);
                        if (libFile != null && libFile.exists()) {
                            try {
                                loadFromFile(context, libName, libFile, abi);
                                return;
                            } catch (LinkageError e) {
                                if (firstError == null) {
                                    firstError = e;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An I/O failure for one ABI is logged and the next candidate is tried. A
                        // LinkageError from loading is kept if it is the first.
                        Log.e(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x76).toString(), StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0xac).toString(), e);
                    }
                }
            }

            // With no recorded error, for example when no candidate ABI had a matching entry, a
            // generic UnsatisfiedLinkError naming the library is thrown.
            throw firstError != null ? firstError : new UnsatisfiedLinkError(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x20b).toString() + libName);
        }
    }

    /**
     * Searches the base APK and then every split APK, in that order, for the ABI-specific entry,
     * extracting it under the app's data directory. Returns null when no archive holds the entry.
     */
    public static File resolveLibraryFile(Context context, String libName, String abi) throws IOException  {
        ApplicationInfo appInfo = context.getApplicationInfo();
        File dataDir = new File(appInfo.dataDir);
        List<File> apkFiles = new ArrayList<>();
        apkFiles.add(new File(appInfo.sourceDir));
        // splitSourceDirs exists only from Lollipop on and is null for apps without splits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appInfo.splitSourceDirs != null) {
            for (String splitSource : appInfo.splitSourceDirs) {
                apkFiles.add(new File(splitSource));
            }
        }

        return extractFromZip(apkFiles, String.format(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x220).toString(), abi, libName), dataDir, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x105).toString(), abi, libName);
    }

    /**
     * The caller passes either a plain shared object or an archive, and the first four bytes
     * decide which. For an archive, this method tries loading straight from inside it and then
     * falls back to extraction. Errors from System.load propagate to the caller.
     */
    public static void loadFromFile(Context context, String libName, File libFile, String selectedAbi) throws LinkageError {
        if (!libFile.exists()) {
            throw new UnsatisfiedLinkError(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x20b).toString() + libName);
        } else {
            if (TextUtils.isEmpty(selectedAbi)) {
                selectedAbi = getPreferredAbi();
            }
            int magic = 0;
            try (FileInputStream is = new FileInputStream(libFile)) {
                byte[] buffer = new byte[4];
                // Magic is set only when a full four bytes were read; a short or unreadable file
                // stays 0 and is loaded as a plain object.
                if (is.read(buffer) == 4) {
                    magic = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                }
            } catch (Throwable ignore) {
                magic = 0;
            }

            // 非 ZIP 魔数: 直接 System.load, 不走 ZIP 解压逻辑.
            if (magic != ZipFile.LOCSIG) {
                System.load(libFile.getAbsolutePath());
            } else {
                // Loading from a path inside an archive is attempted only on Marshmallow or later.
                // On older releases the code goes straight to extraction.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String zipSoPath = String.format(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x192).toString(), libFile.getAbsolutePath(), selectedAbi, libName);

                    try {
                        System.load(zipSoPath);
                        return;
                    } catch (LinkageError e) {
                        // The second in-archive path, without an ABI component, is tried only when
                        // the selected ABI differs from the one compared here. A failure there is
                        // dropped silently so that extraction can still run.
                        if (!StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x25d).toString().equals(selectedAbi)) {
                            zipSoPath = String.format(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x20).toString(), libFile.getAbsolutePath(), libName);

                            try {
                                System.load(zipSoPath);
                                return;
                            } catch (LinkageError e1) {
                            }
                        }
                    }
                }

                try {
                    File extracted = extractLibraryFile(context, libFile, libName, selectedAbi);
                    if (extracted != null) {
                        System.load(extracted.getAbsolutePath());
                        return;
                    }
                } catch (Exception ex) {
                    // I/O failures during extraction are logged, then reported as the
                    // UnsatisfiedLinkError below; a LinkageError from System.load of the extracted
                    // copy goes to the caller.
                    Log.w(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x76).toString(), StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x7f).toString(), ex);
                } catch (LinkageError ex) {
                    throw ex;
                }

                throw new UnsatisfiedLinkError(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0xe0).toString() + libName);
            }
        }
    }

    /**
     * Treats libFile itself as the archive. It first tries the ABI-specific entry, then, for every
     * ABI but one, an entry path formatted with the library name only. Returns the first extracted
     * file, or null.
     */
    public static File extractLibraryFile(Context context, File libFile, String libName, String selectedAbi) throws IOException  {
        ApplicationInfo appInfo = context.getApplicationInfo();
        File dataDir = new File(appInfo.dataDir);
        if (TextUtils.isEmpty(selectedAbi)) {
            selectedAbi = getPreferredAbi();
        }

        List<File> apkFiles = Arrays.asList(libFile);
        File zipExtracted = extractFromZip(apkFiles, String.format(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x220).toString(), selectedAbi, libName), dataDir, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x10e).toString(), selectedAbi, libName);
        if (zipExtracted != null) {
            return zipExtracted;
        } else {
            if (!StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x25d).toString().equals(selectedAbi)) {
                apkFiles = Arrays.asList(libFile);
                zipExtracted = extractFromZip(apkFiles, String.format(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x1cd).toString(), libName), dataDir, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x10e).toString(), selectedAbi, libName);
                if (zipExtracted != null) {
                    return zipExtracted;
                }
            }

            return null;
        }
    }

    /**
     * Deletes regular files in dir whose names start with the prefix built around libName and end
     * with the shared suffix, except keepFileName. Failed deletions are ignored, and a null
     * listing, such as for a missing directory, does nothing.
     */
    public static void deleteStaleLibraries(File dir, String libName, String keepFileName) throws IOException {
        String staleLibPrefix = StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x27).toString() + libName + StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0xe7).toString();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    // The keep check stops the copy that was just written from deleting itself,
                    // since it carries the same prefix and suffix.
                    if (!fileName.equals(keepFileName) && fileName.endsWith(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x4d).toString()) && fileName.startsWith(staleLibPrefix)) {
                        file.delete();
                    }
                }
            }
        }

    }

    /**
     * Never returns null. When the ELF read throws or finds an unknown machine code, the error is
     * logged and the same ABI that machine code 40 maps to is returned.
     */
    public static String getPreferredAbi() {
        String abi = null;

        try {
            // Any exception, such as an unreadable executable, is treated like an unknown machine
            // code.
            abi = readAbiFromElf();
        } catch (Exception ignore) {
        }

        if (abi == null) {
            Log.e(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x76).toString(), StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x14d).toString());
            abi = StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0xdd).toString();
        }

        return abi;
    }

    // 读取 ELF 头偏移 18 处的 e_machine 字段来识别 ABI.
    public static String readAbiFromElf() throws IOException  {
        String abi = null;
        File exeFile = new File(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0xca).toString());
        RandomAccessFile randomAccessFile = new RandomAccessFile(exeFile, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x140).toString());
        randomAccessFile.seek(18L);
        // Only the low byte of e_machine is read, which is enough to tell apart the four codes
        // below. At end of file, read returns -1, which matches no case.
        int machine = randomAccessFile.read();
        randomAccessFile.close();
        // Any other value leaves abi null, which getPreferredAbi replaces with its fallback.
        switch (machine) {
            case 3:
                abi = StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x1c0).toString();
                break;
            case 40:
                abi = StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0xdd).toString();
                break;
            case 62:
                abi = StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0xa7).toString();
                break;
            case 183:
                abi = StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x25d).toString();
        }

        return abi;
    }

    public static String[] getSupportedAbis() {
        // On Lollipop and later a non-empty SUPPORTED_ABIS wins. Older releases use CPU_ABI, plus
        // CPU_ABI2 when that is not empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS;
        } else {
            return !TextUtils.isEmpty(Build.CPU_ABI2) ? new String[]{Build.CPU_ABI, Build.CPU_ABI2} : new String[]{Build.CPU_ABI};
        }
    }

    /**
     * Replaces the alias ABI with the main ABI, then adds it if absent. Adding the main ABI also
     * appends the alias right after it, so the alias appears only once and never before the main
     * ABI. Example: main, then other, then alias gives [main, alias, other].
     */
    public static void addAbiCandidate(List<String> candidates, String abi) {
        String aliasAbi = StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x94).toString();
        if (abi.equals(aliasAbi)) {
            abi = StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0xdd).toString();
        }

        if (!candidates.contains(abi)) {
            candidates.add(abi);
            if (abi.equals(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0xdd).toString())) {
                candidates.add(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x94).toString());
            }
        }

    }

    /**
     * Returns a cached copy of the first matching entry found in apkFiles, extracting it only when
     * no copy with the same fingerprint exists. An IOException while opening an archive ends the
     * whole search.
     */
    public static File extractFromZip(List<File> apkFiles, String entryPath, File targetDir, String cacheSubDir, String abi, String libName) throws IOException {

        // 按顺序遍历 APK (主 APK + splits), 找到第一个包含目标 entry 的 ZIP.
        for (File apkFile : apkFiles) {
            ZipFile zipFile = new ZipFile(apkFile);

            try {
                ZipEntry entry = zipFile.getEntry(entryPath);
                if (entry == null) {
                    // The finally block below still closes the archive before the next one is
                    // tried.
                    continue;
                }

                // The fingerprint changes whenever the entry's modification time, CRC or
                // uncompressed size changes, and so does the hash in the cache file name.
                String fingerprint = String.format(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x12b).toString(), StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x16).toString(), entry.getTime(), entry.getCrc(), entry.getSize());

                // MurmurHash2 (seed 0x9747b28c) of the entry fingerprint
                int hash;
                try {
                    byte[] data = fingerprint.getBytes(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x10b).toString());
                    int m = 1540483477;
                    int length = data.length;
                    int h = length ^ 0x9747b28c;
                    // Worked split: a 10-byte fingerprint gives 2 full blocks from bytes 0 to 7
                    // and tail 8. Remainder 2 folds byte 9 shifted by 8, then byte 8, before the
                    // final mix.
                    int blocks = length / 4;

                    for (int i = 0; i < blocks; i++) {
                        int offset = i * 4;
                        // Each block is read as a little-endian int. The sum cannot carry between
                        // bytes because each byte sits in its own 8-bit slot.
                        int k = ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)
                                + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24)) * m;
                        h = (h * m) ^ ((k ^ k >>> 24) * m);
                    }

                    int tail = length & ~3;
                    switch (length % 4) {
                        case 1:
                            h = (h ^ (data[tail] & 0xff)) * m;
                            break;
                        case 2:
                            h ^= (data[tail + 1] & 0xff) << 8;
                            h = (h ^ (data[tail] & 0xff)) * m;
                            break;
                        case 3:
                            h ^= (data[tail + 2] & 0xff) << 16;
                            h ^= (data[tail + 1] & 0xff) << 8;
                            h = (h ^ (data[tail] & 0xff)) * m;
                    }

                    int mixed = (h ^ h >>> 13) * m;
                    hash = mixed ^ mixed >>> 15;
                } catch (UnsupportedEncodingException e) {
                    // With the charset unsupported, every entry gets the same hash, so the name no
                    // longer tracks changes to the entry.
                    hash = 666;
                }

                File cachedFile = new File(targetDir, String.format(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x1b7).toString(), cacheSubDir, abi, libName, hash));
                // An existing file with this name is returned as it stands, without checking its
                // contents.
                if (cachedFile.exists()) {
                    return cachedFile;
                }

                File parentDir = cachedFile.getParentFile();
                parentDir.mkdirs();
                // The temporary file sits in the same directory as the target, so the rename below
                // moves it only within that directory.
                File tempFile = File.createTempFile(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x130).toString(), StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/a".length() ^ 0x4d).toString(), parentDir);
                InputStream zis = zipFile.getInputStream(entry);

                try {
                    FileOutputStream fos = new FileOutputStream(tempFile);

                    try {
                        byte[] buffer = new byte[4096];

                        // read returns -1 at end of stream, which ends the copy. The 4096-byte
                        // buffer is never empty, so a 0 return does not occur.
                        for (int len = zis.read(buffer); len > 0; len = zis.read(buffer)) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        fos.close();
                    }
                } finally {
                    zis.close();
                }

                // The rename result is not checked. If it fails, the cachedFile returned below
                // does not exist, and System.load reports the error.
                tempFile.renameTo(cachedFile);

                try {
                    // Cleanup runs only after a new copy was written. A failed cleanup does not
                    // affect the returned file.
                    deleteStaleLibraries(parentDir, libName, cachedFile.getName());
                } catch (Exception ignore) {
                }

                return cachedFile;
            } finally {
                zipFile.close();
            }
        }

        // Reached when no archive in the list contains entryPath, including when the list is
        // empty.
        return null;
    }
}

/*
 * Robolectric tests of NativeLibLoader.loadLibrary's sources: the plain file in nativeLibraryDir,
 * a zip saved under that file's name, the base APK, a split APK, and a copy already cached under
 * dataDir. setUp points ApplicationInfo at fresh temporary folders and gives it a base APK without
 * the library entry. Each test therefore adds only the source it is meant to check. The working
 * library bytes come from the folder named by the engine.dir system property. The last tests check
 * the order of ABI candidates, extractFromZip's null result, and which files stale-copy deletion
 * removes.
 */
package com.dx.mobile.risk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLibLoaderTest {

    // Names as they stand, hidden, in NativeLibLoader's pool: the file looked for in nativeLibraryDir,
    // the entry looked for in an archive, the cache file, and the parts of a stale copy's name.
    private static final String LIBRARY_FILE = "bGliJXMuc28=";
    private static final String ENTRY = "bGliLyVzL2xpYiVzLnNv";
    private static final String CACHE_FILE = "Y29kZV9jYWNoZS9saWJfcmlza18lc18lcy9saWIlc18lMDh4LnNv";
    private static final String LIB = "engine";
    /**
     * Built from the same pieces as the kept name in the last test, with old in place of new, so
     * deleteStaleLibraries should see it as an earlier copy of the same library.
     */
    private static final String STALE = "bGli" + LIB + "Xw==" + "old" + "LnNv";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ApplicationInfo info;
    private File data;

    @Before
    public void setUp() throws Exception {
        info = RuntimeEnvironment.getApplication().getApplicationInfo();
        info.nativeLibraryDir = folder.newFolder("lib").getPath();
        data = folder.newFolder("data");
        info.dataDir = data.getPath();
        // A base APK holding only a one-byte classes.dex, so by default no source supplies the
        // library and a test must add one.
        info.sourceDir = zip("base.apk", null).getPath();
        // No split APKs unless a test sets them.
        info.splitSourceDirs = null;
    }

    private static byte[] engine() throws Exception {
        // Reads the loadable library from engine.dir; the tests zip these bytes to build each
        // archive source.
        return Files.readAllBytes(new File(System.getProperty("engine.dir"), LIBRARY_FILE).toPath());
    }

    private File zip(String name, byte[] entry) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // With a null entry the archive gets a dummy classes.dex instead of the library entry,
            // giving an APK the loader must pass over.
            out.putNextEntry(new ZipEntry(entry == null ? "classes.dex" : ENTRY));
            out.write(entry == null ? new byte[]{0} : entry);
        }
        return file;
    }

    @Test
    public void loadsThePlainLibraryInNativeLibraryDir() {
        // The library sits unpacked in nativeLibraryDir, so the test passes if loading succeeds,
        // with no cache file to check.
        info.nativeLibraryDir = System.getProperty("engine.dir");
        NativeLibLoader.loadLibrary(RuntimeEnvironment.getApplication(), LIB);
    }

    @Test
    public void extractsFromAZipInNativeLibraryDir() throws Exception {
        File zip = zip("lib.zip", engine());
        // The archive takes the library file's name. The loader must therefore open it as a zip
        // and extract the entry to CACHE_FILE, rather than load it directly.
        assertTrue(zip.renameTo(new File(info.nativeLibraryDir, LIBRARY_FILE)));
        NativeLibLoader.loadLibrary(RuntimeEnvironment.getApplication(), LIB);
        assertTrue(new File(data, CACHE_FILE).exists());
    }

    @Test
    public void extractsFromTheApkIntoTheCacheAndDeletesStaleCopies() throws Exception {
        info.sourceDir = zip("base.apk", engine()).getPath();
        // Created before loading; the final assert checks that extracting a fresh copy removed it.
        assertTrue(new File(data, STALE).createNewFile());
        NativeLibLoader.loadLibrary(RuntimeEnvironment.getApplication(), LIB);
        assertTrue(new File(data, CACHE_FILE).exists());
        assertFalse(new File(data, STALE).exists());
    }

    @Test
    public void extractsFromASplit() throws Exception {
        // The base APK still lacks the entry, so only the split can supply the library.
        info.splitSourceDirs = new String[]{zip("split.apk", engine()).getPath()};
        NativeLibLoader.loadLibrary(RuntimeEnvironment.getApplication(), LIB);
        assertTrue(new File(data, CACHE_FILE).exists());
    }

    @Test
    public void reusesACachedCopy() throws Exception {
        // The cache holds a working copy in advance.
        Files.write(new File(data, CACHE_FILE).toPath(), engine());
        // The APK's copy is no library: loading works only through the cached one.
        info.sourceDir = zip("base.apk", new byte[]{1, 2, 3}).getPath();
        NativeLibLoader.loadLibrary(RuntimeEnvironment.getApplication(), LIB);
    }

    @Test
    public void refusesANullContextASeparatorAndAMissingOrBrokenLibrary() throws Exception {
        // A null context is reported with UnsatisfiedLinkError, the same type as a load failure.
        assertThrows(UnsatisfiedLinkError.class, () -> NativeLibLoader.loadLibrary(null, LIB));
        assertThrows(UnsatisfiedLinkError.class,
                () -> NativeLibLoader.loadLibrary(RuntimeEnvironment.getApplication(), "a" + "Lw==" + "b"));
        // With setUp's defaults no source holds the library, so loading fails.
        assertThrows(UnsatisfiedLinkError.class,
                () -> NativeLibLoader.loadLibrary(RuntimeEnvironment.getApplication(), LIB));
        // The APK's copy is no library: its own load error comes out.
        info.sourceDir = zip("base.apk", new byte[]{1, 2, 3}).getPath();
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class,
                () -> NativeLibLoader.loadLibrary(RuntimeEnvironment.getApplication(), LIB));
        // The message names the cache path, which shows the failure came from loading the copy
        // extracted from the APK.
        assertTrue(error.getMessage(), error.getMessage().contains(CACHE_FILE));
    }

    @Test
    public void abiCandidatesFollowTheMachine40NameWithItsAlias() {
        List<String> candidates = new ArrayList<String>();
        // Added in a mixed order; the expected list puts the machine-40 name first, its alias
        // second, and the remaining candidate last.
        NativeLibLoader.addAbiCandidate(candidates, "YXJtZWFiaQ==");
        NativeLibLoader.addAbiCandidate(candidates, "eDg2");
        NativeLibLoader.addAbiCandidate(candidates, "YXJtZWFiaS12N2E=");
        assertEquals(Arrays.asList("YXJtZWFiaS12N2E=", "YXJtZWFiaQ==", "eDg2"), candidates);
        // The executable's path stands hidden, so it can't be read and the machine-40 name is taken.
        assertEquals("YXJtZWFiaS12N2E=", NativeLibLoader.getPreferredAbi());
    }

    @Test
    public void extractFromZipGivesNullWithoutTheEntryAndStaleDeletionSparesTheKept() throws Exception {
        // The base APK has only classes.dex, so the entry is absent and extractFromZip returns
        // null instead of throwing.
        assertNull(NativeLibLoader.extractFromZip(Collections.singletonList(new File(info.sourceDir)), ENTRY,
                data, "m2", "x86", LIB));
        // Same pattern as STALE but with new in the middle; passed below as the copy to keep.
        String kept = "bGli" + LIB + "Xw==" + "new" + "LnNv";
        for (String name : new String[]{STALE, kept, "other.so"}) {
            assertTrue(new File(data, name).createNewFile());
        }
        // Only STALE is deleted: the kept copy and the unrelated other.so remain, as the set
        // comparison checks.
        NativeLibLoader.deleteStaleLibraries(data, LIB, kept);
        assertEquals(new java.util.HashSet<String>(Arrays.asList(kept, "other.so")),
                new java.util.HashSet<String>(Arrays.asList(data.list())));
    }
}

/*
 * Tests of PackageUtils: replacing the two system fonts from an archive or a .ttf with backups,
 * the result codes of unzipFontFile, installFont and installPackage, the free-storage rule for
 * installs, a per-package install lock, the path check in unzip, system and Yi-platform detection
 * and the CLEANMEM broadcast. setUp points the font directory at a temporary folder holding both
 * original fonts, deletes the backups at their fixed paths and resets the singleton, so each test
 * starts from the same state. storage() sets the data directory's size in 4 KB blocks.
 */
package com.calvilor.gamecenter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.ui.DialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {
	// the system's fonts; a backup of 50 bytes or more counts as good
	private static final String EN = "the system's own Latin font, long enough for a backup";
	private static final String ZH = "the system's own Chinese font, long enough for a backup";
	private Application mApp;
	private File mDir;
	private PackageUtils mUtils;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mDir = Files.createTempDirectory("fonts").toFile();
		put("DroidSans.ttf", EN);
		put("DroidSansFallback.ttf", ZH);
		// The font files that PackageUtils writes land in the temporary directory, where
		// assertFonts reads them.
		ShadowSystemProperties.override("com.calvilor.font.dir", mDir.getPath());
		storage(102400, 25600); // 400 MB, 100 MB free
		// The backups sit at fixed paths outside the temporary directory, so they are deleted so
		// none is carried over from an earlier test.
		for (String bak : new String[] { FontUtils.EN_BAK_PATH, FontUtils.FALLBACK_BAK_PATH, FontUtils.DEFAULT_BAK_FONT_PATH }) {
			new File(bak).delete();
		}
		// Resetting the singleton makes instance build a fresh object for this test's application.
		Field instance = PackageUtils.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		mUtils = PackageUtils.instance(mApp);
	}

	@Test
	public void fontArchiveReplacesTheSystemFontsAfterBackingThemUp() throws Exception {
		mUtils.setFontData(null, zip("Hei.zip", "Hei/Hei.ttf", "hei", "Hei/DroidSansFallback.ttf", "hei zh"), 7, "hei");
		assertEquals(0, mUtils.unzipFontFile());
		// copyFontFiles(0) puts the archive's Latin and Chinese files in place after backing up
		// the originals.
		assertTrue(mUtils.copyFontFiles(0));
		assertFonts("hei", "hei zh");
		assertEquals(EN, read(FontUtils.EN_BAK_PATH));
		assertEquals(ZH, read(FontUtils.FALLBACK_BAK_PATH));
	}

	@Test
	public void unzipCodesAndWhatCopyFontFilesDoesWithThem() throws Exception {
		// -1 comes from an empty path, a missing file or no free space, and -2 from an archive
		// with no font in it.
		mUtils.setFontData(null, "", 1, "x");
		assertEquals(-1, mUtils.unzipFontFile());
		mUtils.setFontData(null, mDir + "/none.zip", 1, "x");
		assertEquals(-1, mUtils.unzipFontFile());
		mUtils.setFontData(null, zip("Hei.zip", "Hei.ttf", "hei"), 1, "x");
		storage(102400, 0);
		assertEquals(-1, mUtils.unzipFontFile());
		storage(102400, 25600);
		mUtils.setFontData(null, zip("bad.zip", "readme.txt", "no font"), 1, "x");
		assertEquals(-2, mUtils.unzipFontFile());
		// a plain .ttf is both fonts: 1 copies only the Latin one, 2 only the Chinese one
		mUtils.setFontData(null, put("Kai.ttf", "kai"), 1, "x");
		assertEquals(0, mUtils.unzipFontFile());
		assertTrue(mUtils.copyFontFiles(1));
		assertFonts("kai", ZH);
		// The Latin font is restored first, so the second copy shows that only the Chinese font
		// changes.
		put("DroidSans.ttf", EN);
		assertTrue(mUtils.copyFontFiles(2));
		assertFonts(EN, "kai");
		// the default archive with backups under 50 bytes: -100 puts f.ttf over both
		write(new File(FontUtils.EN_BAK_PATH), "short");
		write(new File(FontUtils.FALLBACK_BAK_PATH), "short");
		write(new File(mApp.getFilesDir(), "f.ttf"), "f");
		mUtils.setFontData(null, FontUtils.DEFAULT_BAK_FONT_PATH, 1, "x");
		assertEquals(-100, mUtils.unzipFontFile());
		assertTrue(mUtils.copyFontFiles(-100));
		assertFonts("f", "f");
	}

	@Test
	public void defaultArchiveWithGoodBackupsRestoresThem() throws Exception {
		// A font is put in place first, so the restore of both originals can be seen.
		mUtils.setFontData(null, put("Kai.ttf", "kai"), 1, "x");
		assertTrue(mUtils.copyFontFiles(0));
		mUtils.setFontData(null, FontUtils.DEFAULT_BAK_FONT_PATH, 2, "x");
		assertEquals(0, mUtils.unzipFontFile());
		assertTrue(mUtils.copyFontFiles(0));
		assertFonts(EN, ZH);
	}

	@Test
	public void installFontPutsTheArchivesOnlyFontOverBoth() throws Exception {
		// -1 for a null path or an archive without a font; a single .ttf goes over both fonts and
		// gives 0.
		assertEquals(-1, mUtils.installFont(null, "p", 3));
		assertEquals(-1, mUtils.installFont(zip("Bad.zip", "readme.txt", "no font"), "p", 3));
		assertEquals(0, mUtils.installFont(zip("Song.zip", "Song.ttf", "song"), "p", 3));
		assertFonts("song", "song");
	}

	@Test
	public void installPackageCodesAndTheStorageRule() throws Exception {
		assertEquals(-1, mUtils.installPackage(null, "p", 1));
		assertEquals(-1, mUtils.installPackage(mDir + "/none.apk", "p", 1));
		assertEquals(mApp.getString(R.string.apk_not_exist), ShadowToast.getTextOfLatestToast());
		String apk = put("a.apk", "apk");
		// more than the smaller of 60 MB and a tenth of internal storage must be free
		storage(102400, 10496); // 400 MB, 41 MB free
		// Worked: a tenth of 400 MB is 40 MB, below 60 MB, so 40 MB is the limit and 41 MB free
		// passes, and a VIEW of the apk starts.
		assertEquals(0, mUtils.installPackage(apk, "p", 1));
		Intent view = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(apk)), view.getData());
		assertEquals("application/vnd.android.package-archive", view.getType());
		storage(102400, 10240); // 40 MB free
		// Exactly 40 MB free is not more than the limit, so the result is -1, DialogActivity opens
		// and the storage toast shows.
		assertEquals(-1, mUtils.installPackage(apk, "p", 1));
		assertEquals(DialogActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		assertEquals(mApp.getString(R.string.install_fail_as_storage), ShadowToast.getTextOfLatestToast());
		storage(2097152, 15361); // 8 GB, 60 MB + 4 KB free
		// Worked: a tenth of 8 GB is about 819 MB, so 60 MB is the limit and 4 KB over it passes.
		assertEquals(0, mUtils.installPackage(apk, "p", 1));
	}

	@Test
	public void aPackageIsInstalledOnceAtATime() {
		// The same package is refused until endInstallGame releases it, while other packages are
		// unaffected.
		assertTrue(mUtils.startInstallGame("a"));
		assertFalse(mUtils.startInstallGame("a"));
		assertTrue(mUtils.startInstallGame("b"));
		mUtils.endInstallGame("a");
		assertTrue(mUtils.startInstallGame("a"));
	}

	@Test
	public void unzipSkipsEntriesOutsideTheTarget() throws Exception {
		// Entries come as name and content pairs: one name climbs out with ../, d/ is a directory
		// entry, and only d/a.txt inside the target is written.
		String zip = zip("t.zip", "../evil.txt", "evil", "d/", "", "d/a.txt", "a");
		PackageUtils.unzip(zip, mDir + "/out/");
		assertEquals("a", read(mDir + "/out/d/a.txt"));
		assertFalse(new File(mDir, "evil.txt").exists());
	}

	@Test
	public void systemAppAndYiPlatform() {
		assertFalse(PackageUtils.isSystemApp(mApp));
		assertFalse(PackageUtils.isYiPlatform(mApp));
		ApplicationInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo;
		info.flags |= ApplicationInfo.FLAG_SYSTEM;
		assertTrue(PackageUtils.isSystemApp(mApp));
		// XOR clears FLAG_SYSTEM and sets FLAG_UPDATED_SYSTEM_APP, which alone still counts as a
		// system app.
		info.flags ^= ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
		assertTrue(PackageUtils.isSystemApp(mApp));
		PackageInfo yi = new PackageInfo();
		yi.packageName = "com.baidu.bsf.system";
		// Installing this package name alone makes isYiPlatform true.
		shadowOf(mApp.getPackageManager()).installPackage(yi);
		assertTrue(PackageUtils.isYiPlatform(mApp));
	}

	@Test
	public void cleanCriticalAllProtectsThisApp() {
		// the Yi process manager is present (a test class stands in for it)
		mUtils.cleanCriticalAll();
		Intent clean = null;
		// Keeps the last CLEANMEM broadcast; its lockapp extra names this app so that app is
		// spared.
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
			clean = "com.baidu.sysutils.action.CLEANMEM".equals(i.getAction()) ? i : clean;
		}
		assertEquals(mApp.getPackageName(), clean.getStringExtra("lockapp"));
	}

	private static void storage(int blocks, int free) {
		// The arguments are the path, the block count, the free blocks and the available blocks,
		// with 4 KB blocks, so 102400 blocks are 400 MB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, free, free);
	}

	private void assertFonts(String en, String zh) throws Exception {
		assertEquals(en, read(mDir + "/DroidSans.ttf"));
		assertEquals(zh, read(mDir + "/DroidSansFallback.ttf"));
	}

	private String put(String name, String content) throws Exception {
		return write(new File(mDir, name), content);
	}

	/**
	 * Creates parent directories first and returns the path, so a result can go straight to
	 * setFontData.
	 */
	private static String write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/** An archive of name, content pairs. */
	private String zip(String name, String... entries) throws Exception {
		File file = new File(mDir, name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
		}
		out.close();
		return file.getPath();
	}
}

/*
 * Exercises EncryptedDatabase, and the preference and log helpers around it, in the app's cache
 * and files directories. setUp calls init with those two paths before each test, and restart locks
 * and calls init again, so each check after a restart reads what was persisted rather than what
 * was kept in memory. The tests cover the status life cycle, the counting of wrong main and
 * signature passwords, the app lock and reset, a password change that keeps preferences, the
 * signature key, and log writing with gzip compression.
 */
package com.allevel.tembanking.tlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.allevel.tembanking.tlib.EncryptedDatabase.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

// Runs against the native library tlibWrapper (src/main/cpp), which EncryptedDatabase loads.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptedDatabaseTest {

    /**
     * The same salt must go to create and to unlock; one of the failed attempts below uses the
     * right password with another salt.
     */
    private static final String SALT = "c2FsdHNhbHRzYWx0c2FsdA==\n";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // init takes the cache directory first and the files directory second; restart relies on
        // calling it again after lock.
        EncryptedDatabase.init(context.getCacheDir().getAbsolutePath(), context.getFilesDir().getAbsolutePath());
    }

    /**
     * Simulates an app restart: lock, then init from the same directories.
     */
    private void restart() {
        EncryptedDatabase.lock();
        setUp();
    }

    @Test
    public void wrongPasswordsAreCountedAndTheAppLockSurvivesARestart() {
        assertEquals(Status.DB_NOT_EXISTING, EncryptedDatabase.getStatus());
        assertTrue(EncryptedDatabase.create("1234", SALT));
        assertEquals(Status.DB_UNLOCKED, EncryptedDatabase.getStatus());
        assertTrue(EncryptedDatabase.lock());
        assertEquals(Status.DB_LOCKED, EncryptedDatabase.getStatus());

        assertFalse(EncryptedDatabase.unlock("4321", SALT));
        // The right password with a different salt also fails, so the salt is part of what is
        // checked; these two failures make the count 2.
        assertFalse(EncryptedDatabase.unlock("1234", "otherSalt"));
        assertEquals(2, EncryptedDatabase.getPwdCount());
        restart();
        // The count is still 2 after the restart, so it is persisted; the correct unlock then
        // resets it to 0.
        assertEquals(2, EncryptedDatabase.getPwdCount());
        assertTrue(EncryptedDatabase.unlock("1234", SALT));
        assertEquals(0, EncryptedDatabase.getPwdCount());

        // The APP_LOCK_APP_PIN state survives the restart and blocks unlock even with the right
        // password.
        assertTrue(EncryptedDatabase.lockApp(Status.APP_LOCK_APP_PIN, context));
        restart();
        assertEquals(Status.APP_LOCK_APP_PIN, EncryptedDatabase.getStatus());
        assertFalse(EncryptedDatabase.unlock("1234", SALT));

        // A new setup after the lock, then a reset wipes everything.
        assertTrue(EncryptedDatabase.create("5678", SALT));
        // A create made from the app-locked state leaves the database unlocked again.
        assertEquals(Status.DB_UNLOCKED, EncryptedDatabase.getStatus());
        // lockApp with DB_NOT_EXISTING is the reset: after the restart no database exists.
        assertTrue(EncryptedDatabase.lockApp(Status.DB_NOT_EXISTING, context));
        restart();
        assertEquals(Status.DB_NOT_EXISTING, EncryptedDatabase.getStatus());
    }

    @Test
    public void changedPasswordUnlocksAndKeepsPreferences() {
        EncryptedDatabase.create("1234", SALT);
        // One preference of each type is written while unlocked, so the reads at the end show that
        // all three survive the password change.
        TbPreferences.setBoolean(true, "seenSignaturePasswordScene");
        TbPreferences.setInteger(-1, "versionCode");
        TbPreferences.setString("signed", "cardReaderResult");

        // A change with a wrong old password fails and counts one wrong attempt, making the count
        // 1.
        assertFalse(EncryptedDatabase.changePwd("0000", "9999", SALT));
        assertEquals(1, EncryptedDatabase.getPwdCount());
        assertTrue(EncryptedDatabase.checkPwd("1234", SALT));
        assertTrue(EncryptedDatabase.changePwd("1234", "9999", SALT));
        restart();
        // Before the unlock, contains reports versionCode as absent, so the preferences are only
        // readable while the database is unlocked.
        assertFalse(TbPreferences.contains("versionCode"));
        assertFalse(EncryptedDatabase.unlock("1234", SALT));
        // After the change only the new password opens the database.
        assertTrue(EncryptedDatabase.unlock("9999", SALT));

        assertTrue(TbPreferences.booleanForKey("seenSignaturePasswordScene"));
        assertEquals(-1, TbPreferences.integerForKey("versionCode"));
        assertEquals("signed", TbPreferences.stringForKey("cardReaderResult"));
        // For a key never written, contains and booleanForKey give false and stringForKey gives
        // null; integerForKey on the unset AutoLogoutTime gives -1, the same value stored for
        // versionCode above.
        assertFalse(TbPreferences.contains("EntriesAreMigrated"));
        assertFalse(TbPreferences.booleanForKey("EntriesAreMigrated"));
        assertNull(TbPreferences.stringForKey("EntriesAreMigrated"));
        assertEquals(-1, TbPreferences.integerForKey("AutoLogoutTime"));
    }

    @Test
    public void signatureKeyIsProtectedBySignaturePassword() {
        EncryptedDatabase.create("1234", SALT);
        assertFalse(EncryptedDatabase.existsSignatureKey());
        // The signature key has its own password, separate from the database password "1234".
        assertTrue(EncryptedDatabase.generateSignatureKey("sign1"));
        restart();
        EncryptedDatabase.unlock("1234", SALT);
        assertTrue(EncryptedDatabase.existsSignatureKey());

        assertFalse(EncryptedDatabase.checkSignaturePwd("wrong"));
        assertFalse(EncryptedDatabase.changeSignaturePwd("wrong", "sign2"));
        // The failed check and the failed change both count, giving 2; the successful change
        // resets the count to 0.
        assertEquals(2, EncryptedDatabase.getSignPwdCount());
        assertTrue(EncryptedDatabase.changeSignaturePwd("sign1", "sign2"));
        assertEquals(0, EncryptedDatabase.getSignPwdCount());
        // After the change only the new signature password is accepted.
        assertFalse(EncryptedDatabase.checkSignaturePwd("sign1"));
        assertTrue(EncryptedDatabase.checkSignaturePwd("sign2"));

        assertTrue(EncryptedDatabase.deleteSignatureKey());
        assertFalse(EncryptedDatabase.existsSignatureKey());
    }

    @Test
    public void logIsWrittenAndGzipped() throws Exception {
        // Level 0 lets the info entry through; at level 1 the debug entry "hidden" is dropped, as
        // checked further down.
        TbLog.setLogLevel(0);
        TbLog.info("Login.onCreate", "status=DB_LOCKED");
        File log = new File(context.getFilesDir(), "logfile0.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I Login.onCreate: status=DB_LOCKED\n"));

        // The returned path is read back through GZIPInputStream to check that the decompressed
        // content ends with the logged message.
        String gz = TbLog.compressLogFile2GzipFile();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new FileInputStream(gz))) {
            byte[] buf = new byte[4096];
            // Copies until read returns -1 at the end of the gzip stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        assertTrue(out.toString("UTF-8").endsWith("status=DB_LOCKED\n"));

        TbLog.setLogLevel(1);
        TbLog.debug("Login.onCreate", "hidden");
        assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("hidden"));
        assertTrue(TbLog.deleteLogFile());
        assertFalse(log.exists());
        // The level is set through a static call, so it is put back to 0 for whatever runs next in
        // the same process.
        TbLog.setLogLevel(0);
    }
}

/*
 * Replaces, on API 16 to 18 only, the engine behind the default SecureRandom with one that reads
 * and writes /dev/urandom directly. apply checks the release, asks a fresh SecureRandom which
 * provider served it so that a repeat call adds nothing, and then puts
 * LinuxPRNGSecureRandomProvider first in the provider list. That provider maps SHA1PRNG to
 * LinuxPRNGSecureRandom. All instances of that engine share one input stream, opened on first use
 * and guarded by a single lock. Seeds are written to the device rather than kept, so they only add
 * to the kernel pool.
 */
package com.tcs.cordova.plugins.storage;

import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Fixes for the default SecureRandom of Android 4.1 to 4.3 (API 16 to 18), which may be badly
 * seeded: every later "new SecureRandom()" draws from /dev/urandom instead.
 */
public final class PRNGFixes {

    private static final int VERSION_CODE_JELLY_BEAN = 16;
    private static final int VERSION_CODE_JELLY_BEAN_MR2 = 18;

    private static final String URANDOM = "/dev/urandom";

    private PRNGFixes() {
    }

    /**
     * Installs, at the highest priority, a provider whose SecureRandom reads /dev/urandom, unless
     * the default SecureRandom already comes from it. Does nothing on other releases.
     */
    public static void apply() {
        // Both bounds are inclusive: SDK 15 and 19 return at once, while 16, 17 and 18 go on.
        if (Build.VERSION.SDK_INT < VERSION_CODE_JELLY_BEAN || Build.VERSION.SDK_INT > VERSION_CODE_JELLY_BEAN_MR2) {
            return;
        }
        // Asking a new SecureRandom for its provider makes apply idempotent: after the first
        // install the answer is LinuxPRNGSecureRandomProvider, so nothing is added again.
        if (new SecureRandom().getProvider() instanceof LinuxPRNGSecureRandomProvider) {
            return;
        }
        // Position 1 is the highest priority, so an unqualified new SecureRandom resolves SHA1PRNG
        // here before any built-in provider.
        Security.insertProviderAt(new LinuxPRNGSecureRandomProvider(), 1);
    }

    /**
     * The provider of LinuxPRNGSecureRandom as SHA1PRNG, the algorithm of "new SecureRandom()".
     */
    private static class LinuxPRNGSecureRandomProvider extends Provider {

        private static final long serialVersionUID = 1L;

        LinuxPRNGSecureRandomProvider() {
            super("LinuxPRNG", 1.0, "SecureRandom that reads " + URANDOM);
            // The value is a class name that the security framework instantiates by reflection,
            // which is why LinuxPRNGSecureRandom is public with an implicit no-argument
            // constructor.
            put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
        }
    }

    /**
     * A SecureRandom engine whose bytes come from /dev/urandom; a seed is written to it.
     */
    public static class LinuxPRNGSecureRandom extends SecureRandomSpi {

        private static final long serialVersionUID = 1L;

        private static final Object s_oLock = new Object();

        /**
         * Opened on the first read and then kept open; every instance shares it under s_oLock.
         */
        private static DataInputStream s_oUrandomIn;

        @Override
        protected void engineSetSeed(byte[] abSeed) {
            // A failed write is only logged, so setSeed never throws and generation goes on from
            // the device alone.
            try (FileOutputStream oOut = new FileOutputStream(URANDOM)) {
                oOut.write(abSeed);
            } catch (IOException e) {
                Log.w(EncryptedStorage.LOGGER_TAG, "Failed to mix seed into " + URANDOM + ": " + e);
            }
        }

        @Override
        protected void engineNextBytes(byte[] abBytes) {
            try {
                synchronized (s_oLock) {
                    if (s_oUrandomIn == null) {
                        s_oUrandomIn = new DataInputStream(new FileInputStream(URANDOM));
                    }
                    // readFully blocks until the whole array is filled or throws EOFException, an
                    // IOException that becomes a SecurityException below; a zero-length array
                    // reads nothing.
                    s_oUrandomIn.readFully(abBytes);
                }
            } catch (IOException e) {
                throw new SecurityException("Failed to read " + URANDOM, e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int iNumBytes) {
            byte[] abSeed = new byte[iNumBytes];
            // Seeds come from the same shared stream as ordinary output; a negative iNumBytes
            // fails at the array allocation.
            engineNextBytes(abSeed);
            return (abSeed);
        }
    }
}

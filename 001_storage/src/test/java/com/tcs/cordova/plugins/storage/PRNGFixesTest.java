/*
 * Checks that PRNGFixes.apply leaves the providers untouched at the SDK level the test starts
 * with. It then forces SDK_INT to 18 and checks that two calls add exactly one provider, that this
 * provider serves a new SecureRandom, and that it fills a buffer.
 */
package com.tcs.cordova.plugins.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PRNGFixesTest {

    @Test
    public void aNewSecureRandomReadsUrandomOnApi18AloneAndTheFixInstallsOnce() {
        Provider[] before = Security.getProviders();
        PRNGFixes.apply();
        assertEquals(Arrays.asList(before), Arrays.asList(Security.getProviders()));

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is final, so it is changed by reflection and restored in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            PRNGFixes.apply();
            PRNGFixes.apply();
            assertEquals(before.length + 1, Security.getProviders().length);
            SecureRandom random = new SecureRandom();
            assertEquals(Security.getProviders()[0], random.getProvider());
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            // Thirty-two zero bytes from a working source are so unlikely that this check fails
            // only if nothing was read.
            assertNotEquals(Arrays.toString(new byte[32]), Arrays.toString(bytes));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            // The inserted provider stands first, so removing index 0 undoes the install for later
            // tests in the same JVM.
            Security.removeProvider(Security.getProviders()[0].getName());
        }
    }
}

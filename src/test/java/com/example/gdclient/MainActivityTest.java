/*
 * Tests MainActivity under Robolectric: its "flutter_web" channel, plugin registration, DES
 * decryption, the signature hash and the pinned-key server check. start() runs the launcher's
 * lifecycle up to the signature check's exit, and the tests then act as the Dart side by sending
 * calls through the activity's messenger. Answers counts replies, so answeredPluginChannels tells
 * how many plugin channels have a handler.
 */
package com.example.gdclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.Permission;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The channel names the three generated plugins bind, one per plugin.
     */
    private static final String[] PLUGIN_CHANNELS = {
            "plugins.flutter.io/shared_preferences", "plugins.flutter.io/url_launcher", "com.tekartik.sqflite"};

    // Starts MainActivity as the launcher does. Robolectric gives the package no signature, so the
    // signature check finishes it and calls System.exit(0), which is kept from ending the JVM here.
    private static MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The current manager is restored in the finally block, so the exit hook never outlives
        // this call.
        SecurityManager jvm = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                // Only exit is refused; because super is not called, every other permission the
                // setup needs passes.
                if (permission.getName().startsWith("exitVM")) {
                    throw new SecurityException(permission.getName());
                }
            }
        });
        try {
            // assertThrows both proves the exit was reached and swallows it; a setup that ends
            // without exiting fails here.
            assertThrows(SecurityException.class, controller::setup);
        } finally {
            System.setSecurityManager(jvm);
        }
        // The activity is returned as it stood when exit was thrown, with its lifecycle cut short
        // there.
        return controller.get();
    }

    private static BinaryMessenger messenger(MainActivity activity) {
        return activity.registrarFor("test").messenger();
    }

    // The Dart side's end of calls: it counts the answers.
    private static class Answers implements MethodChannel.Result {
        /**
         * Raised by success and notImplemented alike, so it counts handled calls whatever the
         * plugin does with the method.
         */
        int count;

        @Override
        public void success(Object result) {
            count++;
        }

        @Override
        public void notImplemented() {
            count++;
        }
    }

    /**
     * A channel without a handler gives no answer, so the count is 3 with all plugins bound and 0
     * after their handlers are cleared.
     */
    private static int answeredPluginChannels(BinaryMessenger messenger) {
        Answers answers = new Answers();
        for (String channel : PLUGIN_CHANNELS) {
            messenger.send(channel, new MethodCall("getAll", null), answers);
        }
        return answers.count;
    }

    @Test
    public void startRegistersChannelsThenTheSignatureCheckEndsIt() {
        MainActivity activity = start();

        // send returns true only if a handler listens on "flutter_web", so this proves the channel
        // was bound before the exit.
        assertTrue(messenger(activity).send("flutter_web", new MethodCall("none", Map.of()), new Answers()));
        assertEquals(3, answeredPluginChannels(messenger(activity)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webOpensWebActivityWithUrlAndTitle() {
        MainActivity activity = start();

        messenger(activity).send("flutter_web",
                new MethodCall("web", Map.of("linkUrl", "https://example.com/", "title", "标题")), new Answers());

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.com/", intent.getStringExtra("url"));
        assertEquals("标题", intent.getStringExtra("title"));
    }

    @Test
    public void enterRegistersTheGeneratedPlugins() {
        MainActivity activity = start();
        BinaryMessenger messenger = messenger(activity);
        for (String channel : PLUGIN_CHANNELS) {
            // Clearing each handler makes the count 0, so any answer afterwards comes from the
            // registration that "enter" triggers.
            new MethodChannel(messenger, channel).setMethodCallHandler(null);
        }
        assertEquals(0, answeredPluginChannels(messenger));

        messenger.send("flutter_web", new MethodCall("enter", Map.of()), new Answers());

        assertEquals(3, answeredPluginChannels(messenger));
    }

    @Test
    public void desDecryptsUnderItsKeyAndGivesTheMessageBackUnderAnother() throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("testkey1".getBytes("UTF-8"))));
        String message = Base64.getEncoder().encodeToString(cipher.doFinal("hidden text".getBytes("UTF-8")));

        assertEquals("hidden text", DesUtil.decrypt(message, "testkey1"));
        // Under a wrong key decrypt hands back its Base64 input unchanged rather than throwing.
        assertEquals(message, DesUtil.decrypt(message, "otherkey"));
    }

    @Test
    public void signatureHashIsTheMd5HexOfTheFirstSignature() {
        // Two one-byte signatures are put on the package so the check shows only the first, the
        // byte 0, is hashed; the expected value is the MD5 of that single byte in lowercase hex.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.example.gdclient").signatures =
                new Signature[]{new Signature(new byte[]{0}), new Signature(new byte[]{1})};

        assertEquals("93b885adfe0da089cdf634904fd59f71",
                SignatureVerifier.getAppSignatureHash(RuntimeEnvironment.getApplication()));
    }

    private static X509Certificate[] chain(String name) throws Exception {
        return new X509Certificate[]{(X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(MainActivityTest.class.getResourceAsStream("/certs/" + name))};
    }

    @Test
    public void serverIsTrustedOnlyWithATrustedChainHoldingThePinnedKey() throws Exception {
        // Built without setup, so no lifecycle and no signature check run; only the trust check is
        // used.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        assertThrows(IllegalArgumentException.class, () -> activity.checkServerTrusted(null, "RSA"));
        assertThrows(IllegalArgumentException.class, () -> activity.checkServerTrusted(new X509Certificate[0], "RSA"));
        // Even for the pinned certificate an auth type other than RSA is refused, and with RSA it
        // is still refused while the default trust store is in use.
        assertThrows(CertificateException.class, () -> activity.checkServerTrusted(chain("pinned.pem"), "ECDHE_ECDSA"));
        assertThrows(CertificateException.class, () -> activity.checkServerTrusted(chain("pinned.pem"), "RSA"));

        // Points the default JSSE trust store at the test CA store; the finally clears these so
        // other tests see the platform default.
        System.setProperty("javax.net.ssl.trustStore", MainActivityTest.class.getResource("/certs/ca.p12").getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            activity.checkServerTrusted(chain("pinned.pem"), "RSA");
            // The other certificate gets past the trust store to the key comparison, as its
            // message shows, and fails there.
            CertificateException other = assertThrows(CertificateException.class,
                    () -> activity.checkServerTrusted(chain("other.pem"), "RSA"));
            assertTrue(other.getMessage().startsWith("checkServerTrusted: Expected public key"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStoreType");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}

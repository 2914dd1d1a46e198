/*
 * Checks inside the hosted framework that the activator ran and that its trust engine is the
 * registered TrustEngine. It then tests how that engine picks a trust anchor from chains built
 * with the JDK's keytool. The chains use a root, a self-signed signer, and the signer's
 * certificate reissued by the root.
 */
package com.quaterio.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quaterio.update.example.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.osgi.service.security.TrustEngine;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class ActivatorTest extends HostTestBase {

	@Test
	void frameworkStartsActivatorWhichRegistersTrustEngine() throws Exception {
		assertNotNull(Activator.getDefault());
		assertEquals(Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
		// Host.service waits for the registration, so the lookup does not race the activator.
		assertInstanceOf(KPITTrustEngine.class, Host.service(TrustEngine.class));
	}

	@Test
	void trustEngineTrustsOnlyChainsSignedUpToARootThatNamesKpit() throws Exception {
		TrustEngine engine = Host.service(TrustEngine.class);
		// Reserves a unique name, then deletes the empty file, so that keytool creates a new store
		// there instead of reading an empty file as a key store.
		File store = File.createTempFile("trust", ".p12", new File("target"));
		store.delete();
		keytool(store, "-genkeypair", "-alias", "kpit", "-dname", "CN=KPIT Root CA, O=Example", "-keyalg", "RSA");
		keytool(store, "-genkeypair", "-alias", "signer", "-dname", "CN=Signer, O=Example", "-keyalg", "RSA");
		// The signer's request, issued by the root, gives a certificate the root really signed;
		// the store's own signer entry stays self-signed.
		keytool(store, "-certreq", "-alias", "signer", "-file", store + ".csr");
		keytool(store, "-gencert", "-alias", "kpit", "-infile", store + ".csr", "-outfile", store + ".cer");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		Certificate kpit = keyStore.getCertificate("kpit");
		Certificate selfSigned = keyStore.getCertificate("signer");
		Certificate signed;
		try (InputStream in = new FileInputStream(store + ".cer")) {
			signed = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}

		// Only a chain in which the root signed the preceding certificate returns the root as
		// anchor.
		assertEquals(kpit, engine.findTrustAnchor(new Certificate[] { signed, kpit }));
		// a chain that only appends the root, which never signed the certificate before it
		assertNull(engine.findTrustAnchor(new Certificate[] { selfSigned, kpit }));
		// Putting the root first also gives no anchor, and so does an empty chain.
		assertNull(engine.findTrustAnchor(new Certificate[] { kpit, selfSigned }));
		assertNull(engine.findTrustAnchor(new Certificate[0]));
	}

	/** Runs the JDK's keytool on the PKCS12 key store STORE. */
	private static void keytool(File store, String... arguments) throws Exception {
		// Uses the keytool of the running JDK.
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
		command.addAll(Arrays.asList(arguments));
		command.addAll(List.of("-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit",
				"-keypass", "changeit"));
		// Every keytool run must exit with 0, so a failing step fails the test where it happens.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}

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

import org.eclipse.osgi.service.security.TrustEngine;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class ActivatorTest extends HostTestBase {

	@Test
	void frameworkStartsActivatorWhichRegistersTrustEngine() throws Exception {
		assertNotNull(Activator.getDefault());
		assertEquals(Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
		assertInstanceOf(KPITTrustEngine.class, Host.service(TrustEngine.class));
	}

	@Test
	void trustEngineTrustsOnlyChainsWhoseRootNamesKpit() throws Exception {
		TrustEngine engine = Host.service(TrustEngine.class);
		Certificate kpit = certificate("CN=KPIT Root CA, O=Example");
		Certificate other = certificate("CN=Other Root CA, O=Example");

		assertEquals(kpit, engine.findTrustAnchor(new Certificate[] { other, kpit }));
		assertNull(engine.findTrustAnchor(new Certificate[] { kpit, other }));
		assertNull(engine.findTrustAnchor(new Certificate[0]));
	}

	/** A self-signed certificate made by the JDK's keytool. */
	private static Certificate certificate(String subject) throws Exception {
		File store = File.createTempFile("trust", ".p12", new File("target"));
		store.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "root", "-keyalg", "RSA", "-dname", subject, "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		return keyStore.getCertificate("root");
	}
}

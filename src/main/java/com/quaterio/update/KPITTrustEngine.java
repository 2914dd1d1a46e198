/*
 * Decides trust for an Equinox signed-content certificate chain, and only findTrustAnchor does
 * real work. It accepts a non-empty chain only when each certificate verifies against the public
 * key of the one after it and the last certificate's subject name contains "kpit" in any letter
 * case. In that case the last certificate is returned as the anchor; every other outcome,
 * including an empty chain, gives null.
 */
package com.quaterio.update;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.eclipse.osgi.service.security.TrustEngine;

public class KPITTrustEngine extends TrustEngine {

	@Override
	public String[] getAliases() throws IOException, GeneralSecurityException {
		return null;
	}

	@Override
	public Certificate findTrustAnchor(Certificate[] chain) throws IOException {

		if (chain.length > 0) {

			// The last entry is taken as the root, and a one-element chain skips the signature
			// loop and is judged by its subject name alone.
			X509Certificate cert = (X509Certificate) chain[chain.length - 1];

			// every certificate must be signed by the next one, up to the root
			for (int i = 0; i < chain.length - 1; i++) {
				try {
					chain[i].verify(chain[i + 1].getPublicKey());
				} catch (GeneralSecurityException e) {
					// The first signature that fails to verify rejects the whole chain without
					// checking the rest.
					return null;
				}
			}

			// The subject name is lower-cased before matching, so any capitalisation of the
			// substring is accepted.
			if (cert.getSubjectDN().getName().toLowerCase().contains("kpit")) {
				return cert;
			} 
			else {
				return null;
			}

		} 
		else {
			return null;
		}
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	protected void doRemoveTrustAnchor(String alias) throws IOException,
			GeneralSecurityException {
	}

	@Override
	protected String doAddTrustAnchor(Certificate anchor, String alias)
			throws IOException, GeneralSecurityException {
		return null;
	}

	@Override
	public Certificate getTrustAnchor(String alias) throws IOException,
			GeneralSecurityException {
		return null;
	}

	@Override
	protected void doRemoveTrustAnchor(Certificate anchor) throws IOException,
			GeneralSecurityException {
	}

}

/*
 * Single photo model fixed to the signaturephoto key and its derived keys.
 */
package com.velvivex.itofoo.eventparse;

public class SignatureModel extends SinglePhotoModel {

	public SignatureModel() {
		super("signaturephoto");
	}
}

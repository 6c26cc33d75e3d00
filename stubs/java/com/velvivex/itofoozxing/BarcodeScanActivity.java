/*
 * Stand-in for com.velvivex.itofoozxing.BarcodeScanActivity, the camera barcode/QR scanner module
 * (a separate zxing-based module whose sources are not part of this project). It opens no camera
 * and decodes nothing: it finishes at once with RESULT_CANCELED, unless the starting intent carries
 * the extra EXTRA_SCANNED_TEXT ("scanned_text"), e.g. set by a test; then it finishes with RESULT_OK
 * and that text in the extra "result", where the project's callers read the scanned code.
 */
package com.velvivex.itofoozxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BarcodeScanActivity extends Activity {

	/** Extra of the starting intent holding the text to hand back as if it had been scanned. */
	public static final String EXTRA_SCANNED_TEXT = "scanned_text";
	/** Extra of the result intent holding the scanned text. */
	public static final String EXTRA_RESULT = "result";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = getIntent() != null ? getIntent().getStringExtra(EXTRA_SCANNED_TEXT) : null;
		if (text != null) {
			Intent data = new Intent();
			data.putExtra(EXTRA_RESULT, text);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}

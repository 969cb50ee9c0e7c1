/*
 * Stand-in for the device's media scanner, under Robolectric, where no media provider answers.
 * Android converts the camera's file:// output for an app that targets an older SDK by scanning
 * the file into the media provider; this one hands the file's own Uri back, so the intent keeps
 * its file:// Uri.
 */
package com.quaderia.kwote.stubs;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;

@Implements(MediaStore.class)
public class ShadowMediaScanner extends ShadowMediaStore {
	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file) {
		// The resolver is unused and nothing is inserted into any media provider, unlike Android's
		// scan.
		return Uri.fromFile(file);
	}
}

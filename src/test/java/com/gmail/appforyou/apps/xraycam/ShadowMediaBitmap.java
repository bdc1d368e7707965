/*
 * Host fix for Robolectric: its own MediaStore.Images.Media.getBitmap answers a blank 100x100 bitmap
 * for any URI, so the viewer could never show a photo or miss a file. This one reads the URI's stream
 * and decodes it, as Android does (a missing file throws FileNotFoundException). Registered in
 * robolectric.properties.
 */
package com.gmail.appforyou.apps.xraycam;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class ShadowMediaBitmap {
	@Implementation
	protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
		// try-with-resources closes the stream even when decoding throws; a URI that cannot be
		// opened throws before any decoding.
		try (InputStream input = resolver.openInputStream(uri)) {
			// decodeStream returns null, not an exception, for data it cannot decode, so an
			// unreadable file reaches the caller as a null bitmap.
			return BitmapFactory.decodeStream(input);
		}
	}
}

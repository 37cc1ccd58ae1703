// Stand-in for the Mapbox Android SDK 5.x IconFactory.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public class IconFactory {
	private static final IconFactory	instance	= new IconFactory();

	public static IconFactory getInstance(Context context) {
		return instance;
	}

	public Icon fromResource(int resourceId) {
		// Keeps only the id and loads no bitmap, unlike Mapbox, which draws the resource into the
		// icon's bitmap.
		return new Icon(resourceId, null);
	}

	public Icon fromBitmap(Bitmap bitmap) {
		return new Icon(0, bitmap);
	}
}

package com.meltetor.hott.viewer2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric as Android's launcher does and writes a picture of each of the four pages to
 * target/page0.png .. page3.png. With -Dsimulation=true the sample stubs/HottSimulation.csv is placed as external
 * storage's HottSimulation.csv, the simulation preference is on and the start item is pressed first.
 * The phone's state: external storage mounted (Robolectric's default is "removed"), Bluetooth off (Robolectric's default).
 * Not a test: run it with mvn test -Dtest=Launcher [-Dsimulation=true].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	@Test
	public void start() throws Exception {
		boolean simulation = Boolean.getBoolean("simulation");
		HottDataViewer viewer = (simulation ? AndroidHost.startSimulation() : AndroidHost.startViewer()).get();
		run(simulation ? 3000 : 0);
		ViewPager pager = viewer.findViewById(R.id.pager);
		View root = viewer.getWindow().getDecorView();
		for (int page = 0; page < 4; page++) {
			// as a user swipes to a page and looks at it while the simulation runs on
			pager.setCurrentItem(page, false);
			run(simulation ? 1000 : 0);
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
			Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/page" + page + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	private static void run(int millis) throws InterruptedException {
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < millis / 100; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}
}

/*
 * Runs the whole app once in Robolectric against a local HTTP server that serves files from
 * stubs/data, then reports what the board shows. The server gets a free port, and both the app
 * server URL and the metric URL system properties point at it before MainActivity is built. The
 * loop then advances the main looper in steps while giving background threads real time, and runs
 * any services the app started as DownloadImages. Afterwards the board's cell labels, cat tip and
 * button text are printed, and the window is drawn into target/board.png with native graphics.
 */
package com.calvilor.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brinonix.sjztk.DownloadImages;
import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start here: its host is Robolectric and its servers are the stand-in in stubs/.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; the base URL is built from the port actually
		// bound.
		int port = server.Server.start(new File("stubs/data"), 0).getAddress().getPort();
		String host = "http://127.0.0.1:" + port + "/";
		ShadowSystemProperties.override("com.calvilor.gamecenter.url", host);
		// Metric reports go to UBC.php on the same server, so no request leaves the machine.
		ShadowSystemProperties.override("com.baidu.yi.sdk.ubc.url", host + "UBC.php");

		MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the background checks run 4 s after the start and the cat speaks from 2 s to 7 s
		for (int i = 0; i < 24; i++) {
			// 24 rounds of 250 ms advance the looper 6 s, which is past the 4 s background checks
			// and inside the cat's 2 s to 7 s window.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			// The real sleep lets server and network threads answer, since idling the looper does
			// not advance their clocks.
			Thread.sleep(100);
			// Started services run only when this is called, so it is done every round to pick up
			// services started during that step.
			runStartedServices();
		}

		GridView grid = (GridView) board.findViewById(R.id.board_grid);
		System.out.println("Board:");
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			System.out.println("  cell " + i + ": "
					+ ((TextView) cell.findViewById(R.id.board_icon_label)).getText()
					+ (cell.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
		TextView tips = (TextView) board.findViewById(R.id.board_cat_tips);
		System.out.println("  cat says: " + tips.getText());
		System.out.println("  button: " + ((TextView) board.findViewById(R.id.board_more)).getText());

		View screen = board.getWindow().getDecorView();
		// With the qualifiers 360dp by 640dp at xhdpi (2x), the decor view and the bitmap are 720
		// by 1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/board.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	/** The host's part: services the app started are created and run. */
	private static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		// Drains every queued start intent until none is left.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			// Each intent is run as a DownloadImages service, whatever component the intent names,
			// with flags 0 and start id 1.
			Robolectric.buildService(DownloadImages.class, intent).create().startCommand(0, 1);
		}
	}
}

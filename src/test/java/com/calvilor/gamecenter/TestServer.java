package com.calvilor.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.Server;

/**
 * The stand-in server (stubs/server) on a free loopback port with a fresh data folder; the app's
 * server settings point at it.
 */
public class TestServer {
	public final File data;
	public final String url;

	public TestServer() throws IOException {
		data = Files.createTempDirectory("server").toFile();
		HttpServer server = Server.start(data, 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		ShadowSystemProperties.override("com.calvilor.gamecenter.url", url);
		ShadowSystemProperties.override("com.baidu.yi.sdk.ubc.url", url + "UBC.php");
	}

	/** Writes a file that the server serves, e.g. "131.json" for requests of type 131. */
	public File put(String name, String content) throws IOException {
		return put(name, content.getBytes("UTF-8"));
	}

	public File put(String name, byte[] content) throws IOException {
		File file = new File(data, name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	/** Runs the main looper until done holds; fails after 10 s. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

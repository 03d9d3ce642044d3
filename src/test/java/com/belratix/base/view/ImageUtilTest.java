/*
 * Checks how S8ImageView handles an image URL under the local server's thumbs path. If a bundled
 * drawable's resource name matches the file name, it shows that drawable at once. Otherwise it
 * downloads the file asynchronously, shows it, and stores it in ImageUtil's file cache. Both
 * results are compared pixel for pixel with the source bitmap.
 */
package com.belratix.base.view;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.belratix.app.R;
import com.belratix.dolphin.model.GameContext;
import com.belratix.host.server.GameServer;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {
	@Test
	public void placesABundledDrawableByNameAndOtherwiseTheDownloadedImage() throws Exception {
		GameServer server = GameServer.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			// The URLs below carry v=1020, the same value as contentCdnVersion.
			GameContext.instance().contentCdnVersion = "1020";
			// The image directory is derived from the API URL by swapping the api.php file name,
			// so both point at the same local server.
			String thumbs = server.apiUrl().replace("api.php", "img/thumbs/");

			S8ImageView bundled = new S8ImageView(context);
			bundled.setImageUrl(thumbs + "thumbnail_backgr.png?v=1020");
			Bitmap resource = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_backgr);
			assertTrue(((BitmapDrawable) bundled.getDrawable()).getBitmap().sameAs(resource));

			// an "item" name that no drawable has is downloaded (and kept in the cache)
			String url = thumbs + "item_cells_hat.png?v=1020";
			S8ImageView downloaded = new S8ImageView(context);
			downloaded.setImageUrl(url);
			// Nothing is shown right after setImageUrl, which shows the image is not bundled and
			// arrives later.
			assertNull(downloaded.getDrawable());
			// Polls for up to ten seconds and idles the Robolectric main looper each pass, so work
			// posted to the main thread can run.
			long deadline = System.currentTimeMillis() + 10000;
			while (downloaded.getDrawable() == null && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The same URL is fetched directly to get the bitmap the server serves, which is the
			// expected value.
			InputStream in = new URL(url).openStream();
			Bitmap served = BitmapFactory.decodeStream(in);
			in.close();
			assertTrue(((BitmapDrawable) downloaded.getDrawable()).getBitmap().sameAs(served));
			// The cache file is looked up by the full URL, query string included.
			assertTrue(ImageUtil.getFileForFullUrl(url).exists());
		} finally {
			server.stop();
		}
	}
}

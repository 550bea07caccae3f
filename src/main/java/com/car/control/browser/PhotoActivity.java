/*
 * Builds the photo list once in onCreate, from the URLs of a JSON array or from the photo files of
 * a sorted directory listing. It shows one photo at a time and keeps the two neighbours ready for
 * swiping. showPhotoAt sets the index and trims the cache to three paths. loadPhoto returns a
 * cached bitmap or queues a decode on one background thread, and the result is posted back to the
 * main thread as the current, previous or next image. Remote photos are downloaded to a temporary
 * file before they are decoded.
 */
package com.car.control.browser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.car.common.media.MediaType;
import com.car.control.BaseActivity;

import org.json.JSONArray;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Photo viewer: the photos of a directory (extras key_photo_path, key_photo_current = file name)
 * or of a remote list (key_remote, key_json_string, key_photo_current = url); swipe to the next
 * or previous one, double tap to zoom.
 */
public class PhotoActivity extends BaseActivity {
	private static final String TAG = "PhotoActivity";

	private ImageViewTouchBase imageView;
	/**
	 * Paths or URLs in display order; currentIndex indexes this list.
	 */
	private final List<String> photos = new ArrayList<String>();
	/**
	 * Decoded bitmaps keyed by path, holding at most the shown photo and its neighbours; read and
	 * written only on the main thread, since decode results arrive through handler.
	 */
	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	/**
	 * Paths whose decode is queued or running, so a path is queued at most once at a time.
	 */
	private final Set<String> loading = new HashSet<String>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler();
	private boolean remote;
	private int currentIndex;
	private int maxPixels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = new ImageViewTouchBase(this);
		imageView.setBackgroundColor(Color.BLACK);
		setContentView(imageView);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Pixel budget for decoding is one screen; for example, 1080 x 1920 gives 2,073,600, and
		// larger photos are sampled down below it.
		maxPixels = dm.widthPixels * dm.heightPixels;

		remote = getIntent().getBooleanExtra("key_remote", false);
		String current = getIntent().getStringExtra("key_photo_current");
		try {
			if (remote) {
				JSONArray list = new JSONArray(getIntent().getStringExtra("key_json_string"));
				for (int i = 0; i < list.length(); i++) {
					photos.add(list.getJSONObject(i).getString("url"));
				}
			} else {
				String dir = getIntent().getStringExtra("key_photo_path");
				String[] names = new File(dir).list();
				if (names != null) {
					Arrays.sort(names);
					for (String name : names) {
						if (MediaType.getFileType(name) == MediaType.PHOTO) {
							photos.add(dir + "/" + name);
						}
					}
				}
				// The local extra holds only a file name, so it is turned into the full path form
				// the list uses.
				current = dir + "/" + current;
			}
		} catch (Exception e) {
			Log.w(TAG, "bad photo list", e);
		}
		// If the list is empty or could not be read, the activity closes instead of showing an
		// empty viewer.
		if (photos.isEmpty()) {
			finish();
			return;
		}

		final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (imageView.getScale() == 1f) {
					imageView.animateZoomIn(2f, 500f);
				} else {
					imageView.animateZoomOut(1f, 500f);
				}
				return true;
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returns false so the image view still gets the touch for its own dragging and
				// swiping.
				return false;
			}
		});
		imageView.setOnBitmapMoveListener(new ImageViewTouchBase.OnBitmapMoveListener() {
			@Override
			public void onNextImage(ImageViewTouchBase view) {
				showPhotoAt(currentIndex + 1);
			}

			@Override
			public void onPreviousImage(ImageViewTouchBase view) {
				showPhotoAt(currentIndex - 1);
			}
		});
		// indexOf gives -1 when the current item is not in the list, which falls back to the first
		// photo.
		showPhotoAt(Math.max(0, photos.indexOf(current)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		worker.shutdownNow();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showPhotoAt(int index) {
		// Swiping past either end does nothing.
		if (index < 0 || index >= photos.size()) {
			return;
		}
		currentIndex = index;
		setActionBarMidtitleAndUpIndicator(this, (index + 1) + "/" + photos.size());
		// keep only the shown photo and its neighbours
		bitmaps.keySet().retainAll(photos.subList(Math.max(0, index - 1), Math.min(photos.size(), index + 2)));
		// While a decode is pending this is null; the posted result fills the slot later.
		imageView.setImageBitmapResetBase(loadPhoto(index), true);
		imageView.setPrevImageBitmap(index > 0 ? loadPhoto(index - 1) : null);
		imageView.setNextImageBitmap(index + 1 < photos.size() ? loadPhoto(index + 1) : null);
		imageView.invalidate();
	}

	private Bitmap loadPhoto(final int index) {
		final String path = photos.get(index);
		Bitmap bitmap = bitmaps.get(path);
		if (bitmap == null && loading.add(path)) {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap decoded = decode(path);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Cleared first so that a photo which failed or was discarded can be
							// queued again on a later visit.
							loading.remove(path);
							// The user may have swiped on while decoding ran; a photo that is no
							// longer beside the shown one is not cached or shown.
							if (decoded == null || Math.abs(index - currentIndex) > 1) {
								return;
							}
							bitmaps.put(path, decoded);
							if (index == currentIndex) {
								imageView.setImageBitmapResetBase(decoded, true);
							} else if (index < currentIndex) {
								imageView.setPrevImageBitmap(decoded);
							} else {
								imageView.setNextImageBitmap(decoded);
							}
							imageView.invalidate();
						}
					});
				}
			});
		}
		return bitmap;
	}

	private Bitmap decode(String path) {
		if (!remote) {
			// A side bound of -1 leaves only the pixel budget.
			return ThumbnailDecoder.decode(-1, maxPixels, path);
		}
		try {
			InputStream in = new URL(path).openStream();
			// The stream is copied to a cache file because the decoder reads from a path; the file
			// is deleted after decoding, whether or not it succeeds.
			File file = File.createTempFile("photo", null, getCacheDir());
			try {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return ThumbnailDecoder.decode(-1, maxPixels, file.getPath());
			} finally {
				in.close();
				file.delete();
			}
		} catch (Exception e) {
			Log.w(TAG, "download failed: " + path, e);
			return null;
		}
	}
}

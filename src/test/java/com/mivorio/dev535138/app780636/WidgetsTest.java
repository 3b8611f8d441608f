/*
 * Robolectric tests for the app's custom views and its Glide setup. The first test sets up a real
 * Activity with a FrameLayout as its content. It then works through the widgets one after another,
 * calling the framework hooks each one reacts to (through ReflectionHelpers where those hooks are
 * protected or private) and checking the result. RecordingCanvas stands in for a
 * hardware-accelerated canvas: it captures drawRect calls and reports fixed bitmap limits. The
 * second test clears Glide's static singleton so that Glide.get must build a new instance, then
 * reads that instance's decode format.
 */
package com.mivorio.dev535138.app780636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The widgets and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/** Records the rectangles drawn on it, and reports itself hardware-accelerated with set limits. */
	static class RecordingCanvas extends Canvas {
		final List<Rect> rects = new ArrayList<>();

		RecordingCanvas() {
			// The 100 by 200 size matches the layout(0, 0, 100, 200) the scrim layouts get below.
			super(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawRect(Rect r, Paint paint) {
			// Stores a copy, so a Rect object the caller reuses cannot change what was recorded;
			// contains() then compares copies by value.
			rects.add(new Rect(r));
		}

		@Override
		public boolean isHardwareAccelerated() {
			// Returning true lets MaxTextureSizeLinearLayout take its hardware path, which the
			// test says it needs before recording limits.
			return true;
		}

		@Override
		public int getMaximumBitmapWidth() {
			// 4096 and 2048 are the values asserted on MaxTextureSize after the draw.
			return 4096;
		}

		@Override
		public int getMaximumBitmapHeight() {
			return 2048;
		}
	}

	@Test
	public void widgetsDoTheirJobs() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);

		// DetachingRecyclerView drops its adapter when it leaves the window
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// The empty body is needed because ViewHolder is abstract.
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		});
		root.addView(list);
		// Root is the shown activity's content, so removing the list detaches it from the window,
		// which should clear its adapter.
		root.removeView(list);
		assertNull(list.getAdapter());

		// the ScrimInsets layouts draw the scrim over the insets they receive, and consume them
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000").build();
		for(Class<?> c : new Class<?>[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
			// Reflection over the shared (Context, AttributeSet) constructor lets one loop test
			// all three classes with the same red insetForeground.
			ViewGroup scrim = (ViewGroup) c.getConstructor(android.content.Context.class, AttributeSet.class).newInstance(activity, attrs);
			// The Rect holds insets, not bounds: left 5, top 10, right 0, bottom 20. A true result
			// means the insets were consumed.
			assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(scrim, "fitSystemWindows",
					ReflectionHelpers.ClassParameter.from(Rect.class, new Rect(5, 10, 0, 20))));
			// Drawing must be enabled, or the scrim's draw code would not run.
			assertFalse(scrim.willNotDraw());
			scrim.layout(0, 0, 100, 200);
			RecordingCanvas canvas = new RecordingCanvas();
			scrim.draw(canvas);
			// Worked: the top inset of 10 gives (0,0,100,10). The bottom inset of 20 on a height
			// of 200 gives (0,180,100,200). The left inset of 5, between those strips, gives
			// (0,10,5,180). The class name in the message tells which layout failed.
			assertTrue(c.getSimpleName(), canvas.rects.contains(new Rect(0, 0, 100, 10)));
			assertTrue(canvas.rects.contains(new Rect(0, 180, 100, 200)));
			assertTrue(canvas.rects.contains(new Rect(0, 10, 5, 180)));
		}

		// ScrollingTextView keeps its marquee running when focus leaves
		ScrollingTextView title = new ScrollingTextView(activity);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// At 40 px wide this text cannot fit, so the marquee has something to scroll.
		title.setText("A station title far too long to fit in the narrow view at once");
		root.addView(title, new FrameLayout.LayoutParams(40, 30));
		// Runs the queued layout work, so the view is measured before the marquee starts.
		shadowOf(Looper.getMainLooper()).idle();
		// the system tells the shown window it is visible
		ReflectionHelpers.callInstanceMethod(View.class, activity.getWindow().getDecorView(), "dispatchVisibilityAggregated",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		title.onWindowFocusChanged(true);
		// Advances the paused main looper by two seconds, so the marquee's delayed steps run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		title.onWindowFocusChanged(false);
		// Focus is lost at both window and view level. onFocusChanged is protected, so it is
		// called reflectively with a null previous rect.
		ReflectionHelpers.callInstanceMethod(title, "onFocusChanged", ReflectionHelpers.ClassParameter.from(boolean.class, false),
				ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(Rect.class, null));
		// mMarquee is TextView's private marquee object; isRunning is read reflectively because
		// there is no public accessor.
		Object marquee = ReflectionHelpers.getField(title, "mMarquee");
		assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(marquee, "isRunning"));

		// MaxTextureSizeLinearLayout records the canvas limits on its first hardware-accelerated draw
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
		assertFalse(layout.willNotDraw());
		layout.onDraw(new RecordingCanvas());
		// MaxTextureSize keeps these values in static fields, so they stay set for the rest of the
		// run in this JVM.
		assertEquals(4096, MaxTextureSize.width);
		assertEquals(2048, MaxTextureSize.height);
		// Drawing is switched off after the first recording, so later draws skip onDraw.
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void glideIsBuiltWithTheManifestModule() {
		// Without this, Glide.get could hand back an instance built earlier in the same JVM
		// instead of one built from the manifest module.
		ReflectionHelpers.setStaticField(Glide.class, "glide", null);
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Glide's own default is PREFER_RGB_565
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
	}
}

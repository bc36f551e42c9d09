/*
 * Checks the app's custom views by building each one in code, with attributes as the layout XML
 * would give them, drawing it into a bitmap, and reading pixels or fields. draw is shared by all
 * the tests, and NATIVE graphics mode makes the pixels real. The context wraps AppTheme, so theme
 * attributes such as the accent resolve as they do in the app. Each test stands alone, except that
 * TextureLimits is static, so its test resets it first.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
	/**
	 * Without the AppTheme wrapper, attributes such as colorControlActivated and listDivider would
	 * not resolve the way the app expects.
	 */
	final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

	static Bitmap draw(View view, int width, int height) {
		// EXACTLY specs fix the size whatever the view asks for, and each call lays the view out
		// again before drawing.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void scrimLayoutsDrawTheirScrimOverTheGivenInsets() {
		// <ScrimInsetsFrameLayout app:insetForeground="#ffff0000" />, likewise the Linear and Relative ones
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
		ViewGroup[] layouts = { new ScrimInsetsFrameLayout(context, attrs), new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs) };
		for(ViewGroup layout : layouts) {
			// Insets of left 10, top 20, right 30 and bottom 40 on a 100 by 100 view leave a clear
			// area from x 10 to 69 and y 20 to 59.
			layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
			Bitmap bitmap = draw(layout, 100, 100);
			String name = layout.getClass().getSimpleName();
			// These four points lie just outside the clear area, one in each band: top at y 19,
			// bottom at y 60, left at x 9 and right at x 70.
			assertEquals(name, Color.RED, bitmap.getPixel(50, 19));
			assertEquals(name, Color.RED, bitmap.getPixel(50, 60));
			assertEquals(name, Color.RED, bitmap.getPixel(9, 50));
			assertEquals(name, Color.RED, bitmap.getPixel(70, 50));
			// The clear area's corners (10,20) and (69,59) stay fully transparent.
			assertEquals(name, 0, bitmap.getPixel(10, 20));
			assertEquals(name, 0, bitmap.getPixel(69, 59));
		}
	}

	@Test
	public void tintableImageViewTintsByDrawableState() {
		// <TintableImageView app:tint="@color/abc_tint_default" />: pressed takes colorControlActivated, the accent
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@color/abc_tint_default").build();
		TintableImageView view = new TintableImageView(context, attrs);
		view.setImageDrawable(new ColorDrawable(Color.WHITE));
		int normal = draw(view, 10, 10).getPixel(5, 5);
		view.setPressed(true);
		assertEquals(context.getResources().getColor(R.color.colorAccent), draw(view, 10, 10).getPixel(5, 5));
		view.setPressed(false);
		assertEquals(normal, draw(view, 10, 10).getPixel(5, 5));
		// The normal color must be neither white nor the accent, which shows that the default
		// state is tinted as well.
		assertTrue(normal != Color.WHITE && normal != context.getResources().getColor(R.color.colorAccent));
	}

	/**
	 * isEnabled returning true makes every row eligible for a divider.
	 */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
		Holder(View view) {
			super(view);
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	@Test
	public void dividerOffsetsFollowTheWorkedExample() {
		// android:listDivider="@drawable/abc_text_cursor_material" is 2 px high; material_padding is 16 px
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.listDivider, "@drawable/abc_text_cursor_material").build();
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, attrs, LinearLayoutManager.VERTICAL);
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setAdapter(new RecyclerView.Adapter<Holder>() {
			@Override
			public Holder onCreateViewHolder(ViewGroup parent, int type) {
				return new Holder(new View(parent.getContext()));
			}

			@Override
			public void onBindViewHolder(Holder holder, int position) {
				holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
				holder.itemView.setBackgroundColor(Color.BLUE);
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		draw(list, 100, 200);
		// Position 0 gets no offset. 34 equals 16 + 2 + 16 and 18 equals 2 + 16 with the sizes
		// above, and position 2 also gets 16 below.
		Rect[] expected = { new Rect(0, 0, 0, 0), new Rect(0, 34, 0, 0), new Rect(0, 18, 0, 16) };
		for(int i = 0; i < 3; i++) {
			Rect offsets = new Rect();
			// Offsets are asked of the decoration before it is added, from rows laid out by the
			// first draw.
			decoration.getItemOffsets(offsets, list.getChildAt(i), list, new RecyclerView.State());
			assertEquals("position " + i, expected[i], offsets);
		}
		// Drawn in the gap before the row (rows 0-9, gap 10-43), not under the row's background.
		list.addItemDecoration(decoration);
		Bitmap bitmap = draw(list, 100, 200);
		assertEquals(Color.WHITE, bitmap.getPixel(50, 43));
		// Row 1 starts at 10 + 34 = 44, so its blue begins exactly where the gap ends.
		assertEquals(Color.BLUE, bitmap.getPixel(50, 44));
	}

	@Test
	public void nestedScrollWebViewReportsWhatItScrolledToItsParent() {
		final int[] reported = new int[1];
		// A parent that takes 5 px of each drag by moving the page up.
		FrameLayout parent = new FrameLayout(context) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				return true;
			}

			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
				target.offsetTopAndBottom(-5);
				consumed[1] = 5;
			}

			@Override
			public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
				reported[0] = dyConsumed;
			}
		};
		NestedScrollWebView page = new NestedScrollWebView(context);
		parent.addView(page, new FrameLayout.LayoutParams(100, 100));
		// Attaching the parent to an activity window gives it a window, which the nested scroll
		// calls rely on.
		Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(parent);
		draw(parent, 100, 100);
		// Scrolling to 50 first leaves room for the page to scroll.
		page.scrollTo(0, 50);
		// Down at y 100 and then a move to y 80 makes a 20 px drag.
		page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		page.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 80, 0));
		// A drag of 20 px: the parent took 5, the page scrolled 15.
		assertEquals(15, reported[0]);
		// The caller's event stays as it was.
		MotionEvent move = MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 70, 0);
		page.onTouchEvent(move);
		assertEquals(70, move.getY(), 0);
	}

	@Test
	public void slidingPanelReadsItsDurationAndHidesAtAnimationEnd() throws Exception {
		// <SlidingPanel app:animationDuration="500" />
		SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
		Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
		duration.setAccessible(true);
		assertEquals(500, duration.getInt(panel));
		// With no attribute, the duration is 300.
		assertEquals(300, duration.getInt(new SlidingPanel(context, Robolectric.buildAttributeSet().build())));
		Field fade = SlidingPanel.class.getDeclaredField("fadeAnimation");
		fade.setAccessible(true);
		// The fade animation takes the duration read from the attribute.
		assertEquals(500, ((android.view.animation.Animation) fade.get(panel)).getDuration());

		// The listener is called directly with no animation running, to check only what it does at
		// the end.
		panel.hideListener.onAnimationEnd(null);
		assertEquals(View.GONE, panel.getVisibility());
	}

	/**
	 * A canvas that claims hardware acceleration and gives different width and height limits, so
	 * the two recorded values can be told apart.
	 */
	static class GpuCanvas extends Canvas {
		final int max;

		GpuCanvas(int max) {
			super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
			this.max = max;
		}

		@Override
		public boolean isHardwareAccelerated() {
			return true;
		}

		@Override
		public int getMaximumBitmapWidth() {
			return max;
		}

		@Override
		public int getMaximumBitmapHeight() {
			return max / 2;
		}
	}

	@Test
	public void maxTextureSizeIsRecordedOnce() {
		// <MaxTextureSizeLinearLayout /> drawn by its parent
		TextureLimits.maxWidth = 0;
		TextureLimits.maxHeight = 0;
		FrameLayout parent = new FrameLayout(context);
		parent.addView(new MaxTextureSizeLinearLayout(context, Robolectric.buildAttributeSet().build()));
		parent.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 10, 10);
		parent.draw(new GpuCanvas(4096));
		assertEquals(4096, TextureLimits.maxWidth);
		// The height limit is half of 4096.
		assertEquals(2048, TextureLimits.maxHeight);
		parent.draw(new GpuCanvas(2048));
		// A second draw with smaller limits leaves the first recorded width unchanged.
		assertEquals(4096, TextureLimits.maxWidth);
	}

	@Test
	public void scrollingTextViewStaysFocused() {
		// Inflated from the real layout, so the title view has the same attributes it has in the
		// app.
		View main = LayoutInflater.from(context).inflate(R.layout.audio_main, null);
		ScrollingTextView title = main.findViewById(R.id.track_title);
		title.onWindowFocusChanged(false);
		title.clearFocus();
		// The title must stay focused even after it loses window focus and its focus is cleared.
		assertTrue(title.isFocused());
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndItPrefersArgb8888() {
		// The modules come from the manifest's meta-data entries, just as Glide finds them.
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		final DecodeFormat[] format = new DecodeFormat[1];
		// The builder subclass records the format the module asks for and still passes it on.
		modules.get(0).applyOptions(context, new GlideBuilder(context) {
			@Override
			public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
				format[0] = decodeFormat;
				return super.setDecodeFormat(decodeFormat);
			}
		});
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		assertSame(DecodeFormat.PREFER_ARGB_8888, format[0]);
	}
}

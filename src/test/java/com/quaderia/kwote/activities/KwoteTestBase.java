/*
 * Base for the activity tests: each test gets a newly launched KwoteActivity and its controller,
 * and drives it through helpers that click views or move the slider and then settle. settle is the
 * sync point between the main looper's animations and the render thread, so every helper ends with
 * it before a test asserts.
 */
package com.quaderia.kwote.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.quaderia.kwote.R;
import com.quaderia.kwote.util.Frames;
import com.quaderia.kwote.views.KwoteControllerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts KwoteActivity as the launcher does, and taps its controls as a user would, letting the
 * animations end and the render thread draw after each tap.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KwoteTestBase {
	protected ActivityController<KwoteActivity> activityController;
	protected KwoteActivity activity;
	protected KwoteControllerLayout controller;

	@Before
	public void launch() throws InterruptedException {
		// setup runs the activity through create, start and resume and makes its window visible,
		// so layout and the surface callback can happen.
		activityController = Robolectric.buildActivity(KwoteActivity.class).setup();
		activity = activityController.get();
		controller = activity.findViewById(R.id.kwote_controller);
		settle();
	}

	@After
	public void finish() {
		// Tears the activity down after each test.
		activityController.pause().stop().destroy();
	}

	/**
	 * Ends the running animations, then waits for the frames asked for.
	 */
	protected void settle() throws InterruptedException {
		// Advances the main looper's clock 2 s, running animations and posted work such as the
		// runOnUiThread callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Runs after the looper, so frame requests made by the clicks have been sent.
		Frames.await(activity.renderer);
	}

	protected void tap(View view) throws InterruptedException {
		view.performClick();
		settle();
	}

	protected void tap(int id) throws InterruptedException {
		tap(controller.findViewById(id));
	}

	/**
	 * Taps the item at index in a row of the given sub-panel.
	 */
	protected void tapItem(int panelId, int index) throws InterruptedException {
		// Each row panel holds its buttons in a child with this id.
		ViewGroup items = controller.findViewById(panelId).findViewById(R.id.scroll_view_with_buttons_items);
		tap(items.getChildAt(index));
	}

	/**
	 * Taps Apply (or Cancel) in the given sub-panel: a row's, or the slider's.
	 */
	protected void confirm(int panelId, boolean apply) throws InterruptedException {
		View panel = controller.findViewById(panelId);
		if (panelId == R.id.controller_layout_slider) {
			tap(panel.findViewById(apply ? R.id.slider_view_confirm : R.id.slider_view_reject));
		} else {
			tap(panel.findViewById(apply ? R.id.scroll_view_with_buttons_confirm : R.id.scroll_view_with_buttons_reject));
		}
	}

	/**
	 * Moves the slider to value and lets it go.
	 */
	protected void slide(int value) throws InterruptedException {
		SeekBar seekBar = controller.findViewById(R.id.slider_view_seek_bar);
		seekBar.setProgress(value);
		// setProgress does not call onStopTrackingTouch, and the value is applied on release, so
		// the listener is called directly.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		settle();
	}

	/**
	 * Taps a group's button, then the item at index in its sheet.
	 */
	protected void open(int groupId, int sheetId, int index) throws InterruptedException {
		// Two taps, each settled, so the sheet is in place before its item is tapped.
		tap(groupId);
		tapSheetItem(sheetId, index);
	}

	/**
	 * Taps the item at index in the sheet of the given group.
	 */
	protected void tapSheetItem(int sheetId, int index) throws InterruptedException {
		ViewGroup items = controller.findViewById(sheetId).findViewById(R.id.scroll_view_items);
		tap(items.getChildAt(index));
	}
}

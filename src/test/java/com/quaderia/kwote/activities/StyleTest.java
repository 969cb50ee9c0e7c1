/*
 * Robolectric tests of the style controller's rows (font, colour, alignment and size), each opened
 * from the style sheet's item list through helpers inherited from KwoteTestBase. Most tests share
 * one pattern. They apply a choice with confirm(row, true), reopen the row with tapSheetItem and
 * make another choice, which already shows on the quote. Then confirm(row, false) cancels, and the
 * test checks that the applied value is back. Font changes show up only as a change in the
 * measured width of one fixed line.
 */
package com.quaderia.kwote.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaderia.kwote.R;

import org.junit.Test;

public class StyleTest extends KwoteTestBase {
	/**
	 * Positions of the rows in controller_layout_style_items, as passed to open and tapSheetItem.
	 */
	private static final int FONT = 0, COLOR = 1, ALIGNMENT = 2, SIZE = 3;

	/**
	 * Opens the style controller first, then the given row of its item list.
	 */
	private void open(int item) throws InterruptedException {
		open(R.id.controller_layout_style, R.id.controller_layout_style_items, item);
	}

	/**
	 * Tells typefaces apart by the width they give a line.
	 */
	private float quoteWidth() {
		// The same text is measured with the quote's current Paint each time, so only typeface and
		// size can change the result.
		return activity.textView.getPaint().measureText("A quote, in its font");
	}

	@Test
	public void fontRowListsTheAssetFontsAndAppliedFontComesBackOnCancel() throws Exception {
		// Each button's label must be its asset file name without the extension, in the order
		// AssetManager.list gives them.
		String[] files = activity.getAssets().list("fonts");
		ViewGroup row = controller.findViewById(R.id.controller_layout_style_fonts).findViewById(R.id.scroll_view_with_buttons_items);
		// labels is sized by the row's children but filled only up to files.length, so extra
		// buttons leave null entries and the arrays then differ.
		String[] labels = new String[row.getChildCount()];
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; ++i) {
			labels[i] = ((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(0)).getText().toString();
			// For example, "x.ttf" gives "x". A name with no dot makes lastIndexOf return -1, and
			// substring then throws.
			names[i] = files[i].substring(0, files[i].lastIndexOf('.'));
		}
		assertArrayEquals(names, labels);

		float before = quoteWidth();
		open(FONT);
		tapItem(R.id.controller_layout_style_fonts, 1);
		confirm(R.id.controller_layout_style_fonts, true);
		float applied = quoteWidth();
		// Widths within 0.01 count as equal, so font 1 must measure differently from the layout's
		// font or the test can't tell them apart.
		assertNotEquals(before, applied, 0.01f);

		tapSheetItem(R.id.controller_layout_style_items, FONT);
		// Tapping font 2 changes the quote at once, before any confirm.
		tapItem(R.id.controller_layout_style_fonts, 2);
		assertNotEquals(applied, quoteWidth(), 0.01f);
		confirm(R.id.controller_layout_style_fonts, false);
		assertEquals(applied, quoteWidth(), 0.01f);
	}

	@Test
	public void appliedTextColourComesBackOnCancel() throws InterruptedException {
		open(COLOR);
		tapItem(R.id.controller_layout_colors, 3);
		confirm(R.id.controller_layout_colors, true);
		int violet = activity.getResources().getColor(R.color.violet_one);
		assertEquals(violet, activity.textView.getCurrentTextColor());

		tapSheetItem(R.id.controller_layout_style_items, COLOR);
		tapItem(R.id.controller_layout_colors, 5);
		assertNotEquals(violet, activity.textView.getCurrentTextColor());
		confirm(R.id.controller_layout_colors, false);
		assertEquals(violet, activity.textView.getCurrentTextColor());
	}

	private int horizontalGravity() {
		// Masks off the vertical bits but keeps the relative-direction bit, so the result compares
		// equal to Gravity.START and Gravity.END, not to LEFT and RIGHT.
		return activity.textView.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
	}

	@Test
	public void appliedAlignmentComesBackOnCancel() throws InterruptedException {
		open(ALIGNMENT);
		// Alignment item 2 gives END and item 1 gives CENTER_HORIZONTAL; the test below shows that
		// START is in place before any choice.
		tapItem(R.id.controller_layout_style_alignments, 2);
		confirm(R.id.controller_layout_style_alignments, true);
		assertEquals(Gravity.END, horizontalGravity());

		tapSheetItem(R.id.controller_layout_style_items, ALIGNMENT);
		tapItem(R.id.controller_layout_style_alignments, 1);
		assertEquals(Gravity.CENTER_HORIZONTAL, horizontalGravity());
		confirm(R.id.controller_layout_style_alignments, false);
		assertEquals(Gravity.END, horizontalGravity());
	}

	@Test
	public void confirmingARowWithoutAChoiceKeepsItsAppliedItemForCancel() throws InterruptedException {
		open(COLOR);
		tapItem(R.id.controller_layout_colors, 3);
		confirm(R.id.controller_layout_colors, true);
		tapSheetItem(R.id.controller_layout_style_items, ALIGNMENT);
		// The alignment row is confirmed with no item tapped, so its current alignment, START,
		// must be recorded as applied; the later cancel brings START back.
		confirm(R.id.controller_layout_style_alignments, true);

		tapSheetItem(R.id.controller_layout_style_items, ALIGNMENT);
		tapItem(R.id.controller_layout_style_alignments, 1);
		confirm(R.id.controller_layout_style_alignments, false);
		assertEquals(Gravity.START, horizontalGravity());
	}

	@Test
	public void sizeSliderScalesTheQuoteAndKeepsTheAppliedValue() throws InterruptedException {
		float layoutSize = activity.textView.getTextSize();
		open(SIZE);
		// Progress 80 must enlarge the text above the layout's size, and 30 must shrink it below,
		// so the layout size lies between them.
		slide(80);
		assertTrue(activity.textView.getTextSize() > layoutSize);
		// Cancelling with nothing confirmed yet returns the text to the layout's own size.
		confirm(R.id.controller_layout_slider, false);
		assertEquals(layoutSize, activity.textView.getTextSize(), 0.01f);

		tapSheetItem(R.id.controller_layout_style_items, SIZE);
		slide(30);
		confirm(R.id.controller_layout_slider, true);
		assertTrue(activity.textView.getTextSize() < layoutSize);
		tapSheetItem(R.id.controller_layout_style_items, SIZE);
		// Reopening the row sets the seek bar back to the applied progress of 30, not to a
		// default.
		assertEquals(30, ((SeekBar) controller.findViewById(R.id.slider_view_seek_bar)).getProgress());
	}
}

/*
 * Drives the editor's bottom control area. Three main buttons raise option sheets, option tiles
 * open either a slider or a scrolling row of choices, and confirm and reject buttons keep or roll
 * back what the user tried. Setup runs in onFinishInflate: it wires the fixed buttons and then,
 * once the first layout supplies a width and height, builds every option row sized from that
 * width. Swatch and font listeners apply their value directly to the hosting KwoteActivity; every
 * other click goes through ControlClickListener. Opening a sub-panel stores its control in
 * pendingControl and slides the panel in through transitSubpanel. The confirm or reject that must
 * follow reads pendingControl when its animation ends, and either commits into savedValues and
 * panelSelections or restores from them.
 */
package com.quaderia.kwote.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.quaderia.kwote.R;
import com.quaderia.kwote.activities.KwoteActivity;
import com.quaderia.kwote.activities.KwoteActivity.BackgroundType;
import com.quaderia.kwote.activities.KwoteActivity.EffectType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The hosting context must be a KwoteActivity, because onFinishInflate casts getContext() to it,
 * and every listener here reaches the activity through that reference.
 */
public class KwoteControllerLayout extends FrameLayout {

	/**
	 * Each constant names one clickable control. Some open a sheet or sub-panel, some pick a value
	 * inside a panel, and APPLY_/CANCEL_ ones close the open sub-panel. ControlClickListener has a
	 * case for every constant except NONE.
	 */
	public enum PanelControl {
		NONE,
		BACKGROUND,
		BACKGROUD_CAMERA,
		BACKGROUND_LIBRARY,
		BACKGROUND_COLOR,
		BACKGROUND_GRADIENT,
		STYLE,
		STYLE_FONT,
		STYLE_COLOR,
		STYLE_ALIGNMENT,
		STYLE_ALIGNMENT_LEFT,
		STYLE_ALIGNMENT_RIGHT,
		STYLE_ALIGNMENT_CENTER,
		STYLE_SIZE,
		EFFECT,
		EFFECT_BRIGHTNESS,
		EFFECT_CONTRAST,
		EFFECT_SATURATION,
		EFFECT_VIGNETTE,
		EFFECT_BLUR,
		EFFECT_FILTERS,
		FILTER_CROSSPROCESS,
		FILTER_DOCUMENTARY,
		FILTER_FILLIGHT,
		FILTER_FISHEYE,
		FILTER_GRAIN,
		FILTER_GRAYSCALE,
		FILTER_LOMOISH,
		FILTER_NEGATIVE,
		FILTER_POSTERIZE,
		FILTER_SEPIA,
		FILTER_TEMPERATURE,
		SHARE,
		APPLY_SLIDER,
		CANCEL_SLIDER,
		APPLY_SCROLLER,
		CANCEL_SCROLLER
	}
	
	/**
	 * Bound to one slider control at a time. Slider entry in ControlClickListener replaces the
	 * seek bar's listener with a new instance for the control being opened, so the shared seek bar
	 * always reports to the current control.
	 */
	private final class SliderChangeListener implements
			SeekBar.OnSeekBarChangeListener {
		private PanelControl control;
		public SliderChangeListener (PanelControl control) {
			this.control = control;
		}
		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			seekBar.invalidate();
			// Progress changes are pushed to the activity live with false as the last argument.
			// Cancel later restores the saved value with true, and filters apply with true.
			switch (control) {
			case STYLE_SIZE:
				activity.setTextScale(progress);
				break;
			case EFFECT_BRIGHTNESS:
				activity.setEffect(EffectType.BRIGHTNESS, progress, false);
				break;
			case EFFECT_SATURATION:
				activity.setEffect(EffectType.SATURATION, progress, false);
				break;
			case EFFECT_CONTRAST:
				activity.setEffect(EffectType.CONTRAST, progress, false);
				break;
			case EFFECT_VIGNETTE:
				activity.setEffect(EffectType.VIGNETTE, progress, false);
				break;
			case EFFECT_BLUR:
				activity.setEffect(EffectType.BLUR, progress, false);
				break;
			}
		}
		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
		}
		/**
		 * The preview is rendered once, when the drag ends, rather than on every progress step the
		 * switch above forwards.
		 */
		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
			activity.renderPreview();
		}
	}
	
	/**
	 * Maps a control to the container view it slides in or out. All six slider controls share one
	 * slider view, so they animate the same panel. The APPLY_SCROLLER and CANCEL_SCROLLER entries
	 * point at the confirm and reject button ids rather than a panel, and transitSubpanel swaps
	 * those for the panel named by pendingControl. A control missing from this map yields null,
	 * which cannot be unboxed for findViewById, so only mapped controls may reach transitSubpanel
	 * or the sheet-toggle branches.
	 */
	private static HashMap<PanelControl, Integer> panelViewIds;
	static {
		panelViewIds = new HashMap<KwoteControllerLayout.PanelControl, Integer>();
		
		panelViewIds.put(PanelControl.BACKGROUND, R.id.controller_layout_background_items);
		panelViewIds.put(PanelControl.BACKGROUND_COLOR, R.id.controller_layout_background_colors);
		panelViewIds.put(PanelControl.BACKGROUND_GRADIENT, R.id.controller_layout_background_gradients);
		panelViewIds.put(PanelControl.STYLE, R.id.controller_layout_style_items);
		panelViewIds.put(PanelControl.STYLE_FONT, R.id.controller_layout_style_fonts);
		panelViewIds.put(PanelControl.STYLE_COLOR, R.id.controller_layout_colors);
		panelViewIds.put(PanelControl.STYLE_ALIGNMENT, R.id.controller_layout_style_alignments);
		panelViewIds.put(PanelControl.STYLE_SIZE, R.id.controller_layout_slider);
		panelViewIds.put(PanelControl.EFFECT, R.id.controller_layout_effect_items);
		panelViewIds.put(PanelControl.EFFECT_BRIGHTNESS, R.id.controller_layout_slider);
		panelViewIds.put(PanelControl.EFFECT_CONTRAST, R.id.controller_layout_slider);
		panelViewIds.put(PanelControl.EFFECT_SATURATION, R.id.controller_layout_slider);
		panelViewIds.put(PanelControl.EFFECT_VIGNETTE, R.id.controller_layout_slider);
		panelViewIds.put(PanelControl.EFFECT_BLUR, R.id.controller_layout_slider);
		panelViewIds.put(PanelControl.EFFECT_FILTERS, R.id.controller_layout_effect_filters);
		panelViewIds.put(PanelControl.APPLY_SLIDER, R.id.controller_layout_slider);
		panelViewIds.put(PanelControl.CANCEL_SLIDER, R.id.controller_layout_slider);
		panelViewIds.put(PanelControl.APPLY_SCROLLER, R.id.scroll_view_with_buttons_confirm);
		panelViewIds.put(PanelControl.CANCEL_SCROLLER, R.id.scroll_view_with_buttons_reject);
	}
	
	/**
	 * Color resource ids in display order. The same list fills the text-color row and the
	 * background-color row, so a swatch's child position in either row equals its index here.
	 * Index 0 is white and index 1 is black.
	 */
	private static ArrayList<Integer> colorPalette;
	static {
		colorPalette = new ArrayList<Integer>();
		colorPalette.add(android.R.color.white);
		colorPalette.add(android.R.color.black);
		colorPalette.add(R.color.cyan);
		colorPalette.add(R.color.violet_one);
		colorPalette.add(R.color.violet_two);
		colorPalette.add(R.color.violet_three);
		colorPalette.add(R.color.grey);
		colorPalette.add(R.color.red_one);
		colorPalette.add(R.color.red_two);
		colorPalette.add(R.color.red_three);
		colorPalette.add(R.color.orange_one);
		colorPalette.add(R.color.orange_two);
		colorPalette.add(R.color.blue_one);
		colorPalette.add(R.color.blue_two);
		colorPalette.add(R.color.blue_three);
		colorPalette.add(R.color.green_one);
		colorPalette.add(R.color.green_two);
		colorPalette.add(R.color.green_three);
		colorPalette.add(R.color.green_four);
		colorPalette.add(R.color.yellow);
	}
	
	/**
	 * Gradient thumbnails in row order. Each one needs an entry in gradientThumbToImage, because
	 * its looked-up value is unboxed to an int when the GradientClickListener is built.
	 */
	private static ArrayList<Integer> gradientThumbs;
	static {
		gradientThumbs = new ArrayList<Integer>();
		gradientThumbs.add(R.drawable.thumb_gradient0);
		gradientThumbs.add(R.drawable.thumb_gradient1);
		gradientThumbs.add(R.drawable.thumb_gradient2);
		gradientThumbs.add(R.drawable.thumb_gradient3);
		gradientThumbs.add(R.drawable.thumb_gradient4);
		gradientThumbs.add(R.drawable.thumb_gradient5);
		gradientThumbs.add(R.drawable.thumb_gradient6);
		gradientThumbs.add(R.drawable.thumb_gradient7);
		gradientThumbs.add(R.drawable.thumb_gradient8);
		gradientThumbs.add(R.drawable.thumb_gradient9);
	}
	
	/**
	 * Maps a small thumbnail drawable to the full gradient drawable id that GradientClickListener
	 * hands to applyBackground.
	 */
	private static HashMap<Integer, Integer> gradientThumbToImage;
	static {
		gradientThumbToImage = new HashMap<Integer, Integer>();
		gradientThumbToImage.put(R.drawable.thumb_gradient0, R.drawable.gradient0);
		gradientThumbToImage.put(R.drawable.thumb_gradient1, R.drawable.gradient1);
		gradientThumbToImage.put(R.drawable.thumb_gradient2, R.drawable.gradient2);
		gradientThumbToImage.put(R.drawable.thumb_gradient3, R.drawable.gradient3);
		gradientThumbToImage.put(R.drawable.thumb_gradient4, R.drawable.gradient4);
		gradientThumbToImage.put(R.drawable.thumb_gradient5, R.drawable.gradient5);
		gradientThumbToImage.put(R.drawable.thumb_gradient6, R.drawable.gradient6);
		gradientThumbToImage.put(R.drawable.thumb_gradient7, R.drawable.gradient7);
		gradientThumbToImage.put(R.drawable.thumb_gradient8, R.drawable.gradient8);
		gradientThumbToImage.put(R.drawable.thumb_gradient9, R.drawable.gradient9);
	}
	
	/**
	 * Used only by slider cancel to find which effect to restore. STYLE_SIZE is absent on purpose
	 * of the code path: size is restored through setTextScale instead, so the null lookup for it
	 * is never passed on.
	 */
	private static HashMap<PanelControl, EffectType> effectTypeByControl;
	static	{
		effectTypeByControl = new HashMap<PanelControl, EffectType>();
		effectTypeByControl.put(PanelControl.EFFECT_BRIGHTNESS, EffectType.BRIGHTNESS);
		effectTypeByControl.put(PanelControl.EFFECT_CONTRAST, EffectType.CONTRAST);
		effectTypeByControl.put(PanelControl.EFFECT_SATURATION, EffectType.SATURATION);
		effectTypeByControl.put(PanelControl.EFFECT_VIGNETTE, EffectType.VIGNETTE);
		effectTypeByControl.put(PanelControl.EFFECT_BLUR, EffectType.BLUR);
	}
	
	/**
	 * The sheet currently raised by a main button, or null when none is up. All three toggle
	 * branches read it to choose between raise, lower and swap.
	 */
	public View expandedView;
    /**
     * Where the user is. It is set to a sub-panel control on entry and set back to its parent
     * (STYLE, EFFECT or BACKGROUND) when that sub-panel is confirmed or rejected.
     */
    public PanelControl activePanel;
    /**
     * Committed slider values keyed by control. The slider shows them on entry, apply overwrites
     * them, and cancel pushes them back to the activity.
     */
    public HashMap<PanelControl, Integer> savedValues;
	/**
	 * The committed option view per scroller panel. Cancel calls performClick on it so that its
	 * own listener reapplies the old value and highlight.
	 */
	public HashMap<PanelControl, View> panelSelections;
	/**
	 * The most recently started panel transition. It is replaced on every transition and not
	 * otherwise read here.
	 */
	public AnimatorSet currentAnimator;
	
	/**
	 * A quarter of this layout's width, set in the first-layout callback. It stays 0 until then,
	 * so no row is built before that point.
	 */
	private int thumbSize;
	/**
	 * Framework effect class name of the filter last applied. It is passed to removeEffect before
	 * a new filter is applied, and it is null until the first filter click.
	 */
	private String currentFilter;
	/**
	 * selectedOption is the last option clicked inside the open scroller panel. Entry resets it to
	 * null, so confirming without a click commits nothing. The three buttons keep a toggled
	 * selected state.
	 */
	private View selectedOption, backgroundButton, effectsButton, styleButton;
	/**
	 * Tells transitSubpanel which direction to slide. True means the main panel is showing, so the
	 * next call enters a sub-panel.
	 */
	private boolean mainPanelShown;
	/**
	 * pendingControl holds the sub-panel open right now and is NONE otherwise.
	 * lastBackgroundControl records whether the color or the gradient row gave the last committed
	 * background.
	 */
	private PanelControl pendingControl, lastBackgroundControl; 
	private KwoteActivity activity;


	/**
	 * Construction alone does no setup. Listeners, state and option rows are created in
	 * onFinishInflate, which the framework calls only after inflating this view from XML.
	 */
	public KwoteControllerLayout (Context context) {
		super(context);
	}
	
    public KwoteControllerLayout (Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    
    public KwoteControllerLayout (Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// This throws ClassCastException if the layout is inflated anywhere other than a
		// KwoteActivity.
		activity = (KwoteActivity) getContext();
		
		mainPanelShown = true;
		pendingControl = PanelControl.NONE;
		lastBackgroundControl = PanelControl.BACKGROUND_COLOR;
		currentFilter = null;
		// Only the six slider keys are read back, on slider entry and on slider cancel. Size,
		// brightness, contrast and saturation start at 50, and vignette and blur start at 0. The
		// text-scale 50 matches the setTextScale(50) issued after first layout, so an early cancel
		// restores what is already shown.
		savedValues = new HashMap<KwoteControllerLayout.PanelControl, Integer>();
		savedValues.put(PanelControl.BACKGROUND_COLOR, -1);
		savedValues.put(PanelControl.BACKGROUND_GRADIENT, -1);
		savedValues.put(PanelControl.STYLE_ALIGNMENT, -1);
		savedValues.put(PanelControl.STYLE_COLOR, -1);
		savedValues.put(PanelControl.STYLE_FONT, -1);
		savedValues.put(PanelControl.STYLE_SIZE, 50);
		savedValues.put(PanelControl.EFFECT_BRIGHTNESS, 50);
		savedValues.put(PanelControl.EFFECT_CONTRAST, 50);
		savedValues.put(PanelControl.EFFECT_SATURATION, 50);
		savedValues.put(PanelControl.EFFECT_VIGNETTE, 0);
		savedValues.put(PanelControl.EFFECT_BLUR, 0);
		savedValues.put(PanelControl.EFFECT_FILTERS, -1);
		panelSelections = new HashMap<PanelControl, View>();
		
		backgroundButton = findViewById(R.id.controller_layout_background);
		// The three main buttons toggle their sheets, and each click also clears the other two
		// buttons' selected state.
		backgroundButton.setOnClickListener(new ControlClickListener(PanelControl.BACKGROUND));
		styleButton = findViewById(R.id.controller_layout_style);
		styleButton.setOnClickListener(new ControlClickListener(PanelControl.STYLE));
		effectsButton = findViewById(R.id.controller_layout_effects);
		effectsButton.setOnClickListener(new ControlClickListener(PanelControl.EFFECT));
		findViewById(R.id.controller_layout_share).setOnClickListener(new ControlClickListener(PanelControl.SHARE));
		
		// The slider has a single confirm and reject pair. Which value they act on comes from
		// pendingControl, not from the button.
		findViewById(R.id.slider_view_confirm).setOnClickListener(new ControlClickListener(PanelControl.APPLY_SLIDER));
		findViewById(R.id.slider_view_reject).setOnClickListener(new ControlClickListener(PanelControl.CANCEL_SLIDER));
		
		// Every scroller panel contains its own confirm and reject buttons under the same ids, so
		// each lookup is scoped to a panel first. All confirm buttons share APPLY_SCROLLER, and
		// all reject buttons share CANCEL_SCROLLER.
		findViewById(R.id.controller_layout_background_gradients).findViewById(R.id.scroll_view_with_buttons_confirm).setOnClickListener(new ControlClickListener(PanelControl.APPLY_SCROLLER));
		findViewById(R.id.controller_layout_background_gradients).findViewById(R.id.scroll_view_with_buttons_reject).setOnClickListener(new ControlClickListener(PanelControl.CANCEL_SCROLLER));
		findViewById(R.id.controller_layout_background_colors).findViewById(R.id.scroll_view_with_buttons_confirm).setOnClickListener(new ControlClickListener(PanelControl.APPLY_SCROLLER));
		findViewById(R.id.controller_layout_background_colors).findViewById(R.id.scroll_view_with_buttons_reject).setOnClickListener(new ControlClickListener(PanelControl.CANCEL_SCROLLER));
		findViewById(R.id.controller_layout_style_fonts).findViewById(R.id.scroll_view_with_buttons_confirm).setOnClickListener(new ControlClickListener(PanelControl.APPLY_SCROLLER));
		findViewById(R.id.controller_layout_style_fonts).findViewById(R.id.scroll_view_with_buttons_reject).setOnClickListener(new ControlClickListener(PanelControl.CANCEL_SCROLLER));
		findViewById(R.id.controller_layout_colors).findViewById(R.id.scroll_view_with_buttons_confirm).setOnClickListener(new ControlClickListener(PanelControl.APPLY_SCROLLER));
		findViewById(R.id.controller_layout_colors).findViewById(R.id.scroll_view_with_buttons_reject).setOnClickListener(new ControlClickListener(PanelControl.CANCEL_SCROLLER));
		findViewById(R.id.controller_layout_style_alignments).findViewById(R.id.scroll_view_with_buttons_confirm).setOnClickListener(new ControlClickListener(PanelControl.APPLY_SCROLLER));
		findViewById(R.id.controller_layout_style_alignments).findViewById(R.id.scroll_view_with_buttons_reject).setOnClickListener(new ControlClickListener(PanelControl.CANCEL_SCROLLER));
		findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_confirm).setOnClickListener(new ControlClickListener(PanelControl.APPLY_SCROLLER));
		findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_reject).setOnClickListener(new ControlClickListener(PanelControl.CANCEL_SCROLLER));
		
        // Widths and heights are 0 until the first layout pass. Everything sized from them
        // therefore waits for this callback, which removes itself first so that it runs only once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public final void onGlobalLayout() {
			    // removeOnGlobalLayoutListener exists from API 16 on. Older releases only offer
			    // the removeGlobalOnLayoutListener spelling.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    	getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    } else {
			    	getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    }
			    
			    activity.setTextScale(50);
			    
			    // Pushes every sub-controller child down by half this layout's height and makes it
			    // almost transparent. Every child of this layout after the first is pushed down by
			    // the full height, and the first child stays where it is.
			    ViewGroup subcontroller = findViewById(R.id.controller_layout_subcontroller);
			    for (int i = 0; i < subcontroller.getChildCount(); ++i) {
			    	subcontroller.getChildAt(i).setTranslationY(getHeight() / 2);
			    	subcontroller.getChildAt(i).setAlpha(.05f);
			    }
			    for (int i = 1; i < getChildCount(); ++i) {
			    	getChildAt(i).setTranslationY(getHeight());
			    }
			    
			    // Sets the unit size for all option tiles. For a width of 1080, thumbSize is 270,
			    // effect and filter tiles get 270 + 27 = 297, circle swatches get 270 - 27 = 243,
			    // and alignment tiles get 1080 / 3 = 360.
			    thumbSize = getWidth() / 4;
			    
		    	{
			        // Background sheet tiles. Their clicks go through ControlClickListener, where
			        // library and camera launch other activities and color and gradient open
			        // scroller panels.
			        LinearLayout parentContainer = findViewById(R.id.controller_layout_background_items).findViewById(R.id.scroll_view_items);
			        addTextOption(parentContainer, R.string.library, PanelControl.BACKGROUND_LIBRARY, R.drawable.ic_background_library, thumbSize);
			        addTextOption(parentContainer, R.string.camera, PanelControl.BACKGROUD_CAMERA, R.drawable.ic_background_camera, thumbSize);
		    		addTextOption(parentContainer, R.string.color, PanelControl.BACKGROUND_COLOR, R.drawable.ic_background_color, thumbSize);
			        addTextOption(parentContainer, R.string.gradient, PanelControl.BACKGROUND_GRADIENT, R.drawable.ic_background_gradient, thumbSize);
		    	}
		    	
		        {
			        LinearLayout parentContainer = findViewById(R.id.controller_layout_style_items).findViewById(R.id.scroll_view_items);
			    	addTextOption(parentContainer, R.string.font, PanelControl.STYLE_FONT, R.drawable.ic_font, thumbSize);
			    	addTextOption(parentContainer, R.string.color, PanelControl.STYLE_COLOR, R.drawable.ic_text_color, thumbSize);
			    	addTextOption(parentContainer, R.string.alignment, PanelControl.STYLE_ALIGNMENT, R.drawable.ic_text_alignment_left, thumbSize);
			    	addTextOption(parentContainer, R.string.size, PanelControl.STYLE_SIZE, R.drawable.ic_text_size, thumbSize);
		        }
		        
		        {
			        // Effect tiles are widened by a tenth of thumbSize. Filters opens a scroller
			        // panel, and the other five open the shared slider.
			        LinearLayout parentContainer = findViewById(R.id.controller_layout_effect_items).findViewById(R.id.scroll_view_items);
			        int margin = thumbSize / 10;
			    	addTextOption(parentContainer, R.string.filters, PanelControl.EFFECT_FILTERS, R.drawable.ic_effect_filters, thumbSize + margin);
			        addTextOption(parentContainer, R.string.brightness, PanelControl.EFFECT_BRIGHTNESS, R.drawable.ic_effect_brightness, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.contrast, PanelControl.EFFECT_CONTRAST, R.drawable.ic_effect_contrast, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.saturation, PanelControl.EFFECT_SATURATION, R.drawable.ic_effect_saturation, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.vignette, PanelControl.EFFECT_VIGNETTE, R.drawable.ic_effect_vignette, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.blur, PanelControl.EFFECT_BLUR, R.drawable.ic_effect_blur, thumbSize + margin);
		        }
		        
		        {
			        // All filter tiles share one icon and differ only in label. Each click is
			        // dispatched on its FILTER_ constant.
			        LinearLayout parentContainer = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
			        int margin = thumbSize / 10;
			    	addTextOption(parentContainer, R.string.crossprocess, PanelControl.FILTER_CROSSPROCESS, R.drawable.ic_effect_filters, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.documentary, PanelControl.FILTER_DOCUMENTARY, R.drawable.ic_effect_filters, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.filllight, PanelControl.FILTER_FILLIGHT, R.drawable.ic_effect_filters, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.fisheye, PanelControl.FILTER_FISHEYE, R.drawable.ic_effect_filters, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.grain, PanelControl.FILTER_GRAIN, R.drawable.ic_effect_filters, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.grayscale, PanelControl.FILTER_GRAYSCALE, R.drawable.ic_effect_filters, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.lomoish, PanelControl.FILTER_LOMOISH, R.drawable.ic_effect_filters, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.negative, PanelControl.FILTER_NEGATIVE, R.drawable.ic_effect_filters, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.posterize, PanelControl.FILTER_POSTERIZE, R.drawable.ic_effect_filters, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.sepia, PanelControl.FILTER_SEPIA, R.drawable.ic_effect_filters, thumbSize + margin);
			    	addTextOption(parentContainer, R.string.temperature, PanelControl.FILTER_TEMPERATURE, R.drawable.ic_effect_filters, thumbSize + margin);
		        }
		        
		        {
			        LinearLayout parentContainer = findViewById(R.id.controller_layout_colors).findViewById(R.id.scroll_view_with_buttons_items);
			        int margin = thumbSize / 10;
			        // The swatch bitmap is sized from a dimension resource, independent of the
			        // tile width it is placed in. CircleDrawable draws it inside that tile.
			        int bitmapSize = getResources().getDimensionPixelSize(R.dimen.thumb_size);
			        for (Integer paletteItem : colorPalette) {
			        	int color = getResources().getColor(paletteItem);
			        	addCircleOption(
			    				parentContainer, thumbSize - margin,
			    				createColorBitmap(bitmapSize, bitmapSize, color),
			    				new TextColorClickListener(color));
			        }
			        // The first swatch, white, becomes the committed text color. A cancel before
			        // any apply then re-clicks white.
			        panelSelections.put(PanelControl.STYLE_COLOR, parentContainer.getChildAt(0));
		        }
		        
		        {
			        // No committed selection is recorded for the gradient row here. Cancel falls
			        // back to the committed color while lastBackgroundControl is still
			        // BACKGROUND_COLOR.
			        LinearLayout parentContainer = findViewById(R.id.controller_layout_background_gradients).findViewById(R.id.scroll_view_with_buttons_items);
			        int margin = thumbSize / 10;
			        Bitmap option;
			        for (Integer gradientItem : gradientThumbs) {
			        	option = BitmapFactory.decodeResource(getResources(), gradientItem);
			        	addCircleOption(
			        			parentContainer, thumbSize - margin,
			        			option,
			        			new GradientClickListener(gradientThumbToImage.get(gradientItem)));
			        }
		        }
		        
		        {
			        LinearLayout parentContainer = findViewById(R.id.controller_layout_background_colors).findViewById(R.id.scroll_view_with_buttons_items);
			        int bitmapSize = getResources().getDimensionPixelSize(R.dimen.thumb_size);
			        int margin = thumbSize / 10;
			        // Randomly pick which color counts as the initial background selection
			        int initialColor = (int)(Math.random() * (colorPalette.size() - 2)) + 3;
			        int position = 1;
			        for (Integer paletteItem : colorPalette) {
			        	int color = getResources().getColor(paletteItem);
			        	ImageView item = addCircleOption(
			    				parentContainer, thumbSize - margin,
			    				createColorBitmap(bitmapSize, bitmapSize, color),
			    				new ColorClickListener(color));
			    		// This only records the committed view for a later cancel. It neither
			    		// applies the color nor marks its circle as selected.
			    		if (position == initialColor) {
			    			panelSelections.put(PanelControl.BACKGROUND_COLOR, item);
			    		}
			    		++position;
			        }
		        }
		        
		        {
			        // Three tiles of a third of the width each fill the row. The left tile starts
			        // as the committed alignment.
			        LinearLayout parentContainer = findViewById(R.id.controller_layout_style_alignments).findViewById(R.id.scroll_view_with_buttons_items);
			        addTextOption(parentContainer, R.string.left, PanelControl.STYLE_ALIGNMENT_LEFT, R.drawable.ic_text_alignment_left, getWidth() / 3);
			        addTextOption(parentContainer, R.string.center, PanelControl.STYLE_ALIGNMENT_CENTER, R.drawable.ic_text_alignment_center, getWidth() / 3);
			        addTextOption(parentContainer, R.string.right, PanelControl.STYLE_ALIGNMENT_RIGHT, R.drawable.ic_text_alignment_right, getWidth() / 3);
		            panelSelections.put(PanelControl.STYLE_ALIGNMENT, parentContainer.getChildAt(0));
		        }
		        
		        {
			        // Font tiles are built from the asset file names. The label drops everything
			        // from the last dot, so "Serif.ttf" shows as "Serif"; a name without a dot
			        // makes substring(0, -1) throw.
			        String fileNames[] = getFonts();
			        LinearLayout parentContainer = findViewById(R.id.controller_layout_style_fonts).findViewById(R.id.scroll_view_with_buttons_items);
			        int margin = thumbSize / 10;
			        FrameLayout tile;
			        for (String filename : fileNames) {
			        	int width = thumbSize - margin;
				        String label = filename.substring(0, filename.lastIndexOf("."));
	
				        tile = new FrameLayout(getContext());
				        tile.setBackgroundResource(R.drawable.item_selector);
				        // The file name, with its extension, is what FontClickListener later loads
				        // from the fonts asset folder.
				        tile.setOnClickListener(new FontClickListener(filename));
				        
				        int itemPadding = getResources().getDimensionPixelSize(R.dimen.item_padding);

				        KwoteTextView item = new KwoteTextView(getContext());
				        item.setText(label);
				        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				        item.setTextColor(getResources().getColor(android.R.color.white));
				        item.setMaxLines(1);
				        item.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				        item.setGravity(Gravity.CENTER_HORIZONTAL);
				        item.setTypeface(item.getTypeface(), Typeface.BOLD);
				        item.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_font, 0, 0);
				        item.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.drawable_padding));
				        item.setPadding(itemPadding, 0, itemPadding, 0);
				        
				        tile.addView(item, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				        parentContainer.addView(tile, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
			        }
		            panelSelections.put(PanelControl.STYLE_FONT, parentContainer.getChildAt(0));
		        }
			    
				// Plays six moves back to back at 10 ms each, about 60 ms in all. Each of the
				// three main sheets goes up by half the height from where it stands and then from
				// 0 to half the height. Start values are read when the animators are built, before
				// any of them runs.
				final View controllerMain = findViewById(R.id.controller_layout_background_items);
				final View controllerSub = findViewById(R.id.controller_layout_effect_items);
				final View controllerThird = findViewById(R.id.controller_layout_style_items);
				AnimatorSet panelSlide = new AnimatorSet();
				panelSlide.playSequentially(
						ObjectAnimator.ofFloat(controllerMain, "translationY",
								controllerMain.getTranslationY(), controllerMain.getTranslationY() - getHeight() / 2),
						ObjectAnimator.ofFloat(controllerMain, "translationY", 0, getHeight() / 2),
						ObjectAnimator.ofFloat(controllerSub, "translationY",
								controllerSub.getTranslationY(), controllerSub.getTranslationY() - getHeight() / 2),
						ObjectAnimator.ofFloat(controllerSub, "translationY", 0, getHeight() / 2),
						ObjectAnimator.ofFloat(controllerThird, "translationY",
								controllerThird.getTranslationY(), controllerThird.getTranslationY() - getHeight() / 2),
						ObjectAnimator.ofFloat(controllerThird, "translationY", 0, getHeight() / 2)
				);
				panelSlide.setDuration(10);
				panelSlide.addListener(new Animator.AnimatorListener() {
					public final void onAnimationStart(Animator animation) {}
					public final void onAnimationRepeat(Animator animation) {}
					// Restores full opacity on the three main sheets only after the whole sequence
					// has finished.
					public final void onAnimationEnd(Animator animation) {
						controllerMain.setAlpha(1);
						controllerSub.setAlpha(1);
						controllerThird.setAlpha(1);
					}
					public final void onAnimationCancel(Animator animation) {}
				});
				panelSlide.start();
			}
		});
	}
	
    /**
     * Fonts highlight through the tile's View selected state, unlike the circle rows, which use
     * CircleDrawable.selected. The typeface is loaded from assets on every click.
     */
    private final class FontClickListener implements OnClickListener {
    	private String fontName;
    	public FontClickListener (String fontName) {
    		this.fontName = fontName;
    	}
		@Override
		public final void onClick(View v) {
			// Clears the whole font row before marking the clicked tile, so that only one tile
			// shows as selected.
			deselectAll(findViewById(R.id.controller_layout_style_fonts).findViewById(R.id.scroll_view_with_buttons_items));
			v.setSelected(true);
			selectedOption = v;
			Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/" + fontName);
			activity.textView.setTypeface(typeface);
		}
	}
    
	/**
	 * value is the full gradient drawable id, not the thumbnail id.
	 */
	private final class GradientClickListener implements OnClickListener {
    	private int value;
    	public GradientClickListener (int value) {
    		this.value = value;
    	}
		@Override
		public final void onClick(View v) {
			// Records the click so that confirm can commit this view for the gradient panel.
			selectedOption = v;
			activity.applyBackground(BackgroundType.GRADIENT, value);
			activity.renderPreview();
            LinearLayout backgroundGradients = findViewById(R.id.controller_layout_background_gradients).findViewById(R.id.scroll_view_with_buttons_items);
			LinearLayout backgroundColors = findViewById(R.id.controller_layout_background_colors).findViewById(R.id.scroll_view_with_buttons_items);
			// Color and gradient rows drive the same background, so both rows are cleared. Only
			// one circle across the two rows is shown selected.
			clearChildSelection(backgroundColors);
			clearChildSelection(backgroundGradients);
			CircleDrawable circle = (CircleDrawable) ((ImageView)v).getDrawable();
			circle.selected = true;
			v.invalidate();
		}
	}
	
    /**
     * Applies the text color directly to the activity's text view, without a preview render, and
     * clears only the text-color row.
     */
    private final class TextColorClickListener implements OnClickListener {
    	private int color;
    	public TextColorClickListener (int color) {
    		this.color = color;
    	}
		@Override
		public final void onClick(View v) {
			selectedOption = v;
			activity.textView.setTextColor(color);
            LinearLayout colorsScrollViewContainer = findViewById(R.id.controller_layout_colors).findViewById(R.id.scroll_view_with_buttons_items);
			clearChildSelection(colorsScrollViewContainer);
			CircleDrawable circle = (CircleDrawable) ((ImageView)v).getDrawable();
			circle.selected = true;
			v.invalidate();
		}
	}
	
	/**
	 * Mirror of GradientClickListener for solid colors. It applies the color, renders the preview,
	 * and clears both background rows before selecting this circle.
	 */
	private final class ColorClickListener implements OnClickListener {
    	private int color;
    	public ColorClickListener (int color) {
    		this.color = color;
    	}
		@Override
		public final void onClick(View v) {
			selectedOption = v;
			activity.applyBackground(BackgroundType.COLOR, color);
			activity.renderPreview();
            LinearLayout backgroundColors = findViewById(R.id.controller_layout_background_colors).findViewById(R.id.scroll_view_with_buttons_items);
			LinearLayout backgroundGradients = findViewById(R.id.controller_layout_background_gradients).findViewById(R.id.scroll_view_with_buttons_items);
			clearChildSelection(backgroundGradients);
			clearChildSelection(backgroundColors);
			CircleDrawable circle = (CircleDrawable) ((ImageView)v).getDrawable();
			circle.selected = true;
			v.invalidate();
		}
	}
	
	/**
	 * The single dispatcher for every tile and button built by addTextOption and onFinishInflate.
	 * Sub-panel entries must be followed by an APPLY_ or CANCEL_ click, whose handlers rely on
	 * pendingControl still naming the panel that was opened.
	 */
	private final class ControlClickListener implements OnClickListener {
		private PanelControl control;
		public ControlClickListener (PanelControl control) {
			this.control = control;
		}
		@Override
		public final void onClick(final View v) {
			// Looked up on each click. The slider apply handler reads this reference when its
			// animation ends, 400 ms later.
			SeekBar seekBar = findViewById(R.id.slider_view_seek_bar);
			switch (control) {
            case BACKGROUD_CAMERA:
            	// Open the camera to snap
            	try {
            		// If creating the file throws, neither imageUri nor previousImageUri changes
            		// and no camera is started.
            		File imageFile = KwoteActivity.createImageFile(activity.getExternalCacheDir());
            		// The previous URI is kept before imageUri is replaced.
            		activity.previousImageUri = activity.imageUri;
            		activity.imageUri = Uri.fromFile(imageFile);
            		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            		// The camera writes the full-size picture to this file instead of returning a
            		// thumbnail. The activity handles the result under REQUEST_CAMERA.
            		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            		activity.startActivityForResult(captureIntent, KwoteActivity.REQUEST_CAMERA);
            	} catch (IOException exception) {
            		exception.printStackTrace();
            	}
                break;
            case BACKGROUND_LIBRARY:
            	// Pick an image from the gallery
            	activity.previousImageUri = activity.imageUri;
            	Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
            	pickIntent.setType("image/*");
            	// EXTRA_LOCAL_ONLY asks the picker to offer only content that is already on the
            	// device.
            	pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            	activity.startActivityForResult(pickIntent, KwoteActivity.REQUEST_LIBRARY);
                break;           
			case APPLY_SLIDER:
				// At this point mainPanelShown is false, so transitSubpanel slides the slider
				// panel out and the main panel in.
				currentAnimator = transitSubpanel(control);

				currentAnimator.addListener(new Animator.AnimatorListener() {
					public final void onAnimationStart(Animator animation) {}
					public final void onAnimationRepeat(Animator animation) {}
					public final void onAnimationEnd(Animator animation) {
						// The seek bar's progress at the moment the animation ends becomes the
						// committed value. For example, dragging brightness to 80 and confirming
						// stores 80, which the next entry shows.
						savedValues.put(pendingControl, seekBar.getProgress());
						switch (pendingControl) {
						case STYLE_SIZE:
							activePanel = PanelControl.STYLE;
							break;
						case EFFECT_SATURATION:
						case EFFECT_BRIGHTNESS:
						case EFFECT_CONTRAST:
						case EFFECT_BLUR:
						case EFFECT_VIGNETTE:
							activePanel = PanelControl.EFFECT;
							break;
						}
						
						pendingControl = PanelControl.NONE;
					}
					public final void onAnimationCancel(Animator animation) {}
				});
				
				currentAnimator.start();
				break;
			case CANCEL_SLIDER:
				// Cancel does not reset the seek bar itself. The next entry sets it from
				// savedValues before a listener is attached.
				currentAnimator = transitSubpanel(control);

				currentAnimator.addListener(new Animator.AnimatorListener() {
					public final void onAnimationStart(Animator animation) {}
					public final void onAnimationRepeat(Animator animation) {}
					public final void onAnimationEnd(Animator animation) {
						int value;
						EffectType effectType;
						if (savedValues == null)
							return;
						// For STYLE_SIZE this lookup is null, which is why size goes through
						// setTextScale below. Every other slider control has an entry.
						effectType = effectTypeByControl.get(pendingControl);
						value = savedValues.get(pendingControl);
						
						// For example, brightness committed at 50 and dragged to 80, then
						// cancelled, calls setEffect(BRIGHTNESS, 50, true), and savedValues still
						// holds 50.
						if (pendingControl == PanelControl.STYLE_SIZE)
							activity.setTextScale(value);
						else
							activity.setEffect(effectType, value, true);

						switch (pendingControl) {
						case STYLE_SIZE:
							activePanel = PanelControl.STYLE;
							break;
						case EFFECT_SATURATION:
						case EFFECT_BRIGHTNESS:
						case EFFECT_CONTRAST:
						case EFFECT_BLUR:
						case EFFECT_VIGNETTE:
							activePanel = PanelControl.EFFECT;
							break;
						}
						
						pendingControl = PanelControl.NONE;
					}
					public final void onAnimationCancel(Animator animation) {}
				});
				
				currentAnimator.start();
				break;
			case APPLY_SCROLLER:
				currentAnimator = transitSubpanel(control);

				currentAnimator.addListener(new Animator.AnimatorListener() {
					public final void onAnimationStart(Animator animation) {}
					public final void onAnimationRepeat(Animator animation) {}
					public final void onAnimationEnd(Animator animation) {
						// The view that was last clicked in this panel becomes its committed
						// choice. A later cancel restores it with performClick. With no click,
						// the committed choice stays as it was.
						if (selectedOption != null)
							panelSelections.put(pendingControl, selectedOption);
						// Committing a color or gradient makes it the background source. Clearing
						// isFromLibraryCamera makes a later cancel re-click a swatch instead of
						// reapplying the photo.
						if (selectedOption != null && (pendingControl == PanelControl.BACKGROUND_GRADIENT
								|| pendingControl == PanelControl.BACKGROUND_COLOR)) {
							lastBackgroundControl = pendingControl;
							activity.isFromLibraryCamera = false;
						}
						// Returns activePanel to the main sheet owning the closed panel. The last
						// case has no break, but it is the final case, so nothing falls through.
						switch (activePanel) {
						case STYLE_FONT:
						case STYLE_ALIGNMENT:
						case STYLE_COLOR:
							activePanel = PanelControl.STYLE;
							break;
						case BACKGROUND_GRADIENT:
						case BACKGROUND_COLOR:
							activePanel = PanelControl.BACKGROUND;
							break;
						case EFFECT_FILTERS:
							activePanel = PanelControl.EFFECT;
						}
						pendingControl = PanelControl.NONE;
					}
					public final void onAnimationCancel(Animator animation) {}
				});
				
				currentAnimator.start();
				break;
			case CANCEL_SCROLLER:
				currentAnimator = transitSubpanel(control);

				currentAnimator.addListener(new Animator.AnimatorListener() {
					public final void onAnimationStart(Animator animation) {}
					public final void onAnimationRepeat(Animator animation) {}
					public final void onAnimationEnd(Animator animation) {
						// Cross-row rollback. Suppose a color is committed, the user opens
						// gradients, taps one (it applies live), and cancels. The committed color
						// swatch is then clicked again, because both rows share one background.
						View previousSelection = panelSelections.get(pendingControl);
						if (pendingControl == PanelControl.BACKGROUND_GRADIENT
								&& lastBackgroundControl == PanelControl.BACKGROUND_COLOR)
							previousSelection = panelSelections.get(PanelControl.BACKGROUND_COLOR);
						else if (pendingControl == PanelControl.BACKGROUND_COLOR
								&& lastBackgroundControl == PanelControl.BACKGROUND_GRADIENT)
							previousSelection = panelSelections.get(PanelControl.BACKGROUND_GRADIENT);
						// A background last set from the library or camera is reapplied directly,
						// since no thumbnail stands for it. Otherwise performClick on the saved
						// selection re-runs that item's listener, which reapplies the old value
						// and its highlight. A filter row with no committed filter only takes the
						// current one out.
						if ((pendingControl == PanelControl.BACKGROUND_COLOR || pendingControl == PanelControl.BACKGROUND_GRADIENT) && activity.isFromLibraryCamera) {
							activity.applyBackground(BackgroundType.CAMERA_LIBRARY, -1);
							activity.renderPreview();
						} else if (pendingControl != PanelControl.EFFECT_FILTERS || previousSelection != null) 
								previousSelection.performClick();
						else {
							LinearLayout filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
							deselectAll(filters);
							activity.removeEffect(currentFilter);
						}
						

						switch (activePanel) {
						case STYLE_FONT:
						case STYLE_ALIGNMENT:
						case STYLE_COLOR:
							activePanel = PanelControl.STYLE;
							break;
						case BACKGROUND_GRADIENT:
						case BACKGROUND_COLOR:
							activePanel = PanelControl.BACKGROUND;
							break;
						case EFFECT_FILTERS:
							activePanel = PanelControl.EFFECT;
						}
						pendingControl = PanelControl.NONE;
					}
					public final void onAnimationCancel(Animator animation) {}
				});
				
				currentAnimator.start();
				break;
			case BACKGROUND_COLOR:
			case BACKGROUND_GRADIENT:
			case STYLE_ALIGNMENT:
			case STYLE_COLOR:
			case STYLE_FONT:
			case EFFECT_FILTERS:
				// Scroller entry clears selectedOption, so only clicks made inside this visit can
				// be committed.
				activePanel = control;
				pendingControl = control;
				selectedOption = null;
				currentAnimator = transitSubpanel(pendingControl);
				currentAnimator.start();
				break;
			case STYLE_SIZE:
			case EFFECT_BRIGHTNESS:
			case EFFECT_SATURATION:
			case EFFECT_CONTRAST:
			case EFFECT_VIGNETTE:
			case EFFECT_BLUR:
				activePanel = control;
				pendingControl = control;
				// Detaching the listener first keeps the progress restore from reaching the
				// activity as a live change. The new listener is then bound to this control.
				seekBar.setOnSeekBarChangeListener(null);
				seekBar.setProgress(savedValues.get(control));
				seekBar.setOnSeekBarChangeListener(new SliderChangeListener(control));
				currentAnimator = transitSubpanel(pendingControl);
				currentAnimator.start();
				break;
			case FILTER_CROSSPROCESS:
				// Every filter case follows the same order: clear the row, mark this tile, record
				// it for confirm, remove the previous filter by class name, then apply the new one
				// at a fixed strength of 50. currentFilter is still null before the first filter
				// is applied.
				LinearLayout filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(filters);
				v.setSelected(true);
				selectedOption = v;
				activity.removeEffect(currentFilter);
				// currentFilter keeps the framework effect class name. It is the key that the next
				// removeEffect call receives.
				currentFilter = "android.media.effect.effects.CrossProcessEffect";
				activity.setEffect(EffectType.CROSSPROCESS, 50, true);
				break;
			case FILTER_DOCUMENTARY:
				filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(filters);
				v.setSelected(true);
				selectedOption = v;
				activity.removeEffect(currentFilter);
				currentFilter = "android.media.effect.effects.DocumentaryEffect";
				activity.setEffect(EffectType.DOCUMENTARY, 50, true);
				break;
			case FILTER_FILLIGHT:
				filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(filters);
				v.setSelected(true);
				selectedOption = v;
				activity.removeEffect(currentFilter);
				currentFilter = "android.media.effect.effects.FillLightEffect";
				activity.setEffect(EffectType.FILLIGHT, 50, true);
				break;
			case FILTER_FISHEYE:
				filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(filters);
				v.setSelected(true);
				selectedOption = v;
				activity.removeEffect(currentFilter);
				currentFilter = "android.media.effect.effects.FisheyeEffect";
				activity.setEffect(EffectType.FISHEYE, 50, true);
				break;
			case FILTER_GRAIN:
				filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(filters);
				v.setSelected(true);
				selectedOption = v;
				activity.removeEffect(currentFilter);
				currentFilter = "android.media.effect.effects.GrainEffect";
				activity.setEffect(EffectType.GRAIN, 50, true);
				break;
			case FILTER_GRAYSCALE:
				filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(filters);
				v.setSelected(true);
				selectedOption = v;
				activity.removeEffect(currentFilter);
				currentFilter = "android.media.effect.effects.GrayscaleEffect";
				activity.setEffect(EffectType.GRAYSCALE, 50, true);
				break;
			case FILTER_LOMOISH:
				filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(filters);
				v.setSelected(true);
				selectedOption = v;
				activity.removeEffect(currentFilter);
				currentFilter = "android.media.effect.effects.LomoishEffect";
				activity.setEffect(EffectType.LOMOISH, 50, true);
				break;
			case FILTER_NEGATIVE:
				filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(filters);
				v.setSelected(true);
				selectedOption = v;
				activity.removeEffect(currentFilter);
				currentFilter = "android.media.effect.effects.NegativeEffect";
				activity.setEffect(EffectType.NEGATIVE, 50, true);
				break;
			case FILTER_POSTERIZE:
				filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(filters);
				v.setSelected(true);
				selectedOption = v;
				activity.removeEffect(currentFilter);
				currentFilter = "android.media.effect.effects.PosterizeEffect";
				activity.setEffect(EffectType.POSTERIZE, 50, true);
				break;
			case FILTER_SEPIA:
				filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(filters);
				v.setSelected(true);
				selectedOption = v;
				activity.removeEffect(currentFilter);
				currentFilter = "android.media.effect.effects.SepiaEffect";
				activity.setEffect(EffectType.SEPIA, 50, true);
				break;
			case FILTER_TEMPERATURE:
				filters = findViewById(R.id.controller_layout_effect_filters).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(filters);
				v.setSelected(true);
				selectedOption = v;
				activity.removeEffect(currentFilter);
				currentFilter = "android.media.effect.effects.ColorTemperatureEffect";
				activity.setEffect(EffectType.TEMPERATURE, 50, true);
				break;
			// A three-way toggle on expandedView: with no sheet up it raises this one, with this
			// sheet up it lowers it, and with another sheet up it lowers that one and then raises
			// this one. AnimatorSet.setDuration sets 150 ms on each child, so a swap takes 300 ms.
			case BACKGROUND:
				backgroundButton.setSelected(!backgroundButton.isSelected());
				effectsButton.setSelected(false);
				styleButton.setSelected(false);
		        View backgroundView = findViewById(panelViewIds.get(control));
		        if (expandedView == null) {
		            // Starts one sheet height below its current offset and ends at 0. For a sheet
		            // of height 300 sitting at 0, that is 300 down to 0.
		            ObjectAnimator sheetAnim = ObjectAnimator.ofFloat(backgroundView, "translationY", backgroundView.getTranslationY() + backgroundView.getHeight(), 0);
		            sheetAnim.setDuration(150);
		            sheetAnim.start();
		            expandedView = backgroundView;
		        } else if (backgroundView.equals(expandedView)) {
		            // Lowering assumes the raised sheet sits at 0 and moves it down by its own
		            // height.
		            ObjectAnimator sheetAnim = ObjectAnimator.ofFloat(backgroundView, "translationY", 0, backgroundView.getTranslationY() + backgroundView.getHeight());
		            sheetAnim.setDuration(150);
		            sheetAnim.start();
		            expandedView = null;
		        } else {
		            ObjectAnimator retractPrevSheet = ObjectAnimator.ofFloat(expandedView, "translationY",
		                    0, expandedView.getTranslationY() + expandedView.getHeight());
		            ObjectAnimator extendView = ObjectAnimator.ofFloat(backgroundView, "translationY",
		            		backgroundView.getTranslationY() + backgroundView.getHeight(), 0);
		            AnimatorSet sheetAnim = new AnimatorSet();
		            sheetAnim.playSequentially(retractPrevSheet, extendView);
		            sheetAnim.setDuration(150);
		            sheetAnim.start();
		            expandedView = backgroundView;
		        }
		        activePanel = control;
				break;
			case STYLE:
				// Same raise, lower or swap logic as the background sheet, using styleView.
				styleButton.setSelected(!styleButton.isSelected());
				backgroundButton.setSelected(false);
				effectsButton.setSelected(false);
		        View styleView = findViewById(panelViewIds.get(control));
		        if (expandedView == null) {
		            ObjectAnimator sheetAnim = ObjectAnimator.ofFloat(styleView, "translationY", styleView.getTranslationY() + styleView.getHeight(), 0);
		            sheetAnim.setDuration(150);
		            sheetAnim.start();
		            expandedView = styleView;
		        } else if (styleView.equals(expandedView)) {
		            ObjectAnimator sheetAnim = ObjectAnimator.ofFloat(styleView, "translationY", 0, styleView.getTranslationY() + styleView.getHeight());
		            sheetAnim.setDuration(150);
		            sheetAnim.start();
		            expandedView = null;
		        } else {
		            ObjectAnimator retractPrevSheet = ObjectAnimator.ofFloat(expandedView, "translationY",
		                    0, expandedView.getTranslationY() + expandedView.getHeight());
		            ObjectAnimator extendThisSheet = ObjectAnimator.ofFloat(styleView, "translationY",
		            		styleView.getTranslationY() + styleView.getHeight(), 0);
		            AnimatorSet sheetAnim = new AnimatorSet();
		            sheetAnim.playSequentially(retractPrevSheet, extendThisSheet);
		            sheetAnim.setDuration(150);
		            sheetAnim.start();
		            expandedView = styleView;
		        }
		        activePanel = control;
				break;
			case EFFECT:
				// Same raise, lower or swap logic as the background sheet, using effectView.
				effectsButton.setSelected(!effectsButton.isSelected());
				backgroundButton.setSelected(false);
				styleButton.setSelected(false);
		        View effectView = findViewById(panelViewIds.get(control));
		        if (expandedView == null) {
		            ObjectAnimator sheetAnim = ObjectAnimator.ofFloat(effectView, "translationY", effectView.getTranslationY() + effectView.getHeight(), 0);
		            sheetAnim.setDuration(150);
		            sheetAnim.start();
		            expandedView = effectView;
		        } else if (effectView.equals(expandedView)) {
		            ObjectAnimator sheetAnim = ObjectAnimator.ofFloat(effectView, "translationY", 0, effectView.getTranslationY() + effectView.getHeight());
		            sheetAnim.setDuration(150);
		            sheetAnim.start();
		            expandedView = null;
		        } else {
		            ObjectAnimator retractPrevSheet = ObjectAnimator.ofFloat(expandedView, "translationY",
		                    0, expandedView.getTranslationY() + expandedView.getHeight());
		            ObjectAnimator extendThisSheet = ObjectAnimator.ofFloat(effectView, "translationY",
		            		effectView.getTranslationY() + effectView.getHeight(), 0);
		            AnimatorSet sheetAnim = new AnimatorSet();
		            sheetAnim.playSequentially(retractPrevSheet, extendThisSheet);
		            sheetAnim.setDuration(150);
		            sheetAnim.start();
		            expandedView = effectView;
		        }
		        activePanel = control;
				break;
			case SHARE:
            	activity.showShareDialog();
				break; 
			case STYLE_ALIGNMENT_LEFT:
				LinearLayout alignments = findViewById(R.id.controller_layout_style_alignments).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(alignments);
				v.setSelected(true);
				selectedOption = v;
				// START and END follow layout direction, so in a right-to-left locale the left
				// tile aligns text to the right edge. CENTER does not depend on direction.
				activity.setTextGravity(Gravity.START);
				break;
			case STYLE_ALIGNMENT_RIGHT:
				alignments = findViewById(R.id.controller_layout_style_alignments).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(alignments);
				v.setSelected(true);
				selectedOption = v;
				activity.setTextGravity(Gravity.END);
				break;
			case STYLE_ALIGNMENT_CENTER:
				alignments = findViewById(R.id.controller_layout_style_alignments).findViewById(R.id.scroll_view_with_buttons_items);
				deselectAll(alignments);
				v.setSelected(true);
				selectedOption = v;
				activity.setTextGravity(Gravity.CENTER);
				break;
			// Only NONE reaches this branch, since every other constant has its own case. Unlike
			// the main-button branches, it changes no button state and no activePanel.
			default:
				{
					View panelView = findViewById(panelViewIds.get(control));
			        if (expandedView == null) {
			            ObjectAnimator sheetAnim = ObjectAnimator.ofFloat(panelView, "translationY", panelView.getTranslationY() + panelView.getHeight(), 0);
			            sheetAnim.setDuration(150);
			            sheetAnim.start();
			            expandedView = panelView;
			        } else if (panelView.equals(expandedView)) {
			            ObjectAnimator sheetAnim = ObjectAnimator.ofFloat(panelView, "translationY", 0, panelView.getTranslationY() + panelView.getHeight());
			            sheetAnim.setDuration(150);
			            sheetAnim.start();
			            expandedView = null;
			        } else {
			            ObjectAnimator retractPrevSheet = ObjectAnimator.ofFloat(expandedView, "translationY",
			                    0, expandedView.getTranslationY() + expandedView.getHeight());
			            ObjectAnimator extendView = ObjectAnimator.ofFloat(panelView, "translationY",
			                    panelView.getTranslationY() + panelView.getHeight(), 0);
			            AnimatorSet sheetAnim = new AnimatorSet();
			            sheetAnim.playSequentially(retractPrevSheet, extendView);
			            sheetAnim.setDuration(150);
			            sheetAnim.start();
			            expandedView = panelView;
			        }
				}
			}
		}
	}
	
	/**
	 * Clears View selected state, which the item_selector background on text tiles reacts to.
	 * Circle rows need clearChildSelection instead.
	 */
	public static void deselectAll(LinearLayout linearLayout) {
		for (int i = 0; i < linearLayout.getChildCount(); ++i) {
			linearLayout.getChildAt(i).setSelected(false);
		}
	}
	
	/**
	 * Builds a fixed-width tile whose label sits under its icon and whose click goes to
	 * ControlClickListener with the given control. The tile's height matches the row's.
	 */
	private final FrameLayout addTextOption(final LinearLayout parentContainer, int textId, final PanelControl control, int drawableId, int size) {
        FrameLayout tile = new FrameLayout(getContext());
        tile.setBackgroundResource(R.drawable.item_selector);
        tile.setOnClickListener(new ControlClickListener(control));
        
        int itemPadding = getResources().getDimensionPixelSize(R.dimen.item_padding);

        KwoteTextView item = new KwoteTextView(getContext());
        item.setText(textId);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        item.setMaxLines(1);
        item.setTextColor(getResources().getColor(android.R.color.white));
        item.setTypeface(item.getTypeface(), Typeface.BOLD);
        item.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
        item.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.drawable_padding));
        item.setPadding(itemPadding, 0, itemPadding, 0);
        
        tile.addView(item, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        parentContainer.addView(tile, new LinearLayout.LayoutParams(size, LayoutParams.MATCH_PARENT));
        return tile;
	}

	/**
	 * Wraps the bitmap in a CircleDrawable sized from dimension resources. Selection on these
	 * circles is shown by the drawable's selected flag, not by View state. The returned ImageView
	 * lets callers record a committed selection.
	 */
	private final ImageView addCircleOption(final LinearLayout parentContainer, int size, final Bitmap option, final OnClickListener listener) {
		int padding = getResources().getDimensionPixelSize(R.dimen.circle_margin);
		int shadowRadius = getResources().getDimensionPixelSize(R.dimen.outer_circle_margin);
		int selectedRadius = getResources().getDimensionPixelSize(R.dimen.selected_circle_margin);
		float strokeWidth = getResources().getDimension(R.dimen.stroke_width);
		float selectedStrokeWidth = getResources().getDimension(R.dimen.selected_stroke_width);
		CircleDrawable drawable = new CircleDrawable(option, padding, shadowRadius, selectedRadius, strokeWidth, selectedStrokeWidth);
		ImageView item = new ImageView(getContext());
		item.setImageDrawable(drawable);
		item.setOnClickListener(listener);
		item.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		item.setBackgroundResource(R.drawable.item_background_holo_dark);
		int imageViewPadding = getResources().getDimensionPixelSize(R.dimen.image_view_padding);
		item.setPadding(getResources().getDimensionPixelSize(R.dimen.image_view_left_padding), imageViewPadding, imageViewPadding, imageViewPadding);
		parentContainer.addView(item, new LinearLayout.LayoutParams(size, LayoutParams.MATCH_PARENT));
		return item;
	}
	
	/**
	 * Every child must be an ImageView holding a CircleDrawable, or the casts throw. Use it only
	 * on rows filled by addCircleOption.
	 */
	public static void clearChildSelection(LinearLayout layout) {
		ImageView child;
		for (int i = 0; i < layout.getChildCount(); ++i) {
			child = (ImageView) layout.getChildAt(i);
			((CircleDrawable)child.getDrawable()).selected = false;
			child.invalidate();
		}
	}
	
	/**
	 * Returns a bitmap filled with one color. Width and height must be positive, because
	 * Bitmap.createBitmap rejects a size of zero.
	 */
	public static Bitmap createColorBitmap (int width, int height, int color) {
		Rect bounds = new Rect(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(color);
		canvas.drawRect(bounds, paint);
		return bitmap;
	}
	
	/**
	 * Lists the file names in the fonts asset folder and logs each one with an empty tag. If
	 * listing throws, the result is null, and the font row loop cannot iterate it.
	 */
	private final String[] getFonts() {
		String fileNames[] = null;
		try {
			fileNames = getResources().getAssets().list("fonts");
			if (fileNames != null)
			for (int i = 0; i < fileNames.length; ++i) {
				Log.d("", fileNames[i]);
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		
		return fileNames;
	}
	
	/**
	 * Builds, but does not start, a two-step slide. With the main panel showing, the main panel
	 * goes out and the control's panel comes in; otherwise the reverse. mainPanelShown flips as
	 * soon as the set is built, so every set built must be started, and entries and exits must
	 * alternate.
	 */
	private final AnimatorSet transitSubpanel(final PanelControl control) {
		AnimatorSet animator;
		View newView, oldView;
		if (mainPanelShown) {
			oldView = findViewById(R.id.controller_layout_main_panel);
			newView = findViewById(panelViewIds.get(control));
		} else {
			oldView = findViewById(panelViewIds.get(control));
			newView = findViewById(R.id.controller_layout_main_panel);
			// Scroller confirm and reject map to button ids in panelViewIds. The panel actually
			// leaving is therefore taken from pendingControl.
			if (control == PanelControl.APPLY_SCROLLER || control == PanelControl.CANCEL_SCROLLER) {
				switch (pendingControl) {
				case STYLE_FONT:
					oldView = findViewById(R.id.controller_layout_style_fonts);
					break;
				case STYLE_ALIGNMENT:
					oldView = findViewById(R.id.controller_layout_style_alignments);
					break;
				case STYLE_COLOR:
					oldView = findViewById(R.id.controller_layout_colors);
					break;
				case BACKGROUND_GRADIENT:
					oldView = findViewById(R.id.controller_layout_background_gradients);
					break;
				case BACKGROUND_COLOR:
					oldView = findViewById(R.id.controller_layout_background_colors);
					break;
				case EFFECT_FILTERS:
					oldView = findViewById(R.id.controller_layout_effect_filters);
					break;
				}
			}
		}
		// Each view moves by this layout's full height, 200 ms per step, one after the other. For
		// a height of 600 and an incoming view already at 600, it travels from 1200 to 0.
		ObjectAnimator slideOut = ObjectAnimator.ofFloat(oldView, "translationY", 0, oldView.getTranslationY() + getHeight());
		ObjectAnimator slideIn = ObjectAnimator.ofFloat(newView, "translationY", newView.getTranslationY() + getHeight(), 0);
		animator = new AnimatorSet();
        animator.playSequentially(slideOut, slideIn);
        animator.setDuration(200);
        mainPanelShown = !mainPanelShown;
        
        return animator;
	}
}

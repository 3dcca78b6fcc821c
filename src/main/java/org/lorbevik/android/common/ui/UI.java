/*
 * Stores the app's look (background colour, text colour, notification colour, theme type and
 * background image path) in Settings, and builds the list, tab, spinner and background drawables
 * from those values. The single instance reads each stored value in its constructor and writes a
 * default for any that are missing, then builds every drawable once. The setters only update the
 * field and Settings, so a caller that changes the look must call recalculateDrawables and then
 * updateViewGroup on its root views to see the change. The four enums map between display names,
 * positions and colour ints for pickers and for the stored values.
 */
package org.lorbevik.android.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.search.SearchSpinner;
import org.lorbevik.android.settings.SettingsMenuItem;

public class UI {
	
	/**
	 * Notification colour choices, kept in declaration order so that a position in names() is the
	 * same id that byId accepts.
	 */
	public enum NotificationColor {
		BLACK("Black", Color.BLACK), 
		WHITE("White", Color.WHITE), 
		LIGHT_GRAY("Light gray", Color.LTGRAY),
		DARK_GRAY("Dark gray", Color.DKGRAY),
		GREEN("Green", Color.GREEN),
		YELLOW("Yellow", Color.YELLOW);
		
		private String name;
		private int color;
		
		private NotificationColor(String name, int color) {
			this.name = name;
			this.color = color;
		}
		
		/**
		 * Returns the display names in declaration order; index i of the result names the constant
		 * that byId(i) returns.
		 */
		public static String[] names() {
			NotificationColor[] colors = values();
			String[] names = new String[colors.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = colors[i].name;
			}
			return names;
		}
		
		/**
		 * Uses the ordinal as the id, so an id outside zero to five throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static NotificationColor byId(int id) {
			return values()[id];
		}
		
		public static NotificationColor byName(String name) {
			for (NotificationColor color : values()) {
				if (color.getName().equals(name)) {
					return color;
				}
			}
			return null;
		}
		
		/**
		 * Returns the first constant whose colour int is equal, or null if the stored colour
		 * matches no constant.
		 */
		public static NotificationColor byColor(int color) {
			for (NotificationColor nColor : values()) {
				if (nColor.getColor() == color) {
					return nColor;
				}
			}
			return null;
		}
		
		public int getColor() {
			return this.color;
		}
		
		public String getName() {
			return this.name;
		}
	}
	
	/**
	 * CUSTOM shares Color.WHITE with WHITE, so it is never the result of a colour match and stands
	 * only for colours no other constant holds.
	 */
	public enum TextColor {
		BLACK("Black", Color.BLACK), 
		WHITE("White", Color.WHITE),
		LIGHT_BLUE("Light blue", Color.parseColor("#aac8ff")),
		DARK_BLUE("Dark blue", Color.parseColor("#001053")),
		LIGHT_RED("Light red", Color.parseColor("#ff5353")),
		DARK_RED("Dark red", Color.parseColor("#580000")),
		LIGHT_GREEN("Light green", Color.parseColor("#b9ffb9")),
		DARK_GREEN("Dark green", Color.parseColor("#007600")),
		YELLOW("Yellow", Color.parseColor("#ffe400")),
		CUSTOM("Custom", Color.WHITE);
		
		private final String name;
		private final int color;
		
		TextColor(String name, int color) {
			this.name = name;
			this.color = color;
		}
		
		public String getName() {
			return this.name;
		}
		
		public int getColor() {
			return this.color;
		}
		
		public static String[] names() {
			TextColor[] colors = values();
			String[] names = new String[colors.length];
			for (int i = 0; i < colors.length; i++) {
				names[i] = colors[i].name;
			}
			return names;
		}
		
		public static TextColor byId(int id) {
			return values()[id];
		}
		
		public static TextColor byName(String name) {
			for (TextColor color : values()) {
				if (color.getName().equals(name)) {
					return color;
				}
			}
			return null;
		}
		
		/**
		 * Checks constants in declaration order, so Color.WHITE resolves to WHITE before CUSTOM is
		 * reached; any colour without a match, such as one picked freely, gives CUSTOM rather than
		 * null.
		 */
		public static TextColor byColor(int color) {
			for (TextColor tColor : values()) {
				if (tColor.getColor() == color) {
					return tColor;
				}
			}
			return CUSTOM;
		}
	}
	
	/**
	 * Each theme carries the alpha given to selector and tab fills: 255 (opaque) for COLOR and
	 * GRADIENT, lower for the patterned and image themes so the background shows through.
	 */
	public enum ThemeType {
		COLOR("Plain color", 255), 
		GRADIENT("Gradient", 255), 
		CIRCLES("Circles", 220),
		RULED("Ruled", 240),
		CUSTOM_IMAGE("Image", 220);
		
		private final String name;
		/**
		 * Unlike name this field is not final, though nothing in this class assigns it after
		 * construction.
		 */
		private int alpha;
		
		ThemeType(String name, int alpha) {
			this.name = name;
			this.alpha = alpha;
		}
		
		public String getName() {
			return this.name;
		}
		
		public int getAlpha() {
			return this.alpha;
		}
		
		public static String[] names() {
			ThemeType[] types = values();
			String[] names = new String[types.length];
			for (int i = 0; i < types.length; i++) {
				names[i] = types[i].name;
			}
			return names;
		}
		
		public static ThemeType byId(int id) {
			return values()[id];
		}
		
		/**
		 * Settings store the theme by this display name, so renaming a constant's display name
		 * makes a saved choice resolve to null here.
		 */
		public static ThemeType byName(String name) {
			for (ThemeType type : values()) {
				if (type.getName().equals(name)) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * Background colour choices; CUSTOM again shares Color.WHITE with WHITE, so byColor returns
	 * WHITE for white and CUSTOM only for colours that match nothing.
	 */
	public enum ThemeColor {
		LORBEVIK_BLUE("Lorbevik blue", Color.parseColor("#e0e6ee")),
		BLACK("Black", Color.BLACK), 
		WHITE("White", Color.WHITE),
		ANDROID_GREEN("Android green", Color.parseColor("#A4C639")),
		BLUE("Blue",Color.parseColor("#5482b5")),
		GOLD("Gold", Color.parseColor("#cbc400")),
		DARK_RED("Dark red", Color.parseColor("#580000")),
		DARK_BLUE("Dark blue", Color.parseColor("#001053")),
		BROWN("Brown", Color.parseColor("#9a5c1f")),
		CUSTOM("Custom", Color.WHITE);
		
		private final String name;
		private final int color;
		
		private ThemeColor(String name, int color) {
			this.name = name;
			this.color = color;
		}
		
		public String getName() {
			return this.name;
		}
		
		public int getColor() {
			return this.color;
		}
		
		public static String[] names() {
			ThemeColor[] colors = values();
			String[] names = new String[colors.length];
			for (int i = 0; i < colors.length; i++) {
				names[i] = colors[i].name;
			}
			return names;
		}
		
		public static ThemeColor byId(int id) {
			return values()[id];
		}
		
		public static ThemeColor byName(String name) {
			for (ThemeColor color : values()) {
				if (color.getName().equals(name)) {
					return color;
				}
			}
			return null;
		}
		
		public static ThemeColor byColor(int color) {
			for (ThemeColor tColor : values()) {
				if (tColor.getColor() == color) {
					return tColor;
				}
			}
			return CUSTOM;
		}
	}

    /**
     * Settings keys; colour values are saved as decimal strings of the ARGB int and the theme type
     * as its display name.
     */
    private static final String THEME_TYPE = "ui.background.type";

    private static final String BACKGROUND_IMAGE = "ui.background.image";

    private static final String TEXT_COLOR = "ui.text.color";

    private static final String BACKGROUND_COLOR = "ui.background.color";
    private static final String NOTIFICATION_COLOR = "ui.notification.color";

    /**
     * Kept for display metrics and resources, which the drawable builders use to size bitmaps and
     * convert dp to pixels.
     */
    private final Context context;
	private final Settings settings;
	private ThemeType themeType;
	private int backgroundColor;
	private int textColor;
	private int notificationColor;
	
	/**
	 * The drawable fields below are rebuilt together by recalculateDrawables, and the pressed,
	 * focused, selected and disabled parts are assigned as side effects of the create methods that
	 * build the matching selectors.
	 */
	private Drawable listDivider;
	private Drawable listSelector;
	private Drawable listSelectorPressed;
	private Drawable listSelectorFocused;
	
	private Drawable tabSelected;
	private Drawable tabPressed;
	private Drawable tabSelector;
	private Drawable selectorDrawable;
	private Drawable selectorPressed;
	private Drawable selectorFocused;
	private Drawable selectorDisabled;
	
	private Drawable backgroundDrawable;
	
	private static UI instance;
	
	/**
	 * Lazily creates the shared instance with the first context passed; later calls return that
	 * same instance and ignore their argument.
	 */
	public static UI getInstance(Context context) {
		if (instance == null) {
			instance = new UI(context);
		}
		return instance;
	}		
	
	/**
	 * Integer.MAX_VALUE from getColor marks a missing key; each missing colour gets a default that
	 * is written back at once, so later launches read a stored value.
	 */
	private UI(Context context) {
		this.context = context;
		this.settings = new Settings(context);
		this.backgroundColor = getColor(BACKGROUND_COLOR);
		if (backgroundColor == Integer.MAX_VALUE) {
			this.backgroundColor = ThemeColor.LORBEVIK_BLUE.getColor();
			this.settings.put(BACKGROUND_COLOR, String.valueOf(backgroundColor));
		}
		this.textColor = getColor(TEXT_COLOR);
		if (textColor == Integer.MAX_VALUE) {
			// The text colour default comes from Util.getTextColor applied to the background
			// colour, which is why the background must be resolved first.
			this.textColor = Util.getTextColor(backgroundColor);
			this.settings.put(TEXT_COLOR, String.valueOf(textColor));
		}
		this.notificationColor = getColor(NOTIFICATION_COLOR);
		if (notificationColor == Integer.MAX_VALUE) {
			this.notificationColor = NotificationColor.LIGHT_GRAY.getColor();
			this.settings.put(NOTIFICATION_COLOR, String.valueOf(notificationColor));
		}
		String themeTypeName = this.settings.get(THEME_TYPE);
		if (themeTypeName == null) {
			this.themeType = ThemeType.RULED;
			this.settings.put(THEME_TYPE, this.themeType.getName());
		} else {
			// The stored name must match one of ThemeType's display names, since byName returns
			// null for anything else and the next check calls equals on the result.
			this.themeType = ThemeType.byName(themeTypeName);
		}
		if (this.themeType.equals(ThemeType.CUSTOM_IMAGE)) {
			String bgImage = this.settings.get(BACKGROUND_IMAGE);
			setBackgroundImage(bgImage);
		}
		// Passing false keeps the stored text colour instead of deriving a new one from the
		// background.
		recalculateDrawables(false);
	}
	
	public Drawable getTabSelector() {
		return this.tabSelector;
	}
	
	public Drawable getTabPressed() {
		return this.tabPressed;
	}
	
	public Drawable getTabSelected() {
		return this.tabSelected;
	}
	
	public synchronized int getBackgroundColor() {
		return backgroundColor;
	}
	
	public synchronized int getTextColor() {
		return textColor;
	}
	
	/**
	 * Like the other setters, this only stores the value; the drawables that use textColor keep
	 * their old stroke colour until recalculateDrawables runs.
	 */
	public synchronized void setTextColor(int textColor) {
		this.textColor = textColor;
		this.settings.put(TEXT_COLOR, String.valueOf(textColor));
	}
	
	public synchronized TextColor getTextColorType() {
		return TextColor.byColor(textColor);
	}
	
	public synchronized ThemeType getThemeType() {
		return themeType;
	}
	
	public synchronized void setThemeType(ThemeType themeType) {
		this.themeType = themeType;
		this.settings.put(THEME_TYPE, themeType.getName());
	}
	
	/**
	 * Maps the current background back to a ThemeColor, giving CUSTOM for any colour that is not
	 * one of the listed presets.
	 */
	public synchronized ThemeColor getThemeColor() {
		return ThemeColor.byColor(backgroundColor);
	}
	
	public synchronized Drawable getBackgroundDrawable() {
		return backgroundDrawable;
	}

	public synchronized void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		this.settings.put(BACKGROUND_COLOR, String.valueOf(backgroundColor));
	}

	/**
	 * Only records the image path; a null path leaves the stored one unchanged, and the drawable
	 * is not rebuilt here.
	 */
	public synchronized void setBackgroundImage(String image) {
		if (image != null) {
			this.settings.put(BACKGROUND_IMAGE, image);
		}
	}
	
	public NotificationColor getNotificationColor() {
		return NotificationColor.byColor(this.notificationColor);
	}
	
	public void setNotificationColor(int color) {
		this.settings.put(NOTIFICATION_COLOR, String.valueOf(color));
		this.notificationColor = color;
	}
	
	public synchronized Drawable getListDivider() {
		return this.listDivider;
	}
	
	public synchronized Drawable getListSelector() {
		return this.listSelector;
	}
	
	public synchronized Drawable getSelectorDrawable() {
		return this.selectorDrawable;
	}
	
	public synchronized Drawable getSelectorPressed() {
		return this.selectorPressed;
	}
	
	public synchronized Drawable getSelectorFocused() {
		return this.selectorFocused;
	}
	
	public Drawable getSelectorDisabled() {
		return this.selectorDisabled;
	}
	
	public Drawable getListSelectorPressed() {
		return this.listSelectorPressed;
	}
	
	public Drawable getListSelectorFocused() {
		return this.listSelectorFocused;
	}
	
	/**
	 * Text colour is set first because the divider, the list selectors and the spinner strokes all
	 * draw with textColor. With true, the derived colour is also saved through setTextColor.
	 */
	public void recalculateDrawables(boolean recalcTextColor) {
		if (recalcTextColor) {
			setTextColor(Util.getTextColor(backgroundColor));
		}
		this.listDivider = createDivider();
		this.listSelector = createSelector();
		this.tabSelector = createTabSelector();
		createSearchSpinnerBackground();
		// COLOR leaves backgroundDrawable null, so callers can fall back to filling with
		// backgroundColor alone.
		if (themeType.equals(ThemeType.COLOR)) {
			this.backgroundDrawable = null;
		} else {
			this.backgroundDrawable = createBackground();
		}
	}
	
	/**
	 * Parses the stored decimal string; opaque colours are negative ints, so black is stored as
	 * "-16777216" and parses back to the same value. A stored value that is not an integer makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private int getColor(String key) {
		String color = this.settings.get(key);
		return color != null ? Integer.parseInt(color) : Integer.MAX_VALUE;
	}
	
	/**
	 * A horizontal gradient from background to text colour and back, sized to the screen width and
	 * two pixels high to match the divider height that updateUI sets on lists.
	 */
	private Drawable createDivider() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int[] colors = new int[] {backgroundColor, textColor, getBackgroundColor()}; 
		GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		divider.setShape(GradientDrawable.RECTANGLE);
		divider.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		divider.setBounds(0, 0, metrics.widthPixels, 2);
		divider.setDither(true);
		return divider;
	}
	
	/**
	 * The pressed and focused fills are each a flat two-stop gradient of one colour, with lighter2
	 * taken by applying Util.getLighterColor twice. Pressed is added first, and a
	 * StateListDrawable uses the first state that matches, so a row that is both pressed and
	 * focused shows the pressed fill.
	 */
	private Drawable createSelector() {
		int alpha = themeType.getAlpha(); 
		int lighter1 = Util.getLighterColor(backgroundColor);
		int lighter2 = Util.getLighterColor(lighter1);
		
		int[] pColors = new int[] {Util.addAlpha(lighter1, alpha), Util.addAlpha(lighter1, alpha)};
		this.listSelectorPressed = createSelectorDrawable(pColors, textColor, 2);
		int[] fColors = new int[] {Util.addAlpha(lighter2, alpha), Util.addAlpha(lighter2, alpha)};
		this.listSelectorFocused = createSelectorDrawable(fColors, textColor, 2);
		
		// No default state is added, so at rest the selector matches nothing and rows draw only
		// their own background.
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] {android.R.attr.state_pressed}, this.listSelectorPressed);
		selector.addState(new int[] {android.R.attr.state_focused}, this.listSelectorFocused);
		
		return selector;
	}
	
	/**
	 * The sign of the step depends on brightness: at 128 or above the multiplier is -0.1, below it
	 * +0.1, and darker1 to darker3 are each one step further from the background. The two branches
	 * swap which step sits at the ends and which in the middle.
	 */
	private Drawable createTabSelector() {
		int alpha = themeType.getAlpha();
		int brightness = Util.getBrightness(backgroundColor);
		
		float multiplier = brightness >= 128 ? -0.1f : 0.1f;
		
		int darker1 = Util.getAlternateColor(backgroundColor, multiplier);
		int darker2 = Util.getAlternateColor(darker1, multiplier);
		int darker3 = Util.getAlternateColor(darker2, multiplier);
		
		// Selected tabs use the second and third steps in a three-stop vertical gradient whose
		// ends match, so the fill bands across the middle.
		int[] sColors = new int[] {Util.addAlpha(brightness >= 128 ? darker2 : darker3, alpha), 
								   Util.addAlpha(brightness >= 128 ? darker3 : darker2, alpha),
								   Util.addAlpha(brightness >= 128 ? darker2 : darker3, alpha)};
		this.tabSelected = createTabSelectorDrawable(sColors);
		
		// Pressed tabs use the first and second steps, so they sit one step closer to the
		// background than selected tabs.
		int[] pColors = new int[] {Util.addAlpha(brightness >= 128 ? darker1 : darker2, alpha), 
								   Util.addAlpha(brightness >= 128 ? darker2 : darker1, alpha),
								   Util.addAlpha(brightness >= 128 ? darker1 : darker2, alpha)};
		this.tabPressed = createTabSelectorDrawable(pColors);
		
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] {android.R.attr.state_pressed}, this.tabPressed);
		selector.addState(new int[] {android.R.attr.state_selected}, this.tabSelected);
		
		return selector;
	}
	
	/**
	 * Corner radii come as x/y pairs in the order top-left, top-right, bottom-right, bottom-left,
	 * so only the two top corners are rounded by 3 dp and the bottom edge stays square to sit on
	 * the content below.
	 */
	private GradientDrawable createTabSelectorDrawable(int[] colors) {
		float r = Util.dipToPx(context.getResources(), 3);
		
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		drawable.setCornerRadii(new float[] {r, r, r, r, 0, 0, 0, 0});
		drawable.setDither(true);
		
		return drawable;
	}
	
	/**
	 * Same brightness rule as the tabs, but with a step of 0.2 and two steps. The normal and
	 * focused drawables share one gradient and differ only in stroke width, 1 against 4 pixels.
	 */
	private void createSearchSpinnerBackground() {
		int alpha = themeType.getAlpha();
		int brightness = Util.getBrightness(backgroundColor);
		
		float multiplier = brightness >= 128 ? -0.2f : 0.2f;
		
		int darker1 = Util.getAlternateColor(backgroundColor, multiplier);
		int darker2 = Util.getAlternateColor(darker1, multiplier);
		
		int[] colors = new int[] {Util.addAlpha(brightness >= 128 ? darker1 : darker2, alpha), 
		                          Util.addAlpha(brightness >= 128 ? darker2 : darker1, alpha)};
		
		this.selectorDrawable = createSelectorDrawable(colors, textColor, 1);
		this.selectorFocused = createSelectorDrawable(colors, textColor, 4);
		
		// The pressed fill runs the same two colours in reverse order, flipping the gradient on
		// touch.
		int[] pColors = new int[] {Util.addAlpha(brightness >= 128 ? darker2 : darker1, alpha),
				Util.addAlpha(brightness >= 128 ? darker1 : darker2, alpha)};
		// For the image theme the pressed and disabled fills are passed through Util.addAlpha
		// again with 200.
		if (themeType.equals(ThemeType.CUSTOM_IMAGE)) {
			int transparency = 200;
			pColors[0] = Util.addAlpha(pColors[0], transparency);
			pColors[1] = Util.addAlpha(pColors[1], transparency);
		}
		this.selectorPressed = createSelectorDrawable(pColors, textColor, 1);
		
		int[] dColors = new int[] {Util.addAlpha(darker1, alpha), Util.addAlpha(darker1, alpha)}; 
		if (themeType.equals(ThemeType.CUSTOM_IMAGE)) {
			int transparency = 200;
			dColors[0] = Util.addAlpha(dColors[0], transparency);
			dColors[1] = Util.addAlpha(dColors[1], transparency);
		}
		// A stroke width of zero gives the disabled state no visible border.
		this.selectorDisabled = createSelectorDrawable(dColors, textColor, 0);
	}
	
	/**
	 * setStroke takes the width in pixels, and the 3.5 corner radius is also in pixels, not dp, so
	 * these borders look thinner on dense screens.
	 */
	private GradientDrawable createSelectorDrawable(int[] colors, int strokeColor, int strokeWidth) {
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		drawable.setStroke(strokeWidth, strokeColor);
		drawable.setCornerRadius(3.5f);
		drawable.setDither(true);
		return drawable;
	}
	
	/**
	 * COLOR and any value without a case fall to the default and return null.
	 */
	private Drawable createBackground() {
		Drawable drawable = null;
		switch (themeType) {
			default:
			case COLOR:
				break;
			case GRADIENT: {
				// Runs from the top-left corner in the background colour to the bottom-right in
				// Util.getLighterColor with 0.25.
				int[] colors = new int[] {backgroundColor, Util.getLighterColor(backgroundColor, 0.25f)};
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
				gd.setShape(GradientDrawable.RECTANGLE);
				gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				drawable = gd;
				break;
            }
			case CIRCLES: {
				// The base layer is a two-stop gradient of one colour, which fills the bounds with
				// the flat background under the circles.
				int[] colors = new int[] {backgroundColor, backgroundColor};
				GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				Drawable[] layers = new Drawable[5];
				layers[0] = gradientDrawable;
				// Each circle takes a centre as fractions of the bounds, a radius in dp and a
				// colour from Util.getLighterColor with its own factor; (1, 1) puts the first
				// circle's centre at the bottom-right corner.
				layers[1] = createCircle(1, 1, 220, Util.getLighterColor(backgroundColor, 0.1f));
				layers[2] = createCircle(0.1f, 0.11f, 150, Util.getLighterColor(backgroundColor, 0.2f));
				layers[3] = createCircle(0.8f, 0.15f, 250, Util.getLighterColor(backgroundColor, 0.15f));
				layers[4] = createCircle(0.3f, 0.75f, 210, Util.getLighterColor(backgroundColor, 0.2f));
				// The layers are drawn once into a screen-sized bitmap so the radial gradients are
				// not recomputed on every frame.
				drawable = drawLayers(layers);
				break;
            }
			case RULED: {
				drawable = createRuledBackground();
				break;
            }
			case CUSTOM_IMAGE: {
				// BitmapFactory.decodeFile returns null when the path cannot be read or decoded,
				// and that null is passed straight to BitmapDrawable. With no stored path the
				// result stays null.
				String image = this.settings.get(UI.BACKGROUND_IMAGE);
				if (image != null) {
					Bitmap bitmap = BitmapFactory.decodeFile(image);
					drawable = new BitmapDrawable(bitmap);
				}
            }
		}
		return drawable;
	}
	
	/**
	 * Draws a screen-sized bitmap filled with the background, with 45-degree lines every 10 dp in
	 * Util.getLighterColor with 0.15.
	 */
	private Drawable createRuledBackground() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int fillColor = backgroundColor;
		int lineColor = Util.getLighterColor(backgroundColor, 0.15f);
		int distance = Util.dipToPx(context.getResources(), 10);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(fillColor);
		canvas.drawRect(0, 0, metrics.widthPixels, metrics.heightPixels, paint);
		List<Integer> pts = new ArrayList<Integer>();
		// For each x that is a multiple of distance this adds a line from (x, 0) to (width, width
		// - x), which moves the same distance in x and y. For example, with a width of 480 and a
		// distance of 20, x takes 24 values from 0 to 460.
		for (int i = 0; i < metrics.widthPixels; i++) {
			if (i % distance == 0) {
				pts.add(i);
				pts.add(0);
				pts.add(metrics.widthPixels);
				pts.add(metrics.widthPixels - i);
			}
		}
		// Starting at 1 keeps the line through (0, 0) from being added twice; each multiple y adds
		// a line from (0, y) to (height - y, height), parallel to the first set.
		for (int i = 1; i < metrics.heightPixels; i++) {
			if (i % distance == 0) {
				pts.add(0);
				pts.add(i);
				pts.add(metrics.heightPixels - i);
				pts.add(metrics.heightPixels);
			}
		}
		paint.setColor(lineColor);
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(1.5f);
		// Canvas.drawLines reads the array four values at a time as x0, y0, x1, y1, which is why
		// each loop adds exactly four entries per line.
		float[] points = new float[pts.size()];
		for (int i = 0; i < points.length; i++) {
			points[i] = pts.get(i);
		}
		canvas.drawLines(points, paint);
		return new BitmapDrawable(bitmap);
	}

	private Drawable drawLayers(Drawable[] layers) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// The bounds must be set before drawing, since the layers size themselves and place their
		// centres relative to these bounds.
		layerDrawable.setBounds(0, 0, metrics.widthPixels, metrics.heightPixels);
		Canvas canvas = new Canvas(bitmap);
		layerDrawable.draw(canvas);
		return new BitmapDrawable(bitmap);
	}
	
	private GradientDrawable createCircle(float x, float y, int radius, int color) {
		// Each circle fades from its colour at the centre to fully transparent at the radius, so
		// overlapping circles blend into the base layer.
		int[] colors = new int[] {color, Color.parseColor("#00000000")};
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		drawable.setGradientRadius(Util.dipToPx(context.getResources(), radius));
		drawable.setGradientCenter(x, y);
		return drawable;
	}

	/**
	 * Walks the tree depth-first, styling each child (ViewGroups included) before descending into
	 * it; the root passed in is not itself passed to updateUI.
	 */
	public void updateViewGroup(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			updateUI(view);
			if (view instanceof ViewGroup) {
				updateViewGroup((ViewGroup) view);
			}
		}
	}
	
	/**
	 * Only the first matching type in this chain is handled, so a view that matches more than one
	 * is styled only by the earliest branch.
	 */
	public void updateUI(View view) {
		if (view instanceof ListView) {
			ListView listView = (ListView) view;
			// The first visible position and the top offset of the first child are saved before
			// the divider and selector change, then restored, so restyling does not scroll the
			// list; an empty list restores to position 0 at offset 0.
			int index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			listView.setDivider(getListDivider());
			// Matches the two-pixel height given to the divider's bounds in createDivider.
			listView.setDividerHeight(2);
			listView.setSelector(getListSelector());
			listView.setSelectionFromTop(index, top);
		} else if (view instanceof GridView) {
			GridView gridView = (GridView) view;
			gridView.setSelector(getListSelector());
		} else if (view instanceof SearchSpinner) {
			view.setBackgroundDrawable(getSelectorDrawable());
		} else if (view instanceof SettingsMenuItem) {
			view.invalidate();
		} else if (view instanceof AutoColorTextView) {
			AutoColorTextView autoColorView = (AutoColorTextView) view;
			autoColorView.updateTextColor();
		} else if (view instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) view;
			checkBox.setTextColor(getTextColor());
		} else if (view instanceof MainMenuItemView) {
			view.invalidate();
		}
	}
}

package de.selnenia.ewms.core.tables;

import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.paint.Color;

/**
 * One named CSS style class for a table column, limited to one ColumnStyleScope. toStylesheet
 * turns its colors and font flags into stylesheet text.
 */
public class ColumnStyle implements UIModelElement {

	private final ObjectProperty<ColumnStyleScope> scope = new SimpleObjectProperty<>();

	private final StringProperty styleClassName = new SimpleStringProperty();

	// background
	private final ObjectProperty<Color> baseBackgroundColor = new SimpleObjectProperty<>();

	private final BooleanProperty gradientBackground = new SimpleBooleanProperty();

	// text
	private final ObjectProperty<Color> textColor = new SimpleObjectProperty<>();

	private final BooleanProperty textBold = new SimpleBooleanProperty();

	private final BooleanProperty textItalic = new SimpleBooleanProperty();

	/**
	 * %1$s is the style class name. On selected rows this restores the standard cell background,
	 * so the custom color is not shown there.
	 */
	private static String CELL_SELECTION_STYLE_PATTERN = "/* ------ Background on selection ------- */\n" +
			".var-table TableRow:selected .cell.var-value.%1$s,\n" +
			".var-table TableRow:selected .cell.var-value.%1$s:odd\n" +
			"{\n" +
			"\t-fx-background-color: -fx-control-outer-background, -fx-table-cell-border-color," +
			" -fx-control-inner-background;\n" +
			"\t-fx-background-insets: 0.0, 1.0 0.0 1.0 0.0, 2.0 2.0 2.0 1.0;\n" +
			"}\n";

	private static String GRADIENT_COLOR_PATTERN = "linear-gradient(%1$s, %2$s)";

	/**
	 * %2$s is the outer layer, drawn as a border by the insets, and %3$s is the inner fill.
	 */
	private static String HEADER_BACKGROUND_STYLE_PATTERN = "/* ------ header background -------- */\n" +
			".var-table .column-header.%1$s {\n" +
			"\t-fx-background-color: %2$s, %3$s;\n" +
			"\t-fx-background-insets: 0, 0.0 1.0 1.0 0.0;\n" +
			"}\n";

	private static String HEADER_TEXT_STYLE_PATTERN = "/* ------ cell text color -------- */\n" +
			".var-table .table-column.column-header.%1$s .label {%2$s }\n";

	private static String CELL_BACKGROUND_STYLE_PATTERN = "/* ------ cell background ------- */\n" +
			".var-table .cell.%1$s { -fx-background-color: %2$s; }\n" +
			".var-table .cell.%1$s:odd { -fx-background-color: %3$s; }\n";

	private static String CELL_SUMMARY_BACKGROUND_STYLE_PATTERN = "/* ------ cell background ------- */\n" +
			".var-table .cell.summary.%1$s { -fx-background-color: %2$s; }\n" +
			".var-table .cell.summary.%1$s:odd { -fx-background-color: %3$s; }\n";

	private static String CELL_TEXT_STYLE_PATTERN = "/* ------ cell text color -------- */\n" +
			".var-table .cell.%1$s {%2$s }\n";

	/**
	 * Every text fragment starts with a space, so appended fragments stay separated inside the
	 * braces.
	 */
	private static String CELL_TEXT_COLOR_PATTERN = " -fx-text-fill: %s;";

	private static String CELL_TEXT_BOLD = " -fx-font-weight: bold;";

	private static String CELL_TEXT_ITALIC = " -fx-font-style: italic;";

	/**
	 * Scope property {@link ObjectProperty} of style entry
	 * 
	 * @return {@link ObjectProperty} containing the {@link ColumnStyleScope}
	 */
	public ObjectProperty<ColumnStyleScope> scopeProperty() {
		return scope;
	}

	/**
	 * Scope of style entry
	 * 
	 * @return {@link ColumnStyleScope} for style entry
	 */
	public ColumnStyleScope getScope() {
		return scopeProperty().get();
	}

	/**
	 * Sets the scope of style entry
	 * 
	 * @param scope
	 *            scope to set
	 */
	public void setScope(ColumnStyleScope scope) {
		scopeProperty().set(scope);
	}

	/**
	 * Name {@link StringProperty property} of CSS style class entry
	 *
	 * @return common name of related {@link CSSStyleRule rules}
	 */
	public StringProperty styleClassNameProperty() {
		return styleClassName;
	}

	/**
	 * Name of CSS style class entry
	 *
	 * @return common name of related {@link CSSStyleRule rules}
	 */
	public String getStyleClassName() {
		return styleClassNameProperty().get();
	}

	/**
	 * Sets the name of CSS style class entry
	 *
	 * @param styleClassName
	 *            common name of related {@link CSSStyleRule rules}
	 */
	public void setStyleClassName(String styleClassName) {
		styleClassNameProperty().set(styleClassName);
	}

	/**
	 * Base background {@link ObjectProperty} color of style value-entry
	 * 
	 * @return {@link ObjectProperty} containing the color for the background
	 */
	public ObjectProperty<Color> baseBackgroundColorProperty() {
		return baseBackgroundColor;
	}

	/**
	 * Base background color of style value-entry
	 * 
	 * @return {@link Color} object for the background
	 */
	public Color getBaseBackgroundColor() {
		return baseBackgroundColorProperty().get();
	}

	/**
	 * Sets the base background color of style value-entry
	 * 
	 * @param baseColor
	 *            {@link Color} object for the background
	 */
	public void setBaseBackgroundColor(Color baseColor) {
		baseBackgroundColorProperty().set(baseColor);
	}

	/**
	 * {@link BooleanProperty} for style value-entry to generate gradient effect for background
	 * 
	 * @return {@link BooleanProperty} for gradient background
	 */
	public BooleanProperty gradientBackgroundProperty() {
		return gradientBackground;
	}

	/**
	 * Defines style value-entry as gradient background
	 * 
	 * @return {@code true} if given style value-entry as gradient background
	 */
	public boolean isGradientBackground() {
		return gradientBackgroundProperty().get();
	}

	/**
	 * Sets style value-entry to gradient background
	 * 
	 * @param gradientBackground
	 *            {@code true} for gradient on base color
	 */
	public void setGradientBackground(boolean gradientBackground) {
		gradientBackgroundProperty().set(gradientBackground);
	}

	/**
	 * {@link ObjectProperty} of color for text display for cell or header
	 * 
	 * @return {@link ObjectProperty} containing the {@link Color} for display
	 */
	public ObjectProperty<Color> textColorProperty() {
		return textColor;
	}

	/**
	 * Color for text display for cell or header
	 * 
	 * @return {@link Color} for display
	 */
	public Color getTextColor() {
		return textColorProperty().get();
	}

	/**
	 * Sets the color for text display for cell or header value-entry
	 * 
	 * @param textColor
	 *            {@link Color} for display
	 */
	public void setTextColor(Color textColor) {
		textColorProperty().set(textColor);
	}

	/**
	 * {@link BooleanProperty} bold style value-entry
	 * 
	 * @return {@link BooleanProperty} for bold text
	 */
	public BooleanProperty textBoldProperty() {
		return textBold;
	}

	/**
	 * Defines bold style value-entry for text display
	 * 
	 * @return {@code true} if text should be displayed in bold
	 */
	public boolean isTextBold() {
		return textBoldProperty().get();
	}

	/**
	 * Sets text style to bold of style value-entry
	 * 
	 * @param textBold
	 *            text style to bold
	 */
	public void setTextBold(boolean textBold) {
		textBoldProperty().set(textBold);
	}

	/**
	 * {@link BooleanProperty} italic style value-entry
	 * 
	 * @return {@link BooleanProperty} for italic text
	 */
	public BooleanProperty textItalicProperty() {
		return textItalic;
	}

	/**
	 * Defines italic style value-entry for text display
	 * 
	 * @return {@code true} if text should be displayed in italic
	 */
	public boolean isTextItalic() {
		return textItalicProperty().get();
	}

	/**
	 * Sets text style to italic of style value-entry
	 * 
	 * @param textItalic
	 *            text style to italic
	 */
	public void setTextItalic(boolean textItalic) {
		textItalicProperty().set(textItalic);
	}

	/**
	 * The style class name doubles as the display text.
	 */
	public ObservableValue<String> textProperty() {
		return styleClassNameProperty();
	}

	/**
	 * Generates a matching CSS style class entry for related display elements
	 * 
	 * @return all matching default {@link CSSStyleRule CSS style rules}
	 */
	public String toStylesheet() {

		String styleClassName = getStyleClassName();

		// The selection rule is always written, even when no color or font option is set.
		StringBuilder stylesheet = new StringBuilder(String.format(CELL_SELECTION_STYLE_PATTERN, styleClassName));

		// background
		Color baseColor = getBaseBackgroundColor();
		// Without a base color no background rule is written, and scope is not read in this block.
		if (baseColor != null) {

			String backgroundStyle;
			String backgroundColor = getBackgroundColor(baseColor, isGradientBackground());

			// The scope must be set whenever a base color or text option is present. Switching on
			// a null scope throws a NullPointerException.
			switch (getScope()) {

			case ColumnHeader:
				// The darker odd-row color becomes the header border layer and the base color
				// fills the inside.
				backgroundStyle = String.format(HEADER_BACKGROUND_STYLE_PATTERN, styleClassName,
						FXUtils.toHexColor(getOddCellColor(baseColor)), backgroundColor);
				break;

			case ColumnCell:
				// Odd rows get a slightly darker variant, built the same way, with a gradient when
				// the base uses one.
				String oddBackgroundColor = getBackgroundColor(getOddCellColor(baseColor), isGradientBackground());
				backgroundStyle = String.format(CELL_BACKGROUND_STYLE_PATTERN, styleClassName, backgroundColor,
						oddBackgroundColor);
				break;

			case ColumnSummaryCell:
				oddBackgroundColor = getBackgroundColor(getOddCellColor(baseColor), isGradientBackground());
				backgroundStyle = String.format(CELL_SUMMARY_BACKGROUND_STYLE_PATTERN, styleClassName, backgroundColor,
						oddBackgroundColor);
				break;

			default:
				throw new IllegalArgumentException("Unexpected value: " + getScope());

			}

			// add background color style
			stylesheet.append(backgroundStyle);
		}

		// text color, bold, italic
		StringBuilder textStyle = new StringBuilder();

		Color textColor = getTextColor();
		if (textColor != null) {
			textStyle.append(String.format(CELL_TEXT_COLOR_PATTERN, FXUtils.toHexColor(textColor)));
		}

		if (isTextBold()) {
			textStyle.append(CELL_TEXT_BOLD);
		}

		if (isTextItalic()) {
			textStyle.append(CELL_TEXT_ITALIC);
		}

		// Text rules are written only if at least one of color, bold or italic is set. With all
		// three, the block reads color, then bold, then italic.
		if (!textStyle.isEmpty()) {
			// add text color style
			switch (getScope()) {

			case ColumnHeader:
				stylesheet.append(String.format(HEADER_TEXT_STYLE_PATTERN, styleClassName, textStyle.toString()));
				break;

			case ColumnCell:
			case ColumnSummaryCell:
				stylesheet.append(String.format(CELL_TEXT_STYLE_PATTERN, styleClassName, textStyle.toString()));
				break;

			default:
				throw new IllegalArgumentException("Unexpected value: " + getScope());

			}
		}

		return stylesheet.toString();
	}

	/**
	 * With a gradient, the second stop has brightness scaled by 0.8 and hue, saturation and
	 * opacity unchanged.
	 */
	private static String getBackgroundColor(Color baseColor, boolean isGradient) {
		if (isGradient) {
			final Color gradColor = baseColor.deriveColor(1.0, 1.0, 0.8, 1.0);
			return String.format(GRADIENT_COLOR_PATTERN, FXUtils.toHexColor(baseColor), FXUtils.toHexColor(gradColor));
		}
		else {
			return FXUtils.toHexColor(baseColor);
		}
	}

	/**
	 * Each channel is the mean of a shift by -0.05 and a scaling by 0.95, clamped to 0..1.
	 * Example: 0.6 gives (0.55 + 0.57) / 2 = 0.56. A channel of 0.02 gives -0.0055, which clamps
	 * to 0. Opacity is kept.
	 */
	private static Color getOddCellColor(Color baseColor) {

		final double colorFactor = 0.95;
		double[] rgb = new double[] { baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue() };

		for (int i = 0; i < rgb.length; i++) {
			double c1 = rgb[i] + (colorFactor - 1.0);
			double c2 = rgb[i] * (colorFactor);
			rgb[i] = Math.max(Math.min((c1 + c2) / 2.0, 1.0), 0.0);
		}

		return new Color(rgb[0], rgb[1], rgb[2], baseColor.getOpacity());
	}

	public static void main(String[] args) {
		ColumnStyle style = new ColumnStyle();
		style.setScope(ColumnStyleScope.ColumnCell);
		style.setStyleClassName("my-test-style");
		style.setBaseBackgroundColor(new Color(0.6, 0.1, 0.3, 0.8));
		style.setGradientBackground(true);
		style.setTextColor(Color.BLACK);

		System.out.println(style.toStylesheet());
	}

	@Override
	public String toString() {
		return getStyleClassName();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ColumnStyle)) {
			return false;
		}
		// This object's style class name must not be null, otherwise this throws a
		// NullPointerException.
		return getStyleClassName().equals(((ColumnStyle)obj).getStyleClassName());
	}

	@Override
	public int hashCode() {
		String name = getStyleClassName();
		return name == null ? 0 : name.hashCode();
	}
}

/*
 * Renders a graph node for a variable instance as a vertical stack: a header with the variable's
 * graphic and bold name, a separator, then the structure object's graphic and name, and below that
 * a center area. doCreateContainer builds the stack and keeps its lower BorderPane in a field.
 * doRefreshVisual then only swaps that pane's center for a freshly built formula view before
 * delegating to the superclass. The container must therefore be created before the first refresh,
 * or the field is still null.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.parts;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.engin.gui.gef.graph.VariableInstanceNode;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class VariableInstanceNodePart extends EwmsNodePart{

	private VBox vbox;
	private BorderPane content;

	@Override
	public VariableInstanceNode getContent() {
		return (VariableInstanceNode) super.getContent();
	}

	@Override
	protected Region doCreateContainer() {
		content = new BorderPane();
		content.setCenter(createFormulaText());
		// Only the formula pane grows with extra height in the stack; the header keeps its
		// preferred height.
		VBox.setVgrow(content, Priority.ALWAYS);

		vbox = new VBox(5);
		vbox.setPadding(new Insets(0,0,5,0));
		// Mouse events pass through the labels and formula rather than being consumed by the texts
		// inside the stack.
		vbox.setMouseTransparent(true);
		vbox.setAlignment(Pos.TOP_CENTER);

		vbox.getChildren().addAll(createHeader(getContent().getVariableInstance()), content);

		return vbox;
	}

	@Override
	protected void doRefreshVisual(Group visual) {
		// The formula is rebuilt on every refresh so edits appear. A null result clears the center
		// when the instance is no longer Calculated.
		content.setCenter(createFormulaText());
		super.doRefreshVisual(visual);
	}

	// only calculated variables show their formula; others have no center node
	private Node createFormulaText() {
		if(getContent().getVariableInstance().getType() == VariableInstanceType.Calculated) {
			BorderPane pane = new BorderPane();
			String formula = getContent().getVariableInstance().getResultCalculationFormula();

			HBox box = new HBox(new Node[] {new Text(formula)});
			box.setAlignment(Pos.TOP_LEFT);
			box.setPadding(new Insets(5));
			// Null insets make the white fill cover the whole pane.
			pane.setBackground(new Background(new BackgroundFill[] {new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, (Insets)null)}));
			pane.setBorder(new Border(new BorderStroke[] {new BorderStroke(Color.GRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.THIN)}));

			pane.setCenter(box);
			return pane;
		} else
			return null;
	}

	private Node createHeader(VariableInstance instance) {
		VBox box = new VBox();
		box.setAlignment(Pos.CENTER);
		
		Text varName = new Text(instance.getVariable().toString());
		varName.setFont(Font.font(null, FontWeight.BOLD, 12));
		// The double-brace anonymous subclass sets the centered alignment inline. The same pattern
		// is used for the object row below.
		var top = new HBox(5,new Node[]{instance.getGraphic(), varName}) {{setAlignment(Pos.CENTER);}};
		box.getChildren().add(top);

		var sep = new Separator();
		box.getChildren().add(sep);
		
		
		Text objName = new Text(instance.getStructureObject().toString());
		objName.setFont(Font.font(null, FontWeight.BOLD, 10));
		var bot = new HBox(5,new Node[]{instance.getStructureObject().getGraphic(), objName}) {{setAlignment(Pos.CENTER);}};
		var bottomBox = new BorderPane(bot);
		box.getChildren().add(bottomBox);
		
		return box;
	}

}

/*
 * Shows an ObjectGroup as a nested JavaFX chart box whose child groups and ObjectValuesView
 * children sit at positions and sizes stored in the model objects. The constructor builds views
 * for the existing children, recursing for child groups, and then follows the model's observable
 * lists to add and remove views. After any change it recomputes the minimum size and requests a
 * new layout. When the view is adjustable, every child gets mouse handlers that write the new
 * position or size back into the model and then ask this parent to resize and lay out again.
 * layoutChartChildren places the children from the model values and notifies the enclosing
 * GraphChartView.
 */
package de.selnenia.ewms.core.fx.graph;

import de.selnenia.ewms.core.graph.ObjectGroup;
import de.selnenia.ewms.core.graph.ObjectValues;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ui.fx.utils.FXUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.Chart;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.dialog.ExceptionDialog;

class ObjectGroupView extends Chart implements ResizableContentView {

    /**
     * One static border instance, shared by every child group view.
     */
    private static final Border DEFAULT_BORDER = new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID,
            CornerRadii.EMPTY, BorderWidths.DEFAULT));
    /**
     * Width in pixels of the strips along the right and bottom edges that start a resize; with a
     * height of 100, any point with y above 95 is in the bottom strip.
     */
    private static final int RESIZE_MARGIN = 5;

    private final StructureObject rootObject;
    private final ObjectGroup objectGroup;
    /**
     * Set by the enclosing view in addChildObjectGroup and left null on the top-level view; drag
     * clamping checks it to tell whether a parent is itself nested.
     */
    private ObjectGroupView parent;
    /**
     * Keyed by the model group so that a removal event from the model list can find and detach the
     * matching view.
     */
    private final Map<ObjectGroup, ObjectGroupView> childGroupViews = new HashMap<>();

    private final Map<ObjectValues, ObjectValuesView> objectValuesViews = new HashMap<>();

    /**
     * Scene coordinates of the last mouse position during a drag or resize; each drag event
     * applies only the difference from here and then overwrites it.
     */
    private double originalX;
    private double originalY;
    /**
     * Written in layoutChartChildren and used as the upper bound when children of this view are
     * moved or resized.
     */
    private double chartContentWidth, chartContentHeight;

    private boolean dragging;
    private boolean xResizing;
    private boolean yResizing;

    /**
     * Passed on unchanged to every child view, so a whole tree is either editable or fixed.
     */
    private final boolean adjustable;

    public ObjectGroupView(final StructureObject rootObject, final ObjectGroup objectGroup, boolean adjustable) {

        this.getStyleClass().add("object-group");

        this.rootObject = rootObject;
        this.objectGroup = objectGroup;
        this.adjustable = adjustable;

        // The title follows the group's local label whenever the label property changes.
        objectGroup.labelProperty().addListener((InvalidationListener) il -> setTitle(objectGroup.getLocalLabel()));
        setTitle(objectGroup.getLocalLabel());

        // The background is built once here, then rebuilt whenever the color or SVG property is
        // invalidated.
        updateBackground();
        objectGroup.backgroundColorProperty().addListener((InvalidationListener) il -> updateBackground());
        objectGroup.backgroundSvgProperty().addListener((InvalidationListener) il -> updateBackground());

        // Existing children are turned into views before the list listeners are attached, so none
        // of them is added twice.
        for (final ObjectGroup childGroup : objectGroup.getObjectGroups()) {

            addChildObjectGroup(childGroup);
        }

        for (final ObjectValues objectValues : objectGroup.getObjectValues()) {

            addChildObjectValues(objectValues);
        }

        // Min bounds and layout are recomputed once for every added or removed item, not once per
        // change batch.
        objectGroup.getObjectGroups().addListener((ListChangeListener.Change<? extends ObjectGroup> li) -> {

            while (li.next()) {

                for (final ObjectGroup newGroup : li.getAddedSubList()) {

                    addChildObjectGroup(newGroup);
                    updateMinBounds();
                    requestChartLayout();
                }

                for (final ObjectGroup removedGroup : li.getRemoved()) {

                    // The view is looked up by its model key, so it must have been registered in
                    // childGroupViews when it was added.
                    final ObjectGroupView removedObjectGroupView = childGroupViews.remove(removedGroup);
                    getChartChildren().remove(removedObjectGroupView);
                    updateMinBounds();
                    requestChartLayout();
                }
            }
        });

        objectGroup.getObjectValues().addListener((ListChangeListener.Change<? extends ObjectValues> li) -> {

            while (li.next()) {

                for (final ObjectValues newValues : li.getAddedSubList()) {

                    addChildObjectValues(newValues);
                    updateMinBounds();
                    requestChartLayout();
                }

                for (final ObjectValues removedGroup : li.getRemoved()) {

                    final ObjectValuesView removedObjectValuesView = objectValuesViews.remove(removedGroup);
                    getChartChildren().remove(removedObjectValuesView);
                    updateMinBounds();
                    requestChartLayout();
                }
            }
        });

        // Covers the children added in the loops above, which do not update bounds themselves.
        updateMinBounds();
        requestChartLayout();
    }

    public boolean isAdjustable() {

        return adjustable;
    }

    public ObjectGroup getObjectGroup() {

        return objectGroup;
    }

    @Override
    public ObjectGroupView getObjectGroupViewParent() {

        return parent;
    }

    /**
     * Blocks until the modal dialog closes. Only OK copies the dialog values into the model and
     * returns true; any other button leaves the group unchanged and returns false.
     */
    public static boolean edit(final Window window, final ObjectGroup objectGroup) {

        final ObjectGroupPrefsDialog dlg = new ObjectGroupPrefsDialog(window, objectGroup);
        final ButtonType btn = dlg.showAndWait().get();

        if (btn.equals(ButtonType.OK)) {

            objectGroup.setLabel(dlg.getLabel());
            objectGroup.setBackgroundColor(dlg.getBackgroundColor());
            objectGroup.setBackgroundSvg(dlg.getBackgroundSvg());
            // if group is a view of the rootObject we have no parent group
            if (objectGroup.getParent() != null) {
                objectGroup.setContentWidth(dlg.getContentWidth());
                objectGroup.setContentHeight(dlg.getContentHeight());
                objectGroup.setContentLayoutX(dlg.getContentLayoutX());
                objectGroup.setContentLayoutY(dlg.getContentLayoutY());
            }

            return true;
        }

        return false;
    }

    /**
     * The model parent link is set before the child view is built, because the child's constructor
     * calls updateBackground, which reads getParent() to choose the image position.
     */
    private void addChildObjectGroup(final ObjectGroup childGroup) {

        childGroup.setParent(objectGroup);

        final ObjectGroupView childGroupView = new ObjectGroupView(rootObject, childGroup, adjustable);
        // Links the views directly; the child's own constructor does not need this field, so it
        // can be set after construction.
        childGroupView.parent = this;

        // TODO ob ein border gesetzt werden soll muss der ObjectGroupView steuern
        childGroupView.setBorder(DEFAULT_BORDER);

        // Mouse handling is installed only on children, so any view that gets handlers always has
        // a non-null view parent.
        if (isAdjustable())
            makeDraggableAndResizable(childGroupView);

        childGroupViews.put(childGroup, childGroupView);
        getChartChildren().add(childGroupView);
    }

    private void addChildObjectValues(final ObjectValues objectValues) {

        final ObjectValuesView objectValuesView = new ObjectValuesView(rootObject, objectValues, isAdjustable());
        objectValuesViews.put(objectValues, objectValuesView);

        // Gives the values view a path back to this view so the drag code can read
        // chartContentWidth and chartContentHeight here.
        objectValuesView.setObjectGroupViewParent(this);

        if (isAdjustable())
            makeDraggableAndResizable(objectValuesView);

        getChartChildren().add(objectValuesView);
    }

    /**
     * Combines an optional color fill and an optional SVG image. The SVG string is encoded as
     * UTF-8 and loaded through the JavaFX Image loader. If loading fails, an ExceptionDialog is
     * shown and only the color, if any, is used. A top-level group places its image at the default
     * position, while a nested group centers it.
     */
    private void updateBackground() {

        BackgroundFill fill = null;
        BackgroundImage backgroundImage = null;

        if (objectGroup.getBackgroundColor() != null) {
            fill = new BackgroundFill(objectGroup.getBackgroundColor(), CornerRadii.EMPTY, Insets.EMPTY);
        }

        if (objectGroup.getBackgroundSvg() != null) {

            try {

                final byte[] bytes = objectGroup.getBackgroundSvg().getBytes(StandardCharsets.UTF_8);
                final Image image = new Image(new ByteArrayInputStream(bytes));
                // The loader answers an SVG it cannot read with an error image, not an exception.
                if (image.isError())
                    throw image.getException();

                final BackgroundPosition position =
                        objectGroup.getParent() == null ? BackgroundPosition.DEFAULT : BackgroundPosition.CENTER;

                backgroundImage = new BackgroundImage(image, BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT,
                        position, BackgroundSize.DEFAULT);

            } catch (final Exception exc) {
                final ExceptionDialog dlg = new ExceptionDialog(exc);
                dlg.show();
            }
        }

        // With neither a color nor a usable image, the background is cleared; otherwise the
        // background holds whichever of the two exists, or both with the fill beneath the image.
        if (fill == null && backgroundImage == null) {
            setBackground(null);
        } else if (fill != null && backgroundImage == null) {
            setBackground(new Background(fill));
        } else if (fill == null && backgroundImage != null) {
            setBackground(new Background(backgroundImage));
        } else {
            setBackground(new Background(new BackgroundFill[] { fill }, new BackgroundImage[] { backgroundImage }));
        }
    }

    /**
     * The mouse handle node receives all four handlers, and the mode state lives in the
     * resizable's flags. A press chooses the mode, each drag applies the delta since the last
     * event, and a release clears the mode. For a group, the drag node is its title label, so only
     * pressing the title starts a move, while the bottom and right edges of the whole view start a
     * resize.
     */
    protected static void makeDraggableAndResizable(final ResizableContentView resizable) {
        final Region dragNode = resizable.getDragNode();
        final Region mhn = resizable.getMouseHandleNode();

        mhn.setOnMouseMoved(event -> {

            // The cursor checks run in order and a later match overwrites an earlier one. An
            // active resize mode keeps its cursor even when the pointer leaves the edge strip: a
            // point in both strips, or both modes active, gives the corner cursor.
            final boolean inV = isInVResizeZone(mhn, event);
            final boolean inH = isInHResizeZone(mhn, event);

            if ((inV && !inH) || (resizable.getYResizing() && !resizable.getXResizing())) {
                mhn.setCursor(Cursor.S_RESIZE);
            }
            if ((inH && !inV) || (resizable.getXResizing() && !resizable.getYResizing())) {
                mhn.setCursor(Cursor.W_RESIZE);
            }
            if ((inH && inV) || (resizable.getXResizing() && resizable.getYResizing())) {
                mhn.setCursor(Cursor.NW_RESIZE);
            }
            if (!inV && !inH && !resizable.getXResizing() && !resizable.getYResizing()) {
                if (isInDraggableZone(dragNode, event) || resizable.getDragging()) {
                    mhn.setCursor(Cursor.MOVE);
                } else {
                    mhn.setCursor(Cursor.DEFAULT);
                }
            }
        });

        mhn.setOnMousePressed(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {

                // Both resize flags can be true at once, which gives a corner resize; dragging is
                // chosen only when no resize edge was hit.
                resizable.setXResizing(isInHResizeZone(mhn, event));
                resizable.setYResizing(isInVResizeZone(mhn, event));
                resizable.setDragging(
                        isInDraggableZone(dragNode, event) && !resizable.getXResizing() && !resizable.getYResizing());

                if (resizable.getDragging() || resizable.getXResizing() || resizable.getYResizing()) {
                    // The press position is the base for the first drag delta and is stored only
                    // when some mode became active.
                    resizable.setOriginalX(event.getSceneX());
                    resizable.setOriginalY(event.getSceneY());
                }

            } else {

                // Any non-primary button cancels every mode, so a following drag does nothing.
                resizable.setXResizing(false);
                resizable.setYResizing(false);
                resizable.setDragging(false);
                mhn.setCursor(Cursor.DEFAULT);
            }
        });

        mhn.setOnMouseDragged(event -> {

            if (resizable.getDragging() || resizable.getXResizing() || resizable.getYResizing()) {

                synchronized (resizable) {

                    final double mousex = event.getSceneX();
                    final double mousey = event.getSceneY();

                    if (resizable.getDragging()) {

                        // Moves are unbounded to the right and bottom when the parent is the
                        // top-level view. Inside a nested parent, the position stays between 0 and
                        // the parent's content size minus the child's size. For example, with a
                        // content width of 400, a child width of 100, layoutX 250 and a mouse move
                        // of +80, the new x is min(300, 330), which is 300.
                        double maxX = Double.MAX_VALUE;
                        double maxY = Double.MAX_VALUE;

                        if (resizable.getObjectGroupViewParent().getObjectGroupViewParent() != null) {
                            maxX = resizable.getObjectGroupViewParent().chartContentWidth - resizable.getContentWidth();
                            maxY = resizable.getObjectGroupViewParent().chartContentHeight
                                    - resizable.getContentHeight();
                        }

                        resizable.setContentLayoutX(Math.max(0, Math.min(maxX,
                                resizable.getContentLayoutX() + mousex - resizable.getOriginalX())));
                        resizable.setContentLayoutY(Math.max(0, Math.min(maxY,
                                resizable.getContentLayoutY() + mousey - resizable.getOriginalY())));

                    } else {

                        // Groups keep at least 50 by 50 and other views at least 50 by 20. The
                        // upper limit is the parent content size minus the child's position; with
                        // a content width of 400 and layoutX 300, the width can grow to at most
                        // 100.
                        final double minHeight = resizable instanceof ObjectGroupView ? 50 : 20;
                        final double minWidth = 50;

                        if (resizable.getXResizing()) {
                            final double maxWidth =
                                    resizable.getObjectGroupViewParent().chartContentWidth - resizable.getContentLayoutX();
                            resizable.setContentWidth(Math.max(minWidth, Math.min(maxWidth,
                                    resizable.getContentWidth() + mousex - resizable.getOriginalX())));
                        }
                        if (resizable.getYResizing()) {
                            final double maxHeigth = resizable.getObjectGroupViewParent().chartContentHeight
                                    - resizable.getContentLayoutY();
                            resizable.setContentHeight(Math.max(minHeight, Math.min(maxHeigth,
                                    resizable.getContentHeight() + mousey - resizable.getOriginalY())));
                        }
                    }

                    // The base is moved to the current point even when clamping swallowed part of
                    // the move.
                    resizable.setOriginalX(mousex);
                    resizable.setOriginalY(mousey);
                }

                // The parent is asked, not this handler's view, because the parent's minimum size
                // depends on the extent of every child.
                resizable.getObjectGroupViewParent().updateMinBounds();
                resizable.getObjectGroupViewParent().requestChartLayout();
            }
        });

        mhn.setOnMouseReleased(event -> {

            resizable.setDragging(false);
            resizable.setXResizing(false);
            resizable.setYResizing(false);
            mhn.setCursor(Cursor.DEFAULT);
        });
    }

    /**
     * Event coordinates are local to the mouse handle node, while the region's layout coordinates
     * are relative to its own parent. For a group, the title label is a child of the group view
     * itself, so both are in the same space. Points on the border lines are excluded by the strict
     * comparisons.
     */
    protected static boolean isInDraggableZone(final Region region, final MouseEvent event) {

        if (event.getY() > region.getLayoutY() && event.getY() < region.getLayoutY() + region.getHeight()
                && event.getX() > region.getLayoutX() && event.getX() < region.getLayoutX() + region.getWidth()) {

            return true;
        }

        return false;
    }

    /**
     * True inside the bottom strip of RESIZE_MARGIN pixels, measured in the region's local
     * coordinates.
     */
    protected static boolean isInVResizeZone(final Region region, final MouseEvent event) {

        if (event.getY() > region.getHeight() - RESIZE_MARGIN) {
            return true;
        }

        return false;
    }

    /**
     * True inside the right strip of RESIZE_MARGIN pixels, measured in the region's local
     * coordinates.
     */
    protected static boolean isInHResizeZone(final Region region, final MouseEvent event) {

        if (event.getX() > region.getWidth() - RESIZE_MARGIN) {
            return true;
        }

        return false;
    }

    protected Label titleLabel;

    /**
     * Searches the direct children for a Label with the "chart-title" style class and caches it
     * once found; while none is found the field stays null, and each later call searches again.
     */
    protected Label getTitleLabel() {

        if (titleLabel == null) {

            for (final Node node : this.getChildren()) {

                if (node instanceof Label) {

                    if (node.getStyleClass().contains("chart-title")) {
                        titleLabel = (Label) node;
                    }
                }
            }
        }

        return titleLabel;
    }

    /**
     * Each child is placed at the position stored in its model. Its width or height is set only
     * when the stored value is positive, so a zero value keeps whatever size the view already has.
     */
    @Override
    protected void layoutChartChildren(final double top, final double left, final double width,
            final double height) {

        // The stored content size is 20 larger in each direction than the area the Chart passes
        // in, and it bounds the child drags above.
        chartContentWidth = width + 20;
        chartContentHeight = height + 20;

        for (Entry<ObjectGroup, ObjectGroupView> groupEntry : childGroupViews.entrySet()) {
            final ObjectGroup og = groupEntry.getKey();
            final ObjectGroupView ogv = groupEntry.getValue();

            ogv.relocate(og.getContentLayoutX(), og.getContentLayoutY());
            if (og.getContentWidth() > 0) {
                ogv.setWidth(og.getContentWidth());
            }
            if (og.getContentHeight() > 0) {
                ogv.setHeight(og.getContentHeight());
            }
        }

        for (Entry<ObjectValues, ObjectValuesView> valuesEntry : objectValuesViews.entrySet()) {
            final ObjectValues ov = valuesEntry.getKey();
            final ObjectValuesView ovv = valuesEntry.getValue();

            ovv.relocate(ov.getContentLayoutX(), ov.getContentLayoutY());
            if (ov.getContentWidth() > 0) {
                ovv.setWidth(ov.getContentWidth());
            }
            if (ov.getContentHeight() > 0) {
                ovv.setHeight(ov.getContentHeight());
            }
        }

        // Lays out this view and then tells the nearest enclosing GraphChartView that a child
        // changed.
        final GraphChartView gcv = FXUtils.findParent(this, GraphChartView.class);
        gcv.childChanged();
    }

    /**
     * The minimum size starts at 210 by 182 and grows to cover each child's right edge plus 10 and
     * bottom edge plus 32. A child at y 200 with a height of 100 raises the minimum height to 332.
     */
    protected void updateMinBounds() {

        double minWidth = 210;
        double minHeight = 182;

        for (final Entry<ObjectGroup, ObjectGroupView> entry : childGroupViews.entrySet()) {
            final ObjectGroup og = entry.getKey();

            minWidth = Math.max(minWidth, og.getContentLayoutX() + og.getContentWidth() + 10);
            minHeight = Math.max(minHeight,
                    og.getContentLayoutY() + og.getContentHeight() + 12 + 20);
        }

        for (final Entry<ObjectValues, ObjectValuesView> entry : objectValuesViews.entrySet()) {
            final ObjectValues og = entry.getKey();

            minWidth = Math.max(minWidth, og.getContentLayoutX() + og.getContentWidth() + 10);
            minHeight = Math.max(minHeight,
                    og.getContentLayoutY() + og.getContentHeight() + 12 + 20);
        }

        setMinWidth(minWidth);
        setMinHeight(minHeight);
    }

    /**
     * The content size and position accessors read and write the ObjectGroup itself, so mouse
     * edits are stored in the model and picked up by the next layout pass.
     */
    @Override
    public double getContentWidth() {

        return objectGroup.getContentWidth();
    }

    @Override
    public void setContentWidth(final double width) {

        objectGroup.setContentWidth(width);
    }

    @Override
    public double getContentHeight() {

        return objectGroup.getContentHeight();
    }

    @Override
    public void setContentHeight(final double height) {

        objectGroup.setContentHeight(height);
    }

    @Override
    public double getContentLayoutX() {

        return objectGroup.getContentLayoutX();
    }

    @Override
    public void setContentLayoutX(final double layoutX) {

        objectGroup.setContentLayoutX(layoutX);
    }

    @Override
    public double getContentLayoutY() {

        return objectGroup.getContentLayoutY();
    }

    @Override
    public void setContentLayoutY(final double layoutY) {

        objectGroup.setContentLayoutY(layoutY);
    }

    /**
     * Returns the cached chart title label, which may be null before the title has been created.
     */
    @Override
    public Region getDragNode() {

        return getTitleLabel();
    }

    /**
     * The whole view receives the mouse handlers, which makes the edge strips measured against its
     * own size.
     */
    @Override
    public Region getMouseHandleNode() {

        return this;
    }

    @Override
    public double getOriginalX() {

        return originalX;
    }

    @Override
    public void setOriginalX(final double originalX) {

        this.originalX = originalX;
    }

    @Override
    public double getOriginalY() {

        return originalY;
    }

    @Override
    public void setOriginalY(final double originalY) {

        this.originalY = originalY;
    }

    @Override
    public boolean getXResizing() {

        return xResizing;
    }

    @Override
    public void setXResizing(final boolean xDragging) {

        xResizing = xDragging;
    }

    @Override
    public boolean getYResizing() {

        return yResizing;
    }

    @Override
    public void setYResizing(final boolean yDragging) {

        this.yResizing = yDragging;
    }

    @Override
    public boolean getDragging() {

        return dragging;
    }

    @Override
    public void setDragging(final boolean dragging) {

        this.dragging = dragging;
    }
}

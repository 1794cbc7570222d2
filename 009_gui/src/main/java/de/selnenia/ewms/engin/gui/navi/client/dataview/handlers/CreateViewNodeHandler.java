/*
 * Builds a new view node under the selected perspective or node, decides whether it becomes a
 * navigation tree item or container content, and opens the create part for it. canExecute enables
 * the command only for perspective or node selections, which the casts in execute rely on.
 */
package de.selnenia.ewms.engin.gui.navi.client.dataview.handlers;

import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.core.dataview.ViewType;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateViewNodeHandler
{

    @Execute
    public void execute(Scene scene, MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item)
    {
        ViewNode node = new ViewNode();
        ViewNode parentViewNode;
        // A perspective selection makes a top-level node with no parent node. Any other selection
        // is cast to ViewNode and becomes the parent.
        if (item.getValue() instanceof ViewPerspective)
        {
            node.setPerspective((ViewPerspective) item.getValue());
            parentViewNode = null;
        }
        else
        {
            parentViewNode = (ViewNode) item.getValue();
            node.setParent(parentViewNode);
        }

        // A child of a non-tree-item node is always content, and the user is not asked.
        if (parentViewNode != null && !parentViewNode.isTreeItem())
        {
            node.setTreeItem(false);
        }
        else if (parentViewNode != null && (parentViewNode.getViewType() == ViewType.SplitContainer || parentViewNode.getViewType() == ViewType.TabContainer))
        {
            // Under a split or tab container that is itself a tree item, the user chooses. YES
            // means container content, NO means tree item, and CANCEL stops.
            Alert questionDialog = new Alert(Alert.AlertType.INFORMATION, String.format("Add as %s content or navigation tree item?", parentViewNode.getViewType()), ButtonType.YES,
                    ButtonType.NO, ButtonType.CANCEL);
            questionDialog.setHeaderText(String.format("Adding node to parent node of %s type.", parentViewNode.getViewType()));
            questionDialog.initOwner(scene.getWindow());

            ((Button) questionDialog.getDialogPane().lookupButton(ButtonType.YES)).setText(String.format("Add as %s content", parentViewNode.getViewType()));
            ((Button) questionDialog.getDialogPane().lookupButton(ButtonType.NO)).setText("Add as tree item");
            // Closing the dialog without a button yields null, which is handled like CANCEL.
            ButtonType btn = questionDialog.showAndWait().orElse(null);
            if (btn == ButtonType.YES)
            {
                node.setTreeItem(false);
            }
            else if (btn != ButtonType.NO)
            {
                return;
            }
        }

        // Unless set above, the node keeps its default tree-item setting.
        EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.dataview.node", app, node, item);
    }

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item)
    {
        if (item == null)
        {
            return false;
        }
        if (item.getValue() instanceof ViewPerspective || item.getValue() instanceof ViewNode)
        {
            return true;
        }
        return false;
    }
}

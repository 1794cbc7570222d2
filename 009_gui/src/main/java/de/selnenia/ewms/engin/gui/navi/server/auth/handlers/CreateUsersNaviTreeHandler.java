/*
 * Supplies the users branch of the navigation tree, whose children are built lazily from all users
 * read in a short transaction. A single click on a user node opens that user's editor. A double
 * click pins the selected part in the editors part stack. The context menu id links the branch to
 * its menu contribution. The injected app and modelService serve only the click handlers.
 */
package de.selnenia.ewms.engin.gui.navi.server.auth.handlers;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.navi.model.LazyNavigationContribution;
import de.selnenia.ewms.gui.utils.e4.EOSPartUtils;
import de.selnenia.ui.model.UIModelElement;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class CreateUsersNaviTreeHandler extends LazyNavigationContribution<UIModelElement> {

   /**
    * Only the root (a null value) or a navigation-tree node gets the users as children. Any other
    * node, such as a User, yields an empty list, so user nodes stay leaves.
    */
   private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {

      @Override
      public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
         List<TreeItem<UIModelElement>> elements = new LinkedList<>();
         Transaction trx = Transactions.begin();
         try {
            if (item.getValue() == null || item.getValue() instanceof INavigationTreeElement) {
               elements.addAll(createTreeItemCollection(UserDAO.getAll(trx)));
            }
         }
         finally {
            // Closing in finally releases the transaction even when the DAO read throws. Nothing
            // is committed because it only reads.
            Transactions.close(trx);
         }
         return elements;
      }
   };

   @Inject
   private MApplication app;

   @Inject
   private EModelService modelService;

   @Override
   public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
      return LIST_CREATOR;
   }

   @Execute
   public void execute() {
   }

   /**
    * Builds one plain TreeItem per user, in the order UserDAO.getAll returns them, without going
    * through createTreeItemCollection.
    */
   public List<TreeItem<UIModelElement>> getChildren() {
      Transaction trx = Transactions.begin();
      List<TreeItem<UIModelElement>> rootItems = new LinkedList<>();
      try {
         for (User user : UserDAO.getAll(trx)) {
            TreeItem<UIModelElement> userItem = new TreeItem<UIModelElement>(user);
            rootItems.add(userItem);
         }
         return rootItems;
      }
      finally {
         Transactions.close(trx);
      }
   }


   @Override
   public String getContextMenuId() {
      return "de.selnenia.ewms.engin.gui.menu.navi.auth.users";
   }

   @Override
   public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {

      if (treeItem != null && treeItem.getValue() instanceof User) {
         // Calls UsersEditHandler directly with the injected application, so a single click opens
         // or shows the editor without going through the command framework.
         new UsersEditHandler().execute(app, treeItem);
      }
   }

   @Override
   public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
      EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
   }
}

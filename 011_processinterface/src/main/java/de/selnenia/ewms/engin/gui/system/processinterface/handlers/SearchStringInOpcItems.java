/*
 * Opens a modal text-search dialog for a selected signal tree item and lists every descendant
 * whose display name contains the entered text, ignoring case. The search walks the children
 * currently held by the TreeItems, depth first, and the results fill a two-column table.
 * Double-clicking a result row hands that TreeItem to the OpcItemsPart behind the injected part,
 * so the part can select it. execute blocks in showAndWait until the dialog is closed.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import com.google.common.util.concurrent.AtomicDouble;

import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.engin.gui.system.processinterface.parts.OpcItemsPart;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class SearchStringInOpcItems
{
	@Inject
	@Log
	private Logger logger;
	
	/**
	 * Its getObject() must be an OpcItemsPart; the double-click handler casts it without checking.
	 */
	@Inject 
	private MPart part;
	
	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<SignalId> treeItem, Scene scene)
	{
		// One list shared by every search in this dialog; it is cleared at the start of each
		// search and set as the table's items.
		ObservableList<TreeItem<SignalId>> foundedItems = FXCollections.observableArrayList();
		
		TableView<TreeItem<SignalId>> resultTable = new TableView<TreeItem<SignalId>>();
		resultTable.setEditable(false);
		
		//Filter the double click for List Items
        resultTable.setRowFactory(view -> {
            TableRow<TreeItem<SignalId>> row = new TableRow<>();
            
            row.setOnMouseClicked(event -> {
                // Clicks on the empty filler rows below the data are ignored, as are single
                // clicks.
                if (event.getClickCount() == 2 && (!row.isEmpty()))
                {
                	TreeItem<SignalId> rowData = row.getItem();

                    OpcItemsPart opcItemsPart = (OpcItemsPart)part.getObject();
                    
                    opcItemsPart.updateSelection(rowData);
                }
            });
            return row;
        });

        TableColumn<TreeItem<SignalId>, String>firstColumn = new TableColumn<>("Displayname");
        firstColumn.setPrefWidth(200);
        
        // The row value is the TreeItem and its value the SignalId; getResultList only adds items
        // with a non-null SignalId, so this lookup has a value to read.
        firstColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getValue().getDisplayName()));
        
        
        TableColumn<TreeItem<SignalId>, String>secondColumn = new TableColumn<>("Identifier");
        secondColumn.setPrefWidth(500);
        
        secondColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getValue().getIdentifier()));
        
        
        resultTable.getColumns().addAll(firstColumn, secondColumn);
		
        final Stage searchDialog = new Stage();
        searchDialog.setTitle("Textsuche");
        // Application-modal together with showAndWait, so the rest of the application cannot be
        // used until the dialog is closed.
        searchDialog.initModality(Modality.APPLICATION_MODAL);
        searchDialog.initOwner(scene.getWindow());

        VBox dialogVbox = new VBox(20);
        
        Text headerText = new Text();
        headerText.setText("Suche nach String in DisplayName.\nNur schon betretene Knoten werden durchsucht!");
        headerText.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        dialogVbox.getChildren().add(headerText);
        
		final TextField searchField = new TextField();
		dialogVbox.getChildren().add(searchField);
		
        Button searchButton = new Button("search");
        // Starts disabled because the field is empty; the listener below enables it only for text
        // with non-whitespace content, e.g. "  " keeps it disabled while " ab" enables it.
        searchButton.setDisable(true);
        dialogVbox.getChildren().add(searchButton);
        
        searchField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, 
                String newValue) {
            	searchButton.setDisable(newValue.trim().isEmpty());
            }
        });
        
        searchButton.setOnAction(new EventHandler<ActionEvent>()
		{
            
			@Override
			public void handle(ActionEvent arg0)
			{
				foundedItems.clear();
				
				// The untrimmed text is used, so leading or trailing spaces are part of the
				// searched substring.
				String searchString = searchField.getText();
				// The selected item itself is not matched, only its descendants; canExecute keeps
				// the command off unless a signal item is selected.
				for (TreeItem<SignalId> ti : treeItem.getChildren())
				{
					ObservableList<TreeItem<SignalId>> resultList = getResultList(ti, searchString);
						
					foundedItems.addAll(resultList);
				}
				
				resultTable.setItems(foundedItems);
				// Resizes the dialog so that the table fits its new rows.
				searchDialog.sizeToScene();
			}
		});
        
        dialogVbox.getChildren().add(resultTable);

        Scene dialogScene = new Scene(dialogVbox);
        searchDialog.setScene(dialogScene);
		
        // Deferred so that it runs after showAndWait has put the stage on screen, and the text
        // field then receives the focus.
        Platform.runLater(() -> {searchField.requestFocus();});
        searchDialog.sizeToScene();
        searchDialog.showAndWait();
	}
	
	/**
	 * Pre-order recursion: a matching node is added before its matching descendants. Both sides
	 * are upper-cased, so "temp" matches "Tank_TEMP_1". A node with a null value is skipped
	 * together with its whole subtree.
	 */
	private ObservableList<TreeItem<SignalId>> getResultList(TreeItem<SignalId> ti, String searchString)
	{
		ObservableList<TreeItem<SignalId>> resultList = FXCollections.observableArrayList();

		SignalId sid = ti.getValue();
		if(sid != null)
		{
			String displayName = sid.getDisplayName().toUpperCase();
			if(displayName.contains(searchString.toUpperCase()))
			{
				resultList.add(ti);
			}
			
			for (TreeItem<SignalId> treeItem : ti.getChildren())
			{
				resultList.addAll(getResultList(treeItem, searchString));
			}
			
			return resultList;
		}
		return resultList;
	}
	
	/**
	 * Sums the current widths of all columns and, if the table is wider, widens the last column by
	 * the gap; e.g. columns 200 and 500 in an 800-wide table give the last column a preferred
	 * width of 600.
	 */
	private void customResize(TableView<?> view) {
		   AtomicDouble width = new AtomicDouble();
		   view.getColumns().forEach(col -> {
			   width.addAndGet(col.getWidth());
		   });
		   double tableWidth = view.getWidth();
		   if (tableWidth > width.get()) {
			   TableColumn<?,?> col = view.getColumns().get(view.getColumns().size() - 1);
			   col.setPrefWidth(col.getWidth() + (tableWidth - width.get()));
		   }
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> treeItem)
	{
		// Only SignalId items can be searched; without this check the cast to TreeItem<SignalId>
		// in execute would not hold.
		return treeItem != null && treeItem.getValue() instanceof SignalId;
	}
}

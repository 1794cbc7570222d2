/*
 * Builds a status strip for the injected Group when the part is created, showing a bold caption
 * followed by the configured server and database as "server/database".
 */
package de.selnenia.ewms.engin.gui.toolbar.bottom;

import de.selnenia.ewms.core.client.config.ServerConfigDAO;
import de.selnenia.ewms.engin.gui.Messages;

import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import javax.annotation.PostConstruct;

public class CurrentDatabasePart {
	@PostConstruct
	public void createGui(Group group) {
		HBox hbox = new HBox();
		hbox.setPadding(new Insets(2, 5, 2, 5));
		hbox.setSpacing(10);

		Label db = new Label(Messages.toolbar_CurrentDatabasePart_database);
		db.setStyle("-fx-font-weight: bold;");
		hbox.getChildren().add(db);

		String serverName = ServerConfigDAO.getServerName();
		String dbName = ServerConfigDAO.getDbName();
		String text = "";
		Label valueLabel = new Label();
		// Both names must be present; if either is null the value label stays empty. For example,
		// server "srv" and database "main" give "srv/main".
		if (serverName != null && dbName != null) {
			text = String.format("%s/%s", serverName, dbName);
			valueLabel.setText(text);
		}

		hbox.getChildren().add(valueLabel);

		group.getChildren().add(hbox);

	}
}

/*
 * Shows the latest server log messages as styled text, with a toolbar to choose how many messages
 * to load and which level to request. postConstruct sets the defaults (100 messages and the first
 * level) and loads once; the Load button repeats the request. loadMessages reads the toolbar
 * inside a background task and, only when the task succeeds, rebuilds the text flow on the FX
 * thread through showMessages.
 */
package de.selnenia.ewms.gui.server.parts;

import de.selnenia.ewms.core.client.log.LogMessageDAO;
import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.ewms.core.log.LogMessage;
import de.selnenia.ewms.core.log.LogType;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.formats.NumberFormats;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.controls.NumericField;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.annotation.PostConstruct;

public class ServerLogPart {
	/**
	 * Appended to each message so that every entry ends its own line in the text flow.
	 */
	private static final String LINE_SEP = System.getProperty("line.separator");
	
	private final TextFlow logTF = new TextFlow();
	private final NumericField countField = new NumericField(int.class, NumberFormats.F0);
	private final ComboBox<LogLevel> levelCb = new ComboBox<>(FXCollections.observableArrayList(LogLevel.values()));
	private final Button searchButton = new Button("Load");
		
	private final ScrollPane sp = new ScrollPane(logTF);
	/**
	 * The labels are anonymous subclasses only so that each one can get its padding inline.
	 */
	private final HBox toolbar = new HBox(10, new Label("Count:") {{setPadding(new Insets(3));}} , countField, new Label("Level:") {{ setPadding(new Insets(3));}}, levelCb, searchButton);
	private final VBox box = new VBox(toolbar, sp);
	/**
	 * The progress pane wraps the toolbar and the log, so the indicator covers the whole part
	 * while a load runs.
	 */
	private final ProgressIndicatorPane progressPane = new ProgressIndicatorPane(box);
	
	@PostConstruct
	public void postConstruct(BorderPane parent) {
		countField.setValue(100);
		countField.setPositiveOnly(true);
		levelCb.getSelectionModel().selectFirst();
		
		toolbar.setPadding(new Insets(2));
		VBox.setVgrow(sp, Priority.ALWAYS);
		
		searchButton.setOnAction(event -> loadMessages());
		
		parent.setCenter(progressPane);
	
		loadMessages();
	}
	
	private void loadMessages() {
		final CallableTask<LogMessage[]> task = new CallableTask<LogMessage[]>() {
			@Override
			public LogMessage[] call() throws Exception {
				// The count and level are read when call() runs, not when the task is created.
				return LogMessageDAO.getLastMessages(LogType.Logger, countField.getValue().intValue(), levelCb.getValue());
			}
		};
		
		TaskUtils.executeUITask(progressPane, task)
			.consumeResult((status, messages) -> {
				// Failed or cancelled loads change nothing, so the previously shown messages stay
				// in place.
				if (status == Worker.State.SUCCEEDED)
					Platform.runLater(() -> showMessages(messages));
			});
	}
	
	private void showMessages(final LogMessage[] messages) {
		// Clears first, so each load replaces the old messages instead of appending to them.
		logTF.getChildren().clear();
		
		for (final LogMessage message : messages) {
			// Timestamps are shown in the system default zone.
			LocalDateTime localTime = LocalDateTime.ofInstant(message.getTimestamp(), ZoneOffset.systemDefault());
			
			final Text tsText = new Text(TimeFormatType.DateTimeHMs.format(localTime) + " "); tsText.setFont(Font.font("Helvetica", FontWeight.BOLD, 12));
			
			final LogLevel level = message.getLevel();
			
			final Text levelText = new Text(String.format("  %s: ", level.name()));
			// ERROR is dark red, WARNING dark orange and INFO bold; any other level keeps the
			// default style.
			if (level == LogLevel.ERROR) {
				levelText.setFill(Color.DARKRED);
			} else if (level == LogLevel.WARNING) {
				levelText.setFill(Color.DARKORANGE);;
			} else if (level == LogLevel.INFO) {
				levelText.setFont(Font.font("Helvetica", FontWeight.BOLD, 12));
			}
			
			final Text sourceText = new Text(String.format("%s - ", message.getSource()));
			
			final Text messageText = new Text(message.getMessage() + LINE_SEP);
			
			// Each message adds four Text nodes in this order: time, level, source, message. The
			// separator in the message text ends the line.
			logTF.getChildren().addAll(tsText, levelText, sourceText, messageText);
		}
	}
}

/*
 * Builds an "About" dialog that shows the product, core version, build time and Java runtime in
 * two columns, one for the client and one for the server. When the server info is null, the server
 * cells show "?" or "unavailable". Clicking a core version loads that side's Markdown changelog,
 * turns it into HTML with the shared flexmark parser and renderer, closes the dialog and opens the
 * page in an HTML viewer part. Bracketed links in the footer text open in the system browser. An
 * extra button swaps this dialog for an installed-components dialog built through the injected
 * Eclipse context.
 */
package de.selnenia.ewms.gui.dialogs;

import com.google.common.base.Charsets;
import com.vladsch.flexmark.ext.abbreviation.AbbreviationExtension;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import de.selnenia.ewms.core.changelog.ChangeLogUtils;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.component.ClientInfo;
import de.selnenia.ewms.core.component.ComponentBase;
import de.selnenia.ewms.core.component.ServerInfo;
import de.selnenia.ewms.core.component.VersionUtils;
import de.selnenia.ewms.core.html.HTMLPage;
import de.selnenia.ewms.gui.utils.e4.EOSPartUtils;
import de.selnenia.resources.Icons;
import de.selnenia.ui.formats.TimeFormatType;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;

import javafx.event.Event;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import javax.inject.Inject;

import org.controlsfx.control.HyperlinkLabel;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.fx.core.log.LoggerFactory;
import org.eclipse.fx.ui.controls.image.GraphicNode;

public class AboutEOSDialog extends Dialog<ButtonType> {
	/**
	 * Static, so both conversion methods share one parser and one renderer that are set up once
	 * per class load.
	 */
	private static final Parser parser;
	private static final HtmlRenderer renderer;

	static {
		// The same options go to both the builder and the renderer, so each of the four extensions
		// takes part in parsing and in HTML output.
		MutableDataSet options = new MutableDataSet();
		options.set(Parser.EXTENSIONS, Arrays.asList(TablesExtension.create(),
				StrikethroughExtension.create(), AbbreviationExtension.create(), AutolinkExtension.create()));
		parser = Parser.builder(options).build();
		renderer = HtmlRenderer.builder(options).build();
	}
	
	/**
	 * Field injection happens after the constructor runs, so the constructor must not use this
	 * field. Only the button handler reads it, and that runs later.
	 */
	@Inject
	private IEclipseContext context;
	

	@Inject
	public AboutEOSDialog(MApplication app, Scene scene, LoggerFactory loggerFactory, ClientInfo clientInfo, ServerInfo serverInfo) {
		// Owning the scene's window ties the dialog to that window. The alerts in the link
		// handlers use the same owner.
		initOwner(scene.getWindow());

		setTitle("About EOS");
		
		BorderPane content = new BorderPane();
		VBox leftBox = new VBox();
		ImageView logo = new ImageView(AboutEOSDialog.class.getResource("/icons/eos_logo_256.png").toExternalForm().toString());
		// Scaling only changes how the logo is drawn (256 × 0.6 ≈ 154 px); its layout bounds keep
		// the full image size.
		logo.setScaleX(0.6);
		logo.setScaleY(0.6);
		leftBox.getChildren().add(logo);
		leftBox.setAlignment(Pos.CENTER);
		content.setLeft(leftBox);
		
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPrefSize(500, 320);
		grid.setPadding(new Insets(10, 10, 0, 0));
		// Three columns: row captions, client values and server values. Their minimum widths add
		// up to 410, which fits inside the preferred width of 500.
		grid.getColumnConstraints().addAll(new ColumnConstraints() {
	        { setMinWidth(150); }
	      }, new ColumnConstraints() {
	        { setMinWidth(130); }
	      }, new ColumnConstraints() {
	        { setMinWidth(130); }
	      });
		
		int row = 0;
		
		// Arguments after the node are column 0, the current row, a span of 3 columns and a span
		// of 1 row, so the title is centred across the full grid.
		grid.add(label(clientInfo.getProductName(), 24, FontWeight.BOLD, HPos.CENTER), 0, row++, 3, 1);
		grid.add(label(String.format("%s (version: %s)", clientInfo.getProductId(), VersionUtils.toStringNoQualifier(clientInfo.getProductVersion())), 14.0, FontWeight.BOLD, HPos.CENTER), 0, row++, 3, 1);
		
		// The empty label fills the caption column so the headers line up over the client and
		// server columns.
		grid.addRow(row++, label(null), label("Client", FontWeight.BOLD), label("Server", FontWeight.BOLD));
		
		Hyperlink clientCoreVersionLink = new Hyperlink(VersionUtils.toStringNoQualifier(clientInfo.getCoreComponent().getVersion()));
		clientCoreVersionLink.setAccessibleHelp("Open EOS Core ChangeLog");
		clientCoreVersionLink.setOnAction(event -> {
			URL changelogURL = ChangeLogUtils.getCoreChangeLogURL();
			// When no changelog URL is available, the click does nothing and the dialog stays
			// open.
			if (changelogURL == null) {
				return;
			}
			// The nested try-with-resources closes the reader and then the stream, even if the
			// conversion throws.
			try (InputStream is = changelogURL.openStream()) {
				try (Reader reader = new InputStreamReader(is, Charsets.UTF_8)) {
					HTMLPage page = new HTMLPage("eos-core-changelog.md", Icons.MARKDOWN_ITEM_URL.toExternalForm(),
							convertMDtoHTML(reader));
					// The dialog closes only after the Markdown has been read and converted, so
					// any failure above leaves it open.
					close();
					EOSPartUtils.showPart("de.selnenia.ewms.gui.partdescriptor.htmlviewer", app, page);
				}
			} catch (Exception e) {
				Alert error = new Alert(Alert.AlertType.ERROR);
				error.initOwner(scene.getWindow());
				error.setContentText("Could not open ChangeLog file");
			}
			
		});
		
		// Without server info the link text is "?". The handler below still asks the server for
		// its changelog.
		Hyperlink serverCoreVersionLink = new Hyperlink(serverInfo != null ? VersionUtils.toStringNoQualifier(serverInfo.getCoreComponent().getVersion()) : "?");
		serverCoreVersionLink.setAccessibleHelp("Open EOS Core ChangeLog");
		serverCoreVersionLink.setOnAction(event -> {
			try {
				// The server changelog arrives as a string, so the String overload of the
				// converter is used.
				HTMLPage page = new HTMLPage("eos-core-changelog.md (Server)", Icons.MARKDOWN_ITEM_URL.toExternalForm(), convertMDtoHTML(ServerDAO.getEOSCoreChangelog()));
				close();
				EOSPartUtils.showPart("de.selnenia.ewms.gui.partdescriptor.htmlviewer", app, page);
			} catch (Exception e) {
				Alert error = new Alert(Alert.AlertType.ERROR);
				error.initOwner(scene.getWindow());
				error.setContentText("Could not open ChangeLog file");
			}
			
		});

		grid.addRow(row++, label("EOS Core Version:", FontWeight.BOLD), clientCoreVersionLink, serverCoreVersionLink);	
		
		// The build time comes from the core version. A null result leaves the default text
		// "unavailable".
		ZonedDateTime clientCoreBuildTimestamp = VersionUtils.getBuildTimestamp(clientInfo.getCoreComponent().getVersion());
		String clientCoreQualifier = "unavailable";
		if (clientCoreBuildTimestamp != null) {
			// The appended zone is always the local system default (for example "Europe/Berlin"),
			// whatever zone the parsed timestamp carries.
			clientCoreQualifier = String.format("%s (%s)", TimeFormatType.DateTimeHM.format(clientCoreBuildTimestamp), ZoneId.systemDefault().toString());
		}
		// Short-circuits to null when there is no server info, so the server cell also shows
		// "unavailable".
		ZonedDateTime serverCoreBuildTimestamp = serverInfo != null ? VersionUtils.getBuildTimestamp(serverInfo.getCoreComponent().getVersion()) : null;
		String serverCoreQualifier = "unavailable";
		if (serverCoreBuildTimestamp != null) {
			serverCoreQualifier = String.format("%s (%s)", TimeFormatType.DateTimeHM.format(serverCoreBuildTimestamp), ZoneId.systemDefault().toString());
		}
		grid.addRow(row++, label("Build Timestamp:", FontWeight.BOLD), label(clientCoreQualifier), label(serverCoreQualifier));
		
		grid.addRow(row++, label("Java Runtime:", FontWeight.BOLD), label(clientInfo.getJavaVersion()), label(serverInfo != null ? serverInfo.getJavaVersion() : "?"));
		
		// HyperlinkLabel turns each bracketed part into a Hyperlink whose text is the bracket
		// content. The click handler uses that text as the URI.
		HyperlinkLabel copyrightText = new HyperlinkLabel("(c) Copyright Sample Vendor Inc. 2017, 2023. All rights reserved. EOS and the EOS logo are trademarks of the Sample Vendor Inc., [https://vendor.example/]. The EOS logo cannot be altered without Sample Vendor Inc. permission. EOS functionality is build dependent and can vary within same version. For more information visit our product site [https://product.example/de/].");
		copyrightText.setPadding(new Insets(40, 0, 40, 0));
		copyrightText.setOnAction(e->onHyperLinkClick(e));
		grid.add(copyrightText, 0, row++, 3, 1);
		
		HyperlinkLabel foreignLibrariesText = new HyperlinkLabel("This product includes software developed by other open source projects including the Apache Software Foundation, [https://www.apache.org/].");
		foreignLibrariesText.setOnAction(e->onHyperLinkClick(e));
		grid.add(foreignLibrariesText, 0, row++, 3, 1);
		
		// Always-grow lets the separator stretch across the whole bottom strip above the buttons.
		Separator sep = new Separator();
		HBox ba = new HBox(sep);
		HBox.setHgrow(sep, Priority.ALWAYS);
		ba.setPadding(new Insets(10, 10, 0, 10));
		content.setBottom(ba);
		content.setCenter(grid);
		getDialogPane().setContent(content);
		
		// add an Installed Components button:
		ButtonType installedComponentsButtonType = new ButtonType("Installed Components", ButtonBar.ButtonData.HELP_2);
		// setAll replaces any earlier button types. The button data tells the ButtonBar where to
		// place the custom button.
		getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE, installedComponentsButtonType);
		
		// lookupButton finds the button only after its type has been added to the pane, so this
		// must come after setAll.
		Button installedComponentsButton = (Button) getDialogPane().lookupButton(installedComponentsButtonType);
		installedComponentsButton.setGraphic(new GraphicNode() {{
			setGraphic(ComponentBase.DEFAULT_ICON.toString());
		}});
		installedComponentsButton.setOnAction(event -> {
			close();
			// The context creates the dialog and injects its dependencies. This depends on the
			// context field having been injected earlier.
			InstalledComponentsDialog installedComponentsDialog = ContextInjectionFactory.make(InstalledComponentsDialog.class, context);
			installedComponentsDialog.show();
		});
	}
	
	// opens the text of a clicked hyperlink in the system browser
	private static void onHyperLinkClick(Event e) {
		// All three checks must pass: desktop support, browse support, and a Hyperlink as the
		// event target. Otherwise the click is ignored.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) && e.getTarget() instanceof Hyperlink) {
			Hyperlink l = (Hyperlink) e.getTarget();
			try {
				Desktop.getDesktop().browse(new URI(l.getText()));
				// The event is consumed only when browsing succeeded. A malformed URI or a failed
				// browse leaves it unconsumed.
				e.consume();
			} catch (Exception ee) {
			}
		}
	}
	
	/**
	 * These overloads fill missing settings with null or -1, which the full method turns into
	 * defaults.
	 */
	static Label label(String text, double fontSize, FontWeight fontWeight, HPos hPos) {
		return label(text, fontSize, fontWeight, hPos, null);
	}
	
	static Label label(String text, double fontSize) {
		return label(text, fontSize, null, null, null);
	}
	
	static Label label(String text, FontWeight fontWeight) {
		return label(text, -1, fontWeight, null, null);
	}
	
	static Label label(String text) {
		return label(text, -1, null, null, null);
	}
	
	private static Label label(String text, double fontSize, FontWeight fontWeight, HPos hPos, VPos vPos) {
		Label label = new Label(text);
		// JavaFX uses the default family, weight and size when the family is null, the weight is
		// null or the size is negative, as with the -1 passed by the overloads.
		label.setFont(Font.font(null, fontWeight, fontSize));
		// With no horizontal position, the grid's own default alignment applies. The vertical
		// position, however, always falls back to CENTER.
		if (hPos != null) GridPane.setHalignment(label, hPos);
		GridPane.setValignment(label, vPos != null ? vPos : VPos.CENTER);
		return label;
	}
	
	static String convertMDtoHTML(Reader reader) throws IOException {
        // Parses straight from the reader. The caller owns the reader and closes it.
        com.vladsch.flexmark.util.ast.Node document = parser.parseReader(reader);
        String html = renderer.render(document);
        return html;
	}
	
	static String convertMDtoHTML(String mdText) throws IOException {
        // Same parser and renderer as the Reader overload, used for text already held in memory.
        com.vladsch.flexmark.util.ast.Node document = parser.parse(mdText);
        String html = renderer.render(document);
        return html;
	}
}

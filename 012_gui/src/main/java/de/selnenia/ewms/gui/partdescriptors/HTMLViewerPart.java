/*
 * Shows an injected HTMLPage in a WebView and takes the part's icon and label from the page's icon
 * URL and title.
 */
package de.selnenia.ewms.gui.partdescriptors;

import de.selnenia.ewms.core.html.HTMLPage;

import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class HTMLViewerPart {

	public static final String ID = "de.selnenia.ewms.gui.partdescriptor.htmlviewer";
	
	@Inject
	private MPart part;
	
	@Inject
	private HTMLPage htmlPage;
	
	
	@PostConstruct
	public void postConstruct(BorderPane parent) {
		WebView webView = new WebView();
		// loadContent treats the body as markup to render, not as an address to fetch.
		webView.getEngine().loadContent(this.htmlPage.getBody());
		parent.setCenter(webView);
		
		this.part.setIconURI(this.htmlPage.getIconUrl());
		this.part.setLabel(this.htmlPage.getTitle());
	}
	

}

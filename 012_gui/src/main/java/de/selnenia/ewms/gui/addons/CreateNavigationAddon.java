/*
 * Once application startup completes, loads every stored view perspective inside one transaction.
 * For each perspective whose target part stack exists in the application model, it adds a
 * perspective-navigation part to that stack and passes the perspective object to the part. A
 * failure on one stack is logged and does not stop the loop, and the transaction is closed in all
 * cases.
 */
package de.selnenia.ewms.gui.addons;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.dataview.ViewPerspectiveDAO;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ui.utils.e4.PartUtils;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.osgi.service.event.Event;

public class CreateNavigationAddon {
	@Inject
	@Log
	private Logger logger;
	@Inject
	@Optional
	public void applicationStarted(@EventTopic(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE)	Event event,
			MApplication app, EModelService modelService, EPartService partService) {
		// The transaction stays open across the whole loop so the DAO read and each perspective
		// use one session; the finally block releases it.
		Transaction trx=Transactions.begin();
		try{	
			ViewPerspective[] all=ViewPerspectiveDAO.getAll(trx);
			for(ViewPerspective perspective:all){
				String partStackId=perspective.getTargetPartStackId();
				// The target id is searched in the whole application model, so the stack may be in
				// any window or perspective.
				MUIElement uiElement=modelService.find(partStackId, app);
				
				// Ids that are not found, or that name an element other than a part stack, are
				// skipped without a log entry.
				if(uiElement!=null && uiElement instanceof MPartStack){
					try {
						PartUtils.addPart(partStackId,"de.selnenia.ewms.gui.partdescriptor.perspectivenavigation", app,new Object[]{perspective});
					} catch (Exception exc) {
						// The exception is caught per perspective, so one bad stack id or
						// descriptor does not prevent navigation parts for the remaining
						// perspectives.
						logger.errorf("Error creating navigation for part stack",exc,partStackId);
					}
				}
			}
		}finally{
			Transactions.close(trx);
		}
	}

}

/*
 * Keeps a Dashboard perspective at the front of the main perspective stack. movePartToDashboard
 * creates that perspective and its area on first use and puts the given part into a new stack
 * inside the area. Several stacks are placed side by side in a single horizontal sash container. A
 * handler subscribed in hookListeners watches child changes of every model container and removes
 * the dashboard perspective once its area is empty. The shared reoderInProgress flag stops that
 * removal while a move is running, because a move can empty the area for a moment.
 */
package de.selnenia.ewms.gui.addons;

import de.selnenia.ewms.gui.Ids;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MArea;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class DashboardAddon {

	public static final String DASHBOARD_PERSPECTIVE_ID="de.selnenia.ewms.gui.prespecticestack.dashboard";
	public static final String DASHBOARD_MAINAREA_ID="de.selnenia.ewms.gui.dashboard.mainarea";
	
	
	
	
	@Inject IEventBroker eventBroker;
	@Inject MApplication app;
	@Inject EModelService modelService;
	@Inject EPartService partService;
	
	/**
	 * Receives every children change in the model, then narrows the event down to the dashboard
	 * area sitting directly inside the dashboard perspective.
	 */
	private EventHandler perspectiveChangedHandler=new EventHandler() {
		@Override
		public void handleEvent(Event event) {
			// ELEMENT is the container whose child list changed, here the area that just gained or
			// lost children.
			MUIElement changedElement=(MUIElement)event.getProperty(UIEvents.EventTags.ELEMENT);
			
			if(changedElement instanceof MArea && DASHBOARD_MAINAREA_ID.equals(changedElement.getElementId())){
				MArea mainArea=(MArea)changedElement;
				// If the area has been moved out of a perspective or detached, it is ignored.
				if(!((MUIElement)mainArea.getParent() instanceof MPerspective)){
					return;
				}
				MPerspective perspective=(MPerspective)(MUIElement)mainArea.getParent();
				if(!DASHBOARD_PERSPECTIVE_ID.equals(perspective.getElementId())){
					return;
				}
				
				
				// The dashboard counts as empty only when the perspective holds just its area and
				// that area holds nothing, for example after the user closes the last stack in it.
				if(perspective.getChildren().size()==1 && mainArea.getChildren().isEmpty()){
					// Without this check, the clear() step in movePartToDashboard would fire this
					// handler and delete the perspective in the middle of a move.
					if(AddonFlags.reoderInProgress.get()){
						return;
					}
					MPerspectiveStack stack=(MPerspectiveStack) modelService.find(Ids.PERSPECTIVE_STACK_MAIN, app);
					
					stack.getChildren().remove(perspective);
					// When the removed dashboard was the selected perspective, the UI switches to
					// the first remaining one; this requires at least one other perspective in the
					// stack.
					if(stack.getSelectedElement()==perspective){
						partService.switchPerspective(stack.getChildren().get(0));
					}
					
					
					return;
					
				}
				
			}
		}
	};
	
	
	/**
	 * Static, so callers do not need the addon instance. The flag is raised for the whole method
	 * and reset in finally, even if a model call throws.
	 */
	public static void movePartToDashboard(MApplication app,EModelService modelService,MPart part){
		try{
			AddonFlags.reoderInProgress.set(true);
		
			MPerspectiveStack perspectiveStack=(MPerspectiveStack) modelService.find(Ids.PERSPECTIVE_STACK_MAIN, app);
			// The search is limited to the main perspective stack, so a dashboard id used
			// elsewhere in the model is not matched.
			MPerspective dashboardPerspective= (MPerspective) modelService.find(DASHBOARD_PERSPECTIVE_ID, perspectiveStack);
			MArea mainArea;
			// On first use the perspective and its area are built. NoAutoCollapse is added to the
			// area's tags, and the perspective is inserted at index 0 so it appears first in the
			// stack.
			if(dashboardPerspective==null){
				dashboardPerspective = modelService.createModelElement(MPerspective.class);
				dashboardPerspective.setElementId(DASHBOARD_PERSPECTIVE_ID);
				dashboardPerspective.setLabel("Dashboard");
				dashboardPerspective.setIconURI("platform:/plugin/de.selnenia.resources/icons/16x16/ewms/dashboard_perspective_white.png");
				
				// A persisted-state entry keeps a second icon for the selected state next to the
				// normal icon.
				dashboardPerspective.getPersistedState().put("icon-uri-selected", "platform:/plugin/de.selnenia.resources/icons/16x16/ewms/dashboard_perspective.png");
				mainArea = modelService.createModelElement(MArea.class);
				mainArea.setElementId(DASHBOARD_MAINAREA_ID);
				mainArea.getTags().add("NoAutoCollapse");
				dashboardPerspective.getChildren().add(mainArea);
				perspectiveStack.getChildren().add(0,dashboardPerspective);
			}else{
				// This assumes an existing dashboard perspective still contains its area; a null
				// result would fail below.
				mainArea= (MArea) modelService.find(DASHBOARD_MAINAREA_ID, dashboardPerspective);
			}
			
			
			// There are three layouts. An empty area gets [stack(part)]. An area holding one
			// horizontal sash [A, B] becomes [A, B, stack(part)]. Anything else, such as a single
			// stack S, is wrapped as sash[S, stack(part)].
			if(mainArea.getChildren().isEmpty()){
				//just attach part
				MPartStack partStack=modelService.createModelElement(MPartStack.class);
				mainArea.getChildren().add(partStack);
				partStack.getChildren().add(part);
			}else if(mainArea.getChildren().size()==1 && mainArea.getChildren().get(0) instanceof MPartSashContainer && ((MPartSashContainer)mainArea.getChildren().get(0)).isHorizontal()){
				//existing horizontal sash container, add a new stack with the part to it
				MPartStack partStack=modelService.createModelElement(MPartStack.class);
				
				partStack.getChildren().add(part);
				((MPartSashContainer)mainArea.getChildren().get(0)).getChildren().add(partStack);
				
			}else{
				//wrap the existing children and the new stack into a horizontal sash container
				MPartSashContainer sashContainer=modelService.createModelElement(MPartSashContainer.class);
				sashContainer.setHorizontal(true);
				
				MPartStack partStack=modelService.createModelElement(MPartStack.class);
				partStack.getChildren().add(part);
				
				// The children are copied before they are moved, because adding them to the sash
				// changes the area's live list and clear() would otherwise empty the source.
				List<MPartSashContainerElement> elements=new ArrayList<>(mainArea.getChildren());
				elements.add(partStack);
				
				sashContainer.getChildren().addAll(elements);
				mainArea.getChildren().clear();
				mainArea.getChildren().add(sashContainer);
			}
		
			
			
			// The tag is added only once, so moving the same part again adds no duplicate tag.
			if(!part.getTags().contains("ContextUnbound")){
				part.getTags().add("ContextUnbound");
			}
		}finally{
			AddonFlags.reoderInProgress.set(false);
		}

	}
	
	
	
	
	
	@PostConstruct
	void hookListeners(){
		
		
		// The wildcard covers add, remove and move events on any container's children; the handler
		// does its own filtering.
		eventBroker.subscribe("org/eclipse/e4/ui/model/ui/ElementContainer/children/*", perspectiveChangedHandler);
	}
	@PreDestroy
	void unhookListeners(){
		// The subscription is removed when the addon is disposed, so the handler stops touching
		// the model.
		eventBroker.unsubscribe(perspectiveChangedHandler);
	}
	
	
}

/*
 * Static helpers for e4 application-model parts: one marks the selected element of a given part
 * stack as pinned through its rendering context, the other opens a part in the fixed editors
 * stack.
 */
package de.selnenia.ewms.gui.utils.e4;

import de.selnenia.ui.utils.e4.PartUtils;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class EOSPartUtils {

    private static final String RENDERING_CONTEXT_KEY = "fx.rendering.context"; //$NON-NLS-1$

    /**
     * The found element is cast to MPartStack, so an id naming another kind of element throws. A
     * stack with no selection is left alone.
     */
    public static void pinSelectedMPart(EModelService modelService, MApplication app, String partStackId) {
	MPartStack editorStack = (MPartStack) modelService.find(partStackId, app);
	MStackElement selectedElement = editorStack.getSelectedElement();
	if (selectedElement == null) {
	    return;
	}
	// The context is read from transient data; without one, nothing is pinned.
	IEclipseContext renderingContext = (IEclipseContext) selectedElement.getTransientData()
		.get(RENDERING_CONTEXT_KEY);
	if (renderingContext != null) {
	    renderingContext.set("pinned", Boolean.valueOf(true)); //$NON-NLS-1$
	}
    }

    /**
     * Context objects pass through unchanged.
     */
    public static void showPart(String partDescriptorId, MApplication app, Object... contextObjects) {
	PartUtils.showOrReplacePartWithNamedContext("de.selnenia.ewms.gui.partstack.editors", partDescriptorId, app, false, //$NON-NLS-1$
		null, contextObjects);
    }

}

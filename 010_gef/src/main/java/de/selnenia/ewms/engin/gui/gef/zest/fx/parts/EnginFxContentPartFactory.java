/*
 * Picks the content part for each graph content object. Six node types get their own part, created
 * with new. Every other content object falls back to the Zest default factory. Parts made here
 * receive member injection from the Guice injector.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.parts;

import com.google.inject.Inject;
import com.google.inject.Injector;

import de.selnenia.ewms.engin.gui.gef.graph.Characteristic2DInstanceNode;
import de.selnenia.ewms.engin.gui.gef.graph.ObjectPropertyNode;
import de.selnenia.ewms.engin.gui.gef.graph.StructureClassNode;
import de.selnenia.ewms.engin.gui.gef.graph.StructureObjectLabelNode;
import de.selnenia.ewms.engin.gui.gef.graph.StructureObjectNode;
import de.selnenia.ewms.engin.gui.gef.graph.VariableInstanceNode;

import java.util.Map;

import javafx.scene.Node;

import org.eclipse.gef.mvc.fx.parts.IContentPart;
import org.eclipse.gef.zest.fx.parts.ZestFxContentPartFactory;

public class EnginFxContentPartFactory extends ZestFxContentPartFactory {

	@Inject
	private Injector injector;

	@Override
	public IContentPart<? extends Node> createContentPart(Object content, Map<Object, Object> contextMap) {
		// The instanceof checks run in order, and the first matching type decides the part.
		Object cpObj = null;
		if(content instanceof VariableInstanceNode)
			cpObj = new VariableInstanceNodePart();
		else if(content instanceof StructureClassNode)
			cpObj = new StructureClassNodePart();
		else if(content instanceof StructureObjectNode)
			cpObj = new StructureObjectNodePart();
		else if(content instanceof StructureObjectLabelNode)
			cpObj = new StructureObjectLabelPart();
		else if(content instanceof Characteristic2DInstanceNode)
			cpObj = new Characteristic2DInstanceNodePart();
		else if(content instanceof ObjectPropertyNode)
			cpObj = new ObjectPropertyNodePart();
		if(cpObj != null) {
			// Injection fills any injected members of parts built with new, which construction
			// alone would leave unset; parts from the super factory skip this step.
			injector.injectMembers(cpObj);
			@SuppressWarnings("unchecked")
			IContentPart<Node> cp = (IContentPart<Node>) cpObj;
			return cp;
		} else
			return super.createContentPart(content, contextMap);
	}
}

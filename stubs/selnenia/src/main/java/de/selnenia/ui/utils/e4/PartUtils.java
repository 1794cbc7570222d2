/*
 * Stand-in for the maker's e4 UI library (not served by any package registry).
 */
package de.selnenia.ui.utils.e4;

import de.selnenia.ui.di.Refresh;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MContribution;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;

/**
 * Opens, finds, closes and refreshes parts made from part descriptors.
 * <p>
 * A new part gets its context before it is shown, as a child of the context that contains its
 * part stack, holding the part under its model interfaces and the given values: each under its
 * name, or under the name of its class when no name is given. The renderer uses that context
 * instead of making one. A part counts as showing objects when its context holds equal values
 * under their class names. A part whose context holds "pinned" = true is never replaced.
 */
public final class PartUtils {

	private static final System.Logger LOGGER = System.getLogger(PartUtils.class.getName());

	private PartUtils() {
	}

	/** Shows a new part with the objects, replacing a part that is not dirty if asked. */
	public static MPart showOrReplacePart(String partStackId, String partDescriptorId, MApplication app,
			boolean replaceUndirtyParts, Object[] contextObjects) {
		return show(partStackId, partDescriptorId, app, replaceUndirtyParts, PartState.ACTIVATE, named(null, contextObjects));
	}

	/** Shows a new part with the named values, replacing a part that is not dirty if asked. */
	public static MPart showOrReplacePartWithNamedContext(String partStackId, String partDescriptorId, MApplication app,
			boolean replaceUndirtyParts, NamedContextValue... values) {
		return show(partStackId, partDescriptorId, app, replaceUndirtyParts, PartState.ACTIVATE, values);
	}

	/**
	 * Shows a new part with the values, each put under the name of its key (a class, or a name),
	 * or under the name of its own class where the keys (or the key) are null.
	 */
	public static MPart showOrReplacePartWithNamedContext(String partStackId, String partDescriptorId, MApplication app,
			boolean replaceUndirtyParts, Object[] keys, Object[] values) {
		return show(partStackId, partDescriptorId, app, replaceUndirtyParts, PartState.ACTIVATE, named(keys, values));
	}

	/** Shows a new part with the objects. */
	public static MPart showPart(String partStackId, String partDescriptorId, MApplication app, Object... contextObjects) {
		return show(partStackId, partDescriptorId, app, false, PartState.ACTIVATE, named(null, contextObjects));
	}

	/** Adds a new part with the objects to the part stack without bringing it to the top; it is made when the stack shows. */
	public static MPart addPart(String partStackId, String partDescriptorId, MApplication app, Object[] contextObjects) {
		return show(partStackId, partDescriptorId, app, false, PartState.CREATE, named(null, contextObjects));
	}

	/** The first part of the descriptor that shows all the objects, or null. */
	public static MPart findPart(String partDescriptorId, MApplication app, Object... contextObjects) {
		List<MPart> parts = findParts(partDescriptorId, app, named(null, contextObjects));
		return parts.isEmpty() ? null : parts.get(0);
	}

	/** Closes and removes the parts of the descriptor that show the object. */
	public static void closePart(String partDescriptorId, MApplication app, Object contextObject) {
		EPartService partService = app.getContext().get(EPartService.class);
		for (MPart part : findParts(partDescriptorId, app, named(null, new Object[] { contextObject }))) {
			partService.hidePart(part, true);
		}
	}

	/**
	 * Runs the {@link Refresh} methods for the changed class in all parts that have been made (those
	 * that list no classes, such as the navigation's, for any class).
	 */
	public static void refreshParts(EPartService partService, Class<?> changedClass) {
		for (MPart part : partService.getParts()) {
			if (part.getObject() != null) {
				refresh(part, changedClass);
			}
		}
	}

	/** Runs all {@link Refresh} methods of the part with the id, if it has been made. */
	public static void refreshPart(EPartService partService, String partId) {
		MPart part = partService.findPart(partId);
		if (part != null && part.getObject() != null) {
			refresh(part, null);
		}
	}

	/**
	 * The object of the contribution; made first from the class of its contribution URI
	 * ("bundleclass://bundle/class") with injection from the context if there is none yet.
	 */
	public static Object getContributionObject(IEclipseContext context, MContribution contribution) {
		if (contribution.getObject() == null && contribution.getContributionURI() != null) {
			String uri = contribution.getContributionURI();
			String className = uri.substring(uri.lastIndexOf('/') + 1);
			try {
				Class<?> type = Class.forName(className, true, PartUtils.class.getClassLoader());
				contribution.setObject(ContextInjectionFactory.make(type, context));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("No class for contribution " + uri, e);
			}
		}
		return contribution.getObject();
	}

	private static MPart show(String partStackId, String partDescriptorId, MApplication app, boolean replaceUndirtyParts,
			PartState state, NamedContextValue[] values) {
		IEclipseContext appContext = app.getContext();
		EModelService modelService = appContext.get(EModelService.class);
		EPartService partService = appContext.get(EPartService.class);
		MUIElement element = partStackId != null ? modelService.find(partStackId, app) : null;
		MPartStack stack = element instanceof MPartStack ? (MPartStack) element : null;

		MPart part = partService.createPart(partDescriptorId);
		if (part == null) {
			throw new IllegalArgumentException("No part descriptor " + partDescriptorId);
		}
		int index = -1;
		if (replaceUndirtyParts && stack != null) {
			for (MStackElement child : new ArrayList<>(stack.getChildren())) {
				if (child instanceof MPart && partDescriptorId.equals(child.getElementId()) && !((MPart) child).isDirty()
						&& !isPinned((MPart) child)) {
					index = stack.getChildren().indexOf(child);
					partService.hidePart((MPart) child, true);
					break;
				}
			}
		}

		IEclipseContext parentContext = stack != null ? modelService.getContainingContext(stack) : null;
		IEclipseContext partContext = (parentContext != null ? parentContext : appContext).createChild(partDescriptorId);
		putInterfaces(partContext, part, part.getClass().getInterfaces());
		part.getVariables().forEach(partContext::declareModifiable);
		part.getProperties().forEach(partContext::set);
		for (NamedContextValue value : values) {
			partContext.set(value.getName(), value.getValue());
		}
		part.setContext(partContext);

		if (stack != null) {
			if (index >= 0 && index <= stack.getChildren().size()) {
				stack.getChildren().add(index, part);
			} else {
				stack.getChildren().add(part);
			}
			if (state == PartState.CREATE) {
				// made when its stack shows: the part service would move a part of a perspective
				// not shown into the one shown
				return part;
			}
		}
		return partService.showPart(part, state);
	}

	private static void putInterfaces(IEclipseContext context, MPart part, Class<?>[] interfaces) {
		for (Class<?> type : interfaces) {
			context.set(type.getName(), part);
			putInterfaces(context, part, type.getInterfaces());
		}
	}

	private static boolean isPinned(MPart part) {
		return part.getContext() != null && Boolean.TRUE.equals(part.getContext().getLocal("pinned"));
	}

	private static NamedContextValue[] named(Object[] keys, Object[] values) {
		NamedContextValue[] named = new NamedContextValue[values != null ? values.length : 0];
		for (int i = 0; i < named.length; i++) {
			Object key = keys != null ? keys[i] : null;
			String name = key instanceof Class ? ((Class<?>) key).getName()
					: key != null ? key.toString() : values[i].getClass().getName();
			named[i] = new NamedContextValue(name, values[i]);
		}
		return named;
	}

	private static List<MPart> findParts(String partDescriptorId, MApplication app, NamedContextValue[] values) {
		EModelService modelService = app.getContext().get(EModelService.class);
		List<MPart> parts = new ArrayList<>();
		for (MPart part : modelService.findElements(app, partDescriptorId, MPart.class, null)) {
			IEclipseContext context = part.getContext();
			if (context != null && Arrays.stream(values)
					.allMatch(v -> Objects.deepEquals(context.getLocal(v.getName()), v.getValue()))) {
				parts.add(part);
			}
		}
		return parts;
	}

	/** Runs the refresh methods of the part's object for the class (all of them for null); one listing no classes runs for any. */
	private static void refresh(MPart part, Class<?> changedClass) {
		Object object = part.getObject();
		Set<String> done = new HashSet<>();
		for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				Refresh refresh = method.getAnnotation(Refresh.class);
				if (refresh == null || !done.add(method.getName() + Arrays.toString(method.getParameterTypes()))
						|| (changedClass != null && refresh.refreshClasses().length > 0
								&& Arrays.stream(refresh.refreshClasses()).noneMatch(c -> c.isAssignableFrom(changedClass)))) {
					continue;
				}
				invoke(object, method, part.getContext());
			}
		}
	}

	/** Calls the method with arguments from the context; a method whose arguments are not there is left out. */
	private static void invoke(Object object, Method method, IEclipseContext context) {
		Object[] args = new Object[method.getParameterCount()];
		for (int i = 0; i < args.length; i++) {
			args[i] = context != null ? context.get(method.getParameterTypes()[i].getName()) : null;
			if (args[i] == null) {
				return;
			}
		}
		try {
			method.setAccessible(true);
			method.invoke(object, args);
		} catch (IllegalAccessException e) {
			LOGGER.log(System.Logger.Level.ERROR, "Cannot refresh " + object.getClass().getName(), e);
		} catch (InvocationTargetException e) {
			LOGGER.log(System.Logger.Level.ERROR, "Refreshing " + object.getClass().getName() + " failed", e.getCause());
		}
	}
}

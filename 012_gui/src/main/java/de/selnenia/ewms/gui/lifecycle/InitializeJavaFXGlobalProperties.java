/*
 * Installs an SVG image loader into JavaFX, backed by a PrimitiveDimensionProvider, so SVG images
 * can be loaded. Startup continues even if installing fails.
 */
package de.selnenia.ewms.gui.lifecycle;

import de.codecentric.centerdevice.javafxsvg.SvgImageLoaderFactory;
import de.codecentric.centerdevice.javafxsvg.dimension.PrimitiveDimensionProvider;
import de.selnenia.ewms.gui.model.ILifeCycleHook;

import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

@Component
public class InitializeJavaFXGlobalProperties implements ILifeCycleHook{

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public String getJobName() {
        return "JavaFX Global Properties initialization";
    }

    @Override
    public HookResult hook(IEclipseContext context, Stage loaderStage) throws Exception {
        try{
            SvgImageLoaderFactory.install(new PrimitiveDimensionProvider());
        }catch (Exception | LinkageError e){
            e.printStackTrace();
        }
        return CONTINUE;
    }
}

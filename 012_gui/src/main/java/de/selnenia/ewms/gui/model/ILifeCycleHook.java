/*
 * Contract for lifecycle hooks that receive the Eclipse context and the main stage and return a
 * HookResult. The result tells the application whether to continue, restart with cleared state, or
 * shut down, and can carry named options. Shared constant results cover the common cases.
 */
package de.selnenia.ewms.gui.model;

import java.util.HashMap;
import java.util.Map;

import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.ui.services.restart.LifecycleRV;

public interface ILifeCycleHook {
	
	public static final HookResult CONTINUE = new HookResult(LifecycleRV.CONTINUE);
	public static final HookResult CONTINUE_WITH_RESET = new HookResult(LifecycleRV.CONTINUE);
	public static final HookResult RESTART_WITH_RESET = new HookResult(LifecycleRV.RESTART_CLEAR_STATE);
	public static final HookResult SHUTDOWN = new HookResult(LifecycleRV.SHUTDOWN);
	
	public static class HookResult{
		/**
		 * A result built with the no-argument constructor defaults to shutdown.
		 */
		private LifecycleRV result = LifecycleRV.SHUTDOWN;
		private Map<String, Object> options = new HashMap<String, Object>();
		
		public HookResult() {
			super();
		}
		public HookResult(LifecycleRV result) {
			super();
			this.setResult(result);
		}
		public LifecycleRV getResult() {
			return result;
		}
		public void setResult(LifecycleRV result) {
			this.result = result;
		}
		@SuppressWarnings("unchecked")
		public <T> T getOption(String key) {
			return (T)options.get(key);
		}
		
		public void putOption(String key,Object value) {
			options.put(key, value);
		}
		
	}
	
	public int getPriority();
	
	public String getJobName();
	
	public HookResult hook(IEclipseContext ctx,Stage stage) throws Exception;
}

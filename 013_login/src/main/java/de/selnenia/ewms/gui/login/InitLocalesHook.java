package de.selnenia.ewms.gui.login;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.locale.LocaleDefinitionDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.locale.LocaleDefinition;
import de.selnenia.ewms.gui.model.ILifeCycleHook;
import de.selnenia.ui.text.LocaleDescriptor;
import de.selnenia.ui.text.LocaleDescriptors;
import de.selnenia.ui.text.LocaleText;

import java.util.Locale;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.component.annotations.Component;

/**
 * Registered as a component so the lifecycle picks it up; this hook's priority is -1000, below the
 * login hook's 0.
 */
@Component
public class InitLocalesHook implements ILifeCycleHook {

	@Inject
	private IEventBroker eventBroker;

	@Override
	public int getPriority() {
		return -1000;
	}

	@Override
	public String getJobName() {
		return "Init Locales"; //$NON-NLS-1$
	}

	@Override
	public HookResult hook(IEclipseContext context, Stage loaderStage) {

		try (Transaction trx = Transactions.begin()) {
			// Only the first fallback definition is used; any others are ignored.
			LocaleDefinition[] fallbackLocales = LocaleDefinitionDAO.getFallbackLocales(trx);
			// check for a possible fall back locale
			if (fallbackLocales.length > 0) {
				LocaleDescriptor fallbackLocaleDescriptor = fallbackLocales[0].toDescriptor();
				// A definition whose descriptor is null leaves the fallback locale unchanged.
				if (fallbackLocaleDescriptor != null) {
					LocaleText.setFallbackLocale(fallbackLocaleDescriptor.getLocale());
				}
			}
			// load locales
			LocaleDescriptor[] descrs = LocaleDefinitionDAO.getDescriptors(trx);
			if (descrs != null && descrs.length > 0) {
				LocaleDescriptors.init(descrs);
			} else {
				// With no descriptors from the database, the JVM default locale becomes the single
				// known locale, and none of the matching below runs.
				LocaleDescriptors
						.init(new LocaleDescriptor[] { new LocaleDescriptor(Locale.getDefault(), null,
								Locale.getDefault().toString()) });
			}

			// Longest prefix match of the default locale's string, e.g. default "de_CH" with
			// candidates "de" and "en" gives "de"; with "de" and "de_CH" the exact match returns
			// early instead.
			Locale bestMatch = null;
			if (descrs != null && descrs.length > 0) {
				for (LocaleDescriptor ld : descrs) {
					Locale candidate = ld.getLocale();
					// default locale is supported directly
					if (ld.getLocale().equals(Locale.getDefault())) {
						// An exact match keeps the default locale and skips the context update and
						// the change event below.
						return CONTINUE;
					} else if (Locale.getDefault().toString().startsWith(candidate.toString())) {
						// check if the default locale starts with the candidate locale to
						// check a raw match
						if (bestMatch == null) {
							bestMatch = candidate;
						} else if (bestMatch.toString().length() < candidate.toString().length()) {
							// if the new candidate string is larger set it as the best match
							bestMatch = candidate;
						}
					}
				}
				// if no best match is found simply use the first locale in the list
				if (bestMatch == null) {
					// With no prefix match, the first descriptor is used, so the result depends on
					// the order the DAO returns.
					bestMatch = descrs[0].getLocale();
				}
				// push locale to e4.core context
				Locale.setDefault(bestMatch);
				// The context key and the event topic must match what the e4 locale handling
				// listens for.
				context.set("org.eclipse.e4.core.locale", bestMatch); //$NON-NLS-1$
				eventBroker.post("org/eclipse/e4/core/NLS/LOCALE_CHANGE", bestMatch); //$NON-NLS-1$
			}

		} catch (Exception exc) {
			// The dialog is queued on the FX thread; SHUTDOWN is returned at once without waiting
			// for it.
			Platform.runLater(() -> {
				ExceptionDialog dlg = new ExceptionDialog(exc);
				dlg.show();
			});
			return SHUTDOWN;
		}
		return CONTINUE;
	}

}

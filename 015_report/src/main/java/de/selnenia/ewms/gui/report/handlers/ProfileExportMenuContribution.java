/*
 * Builds the dynamic menu of profile exports each time the menu is about to show. It reads all
 * report profiles in a short transaction and adds one direct menu item per profile, whose handler
 * object is an ExportReportProfileHandler bound to that profile, followed by a separator.
 */
package de.selnenia.ewms.gui.report.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.report.ReportProfileDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.ReportProfile;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuSeparator;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

//------------------------------------------------------------------------------
/**
 * Menü-Beitrag mit je einem Eintrag pro Berichtsprofil für den PDF-Export
 */
public class ProfileExportMenuContribution
{
    @Inject
    private EModelService modelService;

//------------------------------------------------------------------------------
    /**
     * @param items die Menuitems
     */
    @AboutToShow
    public void aboutToShow(List<MMenuElement> items)
    {
        // Profiles are read anew on every opening, so the entries always reflect the profiles
        // currently in the database.
        Transaction trx = Transactions.begin();
        ReportProfile[] profiles;
        try
        {
            profiles = ReportProfileDAO.getAll(trx);
        }
        finally
        {
            Transactions.close(trx);
        }

        // With no profiles nothing is added, not even the separator.
        if (profiles.length > 0)
        {
            for (ReportProfile profile : profiles)
            {
                MDirectMenuItem dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
                // The workbench invokes this object's @Execute method when the item is selected,
                // injecting the context values that the method declares.
                dynamicItem.setObject(new ExportReportProfileHandler(profile));
                dynamicItem.setIconURI(ReportProfile.DEFAULT_ICON.toString());
                dynamicItem.setLabel(profile.getName());
                items.add(dynamicItem);
            }

            items.add(modelService.createModelElement(MMenuSeparator.class));
        }
    }
}

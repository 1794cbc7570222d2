/*
 * Rebuilds the client's physical unit and measuring unit definitions from server data. Dynamic
 * definitions are cleared first. Then each predefined and dynamic physical unit definition whose
 * key is unknown gets a DynamicPhysicalUnit, and the same is done for each of that unit's
 * measuring units. A single transaction serves all dynamic lookups and is closed in finally.
 */
package de.selnenia.ewms.gui.lifecycle;

import de.selnenia.ewms.core.client.units.MeasuringUnitDAO;
import de.selnenia.ewms.core.client.units.PhysicalUnitDAO;
import de.selnenia.ewms.core.units.DynamicMeasuringUnit;
import de.selnenia.ewms.core.units.DynamicPhysicalUnit;
import de.selnenia.ewms.core.units.MeasuringUnitDefinition;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitDefinition;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ewms.gui.model.ILifeCycleHook;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.service.component.annotations.Component;

@Component
public class InitializePhysicalUnitsHook implements ILifeCycleHook {

    @Override
    public int getPriority() {
        return Integer.MIN_VALUE;
    }

    @Override
    public String getJobName() {
        return "Initialize Dynamic Physical Units Definitions";
    }

    @Override
    public HookResult hook(IEclipseContext context, Stage loaderStage) throws Exception {
        // clear all dynamic data
        PhysicalUnitRegistry.cleadDynamicDefinitions();

        de.selnenia.ewms.core.db.Transaction trx = de.selnenia.ewms.core.client.Transactions.begin();
        try {

            List<PhysicalUnitDefinition> serverPUDefinitions = new LinkedList<PhysicalUnitDefinition>();
            // Predefined definitions are fetched without the transaction and come before the
            // dynamic ones, so when keys repeat the containment check meets the predefined entry
            // first.
            serverPUDefinitions.addAll(Arrays.asList(PhysicalUnitDAO.getAllPredefined()));
            serverPUDefinitions.addAll(Arrays.asList(PhysicalUnitDAO.getAllDynamic(trx)));

            for(PhysicalUnitDefinition pud: serverPUDefinitions){
                // A known key is left as is; only an unknown key gets a DynamicPhysicalUnit built
                // and init() called.
                if(!PhysicalUnitRegistry.containsPhysicalUnit(pud.getKey())) {
                    DynamicPhysicalUnit dpu = new DynamicPhysicalUnit(pud);
                    dpu.init();
                }

                // Looked up after the possible init, so a unit created just above is expected to
                // be found here by its key.
                PhysicalUnit pu = PhysicalUnit.getPhysicalUnit(pud.getKey());

                List<MeasuringUnitDefinition> serverMUDefinitions = new LinkedList<MeasuringUnitDefinition>();
                serverMUDefinitions.addAll(Arrays.asList(MeasuringUnitDAO.getAllPredefined(pud.getKey())));
                serverMUDefinitions.addAll(Arrays.asList(MeasuringUnitDAO.getAllDynamic(trx, pud.getKey())));

                for(MeasuringUnitDefinition mud: serverMUDefinitions){
                    // Same rule per measuring unit key within this physical unit: only unknown
                    // keys get a DynamicMeasuringUnit built and initialized.
                    if(!pu.containsMeasuringUnit(mud.getKey())) {
                        DynamicMeasuringUnit dmu = new DynamicMeasuringUnit(mud);
                        dmu.init();
                    }
                }
            }
        } finally {
            // Closes the transaction even when a lookup or init throws, and the exception then
            // propagates out of hook.
            de.selnenia.ewms.core.client.Transactions.close(trx);
        }
        return CONTINUE;
    }

}

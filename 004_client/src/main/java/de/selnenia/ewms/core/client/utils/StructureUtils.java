/*
 * Replaces property references inside a formula tree with the numbers they currently hold for a
 * given structure object, returning a new tree. The public entry opens a transaction, passes it to
 * the private recursive worker and closes it in a finally block, so every lookup in one call
 * shares that transaction. The worker copies ordinary nodes by name and recurses into their
 * parameters. A reference node becomes a leaf whose name is its value as text. Any failed lookup
 * surfaces as a StructureTreeSearchException.
 */
package de.selnenia.ewms.core.client.utils;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.client.structure.PropertyGroupDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.structure.StructureTreeSearchException;
import de.selnenia.ewms.core.units.MeasuringUnitValue;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;
import de.selnenia.ewms.core.variable.calculated.PropertyInstanceReference;
import de.selnenia.ewms.core.variable.calculated.PropertyReference;

public class StructureUtils {
    
    
    /**
     * The close sits in finally, so the transaction is released even when resolution throws.
     */
    public static FormulaNode resolveDependencies(StructureObject object, FormulaNode dependantNode) throws StructureTreeSearchException {
        Transaction trx = Transactions.begin();
        try {
            return resolveDependencies(trx, object, dependantNode);
        } finally {
            Transactions.close(trx);
        }
    }
    
    private static FormulaNode resolveDependencies(Transaction trx, StructureObject object, FormulaNode dependantNode) throws StructureTreeSearchException {
        
        // The copy is only returned for nodes that are not resolved into value leaves. A resolved
        // reference returns before the parameter loop, so its own parameters are not carried over.
        final FormulaNode copy = new FormulaNode(dependantNode.getName());
        
        switch (dependantNode.getType()) {
            case PropertyRef:
                
                final Object refObject = dependantNode.getNodeObject();
                if (refObject instanceof PropertyReference) {
                    
                    final PropertyReference propertyReference = (PropertyReference) refObject;
                    
                    // The property is reloaded by group key and property key inside the
                    // transaction. A property that cannot be found aborts the whole resolution,
                    // not just this node.
                    final Property property = PropertyDAO.get(trx, propertyReference.getProperty().getGroup().getKey(), propertyReference.getProperty().getKey());
                    if (property == null) {
                        throw new StructureTreeSearchException(String.format("Cannot find property for %s", propertyReference));
                    }

                    final PropertyGroup pg = PropertyGroupDAO.get(trx, property.getGroup().getKey());
                    // Searches from the given object for objects of the group's structure class,
                    // using the reference's search policy. Exactly one hit is required: zero
                    // matches throw, and so do two or more.
                    final StructureObject[] pvObject = StructureObjectDAO.findObjects(trx, object, pg.getStructureClass(), propertyReference.getSearchPolicy());
                    if (pvObject.length != 1) {
                        throw new StructureTreeSearchException(String.format("Cannot find structure object for reference %s", propertyReference));
                    }
                    
                    final PropertyValue pv = pvObject[0].getPropertyValue(property);
                    
                    try {
                        
                        // A type value that is not a MeasuringUnitValue fails this cast, and that
                        // or any other exception here is rethrown keeping only its message. A null
                        // value gives a leaf named "NaN", and a value of 2.5 gives a leaf named
                        // "2.5".
                        final MeasuringUnitValue valWPU = (MeasuringUnitValue)  pv.getTypeValue();
                        if (valWPU == null) {
                            return new FormulaNode(Double.toString(Double.NaN));
                        } else {
                            return new FormulaNode(Double.toString(valWPU.getValue()));
                        }
                        
                    } catch (Exception exc) {
                        throw new StructureTreeSearchException(exc.getMessage());
                    }
                    
                } else if (refObject instanceof PropertyInstanceReference) {
                    
                    // An instance reference names its structure object by key, so the object is
                    // loaded directly with no tree search, and it must exist.
                    final PropertyInstanceReference propertyInstanceReference = (PropertyInstanceReference) refObject;
                    
                    final Property property = PropertyDAO.get(trx, propertyInstanceReference.getProperty().getGroup().getKey(), propertyInstanceReference.getProperty().getKey());
                    if (property == null) {
                        throw new StructureTreeSearchException(String.format("Cannot find property for %s", propertyInstanceReference));
                    }

                    PropertyGroupDAO.get(trx, property.getGroup().getKey());
                    final StructureObject pvObject = StructureObjectDAO.get(trx, propertyInstanceReference.getStructureObjectKey());
                    
                    if (pvObject == null) {
                        throw new StructureTreeSearchException(String.format("Cannot find structure object for reference %s", propertyInstanceReference));
                    }
                    
                    final PropertyValue pv = pvObject.getPropertyValue(property);
                    
                    try {
                        
                        // This uses the same conversion as the plain reference branch: null
                        // becomes "NaN", and a value that is not a MeasuringUnitValue becomes a
                        // StructureTreeSearchException.
                        final MeasuringUnitValue valWPU = (MeasuringUnitValue)  pv.getTypeValue();
                        if (valWPU == null) {
                            return new FormulaNode(Double.toString(Double.NaN));
                        } else {
                            return new FormulaNode(Double.toString(valWPU.getValue()));
                        }
                        
                    } catch (Exception exc) {
                        throw new StructureTreeSearchException(exc.getMessage());
                    }
                }
                
                // A PropertyRef node whose object is neither kind of reference reaches this point
                // and is copied like any other node.
                break;
        }
        
        // Each parameter is resolved recursively with the same transaction and object, and the
        // copy keeps the original parameter order.
        for (int i = 0; i < dependantNode.getParameters().size(); i++) {
            copy.getParameters().add(resolveDependencies(trx, object, dependantNode.getParameters().get(i)));
        }
        
        return copy;
    }
}

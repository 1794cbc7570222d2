/*
 * Registers the program's own Gson type adapters on a GsonBuilder that the caller supplies through
 * the GsonBuilderHook interface. The caller passes a builder to append and then creates Gson from
 * it, so only Gson instances created after append use these adapters. The adapters cover JavaFX
 * colours, primitive arrays, java.time values, unit and time-raster types, value collections,
 * characteristic functions, dependency keys and rich-text decorations. Several of these adapters
 * write nested values through the shared JsonUtils.GSON instance, so their output also depends on
 * the adapters that instance has.
 */
package de.selnenia.ewms.core.json.hooks;

import com.gluonhq.richtextarea.model.Decoration;
import com.google.gson.GsonBuilder;

import de.selnenia.ewms.core.characteristic.Characteristic2DFunctions;
import de.selnenia.ewms.core.characteristic.Characteristic3DFunctions;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.json.GsonBuilderHook;
import de.selnenia.ewms.core.json.typeadapters.ByteArrayTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.Characteristic2DFunctionsTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.Characteristic3DFunctionsTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.ColorTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.ComplexRasterTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.DecorationTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.DependencyKeyTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.DoubleArrayArrayTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.DoubleArrayTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.DurationTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.IVarValuesCollectionTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.InstantTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.LocalDateTimeTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.LocalDateTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.MeasuringUnitFormatTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.MeasuringUnitTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.OperationResultTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.PhysicalUnitTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.TimeIntervalStringValueCollectionTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.UsageDomainTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.VarInstanceMeasuredValuesMapTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.VarInstanceVarValuesCollectionMapTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.VariableInstanceDependencyTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.ZoneIdTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.ZoneOffsetTypeAdapter;
import de.selnenia.ewms.core.time.TimeIntervalStringValueCollection;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomain;
import de.selnenia.ewms.core.variable.calculated.dependencies.DependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceDependency;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMap;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

import javafx.scene.paint.Color;

/**
 * Holds no state, and each append call creates fresh adapter instances, so the hook can be applied
 * to several builders without them sharing adapter objects.
 */
public class DefaultGsonBuilderHook implements GsonBuilderHook {

    /**
     * Changes the given builder in place and returns nothing. The chain works because
     * registerTypeAdapter returns the same builder, so every call lands on the caller's instance.
     */
    @Override
    public void append(GsonBuilder gsonBuilder) {
        // registerTypeAdapter binds each adapter to exactly the listed type and not to its
        // subtypes. Gson uses an adapter only when it handles a value as that exact type, so a
        // value handled as a concrete class gets Gson's default handling instead. Adding support
        // for a new type takes an adapter class and one more registerTypeAdapter call in this
        // chain.
        gsonBuilder
                .registerTypeAdapter(Color.class, new ColorTypeAdapter())
                .registerTypeAdapter(byte[].class, new ByteArrayTypeAdapter())
                .registerTypeAdapter(double[].class, new DoubleArrayTypeAdapter())
                .registerTypeAdapter(double[][].class, new DoubleArrayArrayTypeAdapter())
                .registerTypeAdapter(Duration.class, new DurationTypeAdapter())
                .registerTypeAdapter(Instant.class, new InstantTypeAdapter())
                .registerTypeAdapter(LocalDate.class, new LocalDateTypeAdapter())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeTypeAdapter())
                .registerTypeAdapter(ZoneId.class, new ZoneIdTypeAdapter())
                .registerTypeAdapter(ZoneOffset.class, new ZoneOffsetTypeAdapter())
                .registerTypeAdapter(PhysicalUnit.class, new PhysicalUnitTypeAdapter())
                .registerTypeAdapter(MeasuringUnit.class, new MeasuringUnitTypeAdapter())
                .registerTypeAdapter(MeasuringUnitFormat.class, new MeasuringUnitFormatTypeAdapter())
                .registerTypeAdapter(UsageDomain.class, new UsageDomainTypeAdapter())
                .registerTypeAdapter(ComplexRaster.class, new ComplexRasterTypeAdapter())
                .registerTypeAdapter(IVarValuesCollection.class, new IVarValuesCollectionTypeAdapter())
                .registerTypeAdapter(TimeIntervalStringValueCollection.class, new TimeIntervalStringValueCollectionTypeAdapter())
                .registerTypeAdapter(OperationResult.class, new OperationResultTypeAdapter())
                .registerTypeAdapter(Characteristic2DFunctions.class, new Characteristic2DFunctionsTypeAdapter())
                .registerTypeAdapter(Characteristic3DFunctions.class, new Characteristic3DFunctionsTypeAdapter())
                .registerTypeAdapter(VarInstanceMeasuredValuesMap.class, new VarInstanceMeasuredValuesMapTypeAdapter())
                .registerTypeAdapter(VarInstanceValuesCollectionMap.class, new VarInstanceVarValuesCollectionMapTypeAdapter())
                .registerTypeAdapter(VariableInstanceDependency.class, new VariableInstanceDependencyTypeAdapter())
                .registerTypeAdapter(DependencyKey.class, new DependencyKeyTypeAdapter())
                .registerTypeAdapter(Decoration.class, new DecorationTypeAdapter())
        ;
    }

}

/**
 * Registers each listed type class as the default Hibernate mapping for its Java class. Entity
 * properties of type PhysicalUnit, MeasuringUnit, MeasuringUnitFormat, ComplexRaster or JavaFX
 * Color therefore use these column mappings without a per-property type annotation. Each entry
 * pairs one Java class with one type.
 */
@TypeDefs({@TypeDef(defaultForType = PhysicalUnit.class, typeClass = PhysicalUnitType.class),
        @TypeDef(defaultForType = MeasuringUnit.class, typeClass = MeasuringUnitType.class),
        @TypeDef(defaultForType = MeasuringUnitFormat.class, typeClass = MeasuringUnitFormatType.class),
        @TypeDef(defaultForType = ComplexRaster.class, typeClass = ComplexRasterType.class),
        @TypeDef(defaultForType = Color.class, typeClass = ColorType.class)})
package de.selnenia.ewms.server.hibernate.typedefs;

import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import javafx.scene.paint.Color;

import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;

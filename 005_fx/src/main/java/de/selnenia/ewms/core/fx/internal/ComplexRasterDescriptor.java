package de.selnenia.ewms.core.fx.internal;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import java.util.Arrays;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Entry of a raster choice box: one complex raster, shown by its label. Two entries are equal
 * when they hold the same raster, so an entry built from stored prefs selects the matching entry
 * of the list.
 */
public class ComplexRasterDescriptor {

	private final ComplexRaster complexRaster;

	public ComplexRasterDescriptor(ComplexRaster complexRaster) {
		this.complexRaster = complexRaster;
	}

	/**
	 * The entries of all complex rasters from the minimum raster up to the coarsest one.
	 */
	public static ObservableList<ComplexRasterDescriptor> createDescriptors(Raster minRaster) {
		// When min is null, no raster is filtered out. The filter relies on the enum constants
		// being declared from finest to coarsest.
		ComplexRaster min = ComplexRaster.of(minRaster);
		return FXCollections.observableArrayList(Arrays.stream(ComplexRaster.values())
				.filter(cr -> min == null || cr.ordinal() >= min.ordinal())
				.map(ComplexRasterDescriptor::new)
				.toArray(ComplexRasterDescriptor[]::new));
	}

	public ComplexRaster getComplexRaster() {
		return complexRaster;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ComplexRasterDescriptor
				&& Objects.equals(complexRaster, ((ComplexRasterDescriptor) obj).complexRaster);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(complexRaster);
	}

	@Override
	public String toString() {
		// An entry without a raster shows as empty text.
		return complexRaster != null ? complexRaster.toString() : ""; //$NON-NLS-1$
	}
}

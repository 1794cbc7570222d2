/*
 * Describes one raw values view: its id, type, name, raster, RAM and disk sizes, and time range.
 * Each value is held in a JavaFX property so UI code can bind to it. Every getter and setter goes
 * through the matching property accessor, so listeners on a property see changes made either way.
 * toString turns the name, time range and raster into a one-line label.
 */
package de.selnenia.ewms.core.rawvalues;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class RawValuesViewDescriptor implements UIModelElement, IdObject {

    public static final String DAO_NAMESPACE = "rawvalues/view";

    /**
     * Integer rather than int, so the id stays null until one is assigned.
     */
    private ObjectProperty<Integer> id = new SimpleObjectProperty<>();
    private ObjectProperty<RawValuesViewType> type = new SimpleObjectProperty<>();
    private StringProperty name = new SimpleStringProperty();
    private ObjectProperty<Raster> raster = new SimpleObjectProperty<>();
    /**
     * Both sizes start at 0 until they are set.
     */
    private LongProperty ramSize = new SimpleLongProperty();
    private LongProperty hddSize = new SimpleLongProperty();
    private ObjectProperty<Instant> timeRangeBegin = new SimpleObjectProperty<>();
    private ObjectProperty<Instant> timeRangeEnd = new SimpleObjectProperty<>();

    public final ObjectProperty<Integer> idProperty() {
        return this.id;
    }

    @Override
    public final Integer getId() {
        return this.idProperty().get();
    }

    public final void setId(final Integer index) {
        this.idProperty().set(index);
    }

    public final ObjectProperty<RawValuesViewType> typeProperty() {
        return this.type;
    }

    public final RawValuesViewType getType() {
        return this.typeProperty().get();
    }

    public final void setType(final RawValuesViewType type) {
        this.typeProperty().set(type);
    }

    public final StringProperty nameProperty() {
        return this.name;
    }

    public final String getName() {
        return this.nameProperty().get();
    }

    public final String getLocalName() {
        // The name is kept as a raw string. This parses it with LocaleText.tryParse and returns
        // the text chosen by getTextOrDefault.
        return LocaleText.tryParse(getName()).getTextOrDefault();
    }

    public final void setName(final String name) {
        this.nameProperty().set(name);
    }

    public final ObjectProperty<Raster> rasterProperty() {
        return this.raster;
    }

    public final Raster getRaster() {
        return this.rasterProperty().get();
    }

    public final void setRaster(final Raster raster) {
        this.rasterProperty().set(raster);
    }

    public final ObjectProperty<Instant> timeRangeBeginProperty() {
        return this.timeRangeBegin;
    }

    public final Instant getTimeRangeBegin() {
        return this.timeRangeBeginProperty().get();
    }

    public final void setTimeRangeBegin(final Instant timeRangeBegin) {
        this.timeRangeBeginProperty().set(timeRangeBegin);
    }

    public final ObjectProperty<Instant> timeRangeEndProperty() {
        return this.timeRangeEnd;
    }

    public final Instant getTimeRangeEnd() {
        return this.timeRangeEndProperty().get();
    }

    public final void setTimeRangeEnd(final Instant timeRangeEnd) {
        this.timeRangeEndProperty().set(timeRangeEnd);
    }

    public LongProperty ramSizeProperty() {
        return this.ramSize;
    }

    public long getRamSize() {
        return this.ramSizeProperty().get();
    }

    public void setRamSize(final long ramSize) {
        this.ramSizeProperty().set(ramSize);
    }

    public LongProperty hddSizeProperty() {
        return this.hddSize;
    }

    public long getHddSize() {
        return this.hddSizeProperty().get();
    }

    public void setHddSize(final long hddSize) {
        this.hddSizeProperty().set(hddSize);
    }

    @Override
    public String toString() {
        // Begin and end must both be set, because ofInstant throws on null, and the raster must be
        // set for the label below. Instants are converted in the system default zone, so the same
        // descriptor can print different dates on machines in different zones.
        LocalDateTime from = LocalDateTime.ofInstant(getTimeRangeBegin(), ZoneOffset.systemDefault());
        LocalDateTime to = LocalDateTime.ofInstant(getTimeRangeEnd(), ZoneOffset.systemDefault());
        LocalDate fromDate = from.toLocalDate();
        LocalDate toDate = to.toLocalDate();

        String text = "";
        final String localName = getLocalName();
        // The name and its " - " separator are added only when the local name is non-empty.
        if (localName != null && !localName.isEmpty()) {
            text += localName + " - ";
        }

        // When both ends fall on the same local day, the label reads "<date> (<begin time> <->
        // <end time>) [<raster>]". Otherwise the times are dropped: "<begin date> <-> <end date>
        // [<raster>]". A range from 23:00 to 01:00 the next day takes the second form, although it
        // spans only two hours.
        if (fromDate.equals(toDate)) {
            text += String.format("%s (%s <-> %s) [%s]", TimeFormatType.Date.format(fromDate), TimeFormatType.TimeHM.format(from), TimeFormatType.TimeHM.format(to), getRaster().toString());
        } else {
            text += String.format("%s <-> %s [%s]", TimeFormatType.Date.format(fromDate), TimeFormatType.Date.format(toDate), getRaster().toString());
        }
        return text;
    }

}

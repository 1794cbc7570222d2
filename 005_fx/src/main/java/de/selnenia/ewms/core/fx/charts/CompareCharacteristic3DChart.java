/*
 * Shows the difference between two 3D characteristic functions as a flat colored surface over the
 * master function's x and y grid. The constructor samples both functions at every grid point
 * through the inner series, then scans the results for the finite z and w extremes to set the
 * chart's default view range. Differences are either absolute or relative to the master in
 * percent. W values take part only when their comparison is requested and a w unit is given.
 * toString labels the chart with the name and both timestamps.
 */
package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.characteristic.Characteristic3DFunction;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.charts.xyz.XYZChart2D;
import de.selnenia.ui.fx.charts.xyz.XYZDataViewRange;
import de.selnenia.ui.fx.charts.xyz.axis.ItemColorPolicy;
import de.selnenia.ui.fx.charts.xyz.axis.XYZAxes;
import de.selnenia.ui.fx.charts.xyz.series.AreaSurfaceEditMode;
import de.selnenia.ui.fx.charts.xyz.series.XYAreaBounds;
import de.selnenia.ui.fx.charts.xyz.series.XYZAreaSeries;
import de.selnenia.ui.model.UILabeledElement;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.geometry.Point2D;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;

public class CompareCharacteristic3DChart extends BorderPane implements UILabeledElement {

    private final String characteristicName;
    private final Instant masterFunctionTimestamp;
    private final Instant slaveFunctionTimestamp;

    public CompareCharacteristic3DChart(String characteristicName, XYZAxes axes, Instant masterFunctionTimestamp, Characteristic3DFunction masterFunction, Instant slaveFunctionTimestamp, Characteristic3DFunction slaveFunction, MeasuringUnit xAxisMU, MeasuringUnit yAxisMU, MeasuringUnit zAxisMU, MeasuringUnit wAxisMU, boolean relativeComparsion, boolean  compareWAxisValues) {

        this.characteristicName = characteristicName;
        this.masterFunctionTimestamp = masterFunctionTimestamp;
        this.slaveFunctionTimestamp = slaveFunctionTimestamp;

        // The copied axes leave out the w axis unless w values are compared, so the chart has no w
        // scale otherwise.
        final XYZChart2D chart2d = new XYZChart2D(new XYZAxes(axes.getXAxis(), axes.getYAxis(), axes.getZAxis(), compareWAxisValues ? axes.getWAxis() : null));
        chart2d.setDeriveItemColorFromZAxis(false);
        chart2d.setZAxisColorPolicy(ItemColorPolicy.SeriesBaseColor);
        chart2d.setWAxisColorPolicy(ItemColorPolicy.WRedToGreen);
        // Isolines need both the request and a w unit, the same condition under which getZW fills
        // in w values.
        chart2d.setShowWIsolines(compareWAxisValues && wAxisMU != null);

        final AreaSeries areaSeries = new AreaSeries("", masterFunction, slaveFunction, xAxisMU, yAxisMU, zAxisMU, wAxisMU, relativeComparsion, compareWAxisValues);
        chart2d.getSeriesList().add(areaSeries);
        areaSeries.setBaseColor(Color.BLACK);

        // The grid comes from the master function only; the slave is evaluated at the master's
        // points, in the same units.
        final double[] xs = masterFunction.getXValues(xAxisMU);
        final double[] ys = masterFunction.getYValues(yAxisMU);
        final double[][][] zws = areaSeries.getZW(xs, ys);

        // Takes the bounds from the first and last grid values. This needs non-empty arrays, and
        // it assumes the values are in ascending order.
        double minX = xs[0];
        double maxX = xs[xs.length - 1];
        double minY = ys[0];
        double maxY = ys[ys.length - 1];

        // NaN means no finite value has been seen yet; if none turns up, the bound stays NaN in
        // the view range.
        double minZ = Double.NaN;
        double maxZ = Double.NaN;

        double minW = Double.NaN;
        double maxW = Double.NaN;

        for (int xi = 0; xi < xs.length; ++xi) {
            for (int yi = 0; yi < ys.length; ++yi) {
                final double z = zws[xi][yi][0];
                // A w entry exists only when getZW built an array of length 2; otherwise NaN keeps
                // w out of the range scan.
                final double w = compareWAxisValues && wAxisMU != null ? zws[xi][yi][1] : Double.NaN;

                // Non-finite differences are left out of the range, such as a relative difference
                // where the master value is 0.
                if (Double.isFinite(z)) {
                    if (!Double.isFinite(minZ)) {
                        maxZ = minZ = z;
                    } else {
                        minZ = Math.min(minZ, z);
                        maxZ = Math.max(maxZ, z);
                    }
                }

                if (compareWAxisValues && Double.isFinite(w)) {
                    if (!Double.isFinite(minW)) {
                        maxW = minW = w;
                    } else {
                        minW = Math.min(minW, w);
                        maxW = Math.max(maxW, w);
                    }
                }
            }
        }

        chart2d.setDefaultViewRange(new XYZDataViewRange(minX, maxX, minY, maxY, minZ, maxZ, minW, maxW));
        setCenter(chart2d);
    }

    private static class AreaSeries extends XYZAreaSeries {

        private final Characteristic3DFunction masterFunction;
        private final Characteristic3DFunction slaveFunction;
        private final MeasuringUnit xAxisMU, yAxisMU, zAxisMU, wAxisMU;
        private final boolean relativeComparsion;
        private final boolean compareWAxisValues;

        public AreaSeries(String name, Characteristic3DFunction masterFunction, Characteristic3DFunction slaveFunction, MeasuringUnit xAxisMU, MeasuringUnit yAxisMU, MeasuringUnit zAxisMU, MeasuringUnit wAxisMU, boolean relativeComparsion, boolean  compareWAxisValues) {
            super(name);
            this.masterFunction = masterFunction;
            this.slaveFunction = slaveFunction;
            this.xAxisMU = xAxisMU;
            this.yAxisMU = yAxisMU;
            this.zAxisMU = zAxisMU;
            this.wAxisMU = wAxisMU;
            this.relativeComparsion = relativeComparsion;
            this.compareWAxisValues = compareWAxisValues;
        }

        /**
         * Returns one array per grid point, indexed [x][y]. Element 0 is the z difference, and
         * element 1 is the w difference when present. Relative mode gives a percentage of the
         * master value: master 50 and slave 55 give 100 * 5 / 50 = 10, while absolute mode gives
         * 5.
         */
        public double[][][] getZW(double[] xs, double[] ys) {
            final double[][][] result = new double[xs.length][][];

            for (int xi = 0; xi < xs.length; ++xi) {
                result[xi] = new double[ys.length][];

                for (int yi = 0; yi < ys.length; ++yi) {
                    final double[] zw = new double[compareWAxisValues && wAxisMU != null ? 2 : 1];
                    final double masterZ = masterFunction.getZValue(xAxisMU, xs[xi], yAxisMU, ys[yi], zAxisMU);
                    final double slaveZ = slaveFunction.getZValue(xAxisMU, xs[xi], yAxisMU, ys[yi], zAxisMU);
                    zw[0] = relativeComparsion ? 100 *(slaveZ - masterZ) / masterZ : slaveZ - masterZ;

                    if (compareWAxisValues && wAxisMU != null) {
                        final double masterW = masterFunction.getWValue(xAxisMU, xs[xi], yAxisMU, ys[yi], wAxisMU);
                        final double slaveW = slaveFunction.getWValue(xAxisMU, xs[xi], yAxisMU, ys[yi], wAxisMU);
                        zw[1] = relativeComparsion ? 100 * (slaveW - masterW) / masterW : slaveW - masterW;
                    }

                    result[xi][yi] = zw;
                }
            }

            return result;
        }

        /**
         * Depends only on whether a w unit is set, not on compareWAxisValues.
         */
        public boolean hasW() {
            return wAxisMU != null ? true : false;
        }

        public XYAreaBounds getXYAreaBounds() {
            return null;
        }

        public void setXYAreaBounds(XYAreaBounds xyBounds) {
        }

        public void modifySurface(AreaSurfaceEditMode editMode, Point2D initialPoint, Point2D editPoint, double xRadius,
                double yRadius, double zAmplitude, double wAmplitude) {
        }
    }

    @Override
    public String toString() {
        // Times are formatted in the system default time zone, so the label follows the local zone
        // of the machine.
        final String result = String.format("%s: %s -> %s", characteristicName,
                TimeFormatType.DateTimeHM.format(LocalDateTime.ofInstant(masterFunctionTimestamp, ZoneId.systemDefault())),
                TimeFormatType.DateTimeHM.format(LocalDateTime.ofInstant(slaveFunctionTimestamp, ZoneId.systemDefault())));
        return result;
    }





}

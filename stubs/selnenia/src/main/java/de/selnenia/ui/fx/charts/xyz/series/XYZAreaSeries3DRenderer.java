/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz.series;

import javafx.geometry.Point3D;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

/**
 * Draws surfaces (area and function series) in the 3D chart: samples them on a grid of
 * resolution x resolution points over the x/y range and joins the finite points into a mesh.
 */
public class XYZAreaSeries3DRenderer {

	/** Maps a data point into the 3D scene; null when the point cannot be shown. */
	@FunctionalInterface
	public interface ScenePoint {
		Point3D toScene(double x, double y, double z, double w);
	}

	/** A surface sampled on a grid: zw[x index][y index] holds z and, if the surface has one, w. */
	public static class Samples {
		public final double[] xs;
		public final double[] ys;
		public final double[][][] zw;

		Samples(double[] xs, double[] ys, double[][][] zw) {
			this.xs = xs;
			this.ys = ys;
			this.zw = zw;
		}

		public double getZ(int xi, int yi) {
			return zw[xi][yi] != null && zw[xi][yi].length > 0 ? zw[xi][yi][0] : Double.NaN;
		}

		public double getW(int xi, int yi) {
			return zw[xi][yi] != null && zw[xi][yi].length > 1 ? zw[xi][yi][1] : Double.NaN;
		}
	}

	private int resolution = 50;

	public int getResolution() {
		return resolution;
	}

	/** Sets the number of grid points along x and along y (at least 2). */
	public void setResulution(int resolution) {
		this.resolution = Math.max(2, resolution);
	}

	/** Samples an area or function series over the x/y range; null for other series. */
	public Samples sample(XYZSeries series, double minX, double maxX, double minY, double maxY) {
		double[] xs = grid(minX, maxX);
		double[] ys = grid(minY, maxY);
		if (series instanceof XYZAreaSeries) {
			return new Samples(xs, ys, ((XYZAreaSeries) series).getZW(xs, ys));
		} else if (series instanceof XYZFunctionSeries) {
			return new Samples(xs, ys, ((XYZFunctionSeries) series).getZW(xs, ys));
		}
		return null;
	}

	private double[] grid(double min, double max) {
		double[] values = new double[resolution];
		for (int i = 0; i < resolution; i++) {
			values[i] = min + (max - min) * i / (resolution - 1);
		}
		return values;
	}

	/** A mesh of the grid cells whose four corners can be shown. */
	public MeshView createMesh(Samples samples, ScenePoint scenePoint) {
		int nx = samples.xs.length;
		int ny = samples.ys.length;
		TriangleMesh mesh = new TriangleMesh();
		mesh.getTexCoords().addAll(0, 0);
		boolean[] shown = new boolean[nx * ny];
		for (int xi = 0; xi < nx; xi++) {
			for (int yi = 0; yi < ny; yi++) {
				double z = samples.getZ(xi, yi);
				Point3D p = Double.isFinite(z) ? scenePoint.toScene(samples.xs[xi], samples.ys[yi], z, samples.getW(xi, yi)) : null;
				shown[xi * ny + yi] = p != null;
				mesh.getPoints().addAll(p != null ? (float) p.getX() : 0, p != null ? (float) p.getY() : 0,
						p != null ? (float) p.getZ() : 0);
			}
		}
		for (int xi = 0; xi + 1 < nx; xi++) {
			for (int yi = 0; yi + 1 < ny; yi++) {
				int a = xi * ny + yi;
				int b = a + ny;
				int c = a + 1;
				int d = b + 1;
				if (shown[a] && shown[b] && shown[c] && shown[d]) {
					mesh.getFaces().addAll(a, 0, b, 0, c, 0);
					mesh.getFaces().addAll(b, 0, d, 0, c, 0);
				}
			}
		}
		MeshView view = new MeshView(mesh);
		view.setCullFace(CullFace.NONE);
		return view;
	}
}

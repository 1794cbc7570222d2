/*
 * Working replacement of javafxsvg's SvgImageLoaderFactory for JavaFX 21: javafxsvg 1.3.0 calls the
 * static ImageStorage API that JavaFX 21 no longer has (ImageStorage is a singleton there).
 */
package de.codecentric.centerdevice.javafxsvg;

import de.codecentric.centerdevice.javafxsvg.dimension.DimensionProvider;

import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

import com.sun.javafx.iio.ImageFormatDescription;
import com.sun.javafx.iio.ImageFormatDescription.Signature;
import com.sun.javafx.iio.ImageFrame;
import com.sun.javafx.iio.ImageLoader;
import com.sun.javafx.iio.ImageLoaderFactory;
import com.sun.javafx.iio.ImageStorage;
import com.sun.javafx.iio.common.ImageDescriptor;
import com.sun.javafx.iio.common.ImageLoaderImpl;
import com.sun.javafx.iio.common.ImageTools;

/**
 * Lets {@code javafx.scene.image.Image} load SVG documents (data starting with {@code <svg} or
 * {@code <?xml}): Batik draws them into an RGBA image.
 */
public class SvgImageLoaderFactory implements ImageLoaderFactory {

	private static final ImageFormatDescription SVG = new ImageDescriptor("SVG", new String[] { "svg" },
			new Signature[] { new Signature("<svg".getBytes(StandardCharsets.US_ASCII)),
					new Signature("<?xml".getBytes(StandardCharsets.US_ASCII)) },
			new String[] { "svg+xml" });

	private final DimensionProvider dimensionProvider;

	private SvgImageLoaderFactory(DimensionProvider dimensionProvider) {
		this.dimensionProvider = dimensionProvider;
	}

	/** Registers the SVG loader with JavaFX; an image that asks for no size gets the provider's. */
	public static void install(DimensionProvider dimensionProvider) {
		ImageStorage.getInstance().addImageLoaderFactory(new SvgImageLoaderFactory(dimensionProvider));
	}

	@Override
	public ImageFormatDescription getFormatDescription() {
		return SVG;
	}

	@Override
	public ImageLoader createImageLoader(InputStream input) throws IOException {
		return new ImageLoaderImpl(SVG) {

			@Override
			public ImageFrame load(int imageIndex, int width, int height, boolean preserveAspectRatio, boolean smooth)
					throws IOException {
				if (imageIndex != 0) {
					return null;
				}
				Document document = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName())
						.createDocument(null, input);
				Dimension2D size = dimensionProvider.getDimension(document);
				int[] pixels = ImageTools.computeDimensions((int) Math.ceil(size.getWidth()),
						(int) Math.ceil(size.getHeight()), width, height, preserveAspectRatio);
				BufferedImage image = render(document, pixels[0], pixels[1]);
				int w = image.getWidth();
				int h = image.getHeight();
				ByteBuffer rgba = ByteBuffer.allocate(w * h * 4);
				for (int argb : image.getRGB(0, 0, w, h, null, 0, w)) {
					rgba.putInt(argb << 8 | argb >>> 24);
				}
				return new ImageFrame(ImageStorage.ImageType.RGBA, rgba.rewind(), w, h, w * 4, null, null);
			}

			@Override
			public void dispose() {
				// the stream is closed by its owner
			}
		};
	}

	/** The document drawn by Batik into an ARGB image of the given size. */
	private static BufferedImage render(Document document, int width, int height) throws IOException {
		BufferedImage[] image = new BufferedImage[1];
		ImageTranscoder transcoder = new ImageTranscoder() {

			@Override
			public BufferedImage createImage(int w, int h) {
				return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			}

			@Override
			public void writeImage(BufferedImage img, TranscoderOutput output) {
				image[0] = img;
			}
		};
		transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) width);
		transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) height);
		try {
			transcoder.transcode(new TranscoderInput(document), null);
		} catch (TranscoderException e) {
			throw new IOException(e);
		}
		return image[0];
	}
}

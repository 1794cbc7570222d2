/*
 * Describes an image placed in rich-text-area text: a resource path plus an optional fixed size
 * and an optional link. Decorations with the same width, height, path and link count as equal.
 * createNode loads the cached image, sizes it, and makes it clickable when a link is set.
 */
package de.selnenia.ewms.core.editors.model;

import com.gluonhq.richtextarea.RichTextArea;
import com.gluonhq.richtextarea.model.NodeDecoration;

import de.selnenia.ewms.core.resources.ResourceLoader;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class ResourceImageDecoration implements NodeDecoration {

    /** Width of an image inside an RTA text. If negative, then the image width is optional. */
    private final int width;

    /** Height of an image inside an RTA text. If negative, then the image height is optional. */
    private final int height;

    /** Resource-relative path that points to the image within the RTA text. */
    private final String resourcePath;

    /**
     * If non-null, then this is a URL that will be invoked when a user clicks on an image (like
     * a typical HTML link).
     */
    private final String link;

    public ResourceImageDecoration(String url) {
        // Uses -1 for both sizes, so createNode scales the image to the available width instead of
        // fixing its size.
        this(url, -1, -1, null);
    }

    public ResourceImageDecoration(String url, String link) {
        this(url, -1, -1, link);
    }

    public ResourceImageDecoration(String url, int width, int height) {
        this(url, width, height, null);
    }

    /**
     * A fixed size applies only when both width and height are non-negative. For example, width
     * 100 with height -1 falls back to width-fitting scaling.
     */
    public ResourceImageDecoration(String url, int width, int height, String link) {
        this.resourcePath = url;
        this.width = width;
        this.height = height;
        this.link = link;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getLink() {
        return link;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ResourceImageDecoration that = (ResourceImageDecoration) o;
        // The path is compared directly, while the link goes through Objects.equals because it is
        // null for link-less decorations.
        if(width != that.width || height != that.height || !resourcePath.equals(that.resourcePath)) {
            return false;
        }
        // check link
        return Objects.equals(link, that.link);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal decorations give equal
        // hashes.
        return Objects.hash(width, height, resourcePath, link);
    }

    @Override
    public String toString() {
        return "IDec{" +
                "width=" + width +
                ", height=" + height +
                ", url='" + resourcePath + '\'' +
                ", link='" + link + '\'' +
                '}';
    }

    public Node createNode(final RichTextArea textArea, double maxWidth) {
        // The stored path is resolved through the resource loader's cache before JavaFX loads the
        // image.
        final String iconURI = ResourceLoader.getCachedIconPath(getResourcePath());
        Image image = new Image(iconURI);
        final ImageView iv = new ImageView(image);

        // Zero counts as a set size here; only negative values select the scaling branch.
        if(getWidth() > -1 && getHeight() > -1) {
            iv.setFitWidth(getWidth());
            iv.setFitHeight(getHeight());
        } else {
            // An 800-pixel image in a maxWidth of 500 fits to 490 and keeps its ratio; a 300-pixel
            // image stays at 300.
            double fitWidth = Math.min(image.getWidth(), maxWidth - 10);
            iv.setFitWidth(fitWidth);
            iv.setPreserveRatio(true);
        }
        if(getLink() != null) {
            iv.setCursor(Cursor.HAND);
            // The callback factory is read at click time. If the factory or the callback it
            // returns is null, the click does nothing.
            iv.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> {
                Function<Node, Consumer<String>> linkCallbackFactory = textArea.getLinkCallbackFactory();
                if(linkCallbackFactory != null) {
                    Consumer<String> linkCallback = linkCallbackFactory.apply(iv);
                    if(linkCallback != null) {
                        linkCallback.accept(getLink());
                    }
                }
            });
        }
        return iv;
    }
}

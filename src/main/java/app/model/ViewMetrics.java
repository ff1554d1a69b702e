/*
 * Read-only view dimensions: visibility, width, height, and width bounds.
 */
package app.model;

public interface ViewMetrics {

    boolean isVisible();

    int getWidth();

    int getHeight();

    int getMinWidth();

    int getMaxWidth();
}

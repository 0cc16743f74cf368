/*
 * Lightweight AWT component that draws one Image at its natural size. Every size query reports the
 * image's dimensions, and the size setter ignores its argument for the same reason. Painting fills
 * the background and draws the image into an off-screen buffer, then copies that buffer to the
 * screen in one step.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

public class ImageComponent extends Component {
    public Image image = null;

    /**
     * Skipping the inherited clear-before-paint avoids flicker, since paint fills the background
     * itself.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        // Falls back to default painting with no image, an empty size, or no native peer, since
        // createImage needs a displayable component.
        if (image == null || getSize().width <= 0 || getSize().height <= 0 || !isDisplayable()) {
            super.paint(g);
        } else {
            Image buffer = createImage(getSize().width, getSize().height);
            Graphics scratchGraphics = buffer.getGraphics();
            scratchGraphics.setColor(getBackground());
            scratchGraphics.fillRect(0, 0, getSize().width, getSize().height);
            scratchGraphics.drawImage(image, 0, 0, this);
            g.drawImage(buffer, 0, 0, null);
            scratchGraphics.dispose();
        }
    }

    public void setImage(Image image) {
        if (this.image != null) {
            this.image.flush();
        }
        this.image = image;
        if (this.image != null) {
            // Starts loading the image so its width and height become known, with this component
            // as the observer.
            prepareImage(this.image, this);
            setSize(getSize());
            repaint();
        }
    }

    /**
     * While the image is still loading its width and height read -1.
     */
    public Dimension getSize() {
        if (image == null) {
            return new Dimension(0, 0);
        }
        return new Dimension(image.getWidth(this), image.getHeight(this));
    }

    public Dimension getPreferredSize() {
        return getSize();
    }

    public Dimension getMaximumSize() {
        return getSize();
    }

    public Dimension getMinimumSize() {
        return getSize();
    }

    /**
     * The requested size is ignored; the component is always sized to its image.
     */
    public void setSize(Dimension d) {
        super.setSize(getSize());
    }
}

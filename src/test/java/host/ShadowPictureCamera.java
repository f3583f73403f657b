// Host side (Robolectric, standing in for the phone): Robolectric's Camera hands takePicture's callbacks an empty
// picture. This shadow keeps Robolectric's Camera shadow and hands the JPEG callback a plain grey JPEG of the
// camera's picture size, as a camera takes one. Registered for every run in robolectric.properties.
package host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            Camera.Size size = camera.getParameters().getPictureSize();
            BufferedImage picture = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = picture.getGraphics();
            graphics.setColor(Color.GRAY);
            graphics.fillRect(0, 0, size.width, size.height);
            graphics.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "jpg", bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }
    }
}

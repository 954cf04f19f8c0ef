package com.dordevia.abdiksmod.meshlib;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decoding untrusted image bytes with a size ceiling: dimensions are read from the image header before the
 * raster is decoded, then the pixels are copied into a {@link NativeImage}.
 */
public final class SafeImage {

    /**
     * 4096 × 4096 caps a decode at 16,777,216 pixels.
     */
    public static final int MAX_SIDE = 4096;

    private SafeImage() {}

    /**
     * Decodes image bytes via ImageIO into a {@link NativeImage}, refusing before the decode if the header claims
     * more than {@code maxWidth × maxHeight} pixels.
     *
     * @throws IllegalStateException for refusals, unsupported formats and corrupt bytes
     */
    public static NativeImage decode(byte[] bytes, int maxWidth, int maxHeight, String what) {
        BufferedImage image;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (in == null) {
                throw new IllegalStateException(what + " couldn't be opened as an image");
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IllegalStateException(what + " is not a PNG or JPEG image");
            }
            // Only the first matching reader is tried.
            ImageReader reader = readers.next();
            try {
                // Dimensions from the header, checked before the raster is decoded.
                reader.setInput(in, true, true);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                // Zero or negative header dimensions are refused along with oversized ones.
                if (w < 1 || h < 1 || w > maxWidth || h > maxHeight) {
                    throw new IllegalStateException(
                            what + " is " + w + "x" + h + " - the limit is " + maxWidth + "x" + maxHeight);
                }
                image = reader.read(0);
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            // Our own refusals pass through; anything else is reported as an invalid image.
            if (e instanceof IllegalStateException ise) {
                // Any IllegalStateException passes through unchanged, including one thrown by a
                // reader, not only this method's refusals.
                throw ise;
            }
            throw new IllegalStateException(what + " is not a valid image", e);
        } catch (LinkageError e) {
            // This covers image classes that can't be loaded or linked at runtime.
            throw new IllegalStateException(what + " couldn't be decoded on this Java install", e);
        }
        if (image == null) {
            throw new IllegalStateException(what + " is not a valid image");
        }

        // Copy pixel by pixel; getRGB yields ARGB.
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), true);
        try {
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    out.setPixel(x, y, image.getRGB(x, y));
                }
            }
            return out;
        } catch (RuntimeException e) {
            // Release the native buffer before propagating.
            out.close();
            throw e;
        }
    }

    /** Decodes with a {@link #MAX_SIDE} × {@link #MAX_SIDE} limit. */
    public static NativeImage decode(byte[] bytes, String what) {
        return decode(bytes, MAX_SIDE, MAX_SIDE, what);
    }
}

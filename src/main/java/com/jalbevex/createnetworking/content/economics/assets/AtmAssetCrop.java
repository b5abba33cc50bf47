/*
 * Computes integer crop rectangles inside a source image. physical maps a rectangle given in a
 * fixed 840-unit square layout onto the source, keeping that rectangle's aspect ratio and relative
 * size. cover takes the largest centered region of a requested aspect. Both treat zero or negative
 * sizes as 1 and clamp the result to the source bounds.
 */
package com.jalbevex.createnetworking.content.economics.assets;

public final class AtmAssetCrop {
    /**
     * Side length of the square layout space that virtual positions and sizes are measured in; a
     * virtual width of 840 selects the whole fitted region.
     */
    private static final int VIRTUAL_SIZE = 840;

    private AtmAssetCrop() {
    }

    /**
     * Example: a 1000x500 source with a virtual rectangle at (210,210) of size 420x420 has aspect
     * 1. It fits to 500x500, and zoom 0.5 gives a 250x250 crop. The center of 0.5,0.5 gives
     * (375,125,250,250).
     */
    public static Crop physical(int sourceWidth, int sourceHeight, int virtualX, int virtualY, int virtualWidth, int virtualHeight) {
        int safeSourceWidth = Math.max(1, sourceWidth);
        int safeSourceHeight = Math.max(1, sourceHeight);
        float targetAspect = Math.max(0.01F, virtualWidth / (float) Math.max(1, virtualHeight));

        int fitWidth;
        int fitHeight;
        // Fit the largest region of the target aspect into the source first: a wider source keeps
        // its full height, a taller one keeps its full width.
        if (safeSourceWidth / (float) safeSourceHeight > targetAspect) {
            fitHeight = safeSourceHeight;
            fitWidth = Math.max(1, Math.round(fitHeight * targetAspect));
        } else {
            fitWidth = safeSourceWidth;
            fitHeight = Math.max(1, Math.round(fitWidth / targetAspect));
        }

        // The virtual width's share of 840, clamped to 5%–100%, scales the fitted width, and the
        // height is then derived from the aspect ratio.
        float physicalZoom = clamp(virtualWidth / (float) VIRTUAL_SIZE, 0.05F, 1.0F);
        int cropWidth = Math.max(1, Math.min(fitWidth, Math.round(fitWidth * physicalZoom)));
        int cropHeight = Math.max(1, Math.min(fitHeight, Math.round(cropWidth / targetAspect)));
        if (cropHeight > fitHeight) {
            cropHeight = fitHeight;
            cropWidth = Math.max(1, Math.min(fitWidth, Math.round(cropHeight * targetAspect)));
        }

        // The crop is centered on the virtual rectangle's relative center, mapped onto the full
        // source rather than the fitted region.
        float cropCenterX = clamp((virtualX + virtualWidth * 0.5F) / (float) VIRTUAL_SIZE, 0.0F, 1.0F);
        float cropCenterY = clamp((virtualY + virtualHeight * 0.5F) / (float) VIRTUAL_SIZE, 0.0F, 1.0F);
        int cropX = Math.round(cropCenterX * safeSourceWidth - cropWidth * 0.5F);
        int cropY = Math.round(cropCenterY * safeSourceHeight - cropHeight * 0.5F);
        // Pushes the rectangle back inside the source edges instead of shrinking it, so a center
        // near a border shifts the crop inward.
        cropX = Math.max(0, Math.min(safeSourceWidth - cropWidth, cropX));
        cropY = Math.max(0, Math.min(safeSourceHeight - cropHeight, cropY));
        return new Crop(cropX, cropY, cropWidth, cropHeight);
    }

    /**
     * Example: a 1920x1080 source with aspect 1.0 is wider than the target, so the width becomes
     * 1080 and the result is (420,0,1080,1080).
     */
    public static Crop cover(int sourceWidth, int sourceHeight, float targetAspect) {
        int safeSourceWidth = Math.max(1, sourceWidth);
        int safeSourceHeight = Math.max(1, sourceHeight);
        float safeTargetAspect = Math.max(0.01F, targetAspect);
        int cropWidth = safeSourceWidth;
        int cropHeight = safeSourceHeight;
        if (safeSourceWidth / (float) safeSourceHeight > safeTargetAspect) {
            cropWidth = Math.max(1, Math.round(safeSourceHeight * safeTargetAspect));
        } else {
            cropHeight = Math.max(1, Math.round(safeSourceWidth / safeTargetAspect));
        }
        return new Crop(
                Math.max(0, (safeSourceWidth - cropWidth) / 2),
                Math.max(0, (safeSourceHeight - cropHeight) / 2),
                cropWidth,
                cropHeight
        );
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Pixel rectangle in source coordinates, given as its top-left corner and size.
     */
    public record Crop(int x, int y, int width, int height) {
    }
}

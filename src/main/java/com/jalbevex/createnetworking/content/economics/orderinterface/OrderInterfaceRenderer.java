/*
 * Draws the order interface's front face: a screen quad, a status light quad and, once booted and
 * operational, lines of text. The pose is rotated about the block's vertical centre line by the
 * FACING property, so all coordinates are written for the unrotated orientation. The screen
 * texture is picked from boot progress and connection state, and the light colour comes from the
 * operational flag and station id. Every vertex and glyph uses full-bright light 0xF000F0, so the
 * display looks the same whatever the surrounding light.
 */
package com.jalbevex.createnetworking.content.economics.orderinterface;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

public class OrderInterfaceRenderer implements BlockEntityRenderer<OrderInterfaceBlockEntity> {
    /**
     * Screen bounds are in block units, so the quad is 0.5625 wide and 0.359375 tall.
     */
    private static final float MIN_X = 0.21875F;
    private static final float MAX_X = 0.78125F;
    private static final float MIN_Y = 0.421875F;
    private static final float MAX_Y = 0.78125F;
    private static final float SCREEN_Z = 0.1375F;

    /**
     * Sub-rectangle of the screen texture that is mapped onto the quad.
     */
    private static final float SCREEN_U0 = 0.00833375F;
    private static final float SCREEN_V0 = 0.15714313F;
    private static final float SCREEN_U1 = 0.9607144F;
    private static final float SCREEN_V1 = 0.8190475F;

    /**
     * The light sits below the screen (its Y range ends at 0.296875, under MIN_Y 0.421875), so the
     * two quads never overlap despite their different depths.
     */
    private static final float STATUS_MIN_X = 0.234375F;
    private static final float STATUS_MAX_X = 0.359375F;
    private static final float STATUS_MIN_Y = 0.21875F;
    private static final float STATUS_MAX_Y = 0.296875F;
    private static final float STATUS_Z = 0.151875F;

    public OrderInterfaceRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            OrderInterfaceBlockEntity orderInterface,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        Direction facing = orderInterface.getBlockState().getValue(OrderInterfaceBlock.FACING);
        poseStack.pushPose();
        // Translating to the centre, rotating and translating back turns the face about the
        // block's middle rather than its corner; EAST, for example, turns 270 degrees.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationFor(facing)));
        poseStack.translate(-0.5F, 0.0F, -0.5F);

        renderScreen(orderInterface, poseStack, bufferSource);
        renderStatusLight(orderInterface, poseStack, bufferSource);
        // The screen and light are always drawn, but the text only appears after booting finishes
        // and while the interface is operational.
        if (!orderInterface.isBooting() && orderInterface.isOperational()) {
            renderDynamicText(orderInterface, poseStack, bufferSource);
        }
        poseStack.popPose();
    }

    private static void renderScreen(OrderInterfaceBlockEntity orderInterface, PoseStack poseStack, MultiBufferSource bufferSource) {
        ResourceLocation texture = resolveScreenTexture(orderInterface);
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityTranslucent(texture));
        Matrix4f matrix = poseStack.last().pose();

        // U runs from right to left so the texture reads correctly from the front
        vertex(buffer, matrix, MIN_X, MAX_Y, SCREEN_Z, SCREEN_U1, SCREEN_V0);
        vertex(buffer, matrix, MAX_X, MAX_Y, SCREEN_Z, SCREEN_U0, SCREEN_V0);
        vertex(buffer, matrix, MAX_X, MIN_Y, SCREEN_Z, SCREEN_U0, SCREEN_V1);
        vertex(buffer, matrix, MIN_X, MIN_Y, SCREEN_Z, SCREEN_U1, SCREEN_V1);
    }

    private static void renderStatusLight(OrderInterfaceBlockEntity orderInterface, PoseStack poseStack, MultiBufferSource bufferSource) {
        // Green when operational; otherwise black if no station id is set, else red.
        String lightState = orderInterface.isOperational() ? "green"
                : (orderInterface.getStationId().isBlank() ? "black" : "red");
        ResourceLocation texture = texture("textures/block/order_interface/status_" + lightState + ".png");
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityTranslucent(texture));
        Matrix4f matrix = poseStack.last().pose();

        // U is flipped here too, with 1.0 on the left edge, matching the screen quad.
        vertex(buffer, matrix, STATUS_MIN_X, STATUS_MAX_Y, STATUS_Z, 1.0F, 0.0F);
        vertex(buffer, matrix, STATUS_MAX_X, STATUS_MAX_Y, STATUS_Z, 0.0F, 0.0F);
        vertex(buffer, matrix, STATUS_MAX_X, STATUS_MIN_Y, STATUS_Z, 0.0F, 1.0F);
        vertex(buffer, matrix, STATUS_MIN_X, STATUS_MIN_Y, STATUS_Z, 1.0F, 1.0F);
    }

    private static void renderDynamicText(OrderInterfaceBlockEntity orderInterface, PoseStack poseStack, MultiBufferSource bufferSource) {
        Font font = Minecraft.getInstance().font;
        List<OrderInterfaceBlockEntity.DisplayRow> rows = orderInterface.getDisplayRows();

        poseStack.pushPose();
        // The origin goes to the horizontal centre near the screen top, 0.002 nearer the faced
        // side than the screen plane, so text draws over it. The negative X and Y scale turn font
        // coordinates (Y downward) into the face's frame, and one font unit becomes 0.006 block.
        poseStack.translate(0.5F, 0.746875F, 0.1355F);
        poseStack.scale(-0.006F, -0.006F, 0.006F);

        drawCentered(font, bufferSource, poseStack, stationTitle(orderInterface), 0.0F, 0xEAF7FF);
        if (rows.isEmpty()) {
            drawCentered(font, bufferSource, poseStack, "NO ORDERS", 20.0F, 0xDDEAF0);
            drawCentered(font, bufferSource, poseStack, "Scan ticket", 34.0F, 0xAFC8D2);
        } else {
            // Row n sits at 15 + 13n font units, which is 0.09 + 0.078n blocks below the title.
            float y = 15.0F;
            for (OrderInterfaceBlockEntity.DisplayRow row : rows) {
                // Rows show the label, two spaces, then the shortened status.
                String line = row.label() + "  " + compactStatus(row.status());
                drawCentered(font, bufferSource, poseStack, line, y, statusColor(row.status()));
                y += 13.0F;
            }
        }
        poseStack.popPose();
    }

    private static void drawCentered(
            Font font,
            MultiBufferSource bufferSource,
            PoseStack poseStack,
            String text,
            float y,
            int color
    ) {
        // A negative half width centres text on the origin; text 40 units wide starts at -20.
        float x = -font.width(text) / 2.0F;
        // Drawn without shadow or background and at full-bright light, like the quads.
        font.drawInBatch(
                text,
                x,
                y,
                color,
                false,
                poseStack.last().pose(),
                bufferSource,
                Font.DisplayMode.NORMAL,
                0,
                0xF000F0
        );
    }

    private static String stationTitle(OrderInterfaceBlockEntity orderInterface) {
        // Negative station numbers clamp to 0, so station 7 falls back to "STATION 07".
        int number = Math.max(0, orderInterface.getStationNumber());
        String fallback = String.format("STATION %02d", number);
        String configured = orderInterface.getStationName();
        if (configured == null || configured.isBlank()) {
            return fallback;
        }
        // A name equal to the default pattern counts as unset; station 0 is compared against
        // "Pickup Station 01" because of Math.max(1, ...).
        String defaultName = String.format("Pickup Station %02d", Math.max(1, number));
        if (configured.equals(defaultName)) {
            return fallback;
        }
        // Tabs and line breaks become spaces, and anything over 18 characters becomes 17
        // characters plus an ellipsis, still 18 in total.
        String clean = configured.replaceAll("[\\r\\n\\t]", " ").trim();
        return clean.length() <= 18 ? clean : clean.substring(0, 17) + "…";
    }

    private static String compactStatus(String value) {
        // Only "In Transit" is shortened; a null status shows as empty text.
        if ("In Transit".equals(value)) {
            return "Transit";
        }
        return value == null ? "" : value;
    }

    private static int statusColor(String status) {
        if ("Ready".equals(status)) {
            return 0x8CFF9A;
        }
        if ("Error".equals(status)) {
            return 0xFF7D7D;
        }
        if ("Partial".equals(status)) {
            return 0xFFE28A;
        }
        // Any other status uses the same pale colour as the title.
        return 0xEAF7FF;
    }

    private static ResourceLocation resolveScreenTexture(OrderInterfaceBlockEntity orderInterface) {
        Level level = orderInterface.getLevel();
        // With no level, time is 0, so the boot animation stays on its first frame.
        long time = level == null ? 0L : level.getGameTime();
        if (orderInterface.isBooting()) {
            // Boot animation: 12 frames, each shown for 3 ticks
            long elapsed = Math.max(0L, time - orderInterface.getBootStartTick());
            // Frame is elapsed ticks divided by 3 and capped at 11; 20 ticks gives frame 6
            // (processing_06.png), and from tick 33 on frame 11 stays. A start tick after the
            // current time clamps elapsed to 0.
            int frame = Math.min(11, (int) (elapsed / 3L));
            return texture("textures/gui/atm/" + orderInterface.getTheme().getSerializedName()
                    + "/processing_" + String.format("%02d", frame) + ".png");
        }
        // The controller check comes first, so losing both connections shows the connection-lost
        // screen.
        if (!orderInterface.hasControllerConnection()) {
            return texture("textures/gui/atm/display/atm_screen_connection_lost.png");
        }
        if (!orderInterface.hasHatchConnection()) {
            return texture("textures/gui/atm/display/atm_screen_out_of_order.png");
        }
        return texture("textures/gui/order_interface/" + orderInterface.getTheme().getSerializedName() + "/idle.png");
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("createnetworking", path);
    }

    private static float rotationFor(Direction facing) {
        // NORTH and any other value fall to the default of 0 degrees.
        return switch (facing) {
            case EAST -> 270.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
    }

    /**
     * Each vertex is opaque white with no overlay, full-bright light and a normal pointing toward
     * -Z in the unrotated frame.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f matrix, float x, float y, float z, float u, float v) {
        buffer.addVertex(matrix, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0.0F, 0.0F, -1.0F);
    }
}

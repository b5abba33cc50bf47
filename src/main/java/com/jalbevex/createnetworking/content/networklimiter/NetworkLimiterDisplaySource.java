/*
 * Turns the live state of a network limiter block entity into coloured text rows for a Create
 * display link. The Mode picks one of six line builders. buildLines produces DisplayLine rows that
 * pair text with a dye. provideText cuts those rows to the target's size and maps each dye to a
 * chat colour, and transferData then rebuilds the same rows and paints the matching flap display
 * board rows with the raw dyes. getStatus and getShortStatus check the limiter's flags in a fixed
 * priority so the first true flag decides the word shown, while statusColor folds the same flags
 * into red, lime or yellow.
 */
package com.jalbevex.createnetworking.content.networklimiter;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayBoardTarget;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntity;

public class NetworkLimiterDisplaySource extends DisplaySource {

    /**
     * Each constant selects a builder in buildLines and supplies the label that getName reports
     * for this source.
     */
    public enum Mode {
        OVERVIEW("Limiter Overview"),
        COMPACT("Limiter Compact"),
        PERFORMANCE("Limiter Performance"),
        CONTRACT("Contract Pair"),
        PROVIDER("Provider Capacity"),
        DIAGNOSTICS("Limiter Diagnostics");

        private final String displayName;

        Mode(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    /**
     * Set once in the constructor and never reassigned, so one source instance always renders the
     * same layout; the no-argument constructor uses OVERVIEW.
     */
    private final Mode mode;

    public NetworkLimiterDisplaySource() {
        this(Mode.OVERVIEW);
    }

    public NetworkLimiterDisplaySource(Mode mode) {
        this.mode = mode;
    }

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        BlockEntity sourceBlockEntity = context.getSourceBlockEntity();
        // Any source block that is not a limiter gets a single red NO LIMITER row instead of the
        // mode's output.
        if (!(sourceBlockEntity instanceof NetworkLimiterBlockEntity limiter))
            return List.of(Component.literal("NO LIMITER").withStyle(ChatFormatting.RED));

        // fitToDisplay drops rows beyond the target's height, so on a short board only the leading
        // lines of a mode appear.
        return fitToDisplay(buildLines(limiter), stats);
    }

    @Override
    public void transferData(DisplayLinkContext context, DisplayTarget activeTarget, int line) {
        // The superclass writes the text first; the colour pass below only runs for display board
        // targets linked from a limiter to a flap display.
        super.transferData(context, activeTarget, line);

        if (!(activeTarget instanceof DisplayBoardTarget))
            return;

        BlockEntity sourceBlockEntity = context.getSourceBlockEntity();
        BlockEntity targetBlockEntity = context.getTargetBlockEntity();
        if (!(sourceBlockEntity instanceof NetworkLimiterBlockEntity limiter)
                || !(targetBlockEntity instanceof FlapDisplayBlockEntity display))
            return;

        // Row colours are written on the board's controller entity rather than on the linked
        // block; without a controller there is nothing to paint.
        FlapDisplayBlockEntity controller = display.getController();
        if (controller == null)
            return;

        // Colour each written row of the display board to match its line
        List<DisplayLine> lines = buildLines(limiter);
        int availableRows = Math.max(0, controller.colour.length - line);
        int rowsToColour = Math.min(lines.size(), availableRows);
        for (int index = 0; index < rowsToColour; index++)
            setLineColour(controller, line + index, lines.get(index).color());
    }

    @Override
    public Component getName() {
        return Component.literal(mode.displayName());
    }

    @Override
    public int getPassiveRefreshTicks() {
        // COMPACT refreshes every 10 ticks, every other mode every 20.
        return mode == Mode.COMPACT ? 10 : 20;
    }

    @Override
    public boolean shouldPassiveReset() {
        return true;
    }

    private List<DisplayLine> buildLines(NetworkLimiterBlockEntity limiter) {
        // The switch covers every Mode, so each mode maps to exactly one builder.
        return switch (mode) {
            case OVERVIEW -> overview(limiter);
            case COMPACT -> compact(limiter);
            case PERFORMANCE -> performance(limiter);
            case CONTRACT -> contract(limiter);
            case PROVIDER -> provider(limiter);
            case DIAGNOSTICS -> diagnostics(limiter);
        };
    }

    private static List<DisplayLine> overview(NetworkLimiterBlockEntity limiter) {
        List<DisplayLine> lines = new ArrayList<>();
        // Two rows start with OUTPUT: this first one shows transmission capacity over the
        // effective limit, and the last one shows the output direction.
        lines.add(line("NETWORK LIMITER", DyeColor.CYAN));
        lines.add(line("STATUS " + getStatus(limiter), statusColor(limiter)));
        lines.add(line(
                "OUTPUT " + formatInt(limiter.getTransmissionCapacitySu()) + "/" + formatInt(limiter.getEffectiveSuLimit()) + " SU",
                DyeColor.ORANGE));
        // Net provider import is a float and is shown against the integer transmission capacity;
        // the USAGE row below is the same pair as a percentage.
        lines.add(line(
                "IMPORT " + formatFloat(limiter.getNetProviderImportSu()) + "/" + formatInt(limiter.getTransmissionCapacitySu()) + " SU",
                DyeColor.LIGHT_BLUE));
        lines.add(line(
                "USAGE " + formatPercent(limiter.getNetProviderImportSu(), limiter.getTransmissionCapacitySu()),
                usageColor(limiter)));
        lines.add(line("INPUT " + limiter.getInputDirectionName(), DyeColor.LIGHT_BLUE));
        lines.add(line("OUTPUT " + limiter.getOutputDirectionName(), DyeColor.LIME));
        return lines;
    }

    private static List<DisplayLine> compact(NetworkLimiterBlockEntity limiter) {
        List<DisplayLine> lines = new ArrayList<>();
        // Uses the abbreviated status so the first row fits narrow boards.
        lines.add(line("LIMITER " + getShortStatus(limiter), statusColor(limiter)));
        lines.add(line(
                formatFloat(limiter.getNetProviderImportSu()) + "/" + formatInt(limiter.getTransmissionCapacitySu()) + " SU",
                usageColor(limiter)));
        lines.add(line(formatFloat(limiter.getInputSpeed()) + " RPM", DyeColor.LIGHT_GRAY));
        lines.add(line("IN " + limiter.getInputDirectionName(), DyeColor.LIGHT_BLUE));
        lines.add(line("OUT " + limiter.getOutputDirectionName(), DyeColor.LIME));
        return lines;
    }

    private static List<DisplayLine> performance(NetworkLimiterBlockEntity limiter) {
        List<DisplayLine> lines = new ArrayList<>();
        lines.add(line("LIMITER PERFORMANCE", DyeColor.CYAN));
        lines.add(line("STATUS " + getStatus(limiter), statusColor(limiter)));
        lines.add(line("DEMAND " + formatFloat(limiter.getCustomerDemandSu()) + " SU", DyeColor.YELLOW));
        lines.add(line("LOCAL GEN " + formatFloat(limiter.getCustomerLocalGenerationSu()) + " SU", DyeColor.LIME));
        lines.add(line("NET IMPORT " + formatFloat(limiter.getNetProviderImportSu()) + " SU", DyeColor.LIGHT_BLUE));
        lines.add(line(
                "OUTPUT " + formatInt(limiter.getTransmissionCapacitySu()) + "/" + formatInt(limiter.getEffectiveSuLimit()) + " SU",
                DyeColor.ORANGE));
        lines.add(line(
                "USAGE " + formatPercent(limiter.getNetProviderImportSu(), limiter.getTransmissionCapacitySu()),
                usageColor(limiter)));
        lines.add(line("SPEED " + formatFloat(limiter.getInputSpeed()) + " RPM", DyeColor.LIGHT_GRAY));
        lines.add(line("NETWORK " + limiter.getObservedNetworkSize(), DyeColor.GRAY));
        return lines;
    }

    private static List<DisplayLine> contract(NetworkLimiterBlockEntity limiter) {
        List<DisplayLine> lines = new ArrayList<>();
        lines.add(line("CONTRACT PAIR", DyeColor.PURPLE));
        // Both branches add two rows, so the row count and the rows below stay in the same place
        // whether or not the limiter is paired.
        if (limiter.hasLinkedContract()) {
            boolean export = limiter.isExportLimiter();
            lines.add(line("ROLE " + (export ? "EXPORT" : "IMPORT"), export ? DyeColor.LIME : DyeColor.LIGHT_BLUE));
            lines.add(line("PAIR #" + limiter.getLinkedContractId(), DyeColor.MAGENTA));
        } else {
            lines.add(line("ROLE UNPAIRED", DyeColor.YELLOW));
            lines.add(line("PAIR NONE", DyeColor.GRAY));
        }
        lines.add(line(
                "ANCHOR " + (limiter.isAnchorConnected() ? "LINKED" : "MISSING"),
                limiter.isAnchorConnected() ? DyeColor.LIME : DyeColor.YELLOW));
        lines.add(line(
                "CONTRACT " + (limiter.isContractActive() ? "ACTIVE" : "INACTIVE"),
                limiter.isContractActive() ? DyeColor.LIME : DyeColor.RED));
        lines.add(line("RESERVED " + formatInt(limiter.getAnchorReservedSu()) + " SU", DyeColor.ORANGE));
        lines.add(line("INPUT " + limiter.getInputDirectionName(), DyeColor.LIGHT_BLUE));
        lines.add(line("OUTPUT " + limiter.getOutputDirectionName(), DyeColor.LIME));
        return lines;
    }

    private static List<DisplayLine> provider(NetworkLimiterBlockEntity limiter) {
        List<DisplayLine> lines = new ArrayList<>();
        lines.add(line("PROVIDER CAPACITY", DyeColor.CYAN));
        lines.add(line("CAPACITY " + formatInt(limiter.getProviderCapacitySu()) + " SU", DyeColor.LIGHT_BLUE));
        lines.add(line(
                "USED " + formatInt(limiter.getProviderUsedSu()) + " SU",
                usageColor(limiter.getProviderUsedSu(), limiter.getProviderCapacitySu())));
        lines.add(line(
                "AVAILABLE " + formatInt(limiter.getProviderAvailableSu()) + " SU",
                limiter.getProviderAvailableSu() > 0 ? DyeColor.LIME : DyeColor.RED));
        lines.add(line("RESERVABLE " + formatInt(limiter.getProviderMaxReservableSu()) + " SU", DyeColor.ORANGE));
        lines.add(line("NETWORK " + limiter.getProviderNetworkSize(), DyeColor.GRAY));
        // A null or blank owner name shows as UNKNOWN.
        lines.add(line("OWNER " + fallback(limiter.getOwnerName(), "UNKNOWN"), DyeColor.LIGHT_GRAY));
        return lines;
    }

    private static List<DisplayLine> diagnostics(NetworkLimiterBlockEntity limiter) {
        List<DisplayLine> lines = new ArrayList<>();
        lines.add(line("LIMITER DIAGNOSTICS", DyeColor.CYAN));
        lines.add(line("STATUS " + getStatus(limiter), statusColor(limiter)));
        // A safety breaker reports TRIPPED when locked, ARMED when its link is armed, else
        // MISWIRED. A limiter with a safety link reports on loop detection instead: a loop with an
        // armed link is TRIPPED, a loop without one is UNPROTECTED, and no loop gives ARMED or
        // MISWIRED.
        if (limiter.isSafetyBreaker()) {
            lines.add(line("ROLE SAFETY BREAKER", DyeColor.ORANGE));
            lines.add(line(
                    "PROTECTION " + (limiter.isSafetyLocked() ? "TRIPPED" : limiter.isSafetyLinkArmed() ? "ARMED" : "MISWIRED"),
                    limiter.isSafetyLocked() ? DyeColor.RED : (limiter.isSafetyLinkArmed() ? DyeColor.LIME : DyeColor.YELLOW)));
        } else if (limiter.hasSafetyLink()) {
            lines.add(line(
                    "PROTECTION " + (limiter.isLoopDetected() ? (limiter.isSafetyLinkArmed() ? "TRIPPED" : "UNPROTECTED") : (limiter.isSafetyLinkArmed() ? "ARMED" : "MISWIRED")),
                    limiter.isLoopDetected() ? DyeColor.RED : (limiter.isSafetyLinkArmed() ? DyeColor.LIME : DyeColor.YELLOW)));
        } else {
            lines.add(line("PROTECTION NONE", DyeColor.GRAY));
        }
        lines.add(line("MANUAL " + (limiter.isManualEnabled() ? "ON" : "OFF"), limiter.isManualEnabled() ? DyeColor.LIME : DyeColor.RED));
        lines.add(line("SAFETY " + (limiter.isSafetyLocked() ? "LOCKED" : "OK"), limiter.isSafetyLocked() ? DyeColor.RED : DyeColor.LIME));
        // OVERLOAD is YES for an overloaded output or for an anchor fault read from the status
        // text.
        lines.add(line(
                "OVERLOAD " + yesNo(limiter.isOutputOverloaded() || isAnchorFault(limiter)),
                limiter.isOutputOverloaded() || isAnchorFault(limiter) ? DyeColor.RED : DyeColor.LIME));
        lines.add(line("LOOP " + yesNo(limiter.isLoopDetected()), limiter.isLoopDetected() ? DyeColor.RED : DyeColor.LIME));
        lines.add(line("FOREIGN SOURCES " + limiter.getForeignOutputSources(), DyeColor.GRAY));
        lines.add(line("LOCAL GEN " + formatFloat(limiter.getCustomerLocalGenerationSu()) + " SU", DyeColor.LIME));
        lines.add(line("TRANSFERRED " + formatFloat(limiter.getTransferredOutputCapacity()) + " SU", DyeColor.PURPLE));
        // This optional row makes the diagnostics list 11 or 12 rows long, which pushes NETWORK
        // down by one.
        if (limiter.isReverseFlowDetected())
            lines.add(line("REVERSE " + formatFloat(limiter.getReverseFlowSu()) + " SU", DyeColor.RED));
        lines.add(line("NETWORK " + limiter.getObservedNetworkSize(), DyeColor.GRAY));
        return lines;
    }

    private static List<MutableComponent> fitToDisplay(List<DisplayLine> rawLines, DisplayTargetStats stats) {
        // Both limits are clamped to at least 1, so even a target that reports zero size gets one
        // trimmed row.
        int maxRows = Math.max(1, stats.maxRows());
        int maxColumns = Math.max(1, stats.maxColumns());
        List<MutableComponent> lines = new ArrayList<>();
        for (DisplayLine rawLine : rawLines) {
            // Rows past the limit are dropped rather than wrapped.
            if (lines.size() >= maxRows)
                break;
            MutableComponent component = Component.literal(trim(rawLine.text(), maxColumns));
            // chatFormatting maps every dye to a chat colour, so each row gets a style matching
            // its board colour.
            ChatFormatting formatting = chatFormatting(rawLine.color());
            if (formatting != null)
                component.withStyle(formatting);
            lines.add(component);
        }
        return lines;
    }

    private static void setLineColour(FlapDisplayBlockEntity controller, int lineIndex, DyeColor desired) {
        if (lineIndex < 0 || lineIndex >= controller.colour.length)
            return;
        // White rows are stored as null on the board
        DyeColor normalized = desired == DyeColor.WHITE ? null : desired;
        // Unchanged rows are skipped so periodic refreshes do not call setColour again. The
        // comparison uses the stored form, but setColour receives the original dye.
        if (controller.colour[lineIndex] == normalized)
            return;
        controller.setColour(lineIndex, desired);
    }

    private static DisplayLine line(String text, DyeColor color) {
        return new DisplayLine(text, color);
    }

    private static DyeColor statusColor(NetworkLimiterBlockEntity limiter) {
        // Any one fault, disabled, lock, loop, overload or capacity denial makes the status red.
        if (isAnchorFault(limiter) || !limiter.isManualEnabled() || limiter.isSafetyLocked() || limiter.isLoopDetected() || limiter.isOutputOverloaded() || limiter.isContractDeniedByCapacity())
            return DyeColor.RED;
        // Lime needs both a connected anchor and an active contract; every other state, such as a
        // ready anchor or no anchor, falls through to yellow.
        if (limiter.isAnchorConnected() && limiter.isContractActive())
            return DyeColor.LIME;
        return DyeColor.YELLOW;
    }

    private static DyeColor usageColor(NetworkLimiterBlockEntity limiter) {
        return usageColor(limiter.getNetProviderImportSu(), limiter.getTransmissionCapacitySu());
    }

    private static DyeColor usageColor(float used, float capacity) {
        // Near-zero capacity returns grey before the division. Example: used 220 and capacity 256
        // give a ratio of about 0.86, which is ORANGE; 256 of 256 is RED.
        if (capacity <= 0.01f)
            return DyeColor.GRAY;
        float ratio = used / capacity;
        if (ratio >= 1.0f)
            return DyeColor.RED;
        if (ratio >= 0.8f)
            return DyeColor.ORANGE;
        return DyeColor.LIME;
    }

    private static ChatFormatting chatFormatting(DyeColor color) {
        // Every DyeColor has a case. Several dyes share a chat colour, for example WHITE and
        // LIGHT_GRAY both become GRAY.
        return switch (color) {
            case WHITE -> ChatFormatting.GRAY;
            case ORANGE -> ChatFormatting.GOLD;
            case MAGENTA, PURPLE, PINK -> ChatFormatting.LIGHT_PURPLE;
            case LIGHT_BLUE -> ChatFormatting.AQUA;
            case YELLOW -> ChatFormatting.YELLOW;
            case LIME -> ChatFormatting.GREEN;
            case GRAY -> ChatFormatting.DARK_GRAY;
            case LIGHT_GRAY -> ChatFormatting.GRAY;
            case CYAN -> ChatFormatting.AQUA;
            case BLUE -> ChatFormatting.BLUE;
            case BROWN -> ChatFormatting.GOLD;
            case GREEN -> ChatFormatting.DARK_GREEN;
            case RED -> ChatFormatting.RED;
            case BLACK -> ChatFormatting.BLACK;
        };
    }

    private static boolean isAnchorFault(NetworkLimiterBlockEntity limiter) {
        // A missing status text counts as no fault.
        String status = limiter.getAnchorStatusText();
        if (status == null)
            return false;
        // Matching is case-insensitive and by substring, so any status text containing one of
        // these words counts as an anchor fault.
        String normalized = status.toLowerCase(Locale.ROOT);
        return normalized.contains("fault")
                || normalized.contains("overload")
                || normalized.contains("capacity exceeded")
                || normalized.contains("cooldown")
                || normalized.contains("measuring")
                || normalized.contains("waiting")
                || normalized.contains("recovery")
                || normalized.contains("still overloaded")
                || normalized.contains("probe")
                || normalized.contains("bypass")
                || normalized.contains("miswired")
                || normalized.contains("tripped");
    }

    /**
     * Checks run in priority order and the first match wins. Example: a limiter that is both
     * disabled and overloaded shows DISABLED. A detected loop outranks everything except the
     * safety breaker role.
     */
    private static String getStatus(NetworkLimiterBlockEntity limiter) {
        if (limiter.isSafetyBreaker()) {
            if (limiter.isSafetyLocked())
                return "SAFETY TRIPPED";
            return limiter.isSafetyLinkArmed() ? "SAFETY ARMED" : "SAFETY MISWIRED";
        }
        if (limiter.isLoopDetected()) {
            if (!limiter.hasSafetyLink())
                return "BYPASS UNPROTECTED";
            return limiter.isSafetyLinkArmed() ? "BYPASS TRIPPED" : "BYPASS MISWIRED";
        }
        if (isAnchorFault(limiter))
            return "ANCHOR FAULT";
        if (!limiter.isManualEnabled())
            return "DISABLED";
        if (limiter.isSafetyLocked())
            return "SAFETY LOCK";
        if (limiter.isOutputOverloaded())
            return "OVERLOAD";
        if (limiter.isContractDeniedByCapacity())
            return "CAPACITY DENIED";
        if (limiter.isAnchorConnected() && limiter.isContractActive())
            return "ACTIVE";
        if (limiter.isAnchorConnected())
            return "ANCHOR READY";
        return "NO ANCHOR";
    }

    /**
     * Short forms for the compact layout. Unlike getStatus, an anchor fault does not change this
     * word, though statusColor still turns the row red.
     */
    private static String getShortStatus(NetworkLimiterBlockEntity limiter) {
        if (limiter.isSafetyBreaker())
            return limiter.isSafetyLocked() ? "TRIP" : limiter.isSafetyLinkArmed() ? "ARM" : "MISWIRED";
        if (limiter.isLoopDetected())
            return "LOOP";
        if (!limiter.isManualEnabled())
            return "OFF";
        if (limiter.isSafetyLocked())
            return "LOCK";
        if (limiter.isOutputOverloaded())
            return "OVER";
        if (limiter.isContractDeniedByCapacity())
            return "DENY";
        if (limiter.isAnchorConnected() && limiter.isContractActive())
            return "ON";
        if (limiter.isAnchorConnected())
            return "READY";
        return "NO ANC";
    }

    private static String formatInt(int value) {
        // Groups thousands with commas regardless of locale, for example 12500 becomes "12,500".
        return String.format(Locale.ROOT, "%,d", value);
    }

    private static String formatFloat(float value) {
        // Values under 0.01 in magnitude print as "0", values of 1000 or more are rounded to whole
        // numbers, and the rest keep one decimal. Examples: 0.004 gives "0", 1234.6 gives "1235",
        // 12.34 gives "12.3".
        if (Math.abs(value) < 0.01f)
            return "0";
        if (Math.abs(value) >= 1000)
            return String.valueOf(Math.round(value));
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String formatPercent(float used, float capacity) {
        if (capacity <= 0.01f)
            return "0%";
        // Example: used 80 and capacity 64 give "125%". Values above capacity are not capped.
        return Math.round((used / capacity) * 100f) + "%";
    }

    private static String yesNo(boolean value) {
        return value ? "YES" : "NO";
    }

    private static String fallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static String trim(String text, int maxColumns) {
        // Non-positive widths return the text unchanged.
        if (maxColumns <= 0 || text.length() <= maxColumns)
            return text;
        // At three columns or fewer there is no room for an ellipsis, so the text is only cut.
        if (maxColumns <= 3)
            return text.substring(0, maxColumns);
        // Example: "OUTPUT 1,024/2,048 SU" at 15 columns keeps 12 characters, giving "OUTPUT
        // 1,024...".
        return text.substring(0, maxColumns - 3) + "...";
    }

    /**
     * The dye is used twice: mapped to a chat colour for the text and written as is to board rows.
     */
    private record DisplayLine(String text, DyeColor color) {
    }
}
